package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void hidingResumesTheIntroPhaseAndPausesPlay() throws Exception {
        Phone.start();
        Phone.waitUntil("the intro starts", () -> Widget.intro != null && GameCanvas.currentScreen == Widget.intro);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the intro's second picture", () -> Widget.phase == 2);
        Phone.pause(300);
        GameCanvas.instance.hideNotify();
        Phone.pause(200);
        assertEquals(Widget.intro.timings[2] + 1, Widget.intro.timer);
        GameCanvas.instance.showNotify();
        Phone.waitUntil("the intro runs again", () -> Widget.intro.timer < Widget.intro.timings[2]);
        assertEquals(2, Widget.phase);

        while (GameCanvas.currentScreen != Widget.mainMenu) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(Widget.mainMenu);
        Phone.playCurrentNode();
        GameCanvas.instance.hideNotify();
        Phone.waitFor(Widget.pauseMenu);
        GameCanvas.instance.showNotify();
        Phone.pause(300);
        assertSame(Widget.pauseMenu, GameCanvas.currentScreen);
        Phone.pick(0);
        Phone.waitFor(Widget.gameScreen);
    }
}
