/*
 * Drives GameSprite's integrate and update directly, with a level paused, to pin its limits on
 * speed, jumping and falling. It also covers crouching under a ceiling and the two ways a path is
 * followed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameSpriteRulesTest {

    @BeforeClass
    public static void startALevelAndStopItsFrames() throws Exception {
        Phone.pausedInLevel();
    }

    private static GameSprite player() {
        GameSprite p = new GameSprite(1);
        p.width = 11;
        p.height = 27;
        return p;
    }

    @Test
    public void runJumpAndFallAreLimited() {
        GameSprite p = player();
        p.state = 1;
        // Holding input 32 for 1000 ms caps speed at 512000.
        p.integrate(32, 1000, 1000);
        assertEquals(512000, p.speed);
        p.state = 5;
        p.stateTime = 0;
        p.flags &= ~32;
        // With flag 32 cleared, state 5 stays until t 200 and turns into state 6 by t 320.
        p.vertSpeed = 409600;
        p.integrate(2, 200, 50);
        assertEquals(5, p.state);
        p.integrate(2, 320, 40);
        assertEquals(6, p.state);
        p.flags |= 32;
        p.vertSpeed = 800000;
        p.integrate(0, 2000, 100);
        // With flag 32 set, a vertical speed of 800000 stepped for 100 ms is capped at 819200.
        assertEquals(819200, p.vertSpeed);
    }

    @Test
    public void crouchingStaysDownUnderALowCeiling() {
        GameSprite p = player();
        p.height = 16;
        p.posX = p.prevX = 100;
        p.posY = p.prevY = 20;
        p.prevState = 3;
        p.update(0, 50, 0, 0, 176, 220);
        assertEquals(3, p.state);
        // At y 20, a sprite that was crouching keeps state 3 and its height of 16.
        assertEquals(16, p.height);
        p.posY = p.prevY = 200;
        p.state = 0;
        p.prevState = 3;
        p.update(0, 50, 0, 0, 176, 220);
        assertEquals(0, p.state);
        assertEquals(27, p.height);
        // At y 200 it stands again: height goes back to 27 and y moves up by 27 - 16 = 11, giving
        // 189.
        assertEquals(189, p.posY);
    }

    /**
     * Three points 100 apart, stepped every 60 ms, with the first six changes of pathIndex
     * recorded.
     */
    private static int[] followPath(boolean loop) {
        GameSprite s = new GameSprite(2);
        s.params = new int[2];
        s.pathX = new int[] { 0, 10, 20 };
        s.pathY = new int[3];
        s.pathDist = new int[] { 100, 100, 100 };
        s.pathDur = new int[3];
        if (loop) {
            s.flags |= 128;
        }
        int[] visited = new int[6];
        int n = 0;
        int last = s.pathIndex;
        for (int t = 0; n < visited.length; t += 60) {
            s.integrate(0, t, 60);
            if (s.pathIndex != last) {
                visited[n++] = last = s.pathIndex;
            }
        }
        return visited;
    }

    @Test
    public void pathsLoopOrGoBackAndForth() {
        // Flag 128 wraps from the last point to 0; without it the path turns back at each end.
        assertArrayEquals(new int[] { 1, 2, 0, 1, 2, 0 }, followPath(true));
        assertArrayEquals(new int[] { 1, 2, 1, 0, 1, 2 }, followPath(false));
    }
}
