package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Each resource is its own file at the jar root: /<id>.png (type 1), /<id>.mid (type 2),
 * /<id>.dat (type 5) and /<id>.pal (type 6). The bytes of a resource stay here from its first
 * read until unload drops them.
 */
public final class Images {

    private static final Hashtable store = new Hashtable();

    private static byte[] bytes(int type, int id) throws IOException {
        // The type sits in the upper 16 bits and the id in the lower, so an id of 65536 or more
        // would share a key with another type.
        Integer key = new Integer(type << 16 | id);
        byte[] data = (byte[]) store.get(key);
        if (data == null) {
            // Every type other than 1, 2 and 5 is read as a .pal file.
            String name = "/" + id + (type == 1 ? ".png" : type == 2 ? ".mid" : type == 5 ? ".dat" : ".pal");
            InputStream in = Images.class.getResourceAsStream(name);
            // A missing file becomes an IOException naming its path, which load turns into a null
            // image.
            if (in == null) {
                throw new IOException(name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
            // Only a completed read is stored, so a missing file is looked up again on every call.
            store.put(key, data);
        }
        return data;
    }

    public static final void unload(int type, int id) {
        store.remove(new Integer(type << 16 | id));
    }

    public static final DataInputStream open(int type, int id) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes(type, id)));
    }

    public static final Image load(int id) {
        return load(id, 0);
    }

    /**
     * Palette 0 is the image as stored; any other palette resource, a whole PLTE chunk of the same
     * size, takes the place of the image's own PLTE chunk.
     */
    public static final Image load(int id, int palette) {
        try {
            byte[] data = bytes(1, id);
            if (palette != 0) {
                byte[] plte = bytes(6, palette);
                // The palette is patched into a copy, so the stored bytes stay as they are for
                // palette 0 and for other palettes.
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                // Chunks follow the 8 byte signature: length, type, data, CRC.
                for (int pos = 8; pos + 8 <= copy.length;) {
                    if (copy[pos + 4] == 'P' && copy[pos + 5] == 'L' && copy[pos + 6] == 'T' && copy[pos + 7] == 'E') {
                        // The palette resource holds length, type, data and CRC, so it overwrites
                        // the whole chunk in place.
                        System.arraycopy(plte, 0, copy, pos, plte.length);
                        break;
                    }
                    // 12 covers the length, type and CRC fields: a 48 byte PLTE puts the next
                    // chunk 60 bytes on.
                    pos += 12 + ((copy[pos] & 0xff) << 24 | (copy[pos + 1] & 0xff) << 16 | (copy[pos + 2] & 0xff) << 8 | (copy[pos + 3] & 0xff));
                }
                data = copy;
            }
            return Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null dst gets a new array of count; otherwise slots 0 to count - 1 are filled. With free
     * set, each image's bytes are dropped once it is decoded, so a later load reads the file
     * again.
     */
    public static final Image[] load(Image[] dst, int first, int count, int palette, boolean free) {
        if (dst == null) {
            dst = new Image[count];
        }
        for (int i = 0; i < count; i++) {
            dst[i] = load(first + i, palette);
            if (free) {
                unload(1, first + i);
            }
        }
        return dst;
    }
}
