/*
 * Picks the sixth row of the main menu and answers the quit question with its second row. It then
 * waits until the emulator's current MIDlet is no longer the game's instance.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ixvovio.game.GameMIDletECKO;

public class ExitTest {

    @Test
    public void yesOnTheExitQuestionDestroysTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.pick(5);
        Phone.waitFor(Widget.quitMenu);
        Phone.pick(1);
        Phone.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameMIDletECKO.instance);
        assertNotSame(GameMIDletECKO.instance, MIDletBridge.getCurrentMIDlet());
    }
}
