package game;

/**
 * The menu tables MenuScreen reads. Menu ids index texts[1] and are the action ids of the main
 * menu (0 play, 1 quit, 2 share, 3 portal, 4 settings, 5 help) and the game menu (6 new game, 7
 * continue, 9 editor, 10 history, 11 scores; 8 opens screen 12, which nothing handles, so no table
 * holds it). Option ids index texts[2].
 */
public interface MenuLayout {
   /**
    * Regions {srcX, srcY, width, height} of menuImages[3]: left, right (also the cursor), up, down.
    */
   int[][] ARROWS = new int[][]{{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {24, 0, 8, 8}};
   int[] MAIN_MENU = new int[]{0, 4, 5, 1};
   /**
    * Without 2: demo builds never set communityUrl, and sharing needs it.
    */
   int[] DEMO_MAIN_MENU = new int[]{0, 4, 5, 1};
   int[] MAIN_MENU_COMMUNITY = new int[]{0, 2, 4, 5, 1};
   int[] MAIN_MENU_PORTAL = new int[]{0, 3, 4, 5, 1};
   int[] MAIN_MENU_FULL = new int[]{0, 2, 3, 4, 5, 1};
   int[] GAME_MENU = new int[]{6, 9, 10, 11};
   int[] GAME_MENU_CONTINUE = new int[]{7, 6, 9, 10, 11};
   int[] DEMO_GAME_MENU = new int[]{6, 11};
   int[] OPTIONS = new int[]{0, 1, 2, 3};
   int[] OPTIONS_WITH_LANGUAGE = new int[]{0, 1, 2, 3, 4};
   /**
    * Effects, volume and the way back to the game; the last row is set apart.
    */
   int[] PAUSE_OPTIONS = new int[]{1, 2, 5};
   /**
    * texts[3] labels of the editor values 0 to 5.
    */
   int[] VALUE_LABELS = new int[]{5, 6, 7, 8, 9, 10};
   String MAX_DELAY_LABEL = "MAX";
   /**
    * PLTE data of the editor's piece in slots 0 to 3, two RGB entries each; slot 0 is the palette
    * the pak image holds.
    */
   byte[][] PIECE_PALETTES = new byte[][]{{0, 0, 0, -32, 48, 48}, {0, 0, 0, 48, -64, 48}, {0, 0, 0, 48, 96, -16}, {0, 0, 0, -16, -48, 32}};
}
