package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Issue 6 job 9: settings, profiles, results and the SMS history live in c_EBG_1 and come back after a restart. */
public class SaveTest {
    /** Offset of the first profile's history count for profile "AB" born "01011990". */
    private static final int HISTORY = 39 + 4 + 10 + 12 + 24;
    private static final String SMS = "0|-1111|17.12.2026";

    @Test
    public void savedDataComesBack() throws Exception {
        Suite s = firstStart();
        byte[] saved = record();
        ByteBuffer b = ByteBuffer.wrap(saved);
        assertEquals("language", 1, b.getInt(0));
        assertEquals("one profile", 1, b.getInt(35));
        assertEquals("no SMS yet", 0, b.getInt(saved.length - 4));
        // a daily result of 1234 and a received trophy message, as the game would have stored them
        b.putInt(HISTORY, 1).putShort(HISTORY + 4, (short) 1234);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(saved, 0, saved.length - 4);
        data.writeInt(1);
        data.writeUTF(SMS);
        write(out.toByteArray());

        again(s);
        see(s, "Main menu");
        choose(s, 1);
        see(s, "Last: 1234").key(BACK);
        see(s, "Main menu");
        choose(s, -1);                          // Play
        see(s, "Two players");
        choose(s, 2);
        see(s, "Results");
        choose(s, 1);
        see(s, "17.12.2026");
        assertTrue(s.shows("AB"));
        s.key(BACK).key(BACK).key(BACK);
        see(s, "Main menu");
        choose(s, 4);                           // Options: back saves
        see(s, "Vibration").key(BACK);
        see(s, "Main menu");
        byte[] again = record();
        ByteBuffer a = ByteBuffer.wrap(again);
        assertEquals(1234, a.getShort(HISTORY + 4));
        assertEquals(1, a.getInt(again.length - 2 - SMS.length() - 4));
    }

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("c_EBG_1", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void write(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("c_EBG_1", false);
        try {
            rs.setRecord(1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
