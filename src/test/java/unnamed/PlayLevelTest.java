/*
 * Holds right through level 0 and checks, as the level runs, each step, the item count, the result
 * list and the saved progress and score. It ends on the map, which walks to node 1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayLevelTest {

    @Test
    public void holdingRightFinishesLevelZeroAndSavesIt() throws Exception {
        Phone.toMainMenu();
        Phone.playCurrentNode();
        Phone.hold(Phone.RIGHT);
        Phone.waitUntil("the first step ends", () -> Game.stepIndex == 1);
        Phone.waitUntil("the second step ends", () -> Game.stepIndex == 2);
        Phone.waitFor(Widget.flashScreen);
        Phone.release(Phone.RIGHT);
        assertEquals(3, Game.stepIndex);
        // Every item of the level was counted.
        assertEquals(Game.itemCount, Game.tickCount);
        Phone.waitUntil("the results are computed", () -> Widget.flashScreen.timer == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Widget.resultMenu);
        // The result list shows string 1, a blank line and 100%.
        assertArrayEquals(new String[] { TextResources.getString(1), "", "100%" }, Widget.resultList.lines);
        assertEquals(1, SaveStore.readInt(1, 0, 0));
        // Progress is saved as 1 and the level's score as 100.
        assertEquals(100, SaveStore.readField(2, 0, 0)[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Widget.mapScreen);
        Phone.waitUntil("the map walks to node 1", () -> Widget.current == 1 && Widget.target == -1);
    }
}
