/*
 * Drives the app from its own thread: each pass of the loop in run advances a state machine in
 * updateState, forces a synchronous repaint that drawState renders for the same state, then sleeps
 * out the rest of a 100 ms frame. The states follow a fixed order: splash sprite, then logo image,
 * then loading the GameFlowScreen stage, then handing every frame to that stage, while state 1
 * ends the loop and exits the app. Key events become bit masks held in two fields, a one-shot
 * latch and a held state, which are polled through consumeKey and isKeyHeld.
 */
package app.game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class GameScreen extends Canvas
    implements Runnable, GameData, IdTables
{
    /**
     * One-shot mask of the last pressed key; consumeKey clears it, so one press answers at most
     * one positive consumeKey.
     */
    public int keyLatch = 0;
    /**
     * Mask of the key still down; set together with the latch on press and cleared on any release.
     */
    private int keyState = 0;
    private GameFlowScreen stage = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int state = 0;
    private boolean running = false;
    private boolean needsRepaint = false;
    private Sprite splash;
    private Image logoImage;
    /**
     * Frames left in the timed states 2 and 23; set on entry by setState and counted down by
     * updateState.
     */
    private int stateTimer;
    /**
     * Static so getMidlet and getDisplay can return them without a GameScreen reference; each new
     * GameScreen overwrites them.
     */
    private static  GMIDlet midlet;
    private static  Display display;

    public GameScreen(GMIDlet midlet, Display display)
    {
        setFullScreenMode(true);
        GameScreen.midlet = midlet;
        GameScreen.display = display;
        // The loop starts as soon as the canvas is constructed; run reads the screen size itself,
        // after full-screen mode was requested above.
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void paint(Graphics g)
    {
        // Only frames requested by run or requestRepaint are drawn; a repaint the platform asks
        // for on its own finds the flag clear and draws nothing.
        if(!needsRepaint)
            return;
        needsRepaint = false;
        if(running)
        {
            drawState(g);
            return;
        }
    }

    public final void hideNotify()
    {
        // The stage stays null until state 3 is entered, so a hide during the splash or logo
        // pauses nothing.
        if(stage != null)
            stage.pause();
    }

    public final void showNotify()
    {
    }

    public final void run()
    {
        long lastFrameTime = 0;
        long lastSleepTime = 0;
        screenWidth  = super.getWidth();
        screenHeight = super.getHeight();
        try
        {
            // Runs until state 1 clears the flag through stopRunning; an exception thrown inside
            // the loop only prints its trace and does not reach quitApp.
            for(running = true; running;)
            {
                long frameStart = System.currentTimeMillis();
                updateState();
                needsRepaint = true;
                repaint();
                // serviceRepaints blocks until paint has run, so drawing never overlaps the next
                // updateState.
                serviceRepaints();
                // A frame whose update and paint took 30 ms sleeps 70 ms; one that took 100 ms or
                // more only yields.
                sleepFrame(100L - (System.currentTimeMillis() - frameStart));
            }

            quitApp();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void quitApp()
    {
        // Exceptions from the destroy call are swallowed, so this method never throws.
        try
        {
            WrapperMIDlet.getInstance().handleNotifyDestroyed();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public final void requestRepaint()
    {
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }

    private void sleepFrame(long millis)
    {
        try
        {
            if(0L < millis)
                Thread.sleep(millis);
            else
                Thread.yield();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private void startSplash()
    {
        try
        {
            // A failed load is ignored and the screen still moves to state 2, where drawState
            // skips a null splash.
            Sprite.loadAllSprites();
            splash = Sprite.spawn(37, 0);
            splash.startSequence(0, false);
        }
        catch(Exception exception) { }

        setState(2);
    }

    public final void setState(int newState)
    {
        // Each case sets up the state being entered; the new state is stored only after that setup
        // ran.
        switch(newState)
        {
        case 2: // '\002'
            // The post-decrement test in updateState sees 25 down to 0, so the splash lasts 26
            // frames.
            stateTimer = 25;
            break;

        case 3: // '\003'
            stage = GameFlowScreen.getInstance();
            stage.initialize(this, screenWidth, screenHeight);
            break;

        case 23: // '\027'
            try
            {
                stateTimer = 10;
                String path = "/corbis_logo.png";
                // A path starting with a slash gets "/c" in front, any other gets "/c/", so both
                // forms load from under /c; a failed load keeps the previous logoImage.
                logoImage = Image.createImage(new StringBuffer(path.startsWith("/") ? "/c" : "/c/").append(path).toString());
            }
            catch(Exception exception) { }
            break;
        }
        state = newState;
    }

    private void updateState()
    {
        switch(state)
        {
        case 0: // '\0'
            startSplash();
            break;

        case 1: // '\001'
            stopRunning();
            break;

        case 2: // '\002'
            if(stateTimer-- <= 0)
            {
                // The logo is loaded by setState(23) before splash sprite 37 is released and the
                // heap collected.
                setState(23);
                splash = null;
                Sprite.releaseSprite(37);
                Sprite.refreshImages();
                System.gc();
                return;
            }
            break;

        case 3: // '\003'
            // Polled once per frame until it reports true; meanwhile drawState shows the stage's
            // drawSplash.
            if(stage.initResources())
            {
                stage.menuTicks = 0;
                setState(14);
                return;
            }
            break;

        case 14: // '\016'
            if(null != stage)
            {
                stage.processState();
                return;
            }
            break;

        case 23: // '\027'
            if(stateTimer-- <= 0)
            {
                logoImage = null;
                setState(3);
            }
            break;
        }
    }

    private void drawState(Graphics g)
    {
        switch(state)
        {
        case 0: // '\0'
            break;

        case 2: // '\002'
            g.setColor(1591483);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(null != splash)
            {
                // The splash animation is stepped here, once per drawn frame, not in updateState.
                splash.update();
                splash.paint(g, screenWidth / 2, screenHeight / 2);
            }
            return;

        case 3: // '\003'
            drawStage(g);
            return;


        case 14: // '\016'
            if(null != stage)
                stage.paint(g);
            break;

        case 23: // '\027'
            drawLogo(g);
            break;
        }
    }

    private void drawStage(Graphics graphics)
    {
        if(null != stage)
            stage.drawSplash(graphics);
    }

    private void drawLogo(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER | VCENTER, so the logo's center sits on the screen center.
        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private void stopRunning()
    {
        running = false;
    }

    public final void clearKeys()
    {
        keyLatch = 0;
        keyState = 0;
    }

    /**
     * True when any bit of key, which may be several masks ORed together, is held.
     */
    public final boolean isKeyHeld(int key)
    {
        if(0 != (key & keyState))
            return true;
        return false;
    }

    public final boolean consumeKey(int key)
    {
        boolean flag;
        // Any matching bit clears the whole latch, so a second consumeKey for the same press
        // returns false.
        if(flag = 0 != (key & keyLatch))
            keyLatch = 0;
        return flag;
    }

    public final void keyPressed(int keyCode)
    {
        // A new press replaces the previous mask instead of adding to it, so only one key is
        // tracked at a time.
        keyLatch = keyCodeToMask(keyCode);
        keyState = keyLatch;
    }

    public final void keyReleased(int keyCode)
    {
        // Releasing any key clears the held state, even if another key is still down.
        keyState = 0;
    }

    public final int keyCodeToMask(int keyCode)
    {
        if(keyCode == -6)
            return 0x40000;
        if(keyCode == -7)
            return 0x80000;
        // Number keys map to one bit each, doubling from 256 for '0' to 0x20000 for '9', above the
        // game-action bits 2 to 32 and below the two bits returned above.
        switch(keyCode)
        {
        case 35: // '#'
            return 64;

        case 42: // '*'
            return 128;

        case 48: // '0'
            return 256;

        case 49: // '1'
            return 512;

        case 50: // '2'
            return 1024;

        case 51: // '3'
            return 2048;

        case 52: // '4'
            return 4096;

        case 53: // '5'
            return 8192;

        case 54: // '6'
            return 16384;

        case 55: // '7'
            return 32768;

        case 56: // '8'
            return 65536;

        case 57: // '9'
            return 0x20000;

        default:
            // getGameAction throws for a code that is not a valid key; that leaves 0 here and so
            // mask 0.
            int gameAction = 0;
            try
            {
                gameAction = super.getGameAction(keyCode);
            }
            catch(Exception exception) { }
            switch(gameAction)
            {
            // MIDP actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 become masks 4, 2, 8, 16 and
            // 32; any other action gives 0.
            case 1: // '\001'
                return 4;

            case 2: // '\002'
                return 2;

            case 5: // '\005'
                return 8;

            case 6: // '\006'
                return 16;

            case 8: // '\b'
                return 32;
            }
            break;
        }
        return 0;
    }

    public static final GMIDlet getMidlet()
    {
        return midlet;
    }

    public static final Display getDisplay()
    {
        return display;
    }
}
