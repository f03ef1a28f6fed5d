package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound ids carry the resource type in their upper 16 bits and the resource id in the lower, so
 * 0x20003 is sound 3. Each loaded sound keeps a prefetched player until unload.
 */
public final class Sound {

    private static Display display;
    private static final Hashtable players = new Hashtable();
    private static Player current;
    private static boolean soundOn;
    private static boolean vibraOn;

    public static final void setDisplay(Display d) {
        display = d;
    }

    public static final void load(int id) {
        try {
            // For 0x20003 this opens type 2, file /3.mid.
            Player player = Manager.createPlayer(Images.open(id >> 16, id & 0xffff), "audio/midi");
            // The player's stream still refers to the byte array, so the bytes only leave the
            // store.
            Images.unload(id >> 16, id & 0xffff);
            player.realize();
            player.prefetch();
            // Any failure leaves the id without a player, so play then only stops.
            players.put(new Integer(id), player);
        } catch (Exception e) {
        }
    }

    public static final void unload(int id) {
        Player player = (Player) players.remove(new Integer(id));
        if (player != null) {
            // Clearing current keeps stop from calling a closed player.
            if (player == current) {
                current = null;
            }
            player.close();
        }
    }

    /**
     * Stops what plays and starts the sound from its beginning while sound is on; an id with no
     * player only stops.
     */
    public static final void play(int id) {
        stop();
        Player player = (Player) players.get(new Integer(id));
        // With sound off the previous sound is still stopped, but nothing starts.
        if (player != null && soundOn) {
            try {
                player.setMediaTime(0);
                player.start();
                current = player;
            } catch (Exception e) {
            }
        }
    }

    public static final void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            current = null;
        }
    }

    public static final void vibrate(int ms) {
        // Nothing vibrates until setDisplay has been called.
        if (vibraOn && display != null) {
            display.vibrate(ms);
        }
    }

    public static final void setSoundOn(boolean on) {
        soundOn = on;
    }

    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final void setVibraOn(boolean on) {
        vibraOn = on;
    }

    public static final boolean isVibraOn() {
        return vibraOn;
    }
}
