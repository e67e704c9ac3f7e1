/*
 * Builds a save record by hand in the a_op store before game 0 is entered. Its language byte is 2,
 * but only languages 0 and 1 exist. The record uses the layout MenuSteps.savedSlots reads:
 * settings and language, a long, two ints, a byte, three names, three progress blobs and five
 * scores. The test passes when the profile name ANNA still shows, so the rest of the record was
 * read.
 */
package appgame;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import harness.Suite;

import org.junit.Test;

/** A saved language index past the loaded languages is refused: the game starts in language 0. */
public class MenuSaveTest {

    @Test public void badLanguageIndex() throws Exception {
        final Suite s = Suite.start();
        s.menu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 1, 0, 0, 0 });
        out.writeByte(2); // two languages are loaded: 0 and 1
        out.writeLong(1L);
        out.writeInt(1);
        out.writeInt(1);
        out.writeByte(0);
        for (int i = 0; i < 3; i++) out.writeUTF(i == 0 ? "ANNA" : "");
        // Each blob is a short length of 1 (bytes 0, 1) followed by the single byte -1, the same
        // empty progress b_profiles reads back.
        for (int i = 0; i < 3; i++) out.write(new byte[] { 0, 1, -1 });
        // Five score entries, 100 down to 96, named P0 to P4.
        for (int i = 0; i < 5; i++) {
            out.writeInt(100 - i);
            out.writeUTF("P" + i);
        }
        // The store is created if it is missing; on a new store the first record added gets id 1,
        // the one MenuSteps.save reads.
        RecordStore rs = RecordStore.openRecordStore("a_op", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        s.enterGame(0);
        MenuSteps.toMainMenu(s);
        MenuSteps.choose(s, 1);
        assertTrue(s.waitForText("ANNA", 3000));
    }
}
