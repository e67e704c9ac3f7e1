/*
 * Runs the game's main loop on its own thread as a state machine, draws the current menu panel or
 * hands input and drawing to a BattleScreen session, and stores settings, save slots and high
 * scores in a record store. run() is first called on the caller's thread (state 1). It shows the
 * canvas and starts itself again on a new thread, which moves through init (2), the menu loop (3),
 * game loading (4) and the game loop (5). keyPressed stores keys in pendingKey for the loop to
 * dispatch, except in phase 1, where most keys go straight to the session. paint() draws only
 * after repaintNow() clears skipPaint, and phase picks between splash, loading, transition and
 * menu drawing. createScreen builds panels by id and onAction reacts to item action ids, usually
 * by chaining createScreen into setScreen.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Set by the constructor, so it refers to the last canvas built.
   */
  public static GameCanvas instance = null;


  /**
   * Once the menu loop passes this time with no session and not suspended, menu music 0 starts and
   * the deadline goes back to Long.MAX_VALUE, so it fires once per setting.
   */
  public long idleDeadline = Long.MAX_VALUE;
  public static GMIDlet midlet;
  public static Graphics graphics;
  public static BattleScreen session;
  public final Display display;
  public Image background;
  public int backgroundColor = 16777215;
  public byte backgroundIndex;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Chooses what paint() draws: -3 the splash, -1 onLoadComplete, 1 onTransition (and keys go to
   * the session), anything else the current panel. setScreen and updateSplash move it to 2.
   */
  public static int phase = -3;
  /**
   * Drives run(): 1 start, 2 init, 3 menu loop, 4 game loading, 5 game loop; -1 ends the loop and
   * the application.
   */
  public int loopState = 1;
  /**
   * Holds the three key characters typed after '#'.
   */
  private StringBuffer keyBuffer = new StringBuffer(3);
  private boolean collectingCode;
  public static Thread loopThread;
  /**
   * Last key not yet handled, 0 meaning none. keyPressed writes it under this object's lock and
   * the menu loop reads and clears it under the same lock.
   */
  public volatile int pendingKey;
  /**
   * Set by showNotify and cleared by hideNotify; resumeIfHidden polls it, together with hidden, to
   * wait for the canvas to come back.
   */
  private volatile boolean visible;
  private volatile boolean hidden;
  /**
   * Panels with flag 0x2000 are painted while holding this lock; screen 3 sets that flag when it
   * adds the language item.
   */
  private final Object paintLock = new Object();

  /**
   * The menu loop waits on this with a timeout to pace its frames.
   */
  private final Object sleepLock = new Object();

  public static int slotCursor;

  public static boolean suspended = false;
  public MenuPanel currentScreen;
  public MenuPanel mainMenu;
  public static int savedSound = -1;
  /**
   * Four persisted bytes. Index 0 is the sound volume (0 is off), 1 is an audio mode handled in
   * setSetting, 2 selects the delay in action 11, and 3 is a further option item on screen 3.
   * saveGame writes them first in the record.
   */
  public static byte[] settings = new byte[] {
    0,
    0,
    0,
    0
  };
  /**
   * Text table indexed by text id; loadLanguage replaces entries 43 to 45 and 79 after reading it.
   */
  public static String[] texts;
  public static String[] altTexts;
  public static byte languageCount;
  public static byte languageIndex;
  public static String[] languages;
  public static String fontSuffix;
  public static String portalUrl;
  /**
   * Five scores in descending order, where 0 marks an empty place; screen 9 lists entries up to
   * the first 0.
   */
  public static int highScores[];
  public static String highScoreNames[];
  private static final String defaultNames[] = {
    "Davy Jones", "Tia Dalma", "Jack Sparrow", "Sao Feng", "Barbossa"
  };
  private static final int defaultScores[] = {
    8000, 5000, 3000, 2000, 1000
  };
  public int selectedSlot = 0;
  /**
   * Per-slot game data for three slots; a single -1 byte is the marker that action 62 and
   * writeSlots use for an empty slot.
   */
  public byte[][] savedSlots = new byte[3][];
  /**
   * Player names per slot; getSlotName shows texts[20] for null or empty entries.
   */
  public String slotNames[] = new String[3];
  public int currentSlot = 0;
  public static String demoMessage;
  public static boolean demoMode;
  public static String demoUrl;

  public GameCanvas(GMIDlet app)
  {
    // Static references let GMIDlet and MenuPanel code reach this canvas. languageIndex -1 marks
    // "not chosen yet", which lets loadLanguages pick a language from the device locale.
    midlet = app;
    display = Display.getDisplay(WrapperMIDlet.getInstance());
    instance = this;
    MenuPanel.canvas = this;
    languageIndex = -1;
    GameClock.startTime= System.currentTimeMillis();
  }

  public final void startLoop()
  {
    // Runs state 1 on the caller's thread; that state starts the loop thread and returns at once.
    run();
  }

  /**
   * paint() draws only after repaintNow() clears this flag, and sets it again, so a repaint the
   * system asks for on its own is ignored.
   */
  private static boolean skipPaint = true;

  public final void paint(Graphics g)
  {
    if(skipPaint) return;
    skipPaint = true;
    graphics = g;
    GMIDlet.graphics = graphics;
    // The splash, loading and transition phases each replace the panel drawing completely for that
    // frame.
    if(phase == 1)
    {
      onTransition();
      return;
    } else
    if(phase == -3)
    {
      drawSplash();
      return;
    } else
    if(phase == -1)
    {
      onLoadComplete();
      return;
    }
    if(currentScreen != null)
    {
      updateScreen();
      // Panels with flag 0x2000 paint while holding paintLock, against GMIDlet.graphics, which was
      // set to the same Graphics just above.
      if((currentScreen.flags & 0x2000) != 0)
        synchronized(paintLock)
        {
          currentScreen.paint(GMIDlet.graphics);
        }
      else
        currentScreen.paint(graphics);
      afterPaintScreen();
    }
  }

  public void onTransition()
  {
  }

  public void drawSplash()
  {
    // Fills the whole screen with backgroundColor, then centres the splash image; anchor 3 is
    // HCENTER | VCENTER.
    int w = getWidth();
    int h = getHeight();
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, w, h);
    int x = w / 2;
    int y = h / 2;
    if(background != null)
      graphics.drawImage(background, x, y, 3);
  }

  public void updateScreen()
  {
  }

  public void afterPaintScreen()
  {
  }

  public final void drawItemDecor(Graphics g, int anchor, MenuPanel panel, MenuItem item, boolean selected)
  {
    // Panels with flag 0x10000 get a filled bar behind the selected item. When the anchor has the
    // HCENTER bit, drawing is relative to the centre, so x starts half a screen to the left. For
    // example, with screenWidth 240, x is -120 and the bar is 360 wide, which covers the full
    // width.
    if((panel.flags & 0x10000) != 0 && selected)
    {
      int myColor = g.getColor();
      int x = 0;
      if((anchor & 1) != 0)
        x = 0 - (screenWidth >> 1);
      g.setColor(0xc8871a);
      g.fillRect(x, item.posY - 2, screenWidth - x, item.getHeight2() + 4);
      g.setColor(myColor);
    } else
    if((panel.flags & 0x800000) != 0 && selected && GMIDlet.images[5] != null)
    {
      // Panels with flag 0x800000 instead draw two tiles of image 5 at the left and right edges of
      // the selected row, just under one line of font 2.
      GMIDlet.drawImageTile(GMIDlet.images[5], -GMIDlet.graphics.getTranslateX(), item.posY + TextRenderer.measure(2) + 4, 2, 1, 0, 0);
      GMIDlet.drawImageTile(GMIDlet.images[5], -GMIDlet.graphics.getTranslateX() + screenWidth - GMIDlet.getImageWidth(5) / 2, item.posY + TextRenderer.measure(2) + 4, 2, 1, 1, 0);
    }
  }

  public void onLoadComplete()
  {
  }

  public final void loadBackground()
  {
        try
        {
            // Every resource name here starts with '/', so the prefix is "/a" and backgroundIndex
            // 0 reads "/a/br0". A failed read leaves background as it was.
            final String n = "/br" + backgroundIndex;
            final DataInputStream in = new DataInputStream(getClass().getResourceAsStream((n.startsWith("/") ? "/a" : "/a/") + n));
            background = GMIDlet.readImage(in, -1, true);
            in.close();
        } catch (Exception ex) {

        }
  }

  public final boolean updateSplash(long startTime) {

      // The splash advances once elapsed time passes (backgroundIndex + 1) * 1500 ms; with
      // backgroundIndex 0 that is after 1500 ms.
      final long elapsed = System.currentTimeMillis()-startTime;
      final long step = 1500;
      long delay = (backgroundIndex + 1) * step;
       if (phase == -3 && elapsed > delay)
       {
           backgroundIndex++;
           // Reaching index 1 ends the splash: the image is dropped and the phase becomes 2 if the
           // main menu exists, otherwise -1 (loading).
           if(backgroundIndex >= 1)
           {
               if(mainMenu!= null) phase = 2;
               else phase = -1;
               background = null;
           } else {
               backgroundColor = 0xffffff;
               loadBackground();
           }
           repaintNow();
           return false;
       }
       else if (phase == -1)
       {
           // In the loading phase, each call waits for mainMenu to exist. Until then it redraws
           // the loading screen and sleeps 70 ms, and it returns true while the phase is -1.
           if(mainMenu!= null) phase = 2;
           else {
               repaintNow();        // show loading screen
               try {Thread.sleep(70);}
                   catch(Exception e) {
               }
           }
           return true;
       }
       return false;
  }


  public void onInit()
  {
  }

  public final void showNotify()
  {
    visible = true;
  }

  public final void hideNotify()
  {
    // Setting hidden makes the next resumeIfHidden call block until the canvas shows again; sound
    // stops and any session pauses right away.
    hidden = true;
    visible = false;
    GameFlow.stop();
    if(session != null) session.pause();
  }

  public final void run()
  {
    long timer = 0L;
    // The screen size is taken once here and used by drawing and layout code from then on.
    screenWidth  = getWidth();
    screenHeight = getHeight();
    while (loopState != -1)
    switch (loopState) {
      // Runs on the caller's thread. It switches to state 2 before starting a new thread on this
      // same method, then returns so the caller is not blocked.
      case 1:
        if(display.getCurrent() != this) display.setCurrent(this);
        loopState = 2;
        loopThread = new Thread(this);
        loopThread.start();
        return;

      case 2:
        // Setting 1 is reset to 0 before onInit on every start.
        setSetting(1, 0);
        onInit();
        loopState = 3;
        break;

      case 3:
        for(; loopState == 3; )
        {
          {
            resumeIfHidden();
            long now;
            long frameTime;
            // now is taken at the start of the frame, so the time spent dispatching the key and
            // repainting counts toward the 70 ms frame.
            if((now = System.currentTimeMillis()) > idleDeadline && session == null && !suspended)
            {
              idleDeadline = 0x7fffffffffffffffL;
              GameFlow.play(0);
            }
            int key;
            // Taken and cleared under the lock keyPressed() stores under, so a key stored in
            // between is not lost.
            synchronized(this)
            {
              key = pendingKey;
              pendingKey = 0;
            }
            if(key != 0)
              dispatchKey(key);
            repaintNow();
            frameTime = System.currentTimeMillis() - now;
            Thread.yield();
            // Pads each menu frame to about 70 ms; for example, a 25 ms frame waits 45 ms, and a
            // frame of 70 ms or more does not wait.
            if(frameTime < 70L)
              synchronized(sleepLock)
              {
                try
                {
                  sleepLock.wait(70L - frameTime);
                }
                catch(InterruptedException e)
                {
                }
              }
          }
        }

        break;

      case 4:
        // dotCount goes 1, 2, 10, 11 between the loading steps, with a repaint after each, so the
        // loading screen shows progress while onBeforeGame, load and resume run on this thread.
        GameScreen.dotCount = 1;
        repaintNow();
        onBeforeGame();
        GameScreen.dotCount = 2;
        repaintNow();
        session.load();
        GameScreen.dotCount = 10;
        repaintNow();
        session.resume();
        GameScreen.dotCount = 11;
        loopState = 5;
        break;

      case 5:
        for(; loopState == 5; ) {
          boolean resumed;
          // Leaving the game on hide or key -6 also pauses the session. The sound was already
          // muted by hideNotify(), so it is muted here only for the key case.
          if((resumed = resumeIfHidden()) || pendingKey == -6)
          {
            pendingKey = 0;
            loopState = 3;
            session.pause();
            setScreen(createScreen(6, null));
            if(!resumed) GameFlow.stop();
            break;
          }
          // A true result from tick() ends the game. Progress is saved and the session is
          // dropped before the menu loop resumes.
          if(session.tick())
          {
            onLeaveGame();
            saveGame();
            session.unload();
            session = null;
            loopState = 3;
            break;
          }
        }
        break;
    }
    // Reached only once loopState is -1. Sound stops and the wrapper is told the application is
    // ending.
    GameFlow.stop();
    WrapperMIDlet.getInstance().handleNotifyDestroyed();
  }

  public void dispatchKey(int key)
  {
    // Panels with flag 0x20000 (the name-entry screen 16) first offer the key to
    // Background.interceptKey; the panel gets it only when that call returns false.
    if(currentScreen != null)
      if((currentScreen.flags & 0x20000) != 0)
        {if(!Background.interceptKey(key, currentScreen))
          currentScreen.handleKey(key);
        }
      else
      currentScreen.handleKey(key);
  }

  public void onCheatCode(String code)
  {
  }

  public final void keyPressed(int keyCode)
  {
    // The first key press records the time (cast to int) and draws a new seed, so the random
    // sequence depends on when the player first pressed a key.
    if(GameClock.lastInput == 0) {
        GameClock.lastInput = (int) System.currentTimeMillis();
        GameClock.seed = GameClock.next(32);
    }
    // '#' starts a three-key code
    if(collectingCode)
    {
      // MIDP digit and '*' key codes equal their characters, so '#', '5', '7', '*' builds "57*",
      // which deletes store 0. Any other three-key code goes to onCheatCode.
      keyBuffer.append((char)keyCode);
      if(keyBuffer.length() == 3)
      {
        String code = keyBuffer.toString();
        if(code.equals("57*"))
          GameScreen.deleteStore(0);
        else
          onCheatCode(code);
        keyBuffer.setLength(0);
        collectingCode = false;
      }
    } else
    if(keyCode == 35)
      collectingCode = true;
    // During play, keys go straight to the session on the event thread, but -6 is queued instead
    // so the game loop in state 5 can see it and leave the game.
    if(phase == 1 && keyCode != -6)
      session.keyPressed(keyCode);
    else
      synchronized(this)
      {
        pendingKey = keyCode;
      }
  }

  public final void keyRepeated(int keyCode)
  {
    // While a session exists, repeats go to it in every phase; otherwise a repeat counts as a new
    // press.
    if(session != null)
      session.keyRepeated(keyCode);
    else
      keyPressed(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    if(phase == 1)
      session.keyReleased(keyCode);
  }

  public static final byte getSetting(int index)
  {
    return settings[index];
  }

  public static final void setSetting(int index, int value)
  {
    // The new value is stored before any side effect, so sound code that reads settings already
    // sees it.
    byte oldValue = settings[index];
    settings[index] = (byte)value;
    // Turning sound on from 0 sets the volume and also starts menu music, but only outside a
    // session and while not suspended.
    if(index == 0)
    {
      if(value == 0)
        GameFlow.stop();
      else
      {
        GameFlow.setVolume(value);
        if(session == null && !suspended && oldValue == 0)
          GameFlow.play(0);
      }
    }
    // Setting 1 matters only while the volume is above 0. Leaving value 1 for 0 or 2 starts menu
    // music, and entering 1 from 0 or 2 stops it.
    if(index == 1 && settings[0] > 0)
    {
      if(oldValue == 1 && (value == 0 || value == 2) && session == null && !suspended)
        GameFlow.play(0);
      if(value == 1 && (oldValue == 0 || oldValue == 2))
        GameFlow.stop();
    }
  }

  public final void showScreen(boolean fresh, boolean chooseLanguage)
  {
    // With chooseLanguage, screen 7 (language flags) is shown; otherwise the font is initialised
    // and the start screens open.
    if(chooseLanguage) setScreen(createScreen(7, null)); else
    {
      TextRenderer.init(getClass());
      openStartScreen(fresh);
    }
  }

  private void openStartScreen(boolean askName)
  {
    // Both paths save the current volume in savedSound and mute, and screen 10 later restores it
    // (action 21). With askName, the name-entry screen comes first, and its left command (action
    // 63) leads to screen 10. mainMenu must already exist, because focusFirst is called on it here
    // and screen 16 reads its width.
    if(askName)
    {
      MenuPanel nameEntry = createScreen(16, null);
      savedSound = getSetting(0);
      setSetting(0, 0);
      MenuPanel next = createScreen(10, mainMenu);
      nameEntry.leftCommand = new MenuItem(3, 6, next);
      nameEntry.leftCommand.actionId = 63;
      setScreen(nameEntry);
    } else
    {
      savedSound = getSetting(0);
      setSetting(0, 0);
      setScreen(createScreen(10, mainMenu));
    }
    mainMenu.focusFirst();
  }

  public MenuPanel createScreen(int id, MenuPanel previous)
  {
    MenuPanel screen = null;
    // Ids without a case leave screen null.
    switch(id)
    {
      case 1:
      {
        MenuPanel s;
        screen = s = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        s.vAlignment = 0x05;
        screen.offsetX = screen.screenItemWidth / 2;
        screen.appendTextItem(2, 30, null);
        screen.leftCommand = new MenuItem(0, 23, -1);
        screen.rightCommand = new MenuItem(3, 24, previous);
        screen.guiWindow = this;
        screen.focusFirst();
        break;
      }

      case 3:
      {
        MenuPanel s;
        screen = s = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        s.offsetX = s.screenItemWidth;
        s.vAlignment = 0x18;
        screen.offsetY = 8;
        MenuItem item;
        (item = new MenuItem(0, new int[] {
          22, 43, 44, 45
        }, null)).textId = 77;
        item.actionId = 9;
        item.index = GameCanvas.getSetting(0);
        screen.layoutItem(item, item.actionId);
        // The language item is added only outside a game and when more than one language is
        // available, and every entry uses label 12.
        if(session == null && GameCanvas.languageCount > 1)
        {
          int items[] = new int[GameCanvas.languageCount];
          for(int i = 0; i < GameCanvas.languageCount; i++)
            items[i] = 12;

          (item = new MenuItem(0, items, null)).textId = 11;
          item.actionId = 10;
          item.index = GameCanvas.languageIndex;
          item.posY = 2;
          screen.layoutItem(item, item.actionId);
          screen.flags |= 0x2000;
        }
        item = new MenuItem(0, new int[] {
          62, 61
        }, null);
        item.textId = 60;
        item.actionId = 81;
        item.index = GameCanvas.getSetting(2);
        screen.layoutItem(item, item.actionId);
        item = new MenuItem(0, new int[] {
          70, 71
        }, null);
        item.textId = 69;
        item.actionId = 82;
        item.index = GameCanvas.getSetting(3);
        screen.layoutItem(item, item.actionId);
        screen.rightCommand = new MenuItem(3, 14, previous);
        // Action 11 on the back command saves the settings and recomputes the battle delay.
        screen.rightCommand.actionId = 11;
        screen.guiWindow = this;
        screen.focusFirst();
        break;
      }

      case 13:
      {
        MenuPanel w;
        screen = w = new MenuPanel(getWidth() - 30, getHeight() - 22, 0, -1);
        w.flags = 0x500;
        w.vAlignment = 20;
        w.offsetX = 15;
        screen.rightCommand = new MenuItem(3, 14, previous);
        break;
      }

      case 16:
      {
        MenuPanel panel;
        screen = panel = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        panel.flags = 0x20100;
        panel.vAlignment = 17;
        // Screens 16, 7 and 8 read mainMenu.screenItemWidth, so the main menu (4) must be built before them.
        panel.offsetX = (mainMenu.screenItemWidth >> 1) + 7;
        panel.appendItem(2, texts[53], 2);
        panel.leftCommand = new MenuItem(0, 0, previous);
        panel.leftCommand.actionId = 60;
        panel.rightCommand = new MenuItem(3, 56, previous);
        String name = getSlotName(currentSlot);
        // A slot still on the default name starts the entry with "JACK".
        if(name.equals(texts[20])) name = "JACK";
        // The name is placed 33 pixels above the bottom of the screen.
        int y = screenHeight - 22 - 11;

        Background.drawName(null, screenWidth / 2, y, name, panel);

        panel.focusFirst();
        panel.guiWindow = this;
        break;
      }

      case 14:
      {
        MenuPanel panel;
        screen = panel = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        panel.flags |= 0x40000;
        panel.vAlignment = 24;
        panel.offsetY = 8;
        panel.offsetX = panel.screenItemWidth;
        for(int i = 0; i < 3; i++)
          panel.layoutItem(new MenuItem(0, -1, getSlotName(i)), 66 + i);
        panel.rightCommand = new MenuItem(3, 14, mainMenu);
        panel.rightCommand.actionId = 64;
        panel.focusFirst();
        // Set after focusFirst so the list opens on the slot in use.
        panel.focusIndex = selectedSlot;
        panel.guiWindow = this;
        break;
      }

      case 4:
      {
        MenuPanel m;
        // Building id 4 also stores the panel in mainMenu, which screens 7, 8, 16 and 17 then use.
        mainMenu = m = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        mainMenu.flags |= 0x100001;
        mainMenu.vAlignment = 24;
        mainMenu.offsetY = 5;
        mainMenu.offsetX = mainMenu.screenItemWidth;
        // This replaces the 5 set just above, and the text area shrinks by the same 8 pixels.
        mainMenu.offsetY = 8;
        mainMenu.textAreaHeight -= mainMenu.offsetY;
        if(GMIDlet.images[43] != null) m.marginTop = -GMIDlet.getImageWidth(43);

        MenuItem item = new MenuItem(0, 4, -1);
        m.layoutItem(item, 80);
        item = new MenuItem(0, 47, -1);
        m.layoutItem(item, 57);
        item = new MenuItem(0, 28, -1);
        m.layoutItem(item, 3);
        item = new MenuItem(0, 3, -1);
        m.layoutItem(item, 7);
        item = new MenuItem(0, 7, -1);
        m.layoutItem(item, 13);
        // The portal entry appears only when the lang resource supplied a portal URL.
        if(portalUrl != null)
        {
          item = new MenuItem(0, 41, -1);
          m.layoutItem(item, 18);
        }
        item = new MenuItem(0, 8, -1);
        m.layoutItem(item, 14);
        item = new MenuItem(0, 1, -1);
        m.layoutItem(item, 79);
        m.focusFirst();
        m.guiWindow = this;
        screen = m;
        break;
      }

      case 7:
      {
        screen = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        screen.vAlignment = 17;
        screen.offsetX = (mainMenu.screenItemWidth >> 1) + 7;
        screen.flags |= 0x10000;
        screen.textAreaHeight = screen.itemH - screen.offsetY - GMIDlet.getImageHeight(4);

        DataInputStream in = null;
        // Each flag image is a short length followed by that many bytes from "/a/lp__<code>". A
        // missing flag is skipped, but actionId stays 25 + i, so the id still matches the language
        // index.
        for(int i = 0; i < languages.length; i++)
          try
          {
            String n = "/lp__".concat(languages[i]);
            in = new DataInputStream(this.getClass().getResourceAsStream((n.startsWith("/") ? "/a" : "/a/") + n));
            int size = in.readShort();
            byte rgb[] = new byte[size];
            in.readFully(rgb);
            in.close();
            MenuItem item = screen.appendItem(0, Image.createImage(rgb, 0, size), 2);
            item.actionId = 25 + i;
          } catch(Exception e)
          {
          }
        screen.leftCommand = new MenuItem(0, 0, (MenuPanel) null);
        screen.focusFirst();
        screen.guiWindow = this;
        break;
      }

      case 10:
      {
        MenuPanel p;
        // Screen 10 asks a yes/no question (text 46): yes is action 21 and restores sound, no is
        // action 20.
        screen = p = new MenuPanel(getWidth() , getHeight(), 0, -1);
        p.vAlignment = 17;
        p.offsetX = p.screenItemWidth / 2;
        p.offsetY = p.itemH / 5;

        screen.appendTextItem(2, 46, null);
        MenuItem item = new MenuItem(3, 23, previous);
        item.actionId = 21;
        screen.leftCommand = item;
        screen.rightCommand = new MenuItem(3, 24, previous);
        screen.rightCommand.actionId = 20;
        screen.guiWindow = this;
        screen.focusFirst();
        break;
      }

      case 15:
      {
        MenuPanel w;
        // Screen 15 confirms deleting the chosen slot through action 62.
        screen = w = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        w.offsetY = w.itemH / 5;
        w.offsetX = (w.screenItemWidth >> 1) + 7;
        w.appendTextItem(1, 52, null);
        w.leftCommand = new MenuItem(3, 23, previous);
        w.leftCommand.actionId = 62;
        w.rightCommand = new MenuItem(3, 24, previous);
        w.focusFirst();
        w.guiWindow = this;
        break;
      }

      case 17:
      {
        MenuPanel a;
        screen = a = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        a.flags = 0xc0000;
        a.vAlignment = 24;
        a.offsetY = 8;
        a.offsetX = a.screenItemWidth;
        // The slot menu offers play (58, which returns to the main menu), rename (59) and delete
        // (61); back (65) reopens the slot list.
        a.appendTextItem(0, 15, mainMenu).actionId = 58;
        a.appendTextItem(0, 50, null).actionId = 59;
        a.appendTextItem(0, 51, null).actionId = 61;
        a.rightCommand = new MenuItem(0, 14, (MenuPanel) null);
        a.rightCommand.actionId = 65;
        a.focusFirst();
        a.guiWindow = this;
        break;
      }

      case 8:
      {
        MenuPanel u;
        screen = u =  new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
        u.vAlignment = 17;
        u.offsetX = (mainMenu.screenItemWidth >> 1) + 7;
        u.offsetY = mainMenu.itemH / 5;
        u.appendItem(2, texts[42], 2);
        // Action 19 opens portalUrl and ends the application.
        MenuItem item = new MenuItem(0, 23, mainMenu);
        item.actionId = 19;
        u.leftCommand = item;
        u.rightCommand = new MenuItem(3, 24, mainMenu);
        u.focusFirst();
        u.guiWindow = this;
        break;
      }

      case 9:
      {
        MenuPanel g;
        screen = g = new MenuPanel(getWidth() - 15, getHeight(), 0, 28);
        g.rightCommand = new MenuItem(3, 14, mainMenu);
        // If the top score is 0 the table counts as empty and only text 33 is shown; otherwise
        // rows are listed up to the first 0 score.
        if(highScores[0] == 0)
        {
          g.offsetX = g.screenItemWidth >> 1;
          g.vAlignment = 17;
          g.appendTextItem(2, 33, null);
        } else
        {
          g.offsetX = 17;
          g.offsetY += 12;
          g.vAlignment = 20;
          for(int i = 0; i < 5 && highScores[i] != 0; i++)
          {
            String name = highScoreNames[i];
            MenuItem item;
            (item = new MenuItem(9, new StringBuffer()
                .append(i + 1).append(". ").toString(), (name != null) ?  name
                 : "", new StringBuffer().append(highScores[i]).toString(), screenWidth - 10 - 24)).font = 2;
            g.addItem(item);
          }
        }
        g.textAreaHeight = (g.itemH - g.offsetY - TextRenderer.measure(2)) - 0;
        g.focusFirst();
        g.guiWindow = this;
        break;
      }

    }
    return screen;
  }


  public void onAction(MenuItem selected, MenuPanel panel)
  {
    // A null item (no selection) is ignored.
    if(selected == null)
      return;
    switch(selected.actionId)
    {
      case 3:
        setScreen(createScreen(9, panel));
        break;

      case 4:
        midlet.resetState();
        break;

      case 5:
        setScreen(createScreen(2, panel));
        break;

      case 6:
        // Returns to the main menu and drops the session after unloading it.
        setScreen(mainMenu);
        session.unload();
        session = null;
        break;

      case 7:
        setScreen(createScreen(3, panel));
        break;

      case 8:
        setSetting(1, selected.index);
        break;

      case 9:
        setSetting(0, selected.index);
        break;

      case 10:
        if(languageCount > 1)
        {
          // Reloads texts and the font, then rewraps the labels of every text item on the open
          // screen so the change shows at once. Each item's height becomes lines × font-2 height +
          // 2.
          languageIndex = (byte)selected.index;
          loadLanguage(true);
          TextRenderer.init(getClass());
          currentScreen.updateSoftKeys();
          for(int i = 0; i < currentScreen.items.size(); i++)
          {
            MenuItem item;
            if(((item = (MenuItem)currentScreen.items.elementAt(i)).textId > -1))
            {
              item.labels = MenuPanel.wrapText(texts[item.textId], -1, item.font);
              item.offset = TextRenderer.measure(2) * item.labels.length + 2;
            }
          }
        }
        break;

      case 11:
        saveGame();
        // The delay limit is counted in 70 ms frames: 500 gives 7 and 1000 gives 14, by integer
        // division.
        int diff = getSetting(2) != 0 ? 500 : 1000;
        BattleScreen.delayLimit = diff / 70;
        break;

      case 14:
        showTextPage(11, panel);
        break;

      case 16:
        // A null screen enters the game (phase 1 and the session resumed), and state 5 makes the
        // loop thread switch to the game loop.
        setScreen((MenuPanel)null);
        loopState = 5;
        GameFlow.play(1);
        break;

      case 18:
        setScreen(createScreen(8, panel));
        break;

      case 19:
        openPlatformUrl(portalUrl);
        break;

      case 20:
        setSetting(1, 0);
        break;

      case 21:
        // A saved volume of 0 or the initial -1 restores as 1, so answering yes always turns sound
        // on.
        if(savedSound > 0) setSetting(0, savedSound); else
          setSetting(0, 1);
        setScreen(mainMenu);
        mainMenu.focusFirst();
        break;

      case 24:
        try
        {
          setFullScreenMode(false);
          // Leaves full-screen mode before asking the platform to open the demo URL, and ends the
          // application whether or not that works.
          WrapperMIDlet.getInstance().handlePlatformRequest(demoUrl);
        }
        catch(Exception e) { }
        midlet.destroyApp(true);
        break;

      case 57:
      case 65:
        setScreen(createScreen(14, panel));
        break;

      case 58:
        // onLeaveGame and onBeforeGame wrap the switch to the chosen slot, and slotCursor restarts
        // at 0; content holds the main menu given to the slot menu.
        onLeaveGame();
        selectedSlot = currentSlot;
        slotCursor = 0;
        onBeforeGame();
        setScreen((MenuPanel) selected.content);
        saveGame();
        break;

      case 59:
        setScreen(createScreen(16, panel));
        saveGame();
        break;

      case 63:
        // Case 63 falls through into 60 after saving, so the name is stored again and the slot
        // switch logic also runs.
        slotNames[currentSlot] = Background.getName();
        saveGame();
      case 60:
        slotNames[currentSlot] = Background.getName();
        // Switching only when the slot differs keeps the progress of the slot already in use.
        if(currentSlot != selectedSlot) {
          onLeaveGame();
          selectedSlot = currentSlot;
          slotCursor = 0;
          onBeforeGame();
          saveGame();
        }
        setScreen(createScreen(14, panel));
        break;

      case 61:
        setScreen(createScreen(15, panel));
        break;

      case 62:
        // Clears the slot with the same single -1 byte marker that writeSlots writes for a null
        // slot; if it is the active slot, its cursor and state reset too.
        savedSlots[currentSlot] = new byte[1];
        savedSlots[currentSlot][0] = -1;
        if(currentSlot == selectedSlot)
        {
          slotCursor = 0;
          onSlotCleared();
        }
        setScreen(createScreen(14, mainMenu));
        break;

      case 64:
        saveGame();
        break;

      case 79:
        setScreen(createScreen(19, panel));
        break;

      case 81:
        setSetting(2, selected.index);
        break;

      case 82:
        setSetting(3, selected.index);
        break;

      default:
        // Language flag items are tagged 25+i by screen 7, so actionId - 25 is the language index.
        if(selected.actionId >= 25 && selected.actionId <= 45)
        {
          if(languageCount > 1)
          {
            languageIndex = (byte)(selected.actionId - 25);
            loadLanguage(true);
            TextRenderer.init(getClass());
            saveGame();
            openStartScreen(true);
          }
          break;
        }
        if(selected.actionId >= 66 && selected.actionId <= 76)
        {
          // A slot still on the default name goes to name entry; a named slot opens the slot menu.
          currentSlot = selected.actionId - 66;
          String name = getSlotName(currentSlot);
          if(name.equals(texts[20]))
            setScreen(createScreen(16, panel));
          else
            setScreen(createScreen(17, panel));
        }
        break;
    }
  }

  private final void openPlatformUrl(String s)
  {
    // A null URL does nothing. Otherwise sound stops, full-screen ends and the platform request is
    // made, and the application is then destroyed even if the request failed.
    if(s == null)
      return;
    GameFlow.stop();
    try
    {
      setFullScreenMode(false);
      WrapperMIDlet.getInstance().handlePlatformRequest(s);
    } catch(Exception e)
    {
    }
    midlet.destroyApp(true);
  }

  public final void setScreen(MenuPanel screen)
  {
    if(screen != null)
    {
      currentScreen = screen;
      // Phase 2 is entered when a game is left (phase 1) or when the main menu first replaces the
      // loading screen (phase -1).
      if(phase == -1 && screen == mainMenu || phase == 1)
        phase = 2;
      currentScreen.updateSoftKeys();
      if(screen == mainMenu)
      {
        // The main menu's top margin is reset each time it is shown, and menu music starts.
        if(GMIDlet.images[43] != null) mainMenu.marginTop = -GMIDlet.getImageWidth(43);
        GameFlow.play(0);
      }
    } else
    {
      // A null screen means "enter the game": phase 1 and the session running again.
      MenuPanel.refreshThread = null;
      phase = 1;
      getWidth();
      if(session != null) session.resume();
    }
  }

  public final void addHighScore(int score)
  {
    // Rejects scores of 0 or less, and when the table is full, any score not above the fifth.
    if(score <= 0 || score <= highScores[4] && highScores[4] != 0)
      return;
    // A player whose name is already listed keeps one entry. A higher score replaces it and
    // bubbles upward. For example, with [8000,5000,3000,2000,1000] and the name at index 3 scoring
    // 6000, the table becomes [8000,6000,5000,3000,1000].
    String name = getSlotName(selectedSlot);
    for(int i = 0; i < 5; i++)
      if(highScoreNames[i].equals(name))
      {
        if(score > highScores[i])
        {
          highScores[i] = score;
          highScoreNames[i] = name;
          for(int j = i - 1; j >= 0; j--)
          {
            if(score <= highScores[j])
              continue;
            highScores[j + 1] = highScores[j];
            highScoreNames[j + 1] = highScoreNames[j];
            highScores[j] = score;
            highScoreNames[j] = name;
          }

        }
        return;
      }

    // A new name is inserted by carrying the displaced pair down the table, and the last pair
    // drops off. For example, 4000 into the defaults gives [8000,5000,4000,3000,2000].
    for(int i = 0; i < 5; i++)
    {
      if(score <= highScores[i])
        continue;
      int tmp = highScores[i];
      highScores[i] = score;
      score = tmp;
      String tmpStr = highScoreNames[i];
      highScoreNames[i] = name;
      name = tmpStr;
    }

  }

  public final boolean resumeIfHidden()
  {
    if(hidden)
    {
      // Keeps waiting until the canvas is visible again with no new hide in between. It polls
      // every 100 ms. A true result tells state 5 to leave the game. A canvas that is shown counts
      // as visible: the host may deliver a late hide for a setCurrent of the canvas already shown.
      do
      {
        hidden = false;
        do
          try
          {
            Thread.sleep(100L);
          }
          catch(Exception e) { }
        while(!visible && !isShown());
      } while(hidden);
      return true;
    }
    else
      return false;
  }

  public final synchronized void loadLanguage(boolean withFont){
    // An index left at -1 or out of range falls back to language 0.
    if(languageIndex < 0 || languageIndex >= languageCount)
      languageIndex = 0;

    String lang = languages[languageIndex];
    // selectFontSuffix returns false when a font must be loaded, so "/a/font" + suffix is read
    // only then.
    if(withFont && !selectFontSuffix(lang))
      try
      {
          String s = "/font" + fontSuffix;
          TextRenderer.loadFont(new DataInputStream(this.getClass().getResourceAsStream((s.startsWith("/") ? "/a" : "/a/") + s)));
      }
      catch(Exception e) { }

    try
    {

        // The text resource holds two string arrays: the main texts, then altTexts.
        String s2 = "/text__" + lang +".txt";
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream((s2.startsWith("/") ? "/a" : "/a/" )+ s2));
        texts = null;
      texts = GMIDlet.readStringArray(in);
      // Entries 43 to 45 are fixed strings used as sound-level labels on screen 3, and entry 79 is
      // built from entries 19 and 78.
      texts[43] = "II";
     texts[44] = "IIII";
      texts[45] = "IIIIII";
      texts[79] = new StringBuffer().append(texts[19]).append(" + ").append(texts[78]).toString();
     altTexts = null;
     altTexts = GMIDlet.readStringArray(in);
      in.close();
      System.gc();
    }
    catch(Exception e)
    {
      // On failure, falls back to language 0 once, which also loads its images. The recursion
      // stops because index 0 is not retried.
      if(languageIndex != 0)
      {
        languageIndex = 0;
        loadLanguage(withFont);
        return;
      }
    }
    // The title image goes into image slot 0 and the "st" image into slot 3; loadImageSlot leaves
    // a slot null if its file fails.
    String s1 = "/title__" + lang;
    loadImageSlot(s1, 0, false);
    try
    {
         s1 = "/st__" + lang;
        loadImageSlot(s1, 3, false);
    } catch(Exception e1) { }
  }

  private final boolean selectFontSuffix(String lang)
  {
    // Russian and Greek get their own font suffix. Any other language uses "", and reloading is
    // skipped only when "" is already selected. For example, going from "ru" to "en" changes
    // "__ru" to "" and loads the font, while "en" to "de" does not load it.
    if(lang.equals("ru"))
    {
      fontSuffix = "__ru";
      return false;
    }
    if(lang.equals("el"))
    {
      fontSuffix = "__el";
      return false;
    }
    if(fontSuffix == null || fontSuffix.length() > 3)
    {
      fontSuffix = "";
      return false;
    } else
    {
      return true;
    }
  }

  public final boolean loadLanguages()
  {
    boolean initial = false;
    DataInputStream in = null;
      String s = "/lang";
      in = new DataInputStream(this.getClass().getResourceAsStream((s.startsWith("/") ? "/a" : "/a/") + s));
    try
    {
      languages = GMIDlet.readStringArray(in);
      languageCount = 0;
      for(int i = 0; i < languages.length; i++)
      {
        try
        {
            String s1 = "/text__" + languages[i] +".txt";
          // A language counts only if its text resource can be opened and closed; a missing
          // resource makes close() throw, and that language is dropped.
          DataInputStream in1 = new DataInputStream(this.getClass().getResourceAsStream((s1.startsWith("/") ? "/a" : "/a/") + s1));
          in1.close();
          System.gc();
        } catch(Exception e)
        {
          languages[i] = null;
            continue;
        }
        // Kept codes are packed to the front. For example, [en, xx, de] with xx missing becomes
        // [en, de, de] with languageCount 2.
        languages[languageCount++] = languages[i];
      }

      do
      {
        String key;
        // This loop ends only with an exception at the end of the stream, and the catch then runs
        // the language choice.
        if("portalJadURL".equals(key = in.readUTF()) || "portalURL".equals(key)) portalUrl = resolveUrl(in.readUTF());
        if("demo".equals(key)) demoMode = true;
      } while(true);
    }
    catch(Exception e)
    {
      String s2;
      // Only when no language was chosen yet and several exist: picks the first code that is a
      // prefix of the device locale (for example "de-DE" matches "de"), else language 0, and
      // returns true.
      if(languageIndex < 0 && languageCount > 1)
      {
        if((s2 = System.getProperty("microedition.locale")) == null)
        {
          languageIndex = 0;
        } else
        {
          for(languageIndex = 0; languageIndex < languageCount && !s2.startsWith(languages[languageIndex]); languageIndex++);
          if(languageIndex >= languageCount)
            languageIndex = 0;
        }
        initial = true;
      }
    }
    return initial;
  }

  public final void showTextPage(int page, MenuPanel prev)
  {
    try
    {
        String s2 = "/text__" + languages[languageIndex] +".txt";
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream((s2.startsWith("/") ? "/a" : "/a/") + s2));
      MenuPanel screen = createScreen(13, prev);
      // Each earlier page is a short string count followed by that many strings, each with a short
      // length, and is skipped without decoding. Page 11 is the twelfth group.
      for(int i = 0; i < page; i++)
      {
        int n = in.readShort();
        for(int j = 0; j < n; j++)
          in.skipBytes(in.readShort());

      }

      int count = in.readShort();
      // Page 11 gets a DEMO line in demo mode and ends with texts[25] and the application version.
      if(demoMode && page == 11)
        screen.appendItem(2, "DEMO", 2);
      for(int i = 0; i < count; i++)
          screen.appendItem(2, in.readUTF(), 2);

      if(page == 11)
      {
        StringBuffer buf = new StringBuffer().append(texts[25]).append(": ");
        screen.appendItem(1, buf.append(WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")).toString(), 2);
      }
      in.close();
      screen.focusFirst();
      setScreen(screen);
    }
    catch(Exception e) { }
  }

  public static final void initHighScores()
  {
    highScores = new int[5];
    highScoreNames = new String[5];
    // The defaults are copied, so later edits never change the constant arrays.
    System.arraycopy(defaultNames, 0, highScoreNames, 0, 5);
    System.arraycopy(defaultScores, 0, highScores, 0, 5);
  }

  public static final void saveToRecordStore(DataOutputStream out, ByteArrayOutputStream baos, boolean closeStreams) throws Exception{
    // Appends the five score/name pairs after the data saveGame already wrote, so they are the
    // last field of the record; a null name is written as "".
    for(int i = 0; i < 5; i++)
    {
      out.writeInt(highScores[i]);
      if(highScoreNames[i] != null)
      {
        out.writeUTF(highScoreNames[i]);
      } else
      {
         out.writeUTF("");
      }
    }

    // Closing a ByteArrayOutputStream keeps its bytes, so toByteArray still returns everything
    // written.
    if(closeStreams) {
        baos.close();
        out.close();
    }
    byte[] data = baos.toByteArray();
    RecordStore rs = null;
    try
    {
      // Store "a_op" keeps the whole save as record 1: added when the store is empty, overwritten
      // otherwise. Errors are swallowed.
      if((rs = RecordStore.openRecordStore(new StringBuffer("a_").append("op").toString(), true)).getNumRecords() == 0) rs.addRecord(data, 0, data.length);
      else rs.setRecord(1, data, 0, data.length);
    }
    catch(Exception ex) { }
    finally
    {
      try
      {
          if(rs != null) rs.closeRecordStore();
      }
      catch(RecordStoreException ex){}
    }
  }

  public final boolean loadFromRecordStore(){
    // Returns true when the store or its record 1 cannot be read. In that case an opened store is
    // deleted, so the next save starts from a new store.
    boolean empty = true;
    RecordStore rs = null;
    DataInputStream in = null;
    int failed = 0;

    try
    {
      rs = RecordStore.openRecordStore(new StringBuffer("a_").append("op").toString(), false);
     in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      empty = false;
    }
    catch(Exception ex)
    {
      failed = 1;
    }
    finally
    {
      if(rs != null)
      {
        try
        {
           rs.closeRecordStore();
        }
        catch(RecordStoreException ex){}
       if(failed != 0)
       {
         try
         {
           RecordStore.deleteRecordStore(new StringBuffer("a_").append("op").toString());
         }
         catch(RecordStoreException ex){}
       }
      }
    }
    initHighScores();
    try
    {
      if(in != null)
      {
        // Reads fields in saveGame's order: 4 setting bytes, language, start time, last input,
        // seed, slots, then scores. A read error restores only the default high scores, and fields
        // already read keep their new values.
        in.readFully(settings);
        languageIndex = in.readByte();
        GameClock.startTime = in.readLong();
        GameClock.lastInput= in.readInt();
        GameClock.seed = in.readInt();
        readSlots(in);
        for(int i = 0; i < 5; i++)
        {
          highScores[i] = in.readInt();
          highScoreNames[i] = in.readUTF();
        }
      }
    }
    catch(Exception ex)
    {
      initHighScores();
    }
    finally
    {
      if(in != null) try
      {
        in.close();
      }
      catch(IOException ex1) { }
    }
    return empty;
  }

  public final void saveGame()
  {
    try
    {
      // Field order must match loadFromRecordStore; 150 is only the starting capacity, and the
      // buffer grows as needed.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
      DataOutputStream out = new DataOutputStream(baos);
      out.write(settings);
      out.writeByte(languageIndex);
      out.writeLong(GameClock.startTime);
        out.writeInt(GameClock.lastInput);
        out.writeInt(GameClock.seed);
      writeSlots(out);
      saveToRecordStore(out, baos, true);
    } catch(Exception ex) {
    } 
  }

  public final void showDemoScreen(){
        MenuPanel screen;
        (screen = new MenuPanel(screenWidth - 15, screenHeight, -1, -1)).flags = 256;
        screen.vAlignment = 17;
        screen.offsetX = screenWidth >> 1;
        screen.offsetY = screen.itemH / 5;
        loadDemoText();
        screen.appendItem(2, demoMessage, 2);
        // With a demo URL the left command (action 24) opens it; without one, the screen offers
        // only a back command to the main menu.
        if(demoUrl != null)
        {
            (screen.leftCommand = new MenuItem(0, 23, 2)).actionId = 24;
            screen.rightCommand = new MenuItem(3, 24, mainMenu);
        } else
        {
            screen.rightCommand = new MenuItem(3, 14, mainMenu);
        }
        screen.guiWindow = this;
        screen.focusFirst();
        setScreen(screen);
    }



  private void loadDemoText()
  {
    DataInputStream dis = null;
    InputStream in = null;
      final String s = "/lang";
      in = this.getClass().getResourceAsStream((s.startsWith("/") ? "/a" : "/a/") + s);

    try
    {
      dis = new DataInputStream(in);
      // skip the language list
      GMIDlet.readStringArray(dis);
      // The keys are "demoMsg__" and "demoURL__" plus the lower-cased language code. Both values
      // are reset first, so a missing key leaves null, and the read loop ends at the end of the
      // stream.
      String language = languages[languageIndex].toLowerCase();
      String kmsg = new StringBuffer().append("demoMsg__").append(language).toString();
      String kurl = new StringBuffer().append("demoURL__").append(language).toString();
      demoMessage = null;
      demoUrl = null;
      String key;
      do
      {
        if(kmsg.equals(key = dis.readUTF())) demoMessage = dis.readUTF();
        if(kurl.equals(key)) demoUrl = resolveUrl(dis.readUTF());
      } while(true);
    }
    catch(Exception ex)
    {
      return;
    }
    finally
    {
      try
      {
        if(in != null)
          in.close();
      }
      catch(Exception e) { }
    }
  }

  private void readSlots(DataInputStream in)
    throws IOException{
    // Layout: selected slot byte, three names, then three byte arrays, each with a short length; a
    // zero length gives an empty array.
    selectedSlot = in.readByte();
      for(int i = 0; i < 3; i++)
      slotNames[i] = in.readUTF();
      byte[] data;
      int sz;
      for(int i = 0; i < 3; i++)
      {
      data = new byte[sz = in.readShort()];
      if(sz > 0) in.readFully(data);
      savedSlots[i] = data;
    }
  }

  private void writeSlots(DataOutputStream out)
    throws IOException{
    out.writeByte(selectedSlot);
    for(int i = 0; i < 3; i++)
    {
      String n;
      // Null names are written as "", and null slot data as the single -1 byte marker, so a later
      // read always finds all three entries.
      if((n = slotNames[i]) != null && n.length() > 0)
      {
        out.writeUTF(n);
      } else
      {
        out.writeUTF("");
      }
    }
    for(int i = 0; i < 3; i++)
    {
      byte[] data;
      if((data = savedSlots[i]) == null)
      {
        data = new byte[1];
        data[0] = -1;
      }
      out.writeShort(data.length);
      out.write(data);
    }
  }

  public void onBeforeGame()
  {
  }

  public void onLeaveGame()
  {
  }

  public final void loadImageSlot(String fName, int slotIndex, boolean skipPrefix)
  {
    DataInputStream in = null;
    try
    {
      // Cleared first, so a failed read leaves the slot null rather than holding the previous
      // image.
      GMIDlet.images[slotIndex] = null;
      in = new DataInputStream(getClass().getResourceAsStream((fName.startsWith("/") ? "/a" : "/a/") + fName));
      GMIDlet.readImage(in, slotIndex, skipPrefix);
      Thread.yield();
    }
    catch(Exception e)
    {
    }
    finally{
      if(in != null)
        try
        {
            in.close();
          System.gc();
        } catch(Exception e) { }
    }
    return;
  }

  public final String getSlotName(int i)
  {
    String n;
    // Callers compare the result with texts[20] to find an unnamed slot, so a slot whose stored
    // name equals that text also counts as unnamed.
    if((n = slotNames[i]) == null || n.length() == 0)
      n = texts[20];
    return n;
  }

  public void onSlotCleared()
  {
  }

  public final void repaintNow()
  { 
    skipPaint = false;
    repaint();
    // serviceRepaints blocks until paint has run, so each frame is drawn before the loop measures
    // how long the frame took.
    serviceRepaints();
  }

    // "jad:" values name an application property, optionally followed by '|' and a base URL
    private static String resolveUrl(String key) {
        // A value without the "jad:" prefix is already a URL and is returned unchanged.
        if(!key.startsWith("jad:"))
        {
            return key;
        }
        key = key.substring(4);
        String defaultUrl = null;
        int pipeIdx = key.lastIndexOf('|');
        // With a non-blank base after the last '|', the property value is URL-encoded and added to
        // the base as "&url=". For example, "jad:K|B?q=1" with property K = "a b" gives
        // "B?q=1&url=a+b". A result over 128 characters falls back to the bare property value, and
        // a missing property gives null.
        if(pipeIdx != -1 && key.substring(pipeIdx + 1).trim().length() != 0) {
            defaultUrl = key.substring(pipeIdx + 1);
            key = key.substring(0, pipeIdx);
            String res = WrapperMIDlet.getInstance().handleGetAppProperty(key);

            if(res == null) return null;

            String ret = defaultUrl+ "&url=" + urlEncode(res);
            if(ret.length() > 128) return res;
            else return ret;
        }
        // With no '|' or a blank base, the part after '|' is dropped and the property value is
        // returned unchanged.
        key = pipeIdx != -1 ? key.substring(0, pipeIdx) : key;
        return WrapperMIDlet.getInstance().handleGetAppProperty(key);
    }
    private static String urlEncode(String url) {
        StringBuffer ret = new StringBuffer();
        for(int i = 0; i < url.length(); ++i) {
            char ch = url.charAt(i);
            // Space becomes '+'. Letters, digits, '-', '_' and '.' are kept, and everything else
            // becomes '%' plus two uppercase hex digits for each of its UTF-8 bytes. For example,
            // "a b/c" becomes "a+b%2Fc".
            if(ch == 32) ret.append("+"); else if(ch >= 48 && ch <= 57 || ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122) ret.append(ch); else if(ch == 45 || ch == 95 || ch == 46) ret.append(ch); else try {
                byte[] b = String.valueOf(ch).getBytes("UTF-8");
                for(int j = 0; j < b.length; j++) {
                    ret.append("%");
                    // ORing with 0x100 always gives three hex digits, so substring(1) keeps two
                    // with a leading zero; byte 0x0A gives "10a", which becomes "0A".
                    ret.append(Integer.toHexString(0x100 | (b[j] & 0xFF)).substring(1).toUpperCase());
                }
            } catch(java.io.UnsupportedEncodingException e) { }
        }

        return ret.toString();
    }

}
