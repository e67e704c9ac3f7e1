package appgame;

import static org.junit.Assert.*;

import harness.Suite;

/** Steps shared by the variant and pass-the-phone tests. */
final class VariantSteps {

    private VariantSteps() {
    }

    /** First start, Play, then item n of the mode menu (1 quick game, 2 pass the phone, 4 dice tutorial). */
    static Suite mode(int n) {
        return mode(MenuSteps.firstStart(), n);
    }

    static Suite mode(Suite s, int n) {
        MenuSteps.choose(s, 0);
        assertTrue(s.waitForText("Dice tutorial", 3000));
        return MenuSteps.choose(s, n);
    }

    /** A quick game of variant v against one computer, dealt. */
    static Suite quick(int v) {
        return quick(MenuSteps.firstStart(), v);
    }

    static Suite quick(Suite s, int v) {
        mode(s, 1);
        assertTrue(s.waitForText("Fair deals", 3000));
        s.key(Suite.DOWN, 100);
        for (int i = 0; i < v; i++) {
            s.key(Suite.RIGHT, 100);
        }
        return start(s);
    }

    /** Starts the game set up on screen and deals the first hand. */
    static Suite start(Suite s) {
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(() -> s.shows("Press 5 to"), 8000));
        // No hand is drawn before the deal.
        assertNotEquals(0xFFFFFF, ownHand(s));
        return s.key(Suite.FIRE, 300);
    }

    /** The card (or die) colour at the left of the human's own hand. */
    static int ownHand(Suite s) {
        return s.pixel(8, 270);
    }

    /** Whether every seat's figure lies inside the screen. */
    static boolean seatsOnScreen(Suite s) throws Exception {
        ClassLoader l = s.current().getClass().getClassLoader();
        for (Object u : (Object[]) l.loadClass("app.game.BattleScreen").getField("units").get(null)) {
            if (u != null && (u.getClass().getField("x").getInt(u) < 0
                    || u.getClass().getField("x").getInt(u) + (Integer) u.getClass().getMethod("getWidth").invoke(u) > Suite.WIDTH)) {
                return false;
            }
        }
        return true;
    }

    /** The sum of the numbers of at least 30 drawn: the seats' chips once a first hand is over. */
    static int chips(Suite s) {
        int sum = 0;
        for (String t : s.texts()) {
            if (t.matches("\\d{2,}") && Integer.parseInt(t) >= 30) {
                sum += Integer.parseInt(t);
            }
        }
        return sum;
    }
}
