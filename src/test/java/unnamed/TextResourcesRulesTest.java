/*
 * Checks how TextResources looks up strings, including entries dropped from the table and ids past
 * its end. It also checks how placeholders are filled and replaced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextResourcesRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitUntil("the texts are loaded", () -> Widget.intro != null);
    }

    @Test
    public void droppedStringsAreReadAgainAndPastTheTableIsNull() {
        // Entry 30 is null in the loaded table, yet getString(30) still returns its text.
        assertNull(TextResources.strings[30]);
        assertEquals("Tip 2: look left and right before you jump.", TextResources.getString(30));
        assertEquals("Yes", TextResources.getString(122));
        // 157 is past the table, so the lookup gives null.
        assertNull(TextResources.getString(157));
    }

    @Test
    public void formatFillsPlaceholdersLeftToRightAndReplaceTakesTheFirstOnly() {
        // Entry 117 is overwritten with a two-placeholder pattern, so the third argument "c" goes
        // unused.
        TextResources.strings[117] = "%U<%U";
        assertEquals("a<b", TextResources.formatString(117, new String[] { "a", "b", "c" }));
        assertEquals("7%", TextResources.formatString(139, new String[] { "7", "8" }));
        // Only the first "%U" is replaced.
        assertEquals("axb%U", TextResources.replace("a%Ub%U", "%U", "x"));
    }
}
