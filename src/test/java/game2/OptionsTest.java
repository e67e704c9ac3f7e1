/*
 * Changes each options row by key from first start, checks that the language switch relabels the
 * screen at once, then leaves by back and reads the saved record to confirm the new values.
 */
package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Issue 6 job 3: options rows, a language change that shows at once, back saves. */
public class OptionsTest {

    @Test
    public void optionsChangeAndSave() throws Exception {
        Suite s = firstStart();
        choose(s, 4);
        see(s, "Options");
        assertTrue(s.shows("Vibration") && s.shows("Results by ...") && s.shows("English"));
        s.key(OK);                                      // volume 3 -> 4
        s.key(Suite.DOWN).key(OK);                      // vibration off
        s.key(Suite.DOWN).key(OK);                      // results by SMS on
        s.key(Suite.DOWN).key(Suite.RIGHT);             // language: Deutsch
        see(s, "Optionen");
        assertTrue(s.shows("Deutsch"));
        s.key(BACK);
        see(s, "Hauptmenü");
        // Fields are read in their saved order (language, then a long and two ints skipped, then
        // sound, vibration, volume and the SMS flag), so any change to that layout shifts every
        // later read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
        assertEquals("language", 2, in.readInt());
        in.readLong();
        in.readInt();
        in.readInt();
        assertTrue("sound", in.readBoolean());
        assertFalse("vibration", in.readBoolean());
        assertEquals("volume", 4, in.readInt());
        assertTrue("results by SMS", in.readBoolean());
    }

    /**
     * Opens the store without creating it, so this fails if nothing was saved; the finally closes
     * it even when the read throws.
     */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("c_EBG_1", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
