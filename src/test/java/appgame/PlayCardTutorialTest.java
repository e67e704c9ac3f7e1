package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class PlayCardTutorialTest {
    @Test public void stepsAndFixedDealThenBackToTheMenu() {
        Suite s = VariantSteps.mode(3);
        String[] steps = { "Welcome!", "Your cards are at the bottom.", "Your turn:", "The flop:", "The showdown:",
            "That is all." };
        int next = 0;
        for (int i = 0; i < 80 && next < steps.length; i++) {
            if (s.shows(steps[next])) {
                if (next == 1) {
                    // The player's fixed hand: ace and six of hearts.
                    assertTrue(s.texts().containsAll(java.util.Arrays.asList("A", "6", "\u2665")));
                } else if (next == 3) {
                    // The fixed flop: ace of clubs, five and six of diamonds.
                    assertTrue(s.texts().containsAll(java.util.Arrays.asList("A", "5", "6", "\u2663", "\u2666")));
                }
                if (++next == steps.length) {
                    break;
                }
            }
            s.key('5', 350);
        }
        assertEquals(steps.length, next);
        // 5 closes the last step, and 5 at the finished hand leaves the tutorial.
        s.key('5', 500).key('5');
        // (The key still held when the menu comes back may open Play's mode menu.)
        assertTrue(s.waitUntil(() -> s.shows("High scores") || s.shows("Dice tutorial"), 3000));
    }
}
