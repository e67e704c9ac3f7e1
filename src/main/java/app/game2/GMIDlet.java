/*
 * Shows a GameScreen on the wrapper MIDlet's display the first time startApp runs. Pause and
 * destroy do nothing.
 */
package app.game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements Wrapped
{
    private static GMIDlet instance = null;
    private static GameScreen canvas = null;
    private static Display display = null;
    
    public void startApp() throws MIDletStateChangeException {
        // The static instance check means a second startApp call, such as a resume after pause,
        // keeps the screen built the first time.
        if (GMIDlet.instance == null) {
            GMIDlet.instance = this;
            GMIDlet.display = Display.getDisplay(WrapperMIDlet.getInstance());
            GMIDlet.canvas = new GameScreen(this, GMIDlet.display);
            GMIDlet.display.setCurrent(GMIDlet.canvas);
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(final boolean unconditional) {
    }
}
