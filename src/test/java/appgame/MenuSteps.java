package appgame;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import harness.Suite;

/** Steps shared by the app.game menu tests: entering the first game and reading its save. */
final class MenuSteps {

    private MenuSteps() {
    }

    /** Starts (or restarts) the suite and enters game 0 from the launcher. */
    static Suite enter() {
        final Suite s = Suite.start().enterGame(0);
        assertTrue("game 0 started", s.waitUntil(() -> s.current() != null
                && s.current().getClass().getName().equals("app.game.GameScreen"), 5000));
        return s;
    }

    /** A first start: English, the offered name, sound on; ends on the main menu. */
    static Suite firstStart() {
        Suite s = enter();
        s.waitUntil(() -> s.current() != null && s.text().isEmpty() && s.pixel(4, 4) != 0xFFFFFF, 15000);
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("Enter your name:", 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("Enable sound?", 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("Play", 3000));
        return s;
    }

    /** From a later start's sound prompt to the main menu (sound left off). */
    static Suite toMainMenu(Suite s) {
        assertTrue(s.waitForText("Enable sound?", 8000));
        s.key(Suite.SOFT_RIGHT);
        assertTrue(s.waitForText("Play", 3000));
        return s;
    }

    /** Moves down n items from the top of the main menu and selects. */
    static Suite choose(Suite s, int n) {
        for (int i = 0; i < n; i++) {
            s.key(Suite.DOWN, 100);
        }
        return s.key(Suite.FIRE, 400);
    }

    /** Record 1 of a_op, or null when the store is missing. */
    static DataInputStream save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("a_op", false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(b));
        } catch (Exception e) {
            return null;
        }
    }

    /** The saved settings (4 bytes) and language index. */
    static byte[] savedSettings() throws Exception {
        DataInputStream in = save();
        byte[] b = new byte[5];
        in.readFully(b);
        return b;
    }

    /** The saved slot names and progress blobs: names[0..2], then the blobs' lengths. */
    static Object[] savedSlots() throws Exception {
        DataInputStream in = save();
        in.skipBytes(5 + 8 + 4 + 4 + 1);
        String[] names = { in.readUTF(), in.readUTF(), in.readUTF() };
        byte[][] blobs = new byte[3][];
        for (int i = 0; i < 3; i++) {
            blobs[i] = new byte[in.readShort()];
            in.readFully(blobs[i]);
        }
        return new Object[] { names, blobs };
    }
}
