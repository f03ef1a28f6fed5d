/*
 * Drives the sound menu from the main menu and checks that switching both settings off is written
 * to store 0 and changes the menu labels. It also checks that Sound.play and vibrate then do
 * nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundSettingsTest {

    @Test
    public void turningBothOffIsSavedShownAndObeyed() throws Exception {
        Phone.toMainMenu();
        int[] vibrations = Phone.countVibrations();
        Phone.pick(1);
        Phone.waitFor(Widget.soundMenu);
        // Picking rows 0 and 1 of the sound menu switches the two settings, which then read back
        // as 0 from bytes 0 and 1 of store 0.
        Phone.pick(0);
        Phone.pick(1);
        assertEquals(0, SaveStore.readInt(0, 0, 0));
        assertEquals(0, SaveStore.readInt(0, 0, 1));
        // assertSame compares by identity, so the labels must be the very table entries 135 and
        // 136.
        assertSame(TextResources.strings[135], Widget.soundLabels[0]);
        assertSame(TextResources.strings[136], Widget.soundLabels[1]);
        Sound.play(0x20001);
        Sound.vibrate(200);
        assertEquals(Player.PREFETCHED, Phone.player(0x20001).getState());
        assertEquals(0, vibrations[0]);
    }
}
