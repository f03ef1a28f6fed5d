/*
 * Checks three rules of the canvas while its frames are stopped: how the input ring fills, how
 * digit keys map to game actions, and which commands reach the ring. The ring is read straight
 * from its private byte array.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasRulesTest {

    private static byte[] ring;

    @BeforeClass
    public static void startPhoneAndStopItsFrames() throws Exception {
        Phone.toMainMenu();
        // Hiding the canvas stops its frame loop, so nothing drains the ring while these tests
        // read it.
        GameCanvas.instance.hideNotify();
        Phone.pause(200);
        // The tests treat slots 0 to 6 as the queued keys, byte 8 as the first queued slot and
        // byte 9 as the end.
        ring = (byte[]) Phone.field(GameCanvas.class, "inputBuffer").get(null);
    }

    @AfterClass
    public static void resume() {
        GameCanvas.instance.showNotify();
    }

    @Test
    public void theInputRingHoldsSevenKeysAndDropsTheEighth() {
        GameCanvas.instance.setScreen(Widget.mainMenu);
        for (int key = 1; key <= 8; key++) {
            GameCanvas.instance.pushInput(key);
        }
        // Eight pushes stop at seven: the end index reads 7, and slots 0 to 6 hold keys 1 to 7, so
        // key 8 is dropped.
        assertEquals(7, ring[9]);
        for (int slot = 0; slot < 7; slot++) {
            assertEquals(slot + 1, ring[slot]);
        }
    }

    @Test
    public void digitsAreRemapped() {
        String digits = "0123456789*#";
        // One action per character of digits, in order: '0' gives 16, '1' to '3' give 1, and '*'
        // and '#' give 26 and 27.
        int[] actions = { 16, 1, 1, 1, 2, 8, 5, 23, 6, 25, 26, 27 };
        for (int i = 0; i < digits.length(); i++) {
            assertEquals("key " + digits.charAt(i), actions[i], GameCanvas.instance.getGameAction(digits.charAt(i)));
        }
    }

    @Test
    public void commandsReachOnlyTheCurrentScreen() {
        GameCanvas.instance.setScreen(Widget.mapScreen);
        GameCanvas.instance.commandAction(Widget.mainMenu.rightCmd, GameCanvas.instance);
        GameCanvas.instance.commandAction(GameCanvas.menuCommand, GameCanvas.instance);
        // Neither the main menu's command nor the menu command is queued while the map shows, so
        // both indices stay equal.
        assertEquals(ring[8], ring[9]);
        // The map's Back (its second command) sits on the left soft key, Select on the right.
        GameCanvas.instance.keyPressed(Phone.LEFT_SOFT);
        GameCanvas.instance.keyPressed(Phone.RIGHT_SOFT);
        // The two soft keys add exactly two entries: -127 from the left key, then -128 from the
        // right key.
        assertEquals(2, ring[9] - ring[8]);
        assertEquals(-127, ring[ring[8]]);
        assertEquals(-128, ring[ring[8] + 1]);
        GameCanvas.instance.setScreen(Widget.mainMenu);
    }
}
