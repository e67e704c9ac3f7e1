package appgame;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import harness.Suite;
import org.junit.Test;

public class PassThePhoneTest {
    @Test public void eachHumanTurnAnnouncedAtMostSevenSeats() throws Exception {
        Suite s = VariantSteps.mode(2);
        assertTrue(s.waitForText("Computer players", 3000));
        // Three humans and five computers asked for: the table holds seven, so four computers.
        s.key(Suite.RIGHT, 100).key(Suite.DOWN, 100);
        for (int i = 0; i < 5; i++) {
            s.key(Suite.RIGHT, 100);
        }
        VariantSteps.start(s);
        assertTrue(VariantSteps.seatsOnScreen(s));
        Set<String> humans = new TreeSet<>(), computers = new TreeSet<>();
        int jack = 0;
        long end = System.currentTimeMillis() + 40000;
        // Up to JACK's second turn every seat has acted once.
        while (jack < 2 && System.currentTimeMillis() < end) {
            List<String> t = s.texts();
            int think = t.indexOf("thinks...");
            if (think > 0) {
                computers.add(t.get(think - 1).trim());
                // While a computer acts no human's cards show.
                assertNotEquals(0xFFFFFF, VariantSteps.ownHand(s));
            }
            for (String line : t) {
                if (line.startsWith("Your turn: ")) {
                    humans.add(line.substring(11));
                    jack += line.endsWith("JACK") ? 1 : 0;
                    // The phone is handed on with the cards out of sight.
                    assertNotEquals(0xFFFFFF, VariantSteps.ownHand(s));
                    s.key(Suite.FIRE, 100);
                    assertTrue(s.waitForText("4:Fold", 2000));
                    assertEquals(0xFFFFFF, VariantSteps.ownHand(s));
                    s.key(Suite.FIRE, 100);
                }
            }
            s.sleep(20);
        }
        assertEquals(humans.toString(), 3, humans.size());
        assertTrue(humans.contains("JACK"));
        assertEquals(computers.toString(), 4, computers.size());
    }
}
