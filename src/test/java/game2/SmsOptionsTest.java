/*
 * Checks that the Options row for results by SMS registers and unregisters the push connection as
 * it is toggled, and that leaving the menu keeps it registered and saved. Each FIRE on the row
 * flips it: on, off, then on again.
 */
package game2;

import static game2.SavedGame.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.io.PushRegistry;

import harness.Suite;
import org.junit.Test;

/** Issue 9: the Options row "Results by SMS" registers and unregisters the push connection. */
public class SmsOptionsTest {

    /**
     * True when the SMS push connection is among all the registered connections, not only those
     * with input waiting.
     */
    static boolean registered() {
        return Arrays.asList(PushRegistry.listConnections(false)).contains("sms://:51233");
    }

    @Test
    public void optionsRowRegistersAndUnregisters() throws Exception {
        smsInbox();
        Suite s = new SavedGame().enter();
        choose(s, 4);
        see(s, "Results by");
        assertFalse(registered());
        s.key(Suite.DOWN, 300).key(Suite.DOWN, 300).key(Suite.FIRE, 500);
        assertTrue(registered());
        s.key(Suite.FIRE, 500);
        assertFalse(registered());
        // The third FIRE turns it back on, and SOFT_RIGHT leaves for the main menu.
        s.key(Suite.FIRE, 500).key(Suite.SOFT_RIGHT, 1000);
        see(s, "Main menu");
        assertTrue(registered());
        assertTrue("saved on", SavedGame.read().smsOn);
    }
}
