/*
 * From the main menu, plays the current node and holds LEFT until the tip screen shows. It then
 * checks the tip text and that fire returns to the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TipTest {

    @Test
    public void touchingTheTipShowsItsTextAndFireReturns() throws Exception {
        Phone.toMainMenu();
        Phone.playCurrentNode();
        Phone.hold(Phone.LEFT);
        Phone.waitFor(Widget.tipScreen);
        Phone.release(Phone.LEFT);
        // Joining the wrapped lines with single spaces must give back string 29.
        assertEquals(TextResources.getString(29), String.join(" ", Widget.tipList.lines));
        Phone.press(Phone.FIRE);
        Phone.waitFor(Widget.gameScreen);
    }
}
