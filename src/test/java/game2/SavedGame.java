package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import harness.Suite;
import phone.SmsNetwork;

/**
 * app.game2's saved record (store "c_EBG_1", record 1) in GameScreen2.saveGame's layout, with one
 * profile, and the steps from the launcher into the game with it.
 */
final class SavedGame {
    static final String STORE = "c_EBG_1";
    boolean smsOn;
    long profileStart = 1000L;
    boolean sudokuSaved;
    int sudokuMode, sudokuLevel;
    boolean digitMode = true;
    long sudokuMillis;
    int[] board = new int[81];
    List<String> sms = new ArrayList<String>();

    /** Reads the record the game saved (the sudoku fields of its last profile, as the game reads them). */
    static SavedGame read() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        SavedGame g = new SavedGame();
        in.readInt();
        in.readLong();
        in.skipBytes(8 + 2 + 4);
        g.smsOn = in.readBoolean();
        in.skipBytes(8);
        for (int n = in.readInt(), p = 0; p < n; p++) {
            in.readUTF();
            in.readUTF();
            in.skipBytes(12);
            long start = in.readLong();
            if (p == 0) {
                g.profileStart = start;
            }
            in.skipBytes(16 + 4 + 2 * 50);
            g.sudokuSaved = in.readBoolean();
            g.sudokuMode = in.readInt();
            g.sudokuLevel = in.readInt();
            g.digitMode = in.readBoolean();
            g.sudokuMillis = in.readLong();
            for (int i = 0; i < 81; i++) {
                g.board[i] = in.readInt();
            }
        }
        for (int n = in.readInt(); n > 0; n--) {
            g.sms.add(in.readUTF());
        }
        return g;
    }

    /** Stores this as the game's record: English, one profile "ANA" (no birthday), sound on. */
    void write() throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeLong(1L);
        out.writeInt(2);
        out.writeInt(3);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeInt(3);
        out.writeBoolean(smsOn);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF("ANA");
        out.writeUTF("30021990");
        out.write(new byte[12]);
        out.writeLong(profileStart);
        out.write(new byte[16 + 4 + 2 * 50]);
        out.writeBoolean(sudokuSaved);
        out.writeInt(sudokuMode);
        out.writeInt(sudokuLevel);
        out.writeBoolean(digitMode);
        out.writeLong(sudokuMillis);
        for (int v : board) {
            out.writeInt(v);
        }
        out.writeInt(sms.size());
        for (String m : sms) {
            out.writeUTF(m);
        }
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Starts the suite with this record saved and goes from the launcher to app.game2's main menu. */
    Suite enter() throws Exception {
        Suite s = Suite.start();
        s.menu();
        write();
        s.enterGame(2);
        see(s, "play with");
        s.key(Suite.FIRE);
        see(s, "Main menu");
        return s;
    }

    /**
     * Plugs the phone's SMS stand-in into the emulator (as --impl phone.SmsNetwork does) with a
     * fresh inbox folder; call before the suite starts. Returns the folder.
     */
    static File smsInbox() throws IOException {
        File inbox = Files.createTempDirectory("sms").toFile();
        System.setProperty("sms.inbox", inbox.getPath());
        new SmsNetwork().registerImplementation(null);
        return inbox;
    }

    /** Waits for a text, failing with what the screen shows. */
    static void see(Suite s, String text) {
        assertTrue("expected \"" + text + "\", screen shows: " + s.texts(), s.waitForText(text, 20000));
    }

    /** In a list: moves down n rows and confirms. */
    static void choose(Suite s, int n) {
        for (int i = 0; i < n; i++) {
            s.key(Suite.DOWN, 300);
        }
        s.key(Suite.FIRE, 1500);
    }
}
