/*
 * Opens Help from the main menu and, for each of its three topics, checks the dialog text and that
 * the left soft key goes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void eachTopicShowsItsTextAndBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.pick(2);
        Phone.waitFor(Widget.helpMenu);
        Widget[] dialogs = { Widget.helpTopic1, Widget.helpTopic2, Widget.helpTopic3 };
        for (int i = 0; i < 3; i++) {
            Phone.pick(i);
            Phone.waitFor(dialogs[i]);
            // Topic i shows text string 79 + i.
            assertEquals(TextResources.getString(79 + i), String.join(" ", Phone.text(dialogs[i])));
            Phone.pressCode(Phone.LEFT_SOFT);
            Phone.waitFor(Widget.helpMenu);
        }
    }
}
