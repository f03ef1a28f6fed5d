/*
 * Loses level 0 twice by walking left into a pit: once to check that retry reloads the level, and
 * once to check that quitting returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseRetryTest {

    private static void walkIntoThePit() throws Exception {
        // The first walk left stops at a tip screen, and fire dismisses it before the second walk
        // ends at the retry menu.
        Phone.hold(Phone.LEFT);
        Phone.waitFor(Widget.tipScreen);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Widget.gameScreen);
        Phone.hold(Phone.LEFT);
        Phone.waitFor(Widget.retryMenu);
        Phone.release(Phone.LEFT);
    }

    @Test
    public void thePitEndsTheGameRetryReloadsQuitLeaves() throws Exception {
        Phone.toMainMenu();
        Phone.playCurrentNode();
        walkIntoThePit();
        Phone.pressCode(Phone.LEFT_SOFT);
        Phone.waitFor(Widget.gameScreen);
        // Retry starts the level again at step 0.
        assertEquals(0, Game.stepIndex);
        walkIntoThePit();
        Phone.pressCode(Phone.RIGHT_SOFT);
        Phone.waitFor(Widget.mainMenu);
    }
}
