package game2;

import static game2.SavedGame.*;
import static game2.SmsOptionsTest.registered;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import harness.Suite;
import org.junit.Test;

/** Issue 9: submitting a weekly result turns results by SMS on (registers the push connection). */
public class SmsWeeklyTest {

    @Test
    public void weeklySubmissionRegisters() throws Exception {
        smsInbox();
        Suite s = new SavedGame().enter();
        choose(s, 0);
        choose(s, 2);
        see(s, "Results");
        // A weekly run of four exercises takes minutes: the flow is put on its last screen, the submission.
        Field stage = s.current().getClass().getDeclaredField("stage");
        stage.setAccessible(true);
        Object flow = stage.get(s.current());
        flow.getClass().getMethod("setState", int.class).invoke(flow, 7008);
        see(s, "opens the page");
        assertFalse(registered());
        s.key(Suite.FIRE);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertTrue(s.platformRequest(), s.platformRequest().contains("&w=f"));
        assertTrue(registered());
        assertTrue(SavedGame.read().smsOn);
    }
}
