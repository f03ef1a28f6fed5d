/*
 * Checks the resource cache of Images: a palette swap changes an image's colours, unload drops
 * cached bytes, and the free flag of batch loading unloads each image after it is made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImagesRulesTest {

    private static Hashtable<?, ?> store;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.toMainMenu();
        store = (Hashtable<?, ?>) Phone.field(Images.class, "store").get(null);
    }

    private static boolean stored(int type, int id) {
        return store.containsKey(new Integer(type << 16 | id));
    }

    @Test
    public void aPaletteReplacesTheImagesColours() throws Exception {
        // Image 22 is one flat colour, palette index 22; a palette resource is a whole PLTE chunk.
        DataInputStream palette = Images.open(6, 5);
        // Skips the chunk's 8 bytes of length and type, then three bytes for each entry before
        // entry 22.
        palette.skip(8 + 3 * 22);
        // Reads the entry's red, green and blue bytes as one 0xRRGGBB value.
        int colour = palette.readUnsignedByte() << 16 | palette.readUnsignedByte() << 8 | palette.readUnsignedByte();
        Image plain = Images.load(22);
        Image swapped = Images.load(22, 5);
        assertEquals(colour, Phone.pixel(swapped, 3, 3));
        // The plain image differs from that colour, so the swap is seen.
        assertNotEquals(colour, Phone.pixel(plain, 3, 3));
        assertEquals(plain.getWidth(), swapped.getWidth());
    }

    @Test
    public void unloadDropsTheBytesAndFreeUnloadsAfterLoading() throws Exception {
        // Opening caches the bytes, and closing the stream leaves them cached.
        Images.open(5, 4).close();
        assertTrue(stored(5, 4));
        Images.unload(5, 4);
        assertFalse(stored(5, 4));
        Image[] kept = Images.load(null, 36, 3, 0, false);
        assertTrue(stored(1, 36) && stored(1, 38));
        Image[] freed = Images.load(kept, 36, 3, 0, true);
        // Passing the kept array back returns that same array, filled again.
        assertEquals(kept, freed);
        // With free set, none of images 36 to 38 stays cached.
        assertFalse(stored(1, 36) || stored(1, 37) || stored(1, 38));
        assertEquals(16, freed[2].getWidth());
    }
}
