package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Runs as a delegate of WrapperMIDlet, so the Display comes from the wrapper's instance.
 */
public final class GMIDlet implements Wrapped {
   /**
    * Set on construction, before the canvas thread runs MenuScreen's first update.
    */
   public static GMIDlet instance = null;
   private GameCanvas canvas = null;

   public GMIDlet() {
      instance = this;
   }

   /**
    * Builds the canvas and starts its loop only on the first start; later starts keep them.
    */
   public void startApp() throws MIDletStateChangeException {
      if (null == this.canvas) {
         this.canvas = new GameCanvas();
         Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      }
   }

   public void pauseApp() {
      if (null != this.canvas) {
         this.canvas.hideNotify();
      }
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      if (null != this.canvas) {
         this.canvas.running = false;
      }
   }
}
