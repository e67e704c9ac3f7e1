package game2;

import static org.junit.Assert.*;

import app.game2.GameScreen2;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** Issue 7, job 4: the session code and checksum of the weekly submit's URL (GameScreen2.buildRequestUrl). */
public class ModeSubmitTest {

    @Test
    public void sessionCodeAndCheckByte() {
        GameScreen2.communityUrl = "http://localhost/c?GID=7&id";
        GameScreen2.langCodes = new String[] {"en", "de"};
        GameScreen2.langIndex = 2;
        GameScreen2.startTime = 0x123456789aL;
        GameScreen2.codeSeed = -2;
        GameScreen2.codeKey = 255;
        String prefix = "http://localhost/c?GID=7&id=000000123456789afffffffe000000ff&l=de&s=";
        Set<Long> sent = new HashSet<Long>();
        for (int score : new int[] {0, 1, 255, 999, 4000, 65536}) {
            String url = GameScreen2.buildRequestUrl(score);
            assertTrue(url, url.startsWith(prefix));
            // Two hex digits of check byte, then the score joined with the session's key: the
            // check byte and the four bytes of that value add up to 0 (mod 256).
            String s = url.substring(prefix.length());
            long value = Long.parseLong(s.substring(2), 16);
            int sum = Integer.parseInt(s.substring(0, 2), 16);
            for (int i = 0; i < 4; i++) {
                sum += (value >> 8 * i) & 255;
            }
            assertEquals(url, 0, sum & 255);
            sent.add(value);
        }
        assertEquals("one value per score", 6, sent.size());
        String before = GameScreen2.buildRequestUrl(999);
        GameScreen2.startTime++;
        assertNotEquals("another session, another key", before.substring(before.indexOf("&s=")),
            GameScreen2.buildRequestUrl(999).substring(before.indexOf("&s=")));
    }
}
