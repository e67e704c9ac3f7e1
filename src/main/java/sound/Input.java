package sound;

/**
 * Key state: the last key pressed on the canvas, taken once by the loop's active task.
 */
public class Input {

    public static volatile int key;

    public static void init() {
        key = 0;
    }

    public static int take() {
        int k = key;
        key = 0;
        return k;
    }
}
