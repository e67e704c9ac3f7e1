package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * The full-screen canvas that runs MenuScreen: an update, then a repaint, about every 62 ms. The
 * game's play is not part of this source, so a started game (leaveRequested) returns to the game
 * menu at once.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static GameCanvas instance = null;
   /**
    * Key bit masks: held now, pressed since the last update (latched), and the presses the running
    * update sees.
    */
   private static int keysHeld = 0;
   private static int keysLatched = 0;
   private static int keysPressed = 0;
   private static String leftLabel = "";
   private static String rightLabel = "";
   /**
    * The effects setting, as last applied from MenuScreen.effectsOn.
    */
   public static boolean effectsOn = true;
   private MenuScreen menu = null;
   private AudioPlayer audio = null;
   boolean running = false;

   public GameCanvas() {
      this.setFullScreenMode(true);
      instance = this;
   }

   /**
    * The images and sprites load before the menu is handed to paint. Main menu quit
    * (leaveRequested with quitRequested) and the exit dialog's yes (exitConfirmed) end the suite.
    */
   public final void run() {
      MenuScreen screen = new MenuScreen();
      this.audio = new AudioPlayer();
      screen.init(new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 16777215), new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 15263976), this.audio, this.getWidth(), this.getHeight());
      screen.loadMenuImages();
      this.menu = screen;
      this.running = true;

      while(this.running) {
         long start = System.currentTimeMillis();
         synchronized(GameCanvas.class) {
            keysPressed = keysLatched;
            keysLatched = 0;
         }

         screen.update();
         keysPressed = 0;
         if (screen.exitConfirmed || screen.leaveRequested && screen.quitRequested) {
            this.running = false;
            this.audio.stop();
            WrapperMIDlet.getInstance().handleNotifyDestroyed();
         } else {
            if (screen.leaveRequested) {
               screen.onResume(false);
            }

            repaintNow();

            try {
               Thread.sleep(Math.max(1L, 62L - (System.currentTimeMillis() - start)));
            } catch (Exception e) {
            }
         }
      }

   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (null != this.menu) {
         this.menu.paint(g);
      }

   }

   public final void hideNotify() {
      if (null != this.menu) {
         this.menu.pauseGame();
      }

   }

   protected final void keyPressed(int keyCode) {
      int mask = this.keyCodeToMask(keyCode);
      synchronized(GameCanvas.class) {
         keysHeld |= mask;
         keysLatched |= mask;
      }
   }

   protected final void keyReleased(int keyCode) {
      keysHeld &= ~this.keyCodeToMask(keyCode);
   }

   /**
    * The bit scheme: LEFT 2, UP 4, RIGHT 8, DOWN 16, FIRE 32, '#' 64, '*' 128, '0' to '9' 256 to
    * 0x20000, soft keys -6 0x40000 and -7 0x80000. Other keys give 0.
    */
   private int keyCodeToMask(int keyCode) {
      if (keyCode == -6) {
         return 262144;
      } else if (keyCode == -7) {
         return 524288;
      } else if (keyCode == KEY_POUND) {
         return 64;
      } else if (keyCode == KEY_STAR) {
         return 128;
      } else if (KEY_NUM0 <= keyCode && keyCode <= KEY_NUM9) {
         return 256 << keyCode - KEY_NUM0;
      } else {
         int action = 0;

         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         switch(action) {
         case UP:
            return 4;
         case LEFT:
            return 2;
         case RIGHT:
            return 8;
         case DOWN:
            return 16;
         case FIRE:
            return 32;
         default:
            return 0;
         }
      }
   }

   /**
    * Opens "/d" + path and reads past the int count that heads the image pack.
    */
   public static DataInputStream openStream(String path) throws Exception {
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString()));
      stream.readInt();
      return stream;
   }

   /**
    * An int size, then that many PNG bytes; a size of 0 or less gives null.
    */
   public static Image readImage(DataInputStream stream) throws Exception {
      Image image = null;
      int size = stream.readInt();
      if (0 < size) {
         byte[] data = new byte[size];
         stream.readFully(data);
         image = Image.createImage(data, 0, size);
      }

      return image;
   }

   public static void closeStream(DataInputStream stream) throws Exception {
      if (null != stream) {
         stream.close();
      }

   }

   /**
    * A key pressed since the last update counts as held for that update, so a short tap is not
    * lost between two updates.
    */
   public static boolean isKeyDown(int mask) {
      return 0 != ((keysHeld | keysPressed) & mask);
   }

   /**
    * -1 asks for any key.
    */
   public static boolean isKeyPressed(int mask) {
      return 0 != (keysPressed & mask);
   }

   public static void clearKeys() {
      synchronized(GameCanvas.class) {
         keysHeld = 0;
         keysLatched = 0;
         keysPressed = 0;
      }
   }

   public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
   }

   /**
    * null hides a soft key; it is kept as "" so the footer can measure it.
    */
   public static void setSoftKeys(String left, String right) {
      leftLabel = null == left ? "" : left;
      rightLabel = null == right ? "" : right;
   }

   /**
    * -6 gives the left label and -7 the right one; any other code gives "".
    */
   public static String getSoftKeyLabel(int keyCode) {
      return -6 == keyCode ? leftLabel : (-7 == keyCode ? rightLabel : "");
   }

   public static void applyEffects() {
      effectsOn = instance.menu.effectsOn;
   }

   public static void repaintNow() {
      instance.repaint();
      instance.serviceRepaints();
   }
}
