/*
 * Reaches private members of the game through reflection, with a level started and paused, to pin
 * four rules. These are the 50 ms update step, sliding along a floor, the sorted and
 * duplicate-free prop list, and the timeout's limit of one life.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {

    @BeforeClass
    public static void startALevelAndStopItsFrames() throws Exception {
        Phone.pausedInLevel();
    }

    @Test
    public void tickUpdatesOncePastFiftyMsWithTheStoredTime() throws Exception {
        Field now = Phone.field(Game.class, "now");
        // Clearing accum first keeps time left over from earlier frames out of the sum.
        Phone.field(Game.class, "accum").setInt(null, 0);
        int before = now.getInt(null);
        Game.tick(0, 20);
        Game.tick(0, 20);
        // 20 + 20 = 40 ms is not yet past 50, so now stays the same.
        assertEquals(before, now.getInt(null));
        Game.tick(0, 15);
        // 40 + 15 = 55 ms is past 50, and now moves by the whole 55 rather than by 50.
        assertEquals(before + 55, now.getInt(null));
    }

    @Test
    public void aSweepStopsAtTheFloorAndSlidesAlongIt() throws Exception {
        // sweep is private, so it is called by reflection.
        Method sweep = Game.class.getDeclaredMethod("sweep", GameSprite.class, boolean.class);
        sweep.setAccessible(true);
        GameSprite s = new GameSprite(1);
        s.width = 11;
        s.height = 27;
        s.prevX = 100;
        s.prevY = 220;
        s.posX = 110;
        s.posY = 240;
        sweep.invoke(null, s, false);
        assertEquals(110, s.posX);
        // Moving from (100, 220) to (110, 240), the sprite keeps its full x step while y is held
        // at 228.
        assertEquals(228, s.posY);
    }

    @Test
    public void propsAreKeptSortedByYThenXAndOnce() throws Exception {
        // Setting propCount to 0 makes the prop list start empty.
        Phone.field(Game.class, "propCount").setInt(null, 0);
        int[][] at = { { 10, 50 }, { 5, 20 }, { 3, 50 }, { 9, 20 } };
        GameSprite[] added = new GameSprite[at.length];
        for (int i = 0; i < at.length; i++) {
            added[i] = new GameSprite(128);
            added[i].posX = at[i][0];
            added[i].posY = at[i][1];
            Game.addSprite(added[i], 2);
        }
        // Adding the same sprite again leaves the count at 4.
        Game.addSprite(added[1], 2);
        GameSprite[] props = (GameSprite[]) Phone.field(Game.class, "props").get(null);
        assertEquals(4, Phone.field(Game.class, "propCount").getInt(null));
        // y 20 comes before y 50, and inside each y the smaller x comes first: (5,20), (9,20),
        // (3,50), (10,50), which are indices 1, 3, 2, 0.
        int[] order = { 1, 3, 2, 0 };
        for (int i = 0; i < order.length; i++) {
            assertSame(added[order[i]], props[i]);
        }
    }

    @Test
    public void checkTimeoutTakesAtMostOneLifeInThreeSeconds() throws Exception {
        Field lives = Phone.field(Game.class, "lives");
        int now = Phone.field(Game.class, "now").getInt(null);
        GameSprite player = (GameSprite) Phone.field(Game.class, "player").get(null);
        int before = lives.getInt(null);
        // Here the player's pathIndex holds a time, set 3001 ms in the past.
        player.pathIndex = now - 3001;
        Game.checkTimeout();
        assertEquals(before - 1, lives.getInt(null));
        // A timeout resets the stamp to now, so the call right after it takes no life.
        assertEquals(now, player.pathIndex);
        Game.checkTimeout();
        assertEquals(before - 1, lives.getInt(null));
    }
}
