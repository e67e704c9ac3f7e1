package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import java.util.Arrays;
import org.junit.Test;

public class VariantDiceTutorialTest {
    @Test public void stepsShowWithTheTableThenBackToTheMenu() {
        Suite s = VariantSteps.mode(4);
        assertTrue(s.waitForText("Press 5", 8000));
        // Following every step with 5, and calling the raise of fives with 0 as its step asks. The
        // rolls are fixed: the first call shows with its step, the second round opens on its preset
        // bid of two threes, and the last step shows with the second call.
        String[][] screens = { { "2x5 / 3", "The dice are shown." }, { "\u21952 x \u21943" }, { "4x3 / 4", "That is all." } };
        int next = 0;
        for (int i = 0; i < 60 && next < screens.length; i++) {
            if (Arrays.stream(screens[next]).allMatch(s::shows) && ++next == screens.length) {
                break;
            }
            s.key(s.shows("\u21945  5:Bid  0:") ? '0' : '5', 400);
        }
        assertEquals(s.text(), screens.length, next);
        // 5 closes the last step, and 5 at the call leaves the tutorial.
        s.key('5', 500).key('5');
        assertTrue(s.waitUntil(() -> s.shows("High scores") || s.shows("Dice tutorial"), 3000));
    }
}
