/*
 * Checks that Sound plays and vibrates only while the matching flag is on. The players and the
 * vibration counter come from the Phone harness, and the setup goes to the main menu first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void onlyASoundThatIsOnPlaysAndPlayStopsThePrevious() throws Exception {
        // The harness player for an id is the one that Sound.play drives for the same id, so its
        // state shows whether the sound started.
        Player three = Phone.player(0x20003), five = Phone.player(0x20005);
        Sound.setSoundOn(false);
        Sound.play(0x20003);
        // With sound off, play leaves the player prefetched, not started.
        assertEquals(Player.PREFETCHED, three.getState());
        Sound.setSoundOn(true);
        Sound.play(0x20003);
        assertEquals(Player.STARTED, three.getState());
        Sound.play(0x20005);
        // Starting a second sound returns the first to PREFETCHED, so only one plays at a time.
        assertEquals(Player.PREFETCHED, three.getState());
        assertEquals(Player.STARTED, five.getState());
        // -1 stops the playing sound without starting another.
        Sound.play(-1);
        assertEquals(Player.PREFETCHED, five.getState());
    }

    @Test
    public void vibrationReachesThePhoneOnlyWhileOn() {
        // The harness returns a one-element counter that rises each time a vibration reaches the
        // phone.
        int[] vibrations = Phone.countVibrations();
        Sound.setVibraOn(false);
        Sound.vibrate(200);
        assertEquals(0, vibrations[0]);
        Sound.setVibraOn(true);
        Sound.vibrate(200);
        assertEquals(1, vibrations[0]);
    }
}
