package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class VariantDiceTutorialTest {
    @Test public void fixedRollsThenBackToTheMenu() {
        Suite s = VariantSteps.mode(4);
        assertTrue(s.waitForText("Press 5", 8000));
        // Following every step with 5: the rolls are fixed, so each call counts the same dice.
        for (String call : new String[] { "2x5 / 4", "4x3 / 4", "Play" }) {
            for (int i = 0; i < 40 && !s.shows(call); i++) {
                s.key(Suite.FIRE, 50).waitForText(call, 400);
            }
            assertTrue(call + ": " + s.text(), s.shows(call));
        }
    }
}
