/*
 * Opens the map and checks that an arrow changes the node name at once, walks on to node 1, and
 * that the left soft key goes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {

    @Test
    public void arrowsWalkToTheNextNodeAndBackLeaves() throws Exception {
        Phone.toMainMenu();
        Phone.pick(0);
        Phone.waitFor(Widget.mapScreen);
        assertEquals(TextResources.strings[144], Widget.nameTicker.lines[0]);
        Phone.press(Phone.RIGHT);
        // The name changes as soon as the arrow is pressed, before the walk ends.
        assertEquals(TextResources.strings[145], Widget.nameTicker.lines[0]);
        Phone.waitUntil("the walk ends on node 1", () -> Widget.target == -1 && Widget.current == 1);
        Phone.pressCode(Phone.LEFT_SOFT);
        Phone.waitFor(Widget.mainMenu);
    }
}
