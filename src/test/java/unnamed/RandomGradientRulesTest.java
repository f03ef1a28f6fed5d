/*
 * Draws a vertical gradient on a white image and checks its end colours, a middle blend and the
 * inset of each line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RandomGradientRulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void theEndLinesTakeTheTwoColoursAndTheInsetNarrowsEachLine() {
        Image image = Image.createImage(20, 5);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 20, 5);
        RandomGradient.fillGradient(g, true, 0, 0, 20, 5, 0x336699, 0x996633, 1, 1, 0);
        assertEquals(0x336699, Phone.pixel(image, 0, 0));
        assertEquals(0x996633, Phone.pixel(image, 4, 4));
        // Line 2 is inset by 2 on both sides: x 2 to 17.
        assertEquals(0xffffff, Phone.pixel(image, 1, 2));
        // The middle line of five is the halfway blend: 0x33 and 0x99 average to 0x66 in every
        // channel.
        assertEquals(0x666666, Phone.pixel(image, 2, 2));
        assertEquals(0x666666, Phone.pixel(image, 17, 2));
        assertEquals(0xffffff, Phone.pixel(image, 18, 2));
    }
}
