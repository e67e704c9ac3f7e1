package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game of the suite, run by WrapperMIDlet in place of a MIDlet of its own.
 */
public interface Wrapped {

    public void startApp() throws MIDletStateChangeException;

    public void pauseApp();

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
