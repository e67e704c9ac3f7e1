package game2;

import java.lang.reflect.Field;

import harness.Suite;

/**
 * Test helper for app.game2: enters the game from the launcher, creates a profile, reads the flow
 * state (GameScreen2.flowState) and the running exercise by reflection, and plays exercises
 * with keys. Frames run faster than the game's 100 ms by waking its sleep, so whole sessions
 * fit in a test.
 */
final class Game2 {
    static final int[] KEYS = {Suite.FIRE, Suite.FIRE, Suite.LEFT, Suite.RIGHT, Suite.UP, Suite.DOWN, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    static final String[] SLOTS = {"slotOne", "slotTwo", "slotThree", "slotFour"};

    final Suite s;
    volatile boolean fast = true;
    private Thread game;
    private final java.util.Random random = new java.util.Random(7);
    /** The exercise last seen running; its fields stay readable after the flow unloads it. */
    Object last;

    Game2() {
        long t0 = System.currentTimeMillis();
        s = Suite.start().enterGame(2);
        System.out.println("launcher left after " + (System.currentTimeMillis() - t0) + " ms");
        Thread speeder = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Thread t = game;
                    if (fast && t != null) {
                        t.interrupt();
                    }
                }
            }
        };
        speeder.setDaemon(true);
        speeder.start();
        // First start: language, sound prompt, first-run text, then a new profile up to the
        // greeting (7), which leads to the main menu.
        for (int n = 0; n < 200 && state() != 8 && state() != 19; n++) {
            if (game == null && state() > 0) {
                game = gameThread();
            }
            switch (state()) {
                case 2002: s.key(Suite.FIRE).key(Suite.SOFT_LEFT); break;
                case 2003: s.type("01011990").key(Suite.SOFT_LEFT); break;
                case -1: case 0: s.sleep(100); break;
                default: s.key(Suite.FIRE, 100);
            }
        }
        System.out.println("main menu after " + (System.currentTimeMillis() - t0) + " ms");
    }

    static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement el : e.getValue()) {
                if (el.getClassName().equals("app.game2.GameScreen") && el.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + o.getClass());
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    /** The GameFlowScreen. */
    Object flow() {
        Object d = s.current();
        return d == null || !d.getClass().getName().equals("app.game2.GameScreen") ? null : get(d, "stage");
    }

    int state() {
        Object f = flow();
        return f == null ? -1 : num(f, "flowState");
    }

    int flowInt(String field) {
        return num(flow(), field);
    }

    /** The running exercise (GameBase) or null. */
    Object exercise() {
        return get(flow(), "currentGame");
    }

    /** The chosen profile (SaveData). */
    Object profile() {
        try {
            java.lang.reflect.Method m = flow().getClass().getSuperclass().getDeclaredMethod("getCurrentProfile");
            m.setAccessible(true);
            return m.invoke(flow());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    boolean waitState(final int st, int ms) {
        return s.waitUntil(new Suite.Check() { public boolean ok() { return state() == st; } }, ms);
    }

    /** Moves a menu selection (a flow field) to row want, then selects it. */
    Game2 choose(String field, int want) {
        for (int n = 0; n < 12 && flowInt(field) != want; n++) {
            final int was = flowInt(field);
            s.key(was < want ? Suite.DOWN : Suite.UP, 60);
            // A slow frame may not have moved yet: another key now would go one row too far.
            s.waitUntil(() -> flowInt(field) != was, 1000);
        }
        s.key(Suite.FIRE, 100);
        return this;
    }

    static boolean playing(int st) {
        return st == 5003 || st == 6005 || st == 7005 || st == 8009;
    }

    /** One key of the cycle that ends every round of every exercise, right or wrong. */
    void tap() {
        int key = KEYS[random.nextInt(KEYS.length)];
        s.press(key).sleep(8);
        s.release(key).sleep(8);
    }

    /** Presses OK through messages and countdowns, and plays, until the flow reaches one of ends. */
    int runTo(int ms, int... ends) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !s.ended()) {
            int st = state();
            for (int e : ends) {
                if (st == e) {
                    // flowState is set as setState begins: let the state's own setup finish.
                    s.sleep(100);
                    return st;
                }
            }
            if (playing(st)) {
                Object g = exercise();
                if (g != null) {
                    last = g;
                }
                tap();
            } else {
                s.key(Suite.FIRE, 60);
            }
        }
        return state();
    }

    /** From the main menu to the play menu, then its row: 0 free training, 1 daily, 2 weekly, 3 two players. */
    Game2 play(int row) {
        if (state() != 19) {
            runTo(3000, 8);
            choose("mainMenuChoice", 0);
        }
        if (state() != 19) {
            throw new IllegalStateException("no play menu: " + state());
        }
        return choose("playMenuChoice", row);
    }

    /** Plays until the flow reaches end, noting the class of each exercise that runs. */
    java.util.List<String> playTo(int end) {
        java.util.List<String> seen = new java.util.ArrayList<String>();
        for (int n = 0; n < 8 && state() != end; n++) {
            runTo(30000, 5003, 6005, 7005, 8009, end);
            int st = state();
            if (playing(st)) {
                Object game = exercise();
                seen.add(game.getClass().getSimpleName());
                long until = System.currentTimeMillis() + 30000;
                while (state() == st && !s.ended() && System.currentTimeMillis() < until) {
                    tap();
                }
                if (state() == st) {
                    throw new IllegalStateException(seen + " stuck: state " + num(game, "state") + " round "
                            + num(game, "completed") + "/" + num(game, "rounds") + " paused " + get(game, "paused"));
                }
            }
        }
        s.sleep(100);
        return seen;
    }

    /** Free training: from the main menu or the play menu to the exercise (group, slot), then play it to its result. */
    int freeTraining(int group, int slot) {
        if (state() != 5005 + group && state() != 5000) {
            play(0);
        }
        runTo(5000, 5000);
        choose("menuIndex", group);
        choose(SLOTS[group], slot);
        long t = System.currentTimeMillis();
        int st = runTo(30000, 5004);
        System.out.println("exercise " + group + "/" + slot + " played in " + (System.currentTimeMillis() - t) + " ms");
        return st;
    }
}
