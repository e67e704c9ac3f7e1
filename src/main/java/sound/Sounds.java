/*
 * Feeds the resource /b/sounds.bin to SoundManager.load and closes it; any IOException is caught
 * and ignored.
 */
package sound;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads the game's sound pack.
 */
public class Sounds {

    public static void init() {
        try {
            DataInputStream dis = new DataInputStream(Sounds.class.getResourceAsStream("/b/sounds.bin"));
            SoundManager.load(dis);
            dis.close();
        } catch (IOException e) {
        }
    }
}
