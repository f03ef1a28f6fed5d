/*
 * Starts the MIDlet with three JAD properties, then checks the device id on the info screen, the
 * swapped soft keys, and the two '0' cheats on the map and in play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JadSettingsTest {

    @Test
    public void placementSwapsSoftKeysDeviceIdShowsCheatsOpenAndSkip() throws Exception {
        Phone.toMainMenu("JAD_SK_PLACEMENT: 1", "SWP-Device-Id: 4242", "ENABLE-CHEATS: true");
        Phone.pick(3);
        Phone.waitFor(Widget.infoScreen);
        assertTrue(String.join(" ", Phone.text(Widget.infoScreen)).contains("Device 4242"));
        // With placement 1, the right soft key is the one that leaves the info screen.
        Phone.pressCode(Phone.RIGHT_SOFT);
        Phone.waitFor(Widget.mainMenu);

        Phone.pick(0);
        Phone.waitFor(Widget.mapScreen);
        Phone.pressCode('0');
        // Pressing '0' on the map sets progress to the last cell.
        assertEquals(Widget.cellCount - 1, Widget.progress);
        int[] keys = { Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT };
        for (int key : keys) {
            Phone.press(key);
            Phone.waitUntil("the walk ends", () -> Widget.target == -1);
        }
        // The eight arrow walks end on node 8, whose level is variant 8.
        assertEquals(8, Widget.current);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Widget.gameScreen);
        assertEquals(8, Game.variant);

        GameCanvas.instance.keyPressed('0');
        Phone.waitFor(Widget.flashScreen);
        GameCanvas.instance.keyReleased('0');
        // Pressing '0' in play jumps to the flash screen with step index 5.
        assertEquals(5, Game.stepIndex);
    }
}
