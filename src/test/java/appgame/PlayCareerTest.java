/*
 * Plays one career table from start to finish. A first start writes the save, openTableFour
 * rewrites profile 0's progress blob, and restart makes the game load that blob. The test opens
 * table 4 from the career menu, stakes the whole buy-in, and plays until the result screen shows a
 * Gold line. It then checks the gold, which tables are open, the saved blob and, after a win, the
 * high scores.
 */
package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class PlayCareerTest {
    /** Rewrites profile 0's progress in the save: gold 1000, the current level, tables 1 and 4 open. */
    static void openTableFour(int level) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("a_op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 22 bytes: the four settings bytes and the language byte, a long, two ints and a byte,
        // the same header MenuSteps.savedSlots skips.
        byte[] head = new byte[5 + 8 + 4 + 4 + 1];
        in.readFully(head);
        out.write(head);
        for (int i = 0; i < 3; i++) {
            out.writeUTF(in.readUTF());
        }
        // Profile 0's old blob is skipped by its short length and replaced by the new one written
        // next.
        in.skipBytes(in.readShort());
        // The length is 32: the 4-byte gold and 1-byte level written next, plus the 27 bytes that
        // follow them.
        out.writeShort(4 + 1 + 1 + 1 + 4 + 1 + 16 + 1 + 3);
        out.writeInt(1000);
        out.writeByte(level);
        out.write(new byte[] { 0, 0, 0, 0, 0, 0, 16, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0 });
        // The blobs of profiles 1 and 2 and everything after them are copied unchanged, so only
        // profile 0 differs.
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        out.write(rest);
        byte[] rec = bytes.toByteArray();
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
    }

    @Test public void blackjackTablePlayedToItsResultAndSettled() throws Exception {
        Suite s = MenuSteps.firstStart();
        openTableFour(3);
        // A restart is needed before the rewritten record is read; toMainMenu then answers the
        // sound prompt that a later start shows.
        s.restart();
        s.enterGame(0);
        MenuSteps.toMainMenu(s);
        MenuSteps.choose(s, 0);
        assertTrue(s.waitForText("Career", 3000));
        MenuSteps.choose(s, 0);
        assertTrue(s.waitForText("Table 4", 3000));
        // DOWN moves from Table 1 to Table 4, the next open table in the rewritten progress.
        s.key(Suite.DOWN).key(Suite.FIRE);
        // The level title, then the level's intro text, then the first hand.
        assertTrue(s.waitForText("Table 4", 8000));
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("The dealer deals to 21.", 3000));
        s.key(Suite.FIRE);
        // The stake comes from the level's table (10), the chips are its buy-in (200): all of it.
        assertTrue(s.waitForText("< 10 >", 3000));
        // The loop presses UP more times than the check needs; it only asks that the stake reads
        // 200, the whole buy-in.
        for (int i = 0; i < 192; i++) {
            s.key(Suite.UP, 30);
        }
        assertTrue(s.waitForText("< 200 >", 3000));
        boolean won = false;
        boolean lost = false;
        // Stops after at most 60 moves, or as soon as the Gold line appears. The player stands
        // with 6 whenever 6:Stand shows and otherwise presses 5.
        for (int i = 0; i < 60 && !s.text().contains("Gold: "); i++) {
            won |= s.shows("You beat the table, JACK!");
            lost |= s.shows("The table beat you this time.");
            s.key(s.shows("6:Stand") ? '6' : '5', 300);
        }
        assertTrue(s.text().contains("Gold: "));
        assertTrue(won != lost);
        assertEquals(won, s.shows("Table won!"));
        // substring(6) drops "Gold: ", so "Gold: 1200" gives 1200; if more than one Gold line
        // shows, the last one counts.
        int gold = 0;
        for (String t : s.texts()) {
            if (t.startsWith("Gold: ")) {
                gold = Integer.parseInt(t.substring(6));
            }
        }
        // Won: the winnings less the buy-in are added, and table 5 opens (table 4 closes again).
        // Lost: the buy-in is taken from the gold.
        assertEquals(won ? 1200 : 800, gold);
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("Table 1", 3000));
        assertEquals(won, s.shows("Table 5"));
        assertEquals(!won, s.shows("Table 4"));
        // The blob starts with the int gold and the byte level, as openTableFour wrote them, so a
        // win moves the level from 3 to 4.
        DataInputStream blob = new DataInputStream(new ByteArrayInputStream(((byte[][]) MenuSteps.savedSlots()[1])[0]));
        assertEquals(gold, blob.readInt());
        assertEquals(won ? 4 : 3, blob.readByte());
        if (won) {
            // The career's gold enters the high scores.
            s.key(Suite.SOFT_RIGHT);
            assertTrue(s.waitForText("High scores", 3000));
            // Two steps down from the top of the main menu.
            MenuSteps.choose(s, 2);
            assertTrue(s.waitUntil(() -> s.text().contains("JACK") && s.text().contains("1200"), 3000));
        }
    }
}
