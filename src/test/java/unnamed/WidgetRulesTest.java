/*
 * Tests Widget's text helpers, the map's path walk and list scrolling. The setup reaches the main
 * menu first. The path test swaps the static map tables for a four-node square, reads queued keys
 * from the canvas buffer, and restores every swapped value in its finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class WidgetRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void splitKeepsNewlinesAndTabsApartAndReadsCaretsAsTabs() {
        // Words split at spaces, while a newline and a tab (written as ^) each become their own
        // token.
        assertArrayEquals(new String[] { "ab", "cd", "\n", "ef", "\t", "g" }, Widget.split("ab cd\nef^g"));
    }

    @Test
    public void wrapBreaksAtWidthNewlinesAndKeepsOverwideWordsWhole() {
        Object font = Widget.textFont;
        // One pixel narrower than "aaaa bbbb c", so the third word of "aaaa bbbb cccc" can't fit
        // on the first line.
        int w = Widget.measure(font, "aaaa bbbb c") - 1;
        assertArrayEquals(new String[] { "aaaa bbbb", "cccc" }, Widget.wrap(font, "aaaa bbbb cccc", w));
        // Two newlines in a row leave an empty line between them.
        assertArrayEquals(new String[] { "aa", "", "bb" }, Widget.wrap(font, "aa\n\nbb", w));
        // A line holding only ^ comes out as two spaces.
        assertArrayEquals(new String[] { "aa", "  ", "bb" }, Widget.wrap(font, "aa\n^\nbb", w));
        String wide = "aaaaaaaaaaaaaaaaaaaaaaaa";
        // A word wider than the line is kept whole on its own line, leaving an empty line before
        // it.
        assertArrayEquals(new String[] { "", wide, "b" }, Widget.wrap(font, wide + " b", w));
    }

    @Test
    public void pageCountAddsAStepForEachOverflowingPart() {
        // 100 over a view of 40 overflows by 60, which is six steps of 10, plus the first page
        // gives 7. With no overflow the count is 1.
        assertEquals(7, Widget.pageCount(100, 40, 10));
        assertEquals(1, Widget.pageCount(40, 40, 10));
    }

    @Test
    public void walkPathQueuesTheKeysOfAShortestPath() throws Exception {
        // A square of four nodes: 0 right to 1, 1 down to 2, 2 left to 3, 3 up to 0.
        int points = Widget.pointCount;
        byte[] up = Widget.edgeUp, down = Widget.edgeDown, left = Widget.edgeLeft, right = Widget.edgeRight;
        byte[] endA = Widget.pathEndA, endB = Widget.pathEndB, node = Widget.cellNode;
        int current = Widget.current, progress = Widget.progress;
        // Pausing the canvas and waiting keeps its loop from using the keys queued below before
        // they are read.
        GameCanvas.instance.hideNotify();
        Phone.pause(200);
        try {
            Widget.pointCount = 4;
            Widget.pathEndA = new byte[] { 0, 1, 2, 3 };
            Widget.pathEndB = new byte[] { 1, 2, 3, 0 };
            // Each edge array gives, per node, the path leaving in that direction, or -1. For
            // example, edgeDown[0] = 3 because path 3 runs from 3 up to 0.
            Widget.edgeRight = new byte[] { 0, -1, -1, 2 };
            Widget.edgeDown = new byte[] { 3, 1, -1, -1 };
            Widget.edgeLeft = new byte[] { -1, 0, 2, -1 };
            Widget.edgeUp = new byte[] { -1, -1, 1, 3 };
            Widget.cellNode = new byte[] { 0, 1, 2, 3 };
            GameCanvas.instance.setScreen(Widget.mainMenu);
            Widget.current = 0;
            // From node 0, progress 3 yields one queued key and progress 2 yields two. This fits
            // the shortest routes to node 3 and node 2 in the square.
            Widget.progress = 3;
            Widget.mapScreen.onNode(null);
            // inputBuffer is a static byte ring read by reflection, in which bytes 8 and 9 act as
            // the read and write indices, so their difference counts the queued keys.
            byte[] ring = (byte[]) Phone.field(GameCanvas.class, "inputBuffer").get(null);
            assertEquals(1, ring[9] - ring[8]);
            assertEquals(6, ring[ring[8]]);
            Widget.progress = 2;
            GameCanvas.instance.setScreen(Widget.mainMenu);
            Widget.mapScreen.onNode(null);
            assertEquals(2, ring[9] - ring[8]);
        } finally {
            Widget.pointCount = points;
            Widget.edgeUp = up;
            Widget.edgeDown = down;
            Widget.edgeLeft = left;
            Widget.edgeRight = right;
            Widget.pathEndA = endA;
            Widget.pathEndB = endB;
            Widget.cellNode = node;
            Widget.current = current;
            Widget.progress = progress;
            // The finally block puts the map tables back and resumes the canvas, so later tests
            // see the real map even if an assertion fails.
            GameCanvas.instance.setScreen(Widget.mainMenu);
            GameCanvas.instance.showNotify();
        }
    }

    @Test
    public void listSelectionScrollsOnlyAtTheLastVisibleRow() {
        String[] rows = { "0", "1", "2", "3", "4", "5" };
        // Scrolling first moves when the selection reaches row 3, so the list shows three rows at
        // a time here.
        Widget list = Widget.scrollList(rows, 3, Widget.textFont, 100, 2);
        Widget screen = Widget.menu(new Widget[] { list }, null, null);
        // Pairs of (selected, scrollOffset) after each DOWN press.
        int[][] expected = { { 1, 0 }, { 2, 0 }, { 3, 1 }, { 4, 2 } };
        for (int[] step : expected) {
            screen.update(10, GameCanvas.DOWN, 0);
            assertEquals(step[0], list.selected);
            assertEquals(step[1], list.scrollOffset);
        }
        screen.update(10, GameCanvas.UP, 0);
        screen.update(10, GameCanvas.UP, 0);
        // Moving up from 4 to 2 keeps offset 2, because row 2 is still the top visible row.
        assertEquals(2, list.selected);
        assertEquals(2, list.scrollOffset);
        screen.update(10, GameCanvas.UP, 0);
        assertEquals(1, list.selected);
        // The next UP goes above the view, so the offset follows the selection to 1.
        assertEquals(1, list.scrollOffset);
    }
}
