package harness;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs the built suite jar (wrapper.WrapperMIDlet) in MicroEmulator inside the test
 * JVM, headless on a 240x320 screen, and drives it with keys as a user would.
 */
public final class Suite {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int WIDTH = 240, HEIGHT = 320;

    /** Kept for the JVM's lifetime, so a restarted suite sees what the last run saved. */
    private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();

    private static Suite running;

    private final Context context = new Context();
    private Common emulator;
    private volatile String request;
    private volatile List<String> texts = new ArrayList<String>();
    private J2SEMutableImage image;

    private Suite() {
    }

    /** Starts the suite from its jar; returns at once (the launcher then loads, shows its splash...). */
    public static synchronized Suite start() {
        System.setProperty("java.awt.headless", "true");
        if (running == null) {
            running = new Suite();
            running.boot();
        } else {
            running.restart();
        }
        return running;
    }

    /** Empties the record stores (call before start() for a first start in a JVM that ran one). */
    public static void deleteRecordStores() {
        RMS.deleteStores();
    }

    /** Ends the suite if it still runs and starts it again, keeping the record stores. */
    public Suite restart() {
        if (!ended()) {
            MIDletBridge.getMIDletAccess().midlet.notifyDestroyed();
            waitUntil(new Check() { public boolean ok() { return ended(); } }, 5000);
        }
        request = null;
        texts = new ArrayList<String>();
        emulator.initMIDlet(true);
        waitUntil(new Check() { public boolean ok() { return !ended() && current() != null; } }, 5000);
        return this;
    }

    private void boot() {
        File jar = jar();
        emulator = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--resizableDevice", "" + WIDTH, "" + HEIGHT, "--propertiesjad", jad(jar).getPath(),
                "--appclasspath", jar.getPath(), "wrapper.WrapperMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(RMS);
        RMS.init(emulator);
        emulator.initMIDlet(true);
        waitUntil(new Check() { public boolean ok() { return current() != null; } }, 10000);
    }

    private static File jar() {
        String dir = System.getProperty("build.dir", "target");
        File jar = new File(dir, "suite.jar");
        if (!jar.isFile()) {
            throw new IllegalStateException(jar + " missing: the tests run in the package phase");
        }
        return jar;
    }

