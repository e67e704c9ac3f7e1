package game2;

import static org.junit.Assert.fail;

import harness.Suite;

/** Steps through app.game2 (the launcher's third game) as a user would. */
final class Steps {
    static final int OK = Suite.FIRE, BACK = Suite.SOFT_RIGHT, GO_ON = Suite.SOFT_LEFT;

    private Steps() {
    }

    /** Waits for a text (failing with what the screen shows), then a few frames for the screen to take keys. */
    static Suite see(Suite s, String text) {
        if (!s.waitForText(text, 15000)) {
            s.save("game2-failed");
            fail("expected \"" + text + "\", screen shows: " + s.texts() + (s.ended() ? " (ended)" : ""));
        }
        return s.sleep(300);
    }

    /** Starts the suite and enters the third game; fresh clears the record stores first. */
    static Suite enter(boolean fresh) {
        if (fresh) {
            Suite.deleteRecordStores();
        }
        Suite s = Suite.start();
        if (fresh) {
            see(s, "English");
        }
        return s.enterGame(2);
    }

    /** First start: English, sound on, first-run message, then profile "AB"; ends in the main menu. */
    static Suite firstStart() {
        return firstStart("01011990");
    }

    static Suite firstStart(String birthDate) {
        Suite s = enter(true);
        see(s, "Deutsch").key(OK);
        see(s, "play with").key(OK);
        see(s, "Welcome").key(OK);
        newProfile(s, 2, birthDate);
        see(s, "Train a little").key(OK);
        see(s, "Main menu");
        return s;
    }

    /** From the name entry: letters (A, then each next one), birth date, then OK through the rest. */
    static void newProfile(Suite s, int letters, String birthDate) {
        see(s, "Name");
        for (int i = 0; i < letters; i++) {
            s.key(OK).key(Suite.RIGHT);
        }
        s.key(GO_ON);
        see(s, "Birth date").type(birthDate).key(GO_ON);
        see(s, "Gender").key(OK);
        see(s, "Icon").key(OK);
        see(s, "Colour").key(OK);
    }

    /** Restarts the suite and enters the game again, past the sound prompt (sound off). */
    static Suite again(Suite s) {
        s.restart().enterGame(2);
        return see(s, "play with").key(BACK);
    }

    /** In a list: moves down n rows (up when n is negative; lists wrap) and confirms. */
    static Suite choose(Suite s, int n) {
        for (int i = 0; i < Math.abs(n); i++) {
            s.key(n < 0 ? Suite.UP : Suite.DOWN, 400);
        }
        return s.key(OK);
    }
}
