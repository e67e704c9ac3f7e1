/*
 * Acts as the suite's single MIDlet and delegates to one game at a time. On the first startApp it
 * shows the launcher class Menu, which must be both a Displayable and a Runnable, and runs it on a
 * new thread. executeMIDlet then creates a game by class name and forwards later lifecycle calls
 * to it. The static instance lets games reach notifyDestroyed, platformRequest and getAppProperty
 * through the handle methods.
 */
package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The suite's only MIDlet: starts the launcher Menu, then the game chosen there.
 */
public class WrapperMIDlet extends MIDlet {

    /**
     * Indexed by executeMIDlet; getMIDletCount reports its length of five.
     */
    private static final String[] GAMES = {
        "app.game.GMIDlet", "sound.GMIDlet", "app.game2.GMIDlet", "game.GMIDlet", "GMIDlet"
    };

    private static WrapperMIDlet instance;

    private Wrapped running;
    private boolean started;

    public WrapperMIDlet() {
        instance = this;
    }

    public static WrapperMIDlet getInstance() {
        return instance;
    }

    public int getMIDletCount() {
        return GAMES.length;
    }

    public void executeMIDlet(int i) {
        try {
            Wrapped game = (Wrapped) Class.forName(GAMES[i]).newInstance();
            running = game;
            game.startApp();
        } catch (Throwable e) {
            e.printStackTrace();
            // If loading or starting the game fails, running is cleared so that lifecycle calls
            // stop reaching it, and the launcher comes back.
            running = null;
            startMenu();
        }
    }

    private void startMenu() {
        try {
            Object menu = Class.forName("Menu").newInstance();
            Display.getDisplay(this).setCurrent((Displayable) menu);
            new Thread((Runnable) menu).start();
        } catch (Exception e) {
            notifyDestroyed();
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        // Later startApp calls, after a pause, resume the running game instead of reopening the
        // menu.
        if (!started) {
            started = true;
            startMenu();
        } else if (running != null) {
            running.startApp();
        }
    }

    protected void pauseApp() {
        if (running != null) {
            running.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (running != null) {
            running.destroyApp(unconditional);
        }
    }

    public void handleNotifyDestroyed() {
        notifyDestroyed();
    }

    public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
        return platformRequest(url);
    }

    public String handleGetAppProperty(String key) {
        return getAppProperty(key);
    }
}
