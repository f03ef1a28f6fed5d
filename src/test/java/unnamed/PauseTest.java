/*
 * Opens the pause menu with the left soft key twice. The first time it continues; the second time
 * it quits the level and confirms, ending at the main menu.
 */
package unnamed;

import org.junit.Test;

public class PauseTest {

    @Test
    public void menuPausesContinueResumesQuitLevelLeaves() throws Exception {
        Phone.toMainMenu();
        Phone.playCurrentNode();
        Phone.pressCode(Phone.LEFT_SOFT);
        Phone.waitFor(Widget.pauseMenu);
        Phone.pick(0);
        Phone.waitFor(Widget.gameScreen);
        Phone.pressCode(Phone.LEFT_SOFT);
        Phone.waitFor(Widget.pauseMenu);
        Phone.pick(3);
        Phone.waitFor(Widget.quitLevelMenu);
        Phone.pick(1);
        Phone.waitFor(Widget.mainMenu);
    }
}