    /** The jar's manifest as a JAD, so the MIDlet's app properties are the jar's. */
    private static File jad(File jar) {
        try {
            JarFile jf = new JarFile(jar);
            Attributes a = jf.getManifest().getMainAttributes();
            jf.close();
            File jad = File.createTempFile("suite", ".jad");
            jad.deleteOnExit();
            StringBuilder sb = new StringBuilder();
            for (Object k : a.keySet()) {
                sb.append(k).append(": ").append(a.get(k)).append('\n');
            }
            OutputStream out = new FileOutputStream(jad);
            out.write(sb.toString().getBytes("UTF-8"));
            out.close();
            return jad;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- keys

    /** Key down (no-op once the suite ended). */
    public Suite press(int key) {
        DisplayAccess d = display();
        if (d != null) {
            d.keyPressed(key);
        }
        return this;
    }

    /** Key up (no-op once the suite ended). */
    public Suite release(int key) {
        DisplayAccess d = display();
        if (d != null) {
            d.keyReleased(key);
        }
        return this;
    }

    /** Press, ~50 ms, release, then wait ms. */
    public Suite key(int key, int ms) {
        press(key);
        sleep(50);
        release(key);
        return sleep(ms);
    }

    /** Press and release, then wait 200 ms (two launcher frames). */
    public Suite key(int key) {
        return key(key, 200);
    }

    /** Digits '0'..'9', '*' and '#' as their MIDP key codes (KEY_NUM0 = 48...). */
    public Suite type(String keys) {
        for (char c : keys.toCharArray()) {
            key(c);
        }
        return this;
    }

    public Suite sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    // ---------------------------------------------------------------- state

    /** The Displayable on screen, or null. */
    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** True once the suite called notifyDestroyed (MicroEmulator shows its own launcher then). */
    public boolean ended() {
        MIDletContext c = MIDletBridge.getMIDletContext();
        return c == null || c.isLauncher();
    }

    /** The last URL handed to platformRequest, or null. */
    public String platformRequest() {
        return request;
    }

    /** Strings drawn (drawString/drawChar/...) during the last paint that drew anything. */
    public List<String> texts() {
        return new ArrayList<String>(texts);
    }

    /** All strings of the last paint, joined by '\n'. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (String s : texts) {
            sb.append(s).append('\n');
        }
        return sb.toString();
    }

    /** True if some string drawn in the last paint contains s. */
    public boolean shows(String s) {
        return text().contains(s);
    }

    /** Waits up to ms for a paint that draws a string containing s; true if seen. */
    public boolean waitForText(final String s, int ms) {
        return waitUntil(new Check() { public boolean ok() { return shows(s); } }, ms);
    }

    public interface Check {
        boolean ok();
    }

    /** Polls every 20 ms; true as soon as c holds, false after ms. */
    public boolean waitUntil(Check c, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            if (c.ok()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    /** A copy of the screen as the last paint left it. */
    public synchronized BufferedImage screen() {
        if (image == null) {
            return new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        }
        BufferedImage src = (BufferedImage) image.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** The screen's colour at x,y as 0xRRGGBB. */
    public int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** Saves the screen as target/screens/name.png (to look at) and returns the file. */
    public File save(String name) {
        try {
            File f = new File(System.getProperty("build.dir", "target"), "screens/" + name + ".png");
            f.getParentFile().mkdirs();
            ImageIO.write(screen(), "png", f);
            return f;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the launcher's menu (choosing the first language if the language screen shows
     * first), browses right to game i (0..4, the wrapper's order) and selects it, as a user would.
     */
    public Suite enterGame(int i) {
        menu();
        for (int k = 0; k < i; k++) {
            key(RIGHT);
        }
        return key(FIRE, 500);
    }

    /** Waits for the launcher's menu, choosing the first language on the language screen. */
    public Suite menu() {
        waitUntil(new Check() { public boolean ok() { return !texts.isEmpty(); } }, 15000);
        if (!inMenu()) {
            key(FIRE);
        }
        if (!waitUntil(new Check() { public boolean ok() { return inMenu(); } }, 15000)) {
            throw new IllegalStateException("launcher menu not shown: " + text());
        }
        return this;
    }

    /** True while the launcher's title box shows (its marquee draws one name three times). */
    public boolean inMenu() {
        List<String> t = texts;
        return t.size() == 3 && t.get(0).equals(t.get(1)) && t.get(1).equals(t.get(2));
    }

    private static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    // ---------------------------------------------------------------- emulator context

    private final class Context implements EmulatorContext {
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();
        private final Screen screen = new Screen();

        public DisplayComponent getDisplayComponent() {
            return screen;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            request = url;
            return false;
        }
    }

    /** Paints the current Displayable into an image, recording the strings it draws. */
    private final class Screen implements DisplayComponent {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
            return image;
        }

        public void repaintRequest(int x, int y, int w, int h) {
            DisplayAccess d = display();
            if (d == null || d.getCurrent() == null || DeviceFactory.getDevice() == null) {
                return;
            }
            synchronized (Suite.this) {
                DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
                if (image == null) {
                    image = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
                }
                Graphics2D g2 = (Graphics2D) image.getImage().getGraphics();
                g2.setClip(x, y, w, h);
                Recorder g = new Recorder(g2, image);
                d.paint(g);
                g2.dispose();
                if (g.drew) {
                    texts = g.strings;
                }
            }
        }
    }

    private static final class Recorder extends J2SEDisplayGraphics {
        final List<String> strings = new ArrayList<String>();
        boolean drew;

        Recorder(Graphics2D g, MutableImage image) {
            super(g, image);
        }

        public void drawString(String s, int x, int y, int anchor) {
            drew = true;
            strings.add(s);
            super.drawString(s, x, y, anchor);
        }

        public void drawSubstring(String s, int off, int len, int x, int y, int anchor) {
            drew = true;
            strings.add(s.substring(off, off + len));
            super.drawSubstring(s, off, len, x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor) {
            drew = true;
            strings.add(String.valueOf(c));
            super.drawChar(c, x, y, anchor);
        }

        public void drawChars(char[] c, int off, int len, int x, int y, int anchor) {
            drew = true;
            strings.add(new String(c, off, len));
            super.drawChars(c, off, len, x, y, anchor);
        }

        public void fillRect(int x, int y, int w, int h) {
            drew = true;
            super.fillRect(x, y, w, h);
        }
    }
}
