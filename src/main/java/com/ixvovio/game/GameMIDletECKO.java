/*
 * Runs the MIDlet lifecycle and a one-shot background loader. The first startApp call reads the
 * JAD properties into static fields, builds the config and canvas, shows the splash screen and
 * starts task 1 on a new thread; later calls only bring the canvas back. run executes whichever
 * task number startTask stored, then clears pendingTask, which the canvas frame loop polls to slow
 * itself while loading. progress, progressMax and statusText are shared statics that the loading
 * code updates as it goes.
 */
package com.ixvovio.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Engine;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.Sound;
import unnamed.Widget;
import unnamed.SaveStore;
import unnamed.TextResources;
import unnamed.Game;

public class GameMIDletECKO extends MIDlet implements Runnable
{

  /**
   * Each setting keeps its default unless the property is present; carrier and device ids must
   * also parse as positive numbers, and a non-numeric value throws NumberFormatException out of
   * startApp.
   */
  public final void readConfig()
  {
    placement = 0;
    String str = null;
    if((str = readProperty("JAD_SK_PLACEMENT")) != null)
      placement = Integer.parseInt(str);
    carrierId = 0x10;
    if((str = readProperty("SWP-Carrier-Id")) != null)
    {
      byte id;
      if((id = Byte.parseByte(str)) > 0)
        carrierId = id;
    }
    deviceId = 0xba;
    if((str = readProperty("SWP-Device-Id")) != null)
    {
      int id;
      if((id = Integer.parseInt(str)) > 0)
        deviceId = id;
    }
    carrierDeviceId = "";
    if((str = readProperty("CarrierDeviceID")) != null)
      carrierDeviceId = str;
    serverUrl = "live";
    if((str = readProperty("SWP-Server")) != null)
      serverUrl = str;
    version = "1.0.3";
    if((str = readProperty("MIDlet-Version")) != null)
      version = str;
    // Cheats turn on only for the exact text "true" after trimming; any other value leaves the
    // flag as it was.
    if((str = readProperty("ENABLE-CHEATS")) != null)
      if(str.equals("true"))
        cheatsEnabled = true;
  }

  /**
   * Trims surrounding whitespace so padded values still parse; returns null when the property is
   * absent.
   */
  public final String readProperty(String key)
  {
    String value = null;
    if((value = getAppProperty(key)) != null)
      return value.trim();
    else
      return null;
  }

  public GameMIDletECKO()
  {
    // quit and startTask both go through this static instance, so they work only after the
    // platform has constructed the MIDlet.
    instance = this;
  }

  public final void startApp() throws MIDletStateChangeException
  {
    // display doubles as a first-start flag, so a resume after pauseApp skips initialisation and
    // only shows the canvas again.
    if(display == null)
    {
      display = Display.getDisplay(this);
      readConfig();
      config = new GameConfig(1, (byte) 0, carrierId, (byte) 1, 69, (byte) 1, deviceId,
        "sioux", serverUrl);
      Sound.setDisplay(display);
      canvas = new GameCanvas(display);
      Widget.init();
      // Loading runs on its own thread, so startApp returns while the splash screen is showing.
      startTask(1);
      canvas.setScreen(Widget.splash);
    }
    display.setCurrent(canvas);
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {}

  public final void pauseApp()
  {
    canvas.hideNotify();
  }

  public final void setStatusIndex(int i)
  {
    // Status texts start at string 106, so index 2 shows strings[108].
    statusText = TextResources.strings[i + 106];
  }

  public final void setProgress(int current, int total)
  {
    progressMax = total;
    progress = current;
  }

  public final void resetProgress(int i, String s)
  {
    // Ignores both arguments and marks progress as complete.
    progress = progressMax;
  }

  public static final void quit()
  {
    instance.notifyDestroyed();
  }

  public static final void startTask(int i)
  {
    // The task number passes through a static field, so a second call before the new thread reads
    // it replaces the first task.
    pendingTask = i;
    new Thread(instance).start();
  }

  public final void run()
  {
    switch (pendingTask)
    {
      case 1:
      {
        // Order matters: stores must exist before loadSaveData reads them, and the text table must
        // be loaded before loadSaveData and createCommands index into it.
        initRecordStores();
        Game.init();
        TextResources.load(new DataInputStream(this.getClass().getResourceAsStream(
          "/1.dat")));
        Engine.init(this, config);
        Engine.start();
        Game.preload();
        loadSaveData();
        GameCanvas.createCommands();
        Widget.setupAll();
        break;
      }
      case 2:
      {
        Game.load();
        break;
      }
      case 3:
      {
        Game.restoreTiles();
        break;
      }
    }
    // Clearing this ends the canvas's 100 ms sleep per frame.
    pendingTask = 0;
  }

  private void loadSaveData()
  {
    // Field 0 of store 0 holds the sound switch and field 1 the vibration switch; a freshly
    // created store has both set to 1, so both start on.
    boolean enabled = SaveStore.readInt(0, 0, 0) == 1;
    Sound.setSoundOn(enabled);
    progress = 0;
    progressMax = 12;
    statusText = TextResources.strings[108];
    // Loads sound ids 0x2000C down to 0x20001, taking progress from 0 to 12 to match progressMax.
    for (int i = 12; i > 0; i--)
    {
      Sound.load(0x20000 | i);
      progress++;
    }
    enabled = SaveStore.readInt(0, 0, 1) == 1;
    Sound.setVibraOn(enabled);
  }

  private void initRecordStores()
  {
    SaveStore.createStores();
  }

  public static GameMIDletECKO instance;
  private static Display display = null;
  private static GameCanvas canvas;
  public GameConfig config;
  public static int pendingTask = 0;
  public static String statusText;
  public static int progress;
  public static int progressMax;
  public static boolean cheatsEnabled = false;
  public static int deviceId;
  public static byte carrierId;
  public static String carrierDeviceId;
  public static String serverUrl;
  public static String version;
  public static int placement = 0;
}
