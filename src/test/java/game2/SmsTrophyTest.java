package game2;

import static game2.SavedGame.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.io.PushRegistry;

import harness.Suite;
import org.junit.Test;

/**
 * Issue 9: a result SMS waiting at the next start gives the trophy notice and a line in the
 * results history, kept after a restart; one whose code matches no profile is not listed.
 */
public class SmsTrophyTest {

    static void resultsHistory(Suite s) {
        choose(s, 0);
        choose(s, 2);
        choose(s, 1);
        see(s, "Results");
    }

    @Test
    public void trophyNoticeAndHistory() throws Exception {
        File inbox = smsInbox();
        SavedGame g = new SavedGame();
        g.smsOn = true;
        Suite s = Suite.start();
        PushRegistry.registerConnection("sms://:51233", "app.game2.GMIDlet", "*");
        // The code is the one the weekly submission sends: the profile's and this install's identity.
        Files.write(new File(inbox, "51233.1").toPath(), "0|00000000000003e80000000200000003|17.12.2026".getBytes());
        Files.write(new File(inbox, "51233.2").toPath(), "1|00000000000003e90000000200000003|18.12.2026".getBytes());
        s.menu();
        g.write();
        s.enterGame(2);
        see(s, "Gold trophy");
        assertTrue(s.text(), s.text().contains("ANA won the"));
        s.key(Suite.FIRE);
        see(s, "play with");
        s.key(Suite.FIRE);
        see(s, "Main menu");
        resultsHistory(s);
        assertTrue(s.texts().toString(), s.shows("ANA") && s.shows("17.12.2026"));

        s.restart().enterGame(2);
        see(s, "play with");             // the second message matches no profile: no notice
        assertEquals("both messages read", Arrays.asList("push.txt"), Arrays.asList(inbox.list()));
        s.key(Suite.FIRE);
        see(s, "Main menu");
        resultsHistory(s);
        assertTrue(s.shows("17.12.2026"));
        assertFalse(s.shows("18.12.2026"));
        assertEquals(1, SavedGame.read().sms.size());
    }
}
