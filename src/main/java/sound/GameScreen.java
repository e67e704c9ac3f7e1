package sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: steps the key actions as the loop's active task and paints the
 * loaded images, the loaded strings and the sound state.
 */
public class GameScreen extends Canvas {

    public static GameScreen activeTask;

    private final GMIDlet midlet;
    private int frames;

    public static void init() {
        activeTask = null;
    }

    public static void afterStart() {
        activeTask = GMIDlet.instance.gameCanvas;
    }

    public GameScreen(GMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Keys 0..7 play events 0..7, 8 steps the sound option, 9 stops all sounds, * opens the URL
     * and # quits.
     */
    public void update() {
        int key = Input.take();
        if (key >= KEY_NUM0 && key <= KEY_NUM7) {
            SoundManager.play(key - KEY_NUM0);
        } else if (key == KEY_NUM8) {
            SoundManager.setOption((SoundManager.getOption() + 1) % 4);
            Settings.save();
        } else if (key == KEY_NUM9) {
            SoundManager.stopAll();
        } else if (key == KEY_STAR) {
            GMIDlet.requestPlatformUrl(Levels.strings[Levels.URL]);
        } else if (key == KEY_POUND) {
            midlet.quit();
        }
    }

    public void runFrame(long now) {
        frames++;
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        int x = 2;
        int y = 0;
        // Each record starts at a slot whose header holds its frame count; an animated record
        // shows its frames one after another, four loop passes each.
        for (int i = 0; i < Sprites.images.length; i++) {
            int count = Sprites.headers[i] & 0x7F;
            if (count > 0 && Sprites.images[i + frames / 4 % count] != null) {
                g.drawImage(Sprites.images[i + frames / 4 % count], x, 2, Graphics.TOP | Graphics.LEFT);
                x += Sprites.images[i].getWidth() + 4;
                y = Math.max(y, Sprites.images[i].getHeight());
            }
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x000000);
        y += 4;
        for (int i = Levels.URL + 1; i < Levels.strings.length; i++) {
            g.drawString(Levels.strings[i], 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        int option = SoundManager.getOption();
        g.drawString("Sound " + (option == 0 ? "off" : String.valueOf(SoundManager.LEVELS[option - 1])), 2, y, Graphics.TOP | Graphics.LEFT);
        y += font.getHeight();
        StringBuffer playing = new StringBuffer("Playing");
        for (int e = 0; e < 8; e++) {
            if (SoundManager.isEventPlaying(e)) {
                playing.append(' ').append(e);
            }
        }
        g.drawString(playing.toString(), 2, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        Input.key = keyCode;
    }

    protected void showNotify() {
        GMIDlet.instance.paused = false;
    }

    protected void hideNotify() {
        GMIDlet.instance.paused = true;
    }
}
