package sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's image records: a short slot count and a short record count, then the records,
 * each placed at the slot after the frames of the one before.
 */
public class Sprites {

    public static Image[] images = new Image[0];
    public static byte[] headers = new byte[0];

    public static void init() {
        try {
            DataInputStream dis = new DataInputStream(Sprites.class.getResourceAsStream("/b/images.bin"));
            images = new Image[dis.readShort()];
            headers = new byte[images.length];
            int records = dis.readShort();
            for (int r = 0, slot = 0; r < records; r++) {
                GMIDlet.readImageFrame(dis, images, headers, slot, -1);
                slot += headers[slot] & 0x7F;
            }
            dis.close();
        } catch (IOException e) {
        }
    }
}
