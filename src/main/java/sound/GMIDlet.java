/*
 * Runs the game's lifecycle and main loop inside a wrapper MIDlet, and reads images and string
 * arrays from streams. startApp initialises the subsystems once, shows a GameScreen and starts a
 * thread running run, which ticks the active task and draws frames within a 62 ms budget. pauseApp
 * and requestPlatformUrl only set flags that the loop reads, so the pause, the platform request
 * and the shutdown all take effect on the loop thread. readImageFrame decodes frames stored as a
 * base image plus byte patches.
 */
package sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public class GMIDlet implements Runnable, Wrapped {

    public static GMIDlet instance = null;
    public static Display display = null;
    public static final Runtime runtime = Runtime.getRuntime();
    /**
     * The loop runs only while this still refers to the loop's own thread; setting it to null ends
     * the loop.
     */
    public volatile Thread thread;
    public volatile boolean paused;
    public long frameStartTime;
    public long frameDuration;
    public GameScreen gameCanvas;
    public static String pendingPlatformUrl = null;
    private static volatile boolean quitRequested = false;

    public GMIDlet() {
        instance = this;
    }

    /**
     * Stops all sounds before asking the wrapper to destroy the app.
     */
    public final void quit() {
        SoundManager.stopAll();
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        // The thread check makes startApp initialise only once; resuming after pauseApp only lets
        // the frames run again.
        paused = false;
        if (thread == null) {
            // Subsystems are initialised before the canvas is built and the loop starts.
            GameScreen.init();
            Settings.init();
            Sprites.init();
            Levels.init();
            Sounds.init();
            Input.init();

            gameCanvas = new GameScreen(this);

            display = Display.getDisplay(WrapperMIDlet.getInstance());
            display.setCurrent(gameCanvas);
            thread = new Thread(this);
            thread.start();
            // Runs after the loop thread has started.
            GameScreen.afterStart();
        }
    }

    @Override
    public void pauseApp() {
        paused = true;
    }

    @Override
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == thread) {
                frameStartTime = System.currentTimeMillis();

                // The active task is updated on every pass, even while paused.
                if (GameScreen.activeTask != null) {
                    GameScreen.activeTask.update();
                }

                if (!paused) {
                    if (gameCanvas != null) {
                        gameCanvas.runFrame(frameStartTime);
                    }
                    frameDuration = System.currentTimeMillis() - frameStartTime;
                    // A frame taking 20 ms waits 42 ms; one taking 70 ms only yields.
                    if (frameDuration < 62L) {
                        synchronized (this) {
                            wait(62L - frameDuration);
                        }
                    } else {
                        Thread.yield();
                    }
                } else {
                    synchronized (this) {
                        wait(62L);
                    }
                }
                // The platform request is handled here, after the frame's wait, so it runs on the
                // loop thread and not on the caller's.
                if (quitRequested) {
                    quitRequested = false;
                    openPlatformRequest();
                    // Pauses 400 ms and yields before the loop clears its thread reference and
                    // exits.
                    Thread.sleep(400L);
                    Thread.yield();
                    thread = null;
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Frames after the first are stored as byte patches applied to the first image's data
    public static final void readImageFrame(DataInputStream dis, Image[] frames, byte[] frameHeaders, int firstSlot, int requestedFrame) throws IOException {
        int bytesLength = 0;
        short frameMask = 0;
        Image image = null;
        byte[] frameBytes = null;
        byte imageFlags = dis.readByte();
        bytesLength = dis.readShort();
        int frameCount = 1;
        boolean singleImage = false;

        // With flag bit 2 clear there is one image and no frame count, so any requested frame
        // becomes 0.
        if ((imageFlags & 2) == 0) {
            singleImage = true;
            requestedFrame = 0;
        }

        // An empty record returns before the frame count and patches are read, leaving
        // frameHeaders unchanged.
        if (bytesLength == 0) {
            return;
        }

        byte[] bytes = new byte[bytesLength];
        dis.readFully(bytes);

        if (!singleImage) {
            frameCount = dis.readShort();
        }

        int m;

        // A negative index decodes every frame into frames[firstSlot] onward; otherwise only the
        // requested frame is built.
        if (requestedFrame < 0) {
            int index = firstSlot;
            frameBytes = new byte[bytesLength];
            for (int iFrame = 0; iFrame < frameCount; iFrame++) {
                frameMask |= (1 << 8 + iFrame);
                // Every frame restarts from the base bytes, so each patch is relative to the first
                // image, not to the previous frame.
                System.arraycopy(bytes, 0, frameBytes, 0, bytes.length);

                if (iFrame > 0) {
                    int diffCount;
                    // A count byte of 0 means a short count follows, so 300 patches are stored as
                    // 0 then 300.
                    if ((diffCount = dis.readUnsignedByte()) == 0) {
                        diffCount = dis.readShort();
                    }

                    for (int iDiff = 0; iDiff < diffCount; iDiff++) {
                        int diffIndex = dis.readShort();

                        frameBytes[diffIndex] = dis.readByte();
                    }
                }
                // An already filled slot is kept, but its patches were still read so the stream
                // stays in step.
                if (frames[index] == null) {
                    image = Image.createImage(frameBytes, 0, frameBytes.length);
                    try {
                        // Pauses 50 ms after each decoded image.
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }
                    frames[index] = image;
                }
                index++;
            }
        } else {
            int iFrame = 0;

            if (requestedFrame > 0) {
                // With frameCount 4 and requestedFrame 2: frame 1's patches are skipped, frame 2's
                // are applied, and the loop below skips frame 3.
                for (++iFrame; iFrame < requestedFrame; ++iFrame) {
                    int skipCount;
                    if ((skipCount = dis.readUnsignedByte()) == 0) {
                        skipCount = dis.readShort();
                    }
                    // Each patch is a short index plus one byte, 3 bytes in all.
                    dis.skipBytes(skipCount * 3);
                }
                int diffCount;
                if ((diffCount = dis.readUnsignedByte()) == 0) {
                    diffCount = dis.readShort();
                }
                for (m = 0; m < diffCount; m++) {
                    int diffIndex = dis.readShort();
                    bytes[diffIndex] = dis.readByte();
                }
            }

            frameMask |= (1 << 8 + requestedFrame);

            if (frames[firstSlot + requestedFrame] == null) {
                image = Image.createImage(bytes, 0, bytes.length);

                try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }

                frames[firstSlot + requestedFrame] = image;
            }

            // Skips the remaining frames so the stream ends just after this image record.
            while (++iFrame < frameCount) {
                int skipCount;
                if ((skipCount = dis.readUnsignedByte()) == 0) {
                    skipCount = dis.readShort();
                }
                dis.skipBytes(skipCount * 3);
            }
        }

        // The low bits hold the frame count, and bit 7 (128) is set when flag 4 is present.
        frameHeaders[firstSlot] = (byte) frameCount;
        frameHeaders[firstSlot] |= frameMask;

        if ((imageFlags & 4) != 0) {
            frameHeaders[firstSlot] |= (byte) 128;
        }
    }

    /**
     * Reads a short count followed by that many UTF strings.
     */
    public static final String[] readStringArray(DataInputStream dis) throws IOException {
        int len = dis.readShort();
        String[] s = new String[len];
        for (int i = 0; i < len; i++) {
            s[i] = dis.readUTF();
        }
        return s;
    }

    /**
     * Only records the request; the loop thread opens the url and then quits.
     */
    public static final void requestPlatformUrl(String url) {
        pendingPlatformUrl = url;
        quitRequested = true;
    }

    /**
     * Any failure from the platform request is ignored, so quit runs after it either way.
     */
    public final void openPlatformRequest() {
        SoundManager.stopAll();
        try {
            WrapperMIDlet.getInstance().handlePlatformRequest(pendingPlatformUrl);
        } catch (final Exception ignored) {
        }
        quit();
    }
}
