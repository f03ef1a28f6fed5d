/*
 * Hides and shows the canvas at three moments: during the intro, during play, and inside one
 * queued event. It checks that the intro holds its phase and picks up again, that play turns into
 * the pause menu, and that the frame loop is never queued twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.device.ui.EventDispatcher;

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
        // While hidden, the intro's timer rests at timings[2] + 1.
        assertEquals(Widget.intro.timings[2] + 1, Widget.intro.timer);
        GameCanvas.instance.showNotify();
        // After showing, the timer counts down below timings[2] again, still in phase 2.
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
        // Showing the canvas leaves the pause menu up; play does not resume by itself.
        assertSame(Widget.pauseMenu, GameCanvas.currentScreen);
        Phone.pick(0);
        Phone.waitFor(Widget.gameScreen);

        // Hidden and shown again before the queued frame runs: still one frame loop.
        final Display display = (Display) Phone.field(GameCanvas.class, "display").get(GameCanvas.instance);
        // Hide and show run in one serial call, so no frame runs between them.
        display.callSerially(() -> {
            GameCanvas.instance.hideNotify();
            GameCanvas.instance.showNotify();
        });
        Phone.pause(300);
        final int[] loops = { -1 };
        // Counting on the event thread keeps the queue from changing during the walk; -1 means not
        // counted yet.
        display.callSerially(() -> loops[0] = queuedFrames(display));
        Phone.waitUntil("the queue is counted", () -> loops[0] >= 0);
        assertEquals(1, loops[0]);
        assertSame(Widget.gameScreen, GameCanvas.currentScreen);
    }

    /** How many of the canvas's frames wait in the display's event queue. */
    private static int queuedFrames(Display display) {
        try {
            // Starts from the emulator dispatcher's private head event and follows each event's
            // next link.
            Object event = Phone.field(EventDispatcher.class, "head").get(Phone.field(Display.class, "eventDispatcher").get(display));
            int count = 0;
            while (event != null) {
                Class<?> type = event.getClass();
                // Only runnable events whose runnable is the canvas itself count as frames.
                if (type.getSimpleName().equals("RunnableEvent") && Phone.field(type, "runnable").get(event) == GameCanvas.instance) {
                    count++;
                }
                event = Phone.field(EventDispatcher.Event.class, "next").get(event);
            }
            return count;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
