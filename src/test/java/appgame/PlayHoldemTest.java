package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class PlayHoldemTest {
    /** Board cards face up in the five board slots. */
    static int board(Suite s) {
        int n = 0;
        for (int c = 0; c < 5; c++) {
            if (s.pixel(100 + 16 * c, 150) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    /** A computer's decision bubble; it shows only while the street goes on, so hands where the human acts first may show none. */
    static boolean decided(Set<String> seen) {
        return seen.contains("Check") || seen.contains("Call") || seen.contains("All in") || seen.toString().contains("Raise +");
    }

    @Test public void everyStreetThenShowdownAndNextHand() {
        Suite s = VariantSteps.quick(0);
        Set<Integer> streets = new HashSet<Integer>();
        Set<String> seen = new HashSet<String>();
        boolean allStreets = false;
        for (int hand = 0; hand < 8 && !(allStreets && decided(seen)); hand++) {
            if (hand > 0) {
                s.key(Suite.FIRE, 400);
            }
            streets.clear();
            // Call or check every street until the hand is over; a bubble lasts 28 paints, so look often.
            for (int i = 0; i < 500 && !s.shows("Wins"); i++) {
                streets.add(board(s));
                List<String> texts = s.texts();
                seen.addAll(texts);
                if (texts.toString().contains("0:All in")) s.key('5', 250); else s.sleep(20);
            }
            streets.add(board(s));
            assertTrue(s.waitForText("Wins", 5000));
            allStreets |= streets.containsAll(Arrays.asList(0, 3, 4, 5));
        }
        // Flop, turn and river came one by one; the computer decided on its own.
        assertTrue(allStreets);
        assertTrue(seen.contains("thinks..."));
        assertTrue(seen.toString(), decided(seen));
        // The next hand deals two new cards and no board.
        s.key(Suite.FIRE);
        assertTrue(s.waitUntil(() -> board(s) == 0 && s.pixel(13, 278) == 0xFFFFFF, 3000));
    }
}
