/*
 * Loads the game's string table from the resource "/1.dat", an int count followed by that many UTF
 * strings. load keeps most strings in memory, reports its progress through the MIDlet's shared
 * fields, and leaves certain index ranges null; getString rereads the resource to fetch those on
 * demand. It also builds the button and menu label arrays and formats strings by filling "%U"
 * placeholders in order.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextResources {
  public static final void load(DataInputStream dis) {
    try {
      strings = new String[dis.readInt()];
      strings[0] = dis.readUTF();
      GameMIDletECKO.progressMax = strings.length - 1;
      GameMIDletECKO.statusText = strings[0];
      // progress follows the index read, ending at strings.length - 1 to match progressMax.
      for (int i = 1, l = strings.length; i < l; i++) {
        GameMIDletECKO.progress = i;
        String u = dis.readUTF();
        boolean releaseOnly = (i >= 1 && i < 28) || (i >= 84 && i < 93) || (i >= 29 && i < 46)
            || (i >= 94 && i < 104) || (i >= 47 && i < 56) || (i >= 57 && i < 69)
            || (i >= 70 && i < 73) || i == 105;
        // Strings in the listed ranges are read past and left null for getString to load later.
        if (!releaseOnly)
          strings[i] = u;
      }
      // buttonCount starts at 5, so the first load builds six button labels; each further load
      // adds another slot.
      buttonCount++;
      buttonLabels = new String[buttonCount];
      buttonLabels[0] = strings[110];
      buttonLabels[1] = strings[113];
      buttonLabels[2] = strings[114];
      buttonLabels[3] = strings[115];
      buttonLabels[4] = strings[112];
      buttonLabels[5] = strings[116];
      menuLabels = new String[]{strings[129], strings[114], strings[113], strings[130]};
      String[] v = new String[4];
      v[0] = GameMIDletECKO.version;
      v[1] = "$Name:  $";
      v[2] = String.valueOf(GameMIDletECKO.deviceId);
      v[3] = "20050812:1339";
      // String 105 has its placeholders filled, in order, with the values in v.
      strings[105] = formatString(105, v);
      dis.close();
    } catch (Exception e) {}
  }

  public static final String getString(int offset) {
    String result = null;
    if (offset < strings.length) {
      // A null entry is fetched by reading past offset strings from the start of the resource;
      // offsets beyond the table return null.
      if ((result = strings[offset]) == null) {
        try {
          DataInputStream r = new DataInputStream("".getClass().getResourceAsStream(
            "/1.dat"));
          r.readInt();
          int skipped = 0;
          do {
            if (skipped >= offset)
              break;
            r.readUTF();
            skipped++;
          } while (true);
          result = r.readUTF();
          r.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  public static final String formatString(int index, String[] args) {
    String result = new String(getString(index));
    for (int i = 0; i < args.length; i++)
      result = replace(result, "%U", args[i]);

    return result;
  }

  public static final String formatSingle(int index, String param) {
    return formatString(index, new String[] { param });
  }

  public static final String replace(String source, String placeholder, String replacement) {
    String result = source;
    int idx = result.indexOf(placeholder);
    if (idx != -1) {
      result = new StringBuffer().append(result.substring(0, idx)).append(replacement).append(
          result.substring(idx + placeholder.length())).toString();
    }
    return result;
  }

  public static int buttonCount = 5;

  public static String[] strings;

  public static String[] buttonLabels;

  public static String[] menuLabels;
}
