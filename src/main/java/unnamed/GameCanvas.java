/*
 * Drives the game's frame loop, input and partial redraw on a full-screen canvas. Each frame is a
 * Display.callSerially callback that gives the current Widget screen the time since the last frame
 * and at most one queued key, switches to the screen it returns, then repaints only the
 * accumulated dirty rectangle. Key presses and soft-key commands go into a small ring buffer;
 * commands are held here instead of the platform menu and drawn as labels. hideNotify and
 * showNotify pause and resume under a lock on instance, shifting startTime so paused time is not
 * counted.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

  public GameCanvas(Display d) {
    display = d;
    instance = this;

    this.setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();

    gameHeight = screenHeight;
    // The game area leaves 7 pixels at the bottom of the screen.
    gameHeight -= 7;

    // An empty dirty rectangle lets the first markDirty set all four edges.
    resetDirty();

    startTime = System.currentTimeMillis();
  }

  public final void sizeChanged(int w, int h) {
    screenWidth = w;
    screenHeight = h;
    gameHeight = h - 7;
    markAllDirty();
  }

  public final void hideNotify() {
    synchronized (instance) {
      if (!paused) {
        paused = true;
        // While paused, startTime holds the milliseconds elapsed up to the pause; showNotify turns
        // it back into a start time.
        startTime = System.currentTimeMillis() - startTime;
        Engine.setPaused(true);
        Sound.stop();
        // If the intro is showing it is reactivated and set again, which also empties the input
        // queue and redraws it.
        if (currentScreen == Widget.intro) {
          Widget.intro.activate();
          setScreen(Widget.intro);
        }
      }
    }
  }

  /**
   * Blocks the calling thread until showNotify clears paused and calls notifyAll; returns at once
   * when not paused.
   */
  public static final void waitWhilePaused() {
    synchronized (instance) {
      while (GameCanvas.paused) {
        try {
          instance.wait();
        } catch (InterruptedException ie) {}
      }
      return;
    }
  }

  public final void showNotify() {
    synchronized (instance)
    {
      if (paused) {
        paused = false;
        Engine.setPaused(false);
        // Clearing keyState drops keys that were held when the canvas was hidden.
        keyState = 0;
        // Example: started at 1000 and hidden at 5000 stores 4000; shown at 9000 gives 5000, so
        // the clock reads 4000 again.
        startTime = System.currentTimeMillis() - startTime;
        markAllDirty();
        Game.dirty = true;
        instance.notifyAll();
      }
      // Restarts the frame loop only if it stopped rescheduling itself while paused.
      if (looping)
        return;
      looping = true;
    }
    display.callSerially(this);
  }

  public final void run() {

    boolean wasPaused;
    int ks;
    long st;
    try {
      synchronized (instance) {
        wasPaused = paused;
        ks = keyState;
        st = startTime;
        // A paused frame clears looping and does not reschedule, so the loop stays stopped until
        // showNotify starts it.
        looping = !wasPaused;
      }

      if (wasPaused) {
        // Pausing during play opens the pause menu.
        if (currentScreen == Widget.gameScreen) {
          Widget.pauseMenu.activate();
          setScreen(Widget.pauseMenu);
        }
        return;
      }

      // callSerially runs after pending repaints are served, so the region painted for the last
      // frame can be cleared here.
      resetDirty();
      elapsed = (int) (System.currentTimeMillis() - st);
      frameDelta = elapsed - lastElapsed;
      lastElapsed = elapsed;
      byte keyInput = 0;
      boolean receivedKey = false;
      // The read index differs from the write index only when a key is queued; the key is peeked,
      // and 0 is passed when the queue is empty.
      if (inputBuffer[9] != inputBuffer[8]) {
        receivedKey = true;
        keyInput = inputBuffer[inputBuffer[8]];
      }
      Widget nextScreen = currentScreen.update(frameDelta, keyInput, ks);
      // A key is consumed only when update returns a screen; with null it stays queued and is
      // offered again next frame.
      if (receivedKey && nextScreen != null)
        inputBuffer[8] = (byte) ((inputBuffer[8] + 1) % 8);
      if (nextScreen != null && nextScreen != currentScreen)
        setScreen(nextScreen);
      // Left below right means something was marked this frame; the rectangle is clamped to the
      // screen before repainting.
      if (dirtyLeft < dirtyRight) {
        if (dirtyLeft < 0)
          dirtyLeft = 0;
        if (dirtyTop < 0)
          dirtyTop = 0;
        if (dirtyRight > screenWidth)
          dirtyRight = screenWidth;
        if (dirtyBottom > screenHeight)
          dirtyBottom = screenHeight;
        repaint(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
      }
      // While a background task runs, each frame sleeps 100 ms to leave time to the loader thread.
      if (GameMIDletECKO.pendingTask != 0)
        try {
          Thread.sleep(100L);
        } catch (InterruptedException ie) {}
      display.callSerially(this);
      return;
    } catch (Exception e) {
      e.printStackTrace();
      // Any exception ends the loop; clearing looping lets the next showNotify restart it.
      looping = false;
    }
  }

  public final void setScreen(Widget s) {
    // Resetting both indices empties the input queue so keys meant for the old screen are not
    // replayed.
    inputBuffer[8] = 0;
    inputBuffer[9] = 0;
    Widget previous = currentScreen;
    if (currentScreen != null) {
      removeCommand(currentScreen.leftCmd);
      removeCommand(currentScreen.rightCmd);
    }
    currentScreen = s;
    if (currentScreen.leftCmd != null)
      addCommand(currentScreen.leftCmd);
    if (currentScreen.rightCmd != null)
      addCommand(currentScreen.rightCmd);
    // onNode receives the previous screen, which is null on the first call.
    currentScreen.onNode(previous);
    markDirty(0, 0, screenWidth, screenHeight);
  }

  /**
   * Must run after TextResources.load, since the labels come from its strings. Priority picks the
   * side: addCommand puts priority 2 on the right and any other on the left. With placement 0,
   * menu, cancel, help and exit get priority 1 (left) and select and next get 2 (right); any other
   * placement swaps them, along with the left and right key commands.
   */
  public static final void createCommands() {

    leftSoftCommand = new Command("", Command.SCREEN, 1);
    rightSoftCommand = new Command("", Command.SCREEN, 2);

    if (GameMIDletECKO.placement == 0) {
      commandPriority = 1;
      otherCommandPriority = 2;
      leftKeyCommand = leftSoftCommand;
      rightKeyCommand = rightSoftCommand;
    } else {
      commandPriority = 2;
      otherCommandPriority = 1;
      leftKeyCommand = rightSoftCommand;
      rightKeyCommand = leftSoftCommand;
    }

    menuCommand = new Command(TextResources.strings[128], 1, commandPriority);
    selectCommand = new Command(TextResources.strings[124], 1, otherCommandPriority);
    cancelCommand = new Command(TextResources.strings[127], 1, commandPriority);
    helpCommand = new Command(TextResources.strings[126], 1, commandPriority);
    exitCommand = new Command(TextResources.strings[132], 1, commandPriority);
    nextCommand = new Command(TextResources.strings[116], 1, otherCommandPriority);
  }

  public static final Command getCommand(int key, Widget screen) {
    // -128 selects the screen's first command, -127 its second
    if (key == -128)
      return screen.leftCmd;
    if (key == -127)
      return screen.rightCmd;
    return null;
  }

  public final void keyPressed(int keyCode) {
    Command cmd = null;
    // Codes -6/6 and -7/7 act as the left and right soft keys; when no command sits on that side
    // the key falls through as a game key.
    if ((keyCode == -6 || keyCode == 6) && primaryCommand != null)
      cmd = primaryCommand;
    else if ((keyCode == -7 || keyCode == 7) && secondaryCommand != null)
      cmd = secondaryCommand;
    if (cmd != null) {
      commandAction(cmd, this);
      return;
    } else {
      int gameAction = getGameAction(keyCode);
      synchronized (instance) {
        // keyState is replaced rather than combined, so it holds only the latest pressed key: FIRE
        // (8) gives 256.
        keyState = 1 << gameAction;
      }
      pushInput(gameAction);
      return;
    }
  }

  public final void keyReleased(int keyCode) {
    int gameAction = getGameAction(keyCode);
    synchronized (instance) {
      // Clears only this key's bit, so releasing an older key leaves the latest one set.
      keyState &= ~(1 << gameAction);
    }
  }

  /**
   * Digit keys are remapped: 1-3 to UP, 4 to LEFT, 5 to FIRE, 6 to RIGHT, 8 to DOWN. Other digits
   * give 16 plus the digit ('7' gives 23, '0' gives 16); '*' gives 26 and '#' gives 27.
   */
  public final int getGameAction(int keyCode) {
    // The platform's value is kept for every key except digits, star and pound.
    int gameAction = super.getGameAction(keyCode);
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      switch (keyCode) {
        default:
          gameAction = (keyCode - KEY_NUM0) + 16;
          break;

        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
          gameAction = UP;
          break;

        case KEY_NUM4:
          gameAction = LEFT;
          break;

        case KEY_NUM5:
          gameAction = FIRE;
          break;

        case KEY_NUM6:
          gameAction = RIGHT;
          break;

        case KEY_NUM8:
          gameAction = DOWN;
          break;
      }
    } else if (keyCode == KEY_STAR)
      gameAction = 26;
    else if (keyCode == KEY_POUND)
      gameAction = 27;
    return gameAction;
  }

  public final void commandAction(Command command, Displayable screen) {
    int key = -1;
    // Only the current screen's commands become input; -128 and -127 are queued like keys and
    // decoded by getCommand.
    if (currentScreen.leftCmd == command)
      key = -128;
    else if (currentScreen.rightCmd == command)
      key = -127;
    if (key != -1)
      pushInput(key);
  }

  public final void pushInput(int key) {
    // The queue counts as full when the write index is one slot behind the read index, so it holds
    // at most seven keys and drops any more.
    if ((inputBuffer[9] + 1) % 8 != inputBuffer[8]) {
      inputBuffer[inputBuffer[9]] = (byte) key;
      inputBuffer[9] = (byte) ((inputBuffer[9] + 1) % 8);
    }
  }

  public final void paint(Graphics g) {
    try {
      // Painting is clipped to the dirty rectangle; the game screen also receives it so it can
      // redraw only that area.
      g.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
      if (currentScreen == Widget.gameScreen)
        Game.paint(g, dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
      else
        currentScreen.paint(g);
      drawSoftKeys(g);
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Grows the dirty rectangle to the union; from empty, markDirty(10, 20, 30, 40) gives left 10,
   * top 20, right 40, bottom 60.
   */
  public static final void markDirty(int x, int y, int width, int height) {
    int r = x + width;
    int b = y + height;
    if (x < dirtyLeft)
      dirtyLeft = x;
    if (r > dirtyRight)
      dirtyRight = r;
    if (y < dirtyTop)
      dirtyTop = y;
    if (b > dirtyBottom)
      dirtyBottom = b;
  }

  private static void resetDirty() {
    dirtyRight = dirtyBottom = 0;
    dirtyLeft = dirtyTop = Integer.MAX_VALUE;
  }

  public static final void markAllDirty() {
    dirtyLeft = dirtyTop = 0;
    dirtyRight = screenWidth;
    dirtyBottom = screenHeight;
  }

  /**
   * Moves all four edges by the offsets without clamping; run clamps before repainting.
   */
  public static final void shiftDirty(int xShift, int yShift) {
    dirtyLeft += xShift;
    dirtyRight += xShift;
    dirtyTop += yShift;
    dirtyBottom += yShift;
  }

  /**
   * Overrides Canvas without calling super, so commands never reach the platform; priority 2 fills
   * the right slot and any other priority the left, replacing what was there. Null is ignored.
   */
  public final void addCommand(Command command) {
    if (command != null) {
      if (command.getPriority() == 2)
        secondaryCommand = command;
      else
        primaryCommand = command;
      repaint();
    }
  }

  /**
   * Clears a slot only if it holds this exact command, and repaints either way.
   */
  public final void removeCommand(Command command) {
    if (primaryCommand == command)
      primaryCommand = null;
    if (secondaryCommand == command)
      secondaryCommand = null;
    repaint();
  }

  /**
   * Ignored because commands are dispatched internally through commandAction.
   */
  public final void setCommandListener(CommandListener listener) {}

  public final void drawSoftKeys(Graphics g) {
    // Labels sit softKeyHeight above the bottom edge of the screen.
    int y = screenHeight - softKeyHeight;
    if (primaryCommand != null) {
      String label = primaryCommand.getLabel();
      drawSoftKey(g, true, label, y, Widget.measure(font, label), false);
    }
    if (secondaryCommand != null) {
      String label = secondaryCommand.getLabel();
      drawSoftKey(g, false, label, y, Widget.measure(font, label), false);
    }
  }

  public final void drawSoftKey(Graphics g, boolean pri, String s, int y, int w, boolean filled) {
    // The clip is reset to the full screen so labels draw even outside the dirty rectangle.
    g.setClip(0, 0, screenWidth, screenHeight);
    int width = 2 + w;
    // The label box is the text width plus 2; the right label sits flush with the right edge, and
    // the text is inset by 1 pixel.
    int x = pri ? 0 : screenWidth - width;
    int tx = x + 1;
    if (filled) {
      g.setColor(0);
      g.fillRect(x, y, width, softKeyHeight);
    }
    Widget.drawText(font, g, 0xffffff, s, tx, y + 1, 0);
  }

  private static int dirtyLeft;

  private static int dirtyRight;

  private static int dirtyTop;

  private static int dirtyBottom;

  private Display display;

  public static GameCanvas instance;

  /**
   * paused and looping are read and written under the lock on instance.
   */
  private static boolean paused;

  private static boolean looping;

  /**
   * Bit n set means game action n is held.
   */
  private int keyState;

  public static int screenWidth;

  public static int screenHeight;

  public static int gameHeight;

  private long startTime;

  private int elapsed;

  private int lastElapsed;

  private int frameDelta;

  // slots 0-7 queue input keys, slot 8 is the read index, slot 9 the write index
  private static byte[] inputBuffer = new byte[10];

  public static Command menuCommand;

  public static Command selectCommand;

  public static Command cancelCommand;

  public static Command helpCommand;

  public static Command exitCommand;

  public static Command nextCommand;

  private Command primaryCommand;

  private Command secondaryCommand;

  public static int commandPriority;

  public static int otherCommandPriority;

  public static Command leftSoftCommand;

  public static Command rightSoftCommand;

  public static Command leftKeyCommand;

  public static Command rightKeyCommand;

  public static Widget currentScreen;

  public static Object font;

  public static short softKeyHeight;

}
