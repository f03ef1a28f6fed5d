/*
 * Writes progress, scores and one setting into the save store, confirms a reset from the main
 * menu, and checks which records are cleared and which are kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetTest {

    @Test
    public void resetConfirmedClearsProgressAndScoresOnly() throws Exception {
        Phone.toMainMenu();
        SaveStore.writeInt(1, 0, 0, 3);
        SaveStore.writeField(2, 0, 0, new byte[] { 90, 80, 70 });
        // A value in record 0 that reset must leave as it is.
        SaveStore.writeInt(0, 0, 1, 0);
        Phone.pick(4);
        Phone.waitFor(Widget.resetMenu);
        Phone.pick(1);
        // The reset menu's timer turning positive marks that the reset ran.
        Phone.waitUntil("the reset is done", () -> Widget.resetMenu.timer > 0);
        Phone.waitFor(Widget.mainMenu);
        assertEquals(0, SaveStore.readInt(1, 0, 0));
        assertEquals(0, SaveStore.readInt(2, 0, 0));
        // Record 0 is not touched by the reset.
        assertEquals(1, SaveStore.readInt(0, 0, 0));
        assertEquals(0, SaveStore.readInt(0, 0, 1));
        assertEquals(0, Widget.progress);
    }
}
