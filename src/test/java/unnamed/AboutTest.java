/*
 * Opens the fourth row of the main menu and checks that the info screen's lines, joined by spaces,
 * match one fixed string exactly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutFillsVersionBuildDeviceAndDate() throws Exception {
        Phone.toMainMenu();
        Phone.pick(3);
        Phone.waitFor(Widget.infoScreen);
        assertEquals("Program Version 1.0.3 Build $Name: $ Device 186 Date 20050812:1339",
                String.join(" ", Phone.text(Widget.infoScreen)));
    }
}
