/*
 * Follows start-up from the splash screen to the intro and on to the main menu. Each fire press
 * moves the intro to the next listed phase, and one more press leaves it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.ixvovio.game.GameMIDletECKO;

public class StartTest {

    @Test
    public void splashThenIntroWhoseFireSkipsPhasesThenMainMenu() throws Exception {
        Phone.start();
        assertSame(Widget.splash, GameCanvas.currentScreen);
        Phone.waitUntil("the intro starts", () -> Widget.intro != null && GameCanvas.currentScreen == Widget.intro);
        // No task is pending once the intro is on screen.
        assertEquals(0, GameMIDletECKO.pendingTask);
        // These are the exact phase values the intro reaches, so a press can skip values, as from
        // 3 to 7.
        int[] phases = { 1, 2, 3, 7, 9 };
        for (int phase : phases) {
            Phone.press(Phone.FIRE);
            Phone.waitUntil("fire skips to the next phase", () -> Widget.phase == phase);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(Widget.mainMenu);
    }
}
