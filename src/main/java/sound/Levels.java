package sound;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's strings: the URL first, then the lines shown on screen.
 */
public class Levels {

    public static final int URL = 0;

    public static String[] strings = new String[0];

    public static void init() {
        try {
            DataInputStream dis = new DataInputStream(Levels.class.getResourceAsStream("/b/strings.bin"));
            strings = GMIDlet.readStringArray(dis);
            dis.close();
        } catch (IOException e) {
        }
    }
}
