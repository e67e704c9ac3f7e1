package appgame;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import harness.Suite;

import org.junit.Test;

/** Job 9: in a demo build (the "demo" key in /a/lang) the end of a game shows the demo-over screen, and the career
 * list stays within the demo's tables. */
public class MenuDemoTest {

    /** A copy of the built jar whose /a/lang ends with the demo key, as a demo build's does. */
    static void useDemoJar() throws Exception {
        File src = new File(System.getProperty("build.dir", "target"), "suite.jar");
        File dir = Files.createTempDirectory("appgame-demo").toFile();
        ZipFile zip = new ZipFile(src);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "suite.jar")));
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = zip.getInputStream(entry);
            for (int b; (b = in.read()) >= 0;) data.write(b);
            in.close();
            if (entry.getName().equals("a/lang")) data.write(new byte[] { 0, 4, 'd', 'e', 'm', 'o' });
            out.putNextEntry(new ZipEntry(entry.getName()));
            data.writeTo(out);
            out.closeEntry();
        }
        out.close();
        zip.close();
        System.setProperty("build.dir", dir.getPath());
    }

    @Test public void demoEnds() throws Exception {
        useDemoJar();
        final Suite s = MenuSteps.firstStart();
        MenuSteps.choose(s, 6); // About
        assertTrue(s.waitForText("DEMO", 3000));
        s.key(Suite.SOFT_RIGHT);
        for (int i = 0; i < 6; i++) s.key(Suite.UP, 100); // About -> Play
        s.key(Suite.FIRE);
        MenuSteps.choose(s, 3); // Card tutorial: one fixed deal
        boolean over = false;
        for (int i = 0; i < 80 && !over; i++) {
            over = s.key('5', 0).waitForText("The demo is over. Buy the full game?", 300);
        }
        assertTrue(over);
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertEquals("http://localhost:8080/buy", s.platformRequest());
        // A demo profile whose table 3 is won (current level 2, the cap; table 4 cleared) is
        // offered no table 4 in the career list.
        PlayCareerTest.openTableFour(2);
        s.restart().enterGame(0);
        MenuSteps.toMainMenu(s);
        MenuSteps.choose(s, 0);
        assertTrue(s.waitForText("Career", 3000));
        MenuSteps.choose(s, 0);
        assertTrue(s.waitForText("Table 1", 3000));
        assertFalse(s.shows("Table 4"));
    }
}
