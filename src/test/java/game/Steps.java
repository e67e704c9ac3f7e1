package game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.rms.RecordStore;

import harness.Suite;

/** Test steps for the fourth game (package game), entered from the launcher as a user would. */
final class Steps {

    private Steps() {
    }

    /** Starts the suite and enters the fourth game; waits for its first screen. */
    static Suite enter(String firstText) {
        return into(Suite.start(), firstText);
    }

    /** Quits the game, starts the suite again (the record stores stay) and enters the fourth game. */
    static Suite again(Suite s, String firstText) {
        if (!s.ended()) {
            quit(s);
        }
        return into(s.restart(), firstText);
    }

    /** Goes back to the main menu and answers yes to the exit question, which ends the suite. */
    static void quit(Suite s) {
        for (int i = 0; i < 4 && !s.shows("Quit the game?") && !s.shows("Spiel beenden?"); i++) {
            s.key(Suite.SOFT_RIGHT, 300);
        }
        s.key(Suite.UP).key(Suite.FIRE);
        if (!s.waitUntil(s::ended, 3000)) {
            throw new IllegalStateException("not ended: " + s.text());
        }
    }

    private static Suite last;

    /** After a test: quits the game if it still runs, so the next start finds no game thread left. */
    static void end() {
        try {
            if (last != null && !last.ended()) {
                quit(last);
            }
        } catch (RuntimeException e) {
            // the test itself failed already
        }
    }

    /** The launcher takes keys a moment after its first screen shows. */
    private static Suite into(final Suite s, String firstText) {
        last = s;
        s.waitUntil(() -> !s.texts().isEmpty(), 15000);
        s.sleep(500);
        s.enterGame(3);
        return wait(s, firstText);
    }

    /** First start: English from the language list, then sound on; ends on the main menu. */
    static Suite firstStart() {
        Suite.deleteRecordStores();
        Suite s = enter("Deutsch");
        s.key(Suite.FIRE);
        wait(s, "Enable sound?");
        s.key(Suite.FIRE);
        return wait(s, "More games");
    }

    /** Moves the cursor down n rows and selects. */
    /** Main menu, going on to the game menu past the first-play question. */
    static Suite gameMenu() {
        Suite s = firstStart();
        s.key(Suite.FIRE);
        wait(s, "Use vibration?");
        s.key(Suite.FIRE);
        return wait(s, "New game");
    }

    static Suite choose(Suite s, int n) {
        for (int i = 0; i < n; i++) {
            s.key(Suite.DOWN);
        }
        return s.key(Suite.FIRE);
    }

    static Suite wait(Suite s, String text) {
        if (!s.waitForText(text, 8000)) {
            throw new IllegalStateException("not shown: " + text + " in " + s.text());
        }
        return s;
    }

    /** The game's saved record 1 (store "d_..."). */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(storeName(), false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static String storeName() throws Exception {
        for (String name : RecordStore.listRecordStores()) {
            if (name.startsWith("d_")) {
                return name;
            }
        }
        throw new IllegalStateException("no game store");
    }

    static void writeRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(storeName(), false);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Pixels of exactly this colour on screen. */
    static int count(Suite s, int rgb) {
        BufferedImage img = s.screen();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Makes build-dir/variant-name/suite.jar, the built jar with another d/lang.txt, and points the
     * harness at it (call before the JVM's first Suite.start()).
     */
    static void useLangTxt(String name, String langTxt) throws Exception {
        String dir = System.getProperty("build.dir", "target");
        File variant = new File(dir, "variant-" + name);
        variant.mkdirs();
        ZipFile in = new ZipFile(new File(dir, "suite.jar"));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(variant, "suite.jar")));
        for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            out.putNextEntry(new ZipEntry(entry.getName()));
            if (entry.getName().equals("d/lang.txt")) {
                out.write(langTxt.getBytes("UTF-8"));
            } else {
                InputStream data = in.getInputStream(entry);
                byte[] buffer = new byte[4096];
                for (int n = data.read(buffer); n > 0; n = data.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            out.closeEntry();
        }
        out.close();
        in.close();
        System.setProperty("build.dir", variant.getPath());
    }
}
