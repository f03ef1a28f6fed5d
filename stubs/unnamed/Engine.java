package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online-services library that the MIDlet starts with its GameConfig (game id,
 * carrier, device, server). That library can't be had here, so this stand-in only lets the
 * MIDlet's calls run: it connects to nothing and does nothing.
 */
public final class Engine {

    public static final void init(MIDlet midlet, GameConfig config) {
    }

    public static final void start() {
    }

    public static final void setPaused(boolean paused) {
    }
}
