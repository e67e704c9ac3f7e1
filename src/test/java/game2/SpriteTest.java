package game2;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game2.Sprite;
import harness.Suite;
import org.junit.Test;

/**
 * How app.game2's sprites paint their frames in each direction and play their sequences (Sprite).
 */
public class SpriteTest {
    static final int RED = 0xff0000, BLUE = 0x0000ff;

    /** A sprite facing direction whose one frame, in mode, is a 4x2 part at the origin: red left, blue right. */
    static Sprite facing(int mode, int direction) throws Exception {
        Suite.start();
        Sprite.initImageCache(1);
        Sprite.frameTable = new byte[] {0, 0, 4, 2, 0};
        Field images = Sprite.class.getDeclaredField("images");
        images.setAccessible(true);
        int[] rgb = {RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE};
        ((Image[]) images.get(null))[0] = Image.createRGBImage(rgb, 4, 2, false);
        Sprite s = new Sprite();
        s.frameData = new byte[][] {{(byte) mode, 0, 0, 0, 0, 0, 0, 0, 0}};
        s.forcedDirection = direction;
        s.play();
        return s;
    }

    /** Paints the sprite at (10, 10) on black; returns the 20x20 pixels. */
    static int[] paint(Sprite s) {
        Image img = Image.createImage(20, 20);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        s.paint(g, 10, 10);
        int[] px = new int[400];
        img.getRGB(px, 0, 20, 0, 0, 20, 20);
        return px;
    }

    /** The colours at the corners (x0, y0) and (x1, y1) of a square of 2x2 pixels each. */
    static void assertSquares(int[] px, int x0, int y0, int c0, int x1, int y1, int c1) {
        for (int d = 0; d < 4; d++) {
            assertEquals(c0, px[(y0 + d / 2) * 20 + x0 + d % 2] & 0xffffff);
            assertEquals(c1, px[(y1 + d / 2) * 20 + x1 + d % 2] & 0xffffff);
        }
    }

    /** Mode 4 turns the frame about the origin: clockwise facing 1, a half turn facing 2. */
    @Test public void modeFourFramesTurnWithTheirDirection() throws Exception {
        assertSquares(paint(facing(4, 0)), 10, 10, RED, 12, 10, BLUE);
        assertSquares(paint(facing(4, 1)), 8, 10, RED, 8, 12, BLUE);
        assertSquares(paint(facing(4, 2)), 8, 8, RED, 6, 8, BLUE);
        assertSquares(paint(facing(4, 3)), 10, 8, RED, 10, 6, BLUE);
    }

    /** Mode 3 facing 2 flips the frame over the origin, parts and images alike. */
    @Test public void modeThreeFramesFlipFacingDown() throws Exception {
        int[] px = paint(facing(3, 2));
        assertSquares(px, 10, 8, RED, 12, 8, BLUE);
        assertEquals(0, px[10 * 20 + 10] & 0xffffff);
    }

    /** A sprite without a sequence, or whose sequence has ended, updates and takes a queued one. */
    @Test public void endedSequencesLetTheSpriteUpdate() throws Exception {
        Sprite.initImageCache(1);
        Sprite.frameTable = new byte[5];
        Sprite.allocateSprites(1);
        Sprite.sprites[0] = new Sprite();
        Sprite.sprites[0].frameData = new byte[][] {{0, 0, 0, 0, 0}};
        // Sequence 0 plays its two one-tick steps once, sequence 1 loops.
        Sprite.sprites[0].animations = new short[][] {{1, 4, 0, 32767, 0, 0, 1, 0, 1, 0}, {0, 4, 0, 32767, 0, 0, 1, 0}};
        Sprite.spawn(0, -1).update();
        Sprite s = Sprite.spawn(0, 0);
        for (int i = 0; i < 4; i++) {
            s.update();
        }
        assertEquals(-1, s.sequenceId);
        assertTrue(s.isTickComplete());
        s.queueSequence(1, false);
        s.update();
        assertEquals(1, s.sequenceId);
    }
}
