/*
 * Copies suite.jar with c/lang.txt replaced by demo data and points build.dir at the copy. It then
 * starts the game four times: the fourth start shows the demo-over message, and OK ends the suite
 * with a platform request for the demo URL.
 */
package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.junit.Test;

/** Issue 6 job 10: with demo data in lang.txt, starts are counted and the fourth shows the demo-over screen. */
public class DemoTest {
    /**
     * The replacement language file uses CRLF line ends. Its [demo] section holds the English
     * message and URL that the test checks, and [urls] holds the portal and community links.
     */
    private static final String LANG = "[lang]\r\nen,English\r\nde,Deutsch\r\n[demo]\r\nmsg__en=Demo is over.\r\n"
            + "url__en=http://localhost:8080/full\r\n[urls]\r\nportal=http://localhost:8080/portal\r\n"
            + "community=http://localhost:8080/community?GID=1&id\r\n";

    @Test
    public void demoOverAfterThreeStarts() throws Exception {
        File build = new File(System.getProperty("build.dir", "target"));
        File dir = new File(build, "demo");
        dir.mkdirs();
        demoJar(new File(build, "suite.jar"), new File(dir, "suite.jar"));
        // This must be set before enter first starts the suite, so the harness loads the demo jar.
        System.setProperty("build.dir", dir.getPath());

        final Suite s = enter(true);
        see(s, "Deutsch").key(OK);
        // Each pass answers the sound prompt, reaches "Welcome" and restarts with the stores kept.
        // After three passes, the next start is the fourth.
        for (int start = 1; start <= 3; start++) {
            see(s, "play with").key(OK);
            see(s, "Welcome");
            s.restart().enterGame(2);
        }
        see(s, "play with").key(OK);
        see(s, "Demo is over.");
        s.save("game2-demo-over");
        s.key(OK);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertEquals("http://localhost:8080/full", s.platformRequest());
    }

    /** The built jar with lang.txt holding demo data. */
    private static void demoJar(File from, File to) throws Exception {
        JarFile in = new JarFile(from);
        // The constructor already writes the manifest entry, so the loop skips the source manifest
        // to avoid a duplicate entry.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(to), in.getManifest());
        for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            if (entry.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            // A fresh entry carrying only the name lets the stream compute the size and CRC for
            // the new lang.txt content.
            out.putNextEntry(new JarEntry(entry.getName()));
            if (entry.getName().equals("c/lang.txt")) {
                out.write(LANG.getBytes("UTF-8"));
            } else {
                InputStream data = in.getInputStream(entry);
                byte[] buf = new byte[8192];
                // The copy stops when read returns 0 or -1.
                for (int n; (n = data.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
            out.closeEntry();
        }
        out.close();
        in.close();
    }
}
