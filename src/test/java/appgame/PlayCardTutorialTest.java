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
        for (int i = 0; i < 80 && !s.shows("Play"); i++) {
            if (next < steps.length && s.shows(steps[next])) {
                if (next == 1) {
                    // The player's fixed hand: ace and six of hearts.
                    assertTrue(s.texts().containsAll(java.util.Arrays.asList("A", "6", "\u2665")));
                } else if (next == 3) {
                    // The fixed flop: ace of clubs, five and six of diamonds.
                    assertTrue(s.texts().containsAll(java.util.Arrays.asList("A", "5", "6", "\u2663", "\u2666")));
                }
                next++;
            }
            s.key('5', 350);
        }
        assertEquals(steps.length, next);
        assertTrue(s.waitForText("High scores", 3000));
    }
}
