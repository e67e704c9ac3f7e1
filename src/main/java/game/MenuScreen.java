/*
 * Runs a J2ME menu system as a state machine keyed by currentScreen. update() sends input to one
 * handle method per screen and paint() sends drawing to the matching draw method. setScreen()
 * changes the state, sets the soft-key labels and runs the screen's load method, which fills
 * title, items, lines and the list state. Screen 0 runs startup: it reads the demo flag, restores
 * saved settings from a record store, picks a language and loads localized sections into the
 * static texts table. Shared helpers draw tiled panels, scrolling lists, choice boxes and arrows
 * from the menuImages atlas. The class also keeps saved progress and a three-entry record table,
 * recolors one sprite image with PNG palettes, and builds a share URL whose checksum comes from
 * seeded values.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public final class MenuScreen implements MenuLayout {
   private TextRenderer bodyFont = null;
   private TextRenderer textFont = null;
   private AudioPlayer audio = null;
   public long lastTick = 0L;
   /**
    * Set when a menu choice hands control out of the menu: a play mode in the game submenu, quit
    * on the main menu, or confirm in the editor. onResume clears it again.
    */
   public boolean leaveRequested = false;
   /**
    * Set only when the exit confirmation is answered with yes. startup resets it to false.
    */
   public boolean exitConfirmed = false;
   /**
    * Set together with leaveRequested by the quit entry of the main menu. Entering screen 4 clears
    * it, so it tells a quit apart from a play choice.
    */
   public boolean quitRequested = false;
   /**
    * Screen id that both update() and paint() switch on. Value 0 means startup has not run yet;
    * setScreen stores the other ids (1 to 11, 13 and 26).
    */
   private int currentScreen = 0;
   private int canvasWidth = 0;
   private int canvasHeight = 0;
   /**
    * Base of the record store name "d_" + gameId. checkDemo appends "_demo", so demo and full
    * builds keep separate saves.
    */
   private String gameId = "BombermanV2";
   public Image[] menuImages = null;
   /**
    * The main menu and the language list both use this cursor. handleLanguageInput resets it to 0
    * after a choice so the main menu opens on its first row.
    */
   private int menuCursor = 0;
   private int gameMenuCursor = 0;
   private int settingsCursor = 0;
   private int helpCursor = 0;
   private int configCursor = 0;
   /**
    * Action ids of the rows in the current menu. Handlers switch on menuIds[cursor] rather than on
    * the row index, so the same action keeps its id in every menu variant.
    */
   private int[] menuIds = null;
   private String title = null;
   /**
    * Shared by all screens. It holds either menu labels (main, game, settings, pause) or the
    * wrapped lines of a scrolling text; each load method overwrites it.
    */
   private String[] items = null;
   /**
    * Wrapped body text for choice boxes, intro options and hint dialogs. adjustPage can set it to
    * null to show an empty last page, which getPanelHeight and drawDialog accept.
    */
   private String[] lines = null;
   /**
    * Yes and no labels for drawDialog. When either is null, drawDialog draws no choice rows and
    * uses a shorter body panel.
    */
   private String[] choiceLabels = new String[2];
   private boolean confirmSelected = false;
   private int introCursor = 0;
   private boolean inIntroText = false;
   /**
    * First visible line of the current scrolling text. scrollPanel clamps it, and loaders reset it
    * to 0.
    */
   private int scrollOffset = 0;
   /**
    * Saved flag that sends Play through the intro screen (26). It is true on a fresh save and
    * cleared by intro choices 0 and 1.
    */
   private boolean introPending = true;
   /**
    * Row count from the last drawScrollPanel call. scrollPanel clamps with this value, so the
    * clamp follows what was last drawn.
    */
   private int visibleRows = 0;
   /**
    * Editor piece slot, wrapping over 0 to 3. It indexes pieceImages.
    */
   public int selectedSlot = 0;
   /**
    * Editor value, wrapping over 0 to 5. It indexes VALUE_LABELS.
    */
   public int selectedValue = 0;
   /**
    * Editor delay in steps of 10. It starts at 120 and stays between 10 and 1000.
    */
   public int delayMs = 0;
   /**
    * Editor round count, from 1 to 99, starting at 4.
    */
   public int roundCount = 0;
   private boolean inTopicList = false;
   /**
    * For each help section, the wrapped-line index where it begins in the joined about text.
    * handleHelpTopicsInput jumps there.
    */
   private int[] helpOffsets;
   private String[] helpItems = null;
   /**
    * Mode picked in the game submenu, from 0 to 3, left here for whoever reacts to leaveRequested
    * or to screens 11 and 12.
    */
   public int choice = 0;
   /**
    * While true, update() only waits for the resume key or resumeRequested and ignores the current
    * screen.
    */
   private boolean paused = false;
   private boolean resumeRequested = false;
   /**
    * Sprite sets read from /menu_sprite.bin. splitSpriteImages fills their images, and set 1 shows
    * the editor's piece preview.
    */
   public SpriteSheet[] spriteSets = null;
   /**
    * Two copies of sprite set 0. Index 0 animates the volume setting and index 1 the effects
    * setting, in both the settings screen and the pause panel.
    */
   public SpriteSheet[] spriteControls = null;
   private Image[] spriteImages = null;
   /**
    * One recolored variant of sprite image 1 for each palette in PIECE_PALETTES. It is indexed by
    * selectedSlot.
    */
   public Image[] pieceImages = null;
   /**
    * Saved progress fields, written and read in declaration order by saveGame and loadGame.
    */
   public int bestScore;
   public long elapsedTime;
   public int lives;
   public int stage;
   public int progress;
   /**
    * Top-three record table held as parallel arrays, with slot 0 best: ranked by level, then by
    * line count. A time of 0 marks an unused slot, which loadScoresScreen skips.
    */
   public long[] recordTimes = new long[3];
   public int[] recordScores = new int[3];
   public int[] recordLevels = new int[3];
   public int[] recordLines = new int[3];
   public boolean vibrationEnabled = false;
   /**
    * Settings toggle it between 1 and 2. The label code also covers 0.
    */
   public int difficulty = 1;
   /**
    * Twelve stat and six achievement counters, saved and restored as ints in index order.
    */
   public int[] stats = new int[12];
   public int[] achievements = new int[6];
   public boolean compact = false;
   private int viewStart = 0;
   private int viewCursor = 0;
   private int listCursor = 0;
   private int listX = 0;
   private int listY = 0;
   private int listWidth = 0;
   private int listHeight = 0;
   private String[] listItems = null;
   /**
    * Localized sections by slot: 0 softkeys, 1 menu, 2 options, 3 labels, 4 titles, 5 portal, 6
    * helpabout, 7 messages, 8 helptitle, 9 history, 10 items, 11 bthints, 12 bterrors.
    */
   public static String[][] texts;
   /**
    * One-based index into languageCodes. 0 means no language has been stored yet, which is what a
    * zero-filled fresh save yields.
    */
   public static int languageIndex = 0;
   /**
    * Number of languages whose text resource was found by loadLanguages. Only the first
    * languageCount entries of languageCodes are valid.
    */
   public static int languageCount;
   public static String[] languageCodes = null;
   public static String[] languageNames = null;
   /**
    * askLanguage is true when no language was stored and several exist, so startup opens the
    * language list. multipleLanguages adds the language row to the options menu.
    */
   private static boolean askLanguage = false;
   private static boolean multipleLanguages = false;
   public static boolean demoMode = false;
   /**
    * A single static saved clip. saveClip and restoreClip pairs must not nest, because an inner
    * saveClip would overwrite the outer saved rectangle.
    */
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   public boolean soundOn = true;
   /**
    * Volume step from 0 to 5. The audio player receives volume * 20, so 0 to 100.
    */
   public int volume = 3;
   public boolean effectsOn = true;
   /**
    * Current page and page count of the paged hint dialog (id 6). drawDialog uses them to show
    * scroll arrows.
    */
   private int pageIndex = 0;
   public int pageCount = 0;
   /**
    * Entry count from the header of /menu_sprite.pak, set by openSpriteStream each time that file
    * is opened.
    */
   private int spriteCount = 0;
   /**
    * progressValue runs from 0 to 1000. A negative value passed to showProgress hides the bar.
    */
   public boolean progressVisible = false;
   private int progressValue = 0;
   /**
    * Values parsed from lang.txt by readSpecialFeatures. Each URL is null when its entry is
    * missing, and the main menu variant depends on which are set.
    */
   public static String demoUrl;
   public static boolean demoBuild = false;
   public static String demoMessage;
   public static String portalUrl;
   public static TextBundle textBundle = null;
   /**
    * XOR key used by encodeChecksum. buildSharePayload replaces it with a hashSeed result before
    * each use.
    */
   private static int seedKey = 1086498103;
   public static String communityUrl = null;
   /**
    * Seeds generated once on a fresh save and persisted afterwards. buildSeedHex hex-encodes them
    * into the share payload.
    */
   public static long seedTime = 0L;
   public static int seedA = 0;
   public static int seedB = 0;
   /**
    * State of the small generator used by hashSeed. seedRandom sets all three fields.
    */
   private static int rngState;
   private static int rngIncrement;
   private static int rngMultiplier;

   /**
    * Reads ten images in order from /menu.bin. Their use is fixed: 0 background tile, 1 panel
    * tile, 2 corner dot, 3 arrow atlas cut by ARROWS, 4 to 6 record icons, 7 top bar, 8 title art,
    * 9 emblem. If a read fails, the images after it stay null; loadAssets runs either way.
    */
   public final void loadMenuImages() {
      DataInputStream stream = null;

      try {
         this.menuImages = new Image[10];
         stream = GameCanvas.openStream("/menu.bin");

         for(int i = 0; i < this.menuImages.length; ++i) {
            this.menuImages[i] = GameCanvas.readImage(stream);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            GameCanvas.closeStream(stream);
         } catch (Exception e) {
         }

      }

      this.loadAssets();
   }

   /**
    * Must run before any load or draw method, since they all read textFont, bodyFont, audio and
    * the canvas size stored here.
    */
   public final void init(TextRenderer textRenderer, TextRenderer bodyRenderer, AudioPlayer player, int width, int height) {
      this.textFont = textRenderer;
      this.bodyFont = bodyRenderer;
      this.audio = player;
      this.canvasWidth = width;
      this.canvasHeight = height;
      this.compact = false;
   }

   /**
    * Thin wrappers over GameCanvas key state. Scrolling handlers poll isHeld and list handlers
    * poll isPressed, so the two behave differently while a key stays down.
    */
   private static boolean isHeld(int key) {
      return GameCanvas.isKeyDown(key);
   }

   private static boolean isPressed(int key) {
      return GameCanvas.isKeyPressed(key);
   }

   private static void clearInput() {
      GameCanvas.clearKeys();
   }

   /**
    * checkDemo must run before loadGame, because it may append "_demo" to gameId and so change
    * which record store is read. loadGame must in turn run before resolveLanguage, which tests
    * the languageIndex it restored.
    */
   private void startup() {
      this.checkDemo();
      this.exitConfirmed = false;
      askLanguage = false;
      multipleLanguages = false;
      this.loadGame();
      // resolveLanguage returns false only after pickLanguage guessed from the device locale. The
      // list screen is then offered, and the index is forced to at least 1 before loadTexts uses
      // it as languageIndex - 1.
      if (!this.resolveLanguage()) {
         askLanguage = true;
         if (languageIndex == 0) {
            languageIndex = 1;
         }

         loadTexts();
      } else {
         loadTexts();
      }

      if (1 < languageCount) {
         multipleLanguages = true;
      }

      // The language list appears only when several languages exist and none was stored. Otherwise
      // the flow starts at the sound question (screen 2).
      this.setScreen(1 < languageCount && askLanguage ? 1 : 2);
   }

   public final void drawTitleScreen(Graphics g) {
      this.drawTopBar(g);
      // Both images are placed relative to the top bar's left edge: drawTopBar centers image 7, so
      // (canvasWidth - barWidth) / 2 is that edge. Anchor 20 is TOP|LEFT.
      g.drawImage(this.menuImages[8], (this.canvasWidth - this.menuImages[7].getWidth()) / 2 + 103 - 3, 25, 20);
   }

   /**
    * Tiles image 0 from the origin until the canvas is covered. Partial tiles at the right and
    * bottom edges are cut by the Graphics clip.
    */
   public final void drawBackground(Graphics g) {
      int tileWidth = this.menuImages[0].getWidth();
      int tileHeight = this.menuImages[0].getHeight();

      for(int x = 0; x < this.canvasWidth; x += tileWidth) {
         for(int y = 0; y < this.canvasHeight; y += tileHeight) {
            g.drawImage(this.menuImages[0], x, y, 20);
         }
      }

   }

   private void drawTopBar(Graphics g) {
      // Anchor 17 (TOP|HCENTER) centers the bar 3 pixels left of the canvas middle.
      g.drawImage(this.menuImages[7], this.canvasWidth / 2 - 3, 5, 17);
   }

   /**
    * Copies the names because setupList truncates entries in place, which would otherwise shorten
    * the static languageNames. The list starts at y 66 and leaves 15 pixels at the bottom, like
    * the other screens.
    */
   private void loadLanguageList() {
      this.items = new String[languageNames.length];

      for(int i = 0; i < languageNames.length; ++i) {
         this.items[i] = languageNames[i];
      }

      int height = this.canvasHeight - 66 - 15;
      this.setupList(this.items, this.menuCursor, 0, 66, this.canvasWidth, height);
   }

   private void drawLanguageScreen(Graphics g) {
      this.drawBackground(g);
      this.drawTopBar(g);
      this.drawListFrame(g);
   }

   private void handleLanguageInput() {
      if (isPressed(270368)) {
         // Row order matches the compacted languageCodes, so row n is language n + 1. The choice
         // is saved at once, before the sound screen opens.
         languageIndex = 1 + this.menuCursor;
         loadTexts();
         this.menuCursor = 0;
         this.saveGame();
         this.setScreen(2);
      } else {
         if (isPressed(1028)) {
            this.menuCursor = this.moveList(false);
         } else if (isPressed(65552)) {
            this.menuCursor = this.moveList(true);
         }

      }
   }

   private void loadSoundScreen() {
      this.title = texts[4][0];
      // Wraps the message to the canvas width minus 12 and takes the first page of the result.
      this.items = this.textFont.wrapText(texts[7][0], this.canvasWidth - 12, 0)[0];
      // Defaults to yes, so pressing confirm at once turns sound on.
      this.soundOn = true;
   }

   private void drawSoundScreen(Graphics g) {
      this.drawBackground(g);
      this.drawTopBar(g);

      // Places the box under the header when it fits above the 15-pixel bottom margin. Example
      // with font height 16, not compact, 5 lines, canvas height 208: top = 58+24+8 = 90, box =
      // 80+40+8-5 = 123; 213 ≥ 193, so the box moves up to 58 and the header is not drawn.
      int top = 58 + this.getTopOffset() + 8;
      if (top + this.measureChoiceBox(this.items) >= this.canvasHeight - 15) {
         top = 58;
      } else {
         this.drawHeader(g, this.title, 0, 58);
      }

      this.drawChoiceBox(g, this.items, texts[3][23], texts[3][24], this.soundOn, 0, top, this.canvasWidth);
   }

   private void handleSoundInput() {
      // On confirm, a yes with volume 0 restores step 3, and a no forces volume 0. The player then
      // gets volume * 20 (3 gives 60) and track 0 starts.
      if (isPressed(270368)) {
         this.setScreen(3);
         this.audio.setEnabled(this.soundOn);
         if (this.soundOn) {
            if (this.volume <= 0) {
               this.volume = 3;
            }
         } else {
            this.volume = 0;
         }

         this.audio.setVolume(this.volume * 20);
         this.audio.playTrack(0);
      } else if (isPressed(66580)) {
         this.soundOn = !this.soundOn;
      }

   }

   private void loadMainMenu() {
      this.title = texts[4][0];
      // Demo mode wins. Otherwise the variant depends on which of portalUrl and communityUrl
      // readSpecialFeatures found, so menu entries appear only when they have a target.
      if (demoMode) {
         this.menuIds = DEMO_MAIN_MENU;
      } else if (null == portalUrl && null == communityUrl) {
         this.menuIds = MAIN_MENU;
      } else if (null == portalUrl) {
         this.menuIds = MAIN_MENU_COMMUNITY;
      } else if (null == communityUrl) {
         this.menuIds = MAIN_MENU_PORTAL;
      } else {
         this.menuIds = MAIN_MENU_FULL;
      }

      this.items = new String[this.menuIds.length];

      // Labels come from the menu section indexed by action id, not by row.
      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = texts[1][this.menuIds[i]];
      }

      // List top is the header top (58), plus the header height when shown, plus an 8-pixel gap.
      // It runs to 15 pixels above the bottom.
      int top = 58 + this.getTopOffset() + 8;
      int height = this.canvasHeight - top - 15;
      this.setupList(this.items, this.menuCursor, 0, top, this.canvasWidth, height);
   }

   private void drawMainMenu(Graphics g) {
      this.drawBackground(g);
      this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      this.drawListFrame(g);
   }

   /**
    * The action ids are: 0 play, 1 quit, 2 share message, 3 portal, 4 settings, 5 about. Play goes
    * through the intro screen only while introPending is still set.
    */
   private void handleMainMenuInput() {
      if (isPressed(270368)) {
         switch(this.menuIds[this.menuCursor]) {
         case 0:
            if (this.introPending) {
               this.setScreen(26);
            } else {
               this.setScreen(4);
            }
            break;
         case 1:
            this.quitRequested = true;
            this.leaveRequested = true;
            break;
         case 2:
            this.setScreen(9);
            break;
         case 3:
            this.setScreen(5);
            break;
         case 4:
            this.setScreen(6);
            break;
         case 5:
            this.setScreen(7);
         }
      } else {
         // 524288 opens the exit confirmation (screen 13) rather than leaving directly.
         if (isPressed(524288)) {
            this.setScreen(13);
         } else if (isPressed(1028)) {
            this.menuCursor = this.moveList(false);
         } else if (isPressed(65552)) {
            this.menuCursor = this.moveList(true);
         }

      }
   }

   private int getTopOffset() {
      // Matches the height drawHeader returns, so layouts line up whether or not the header is
      // drawn.
      return this.compact ? 0 : 8 + this.textFont.getHeight();
   }

   public final int drawHeader(Graphics g, String text, int x, int y) {
      return this.drawHeader(g, text, x, y, this.compact);
   }

   /**
    * Returns the height used so callers can stack content below it, and 0 when hidden. Anchor 3
    * (HCENTER|VCENTER) centers the title on the panel.
    */
   public final int drawHeader(Graphics g, String text, int x, int y, boolean hidden) {
      if (hidden) {
         return 0;
      } else {
         int height = 8 + this.textFont.getHeight();
         this.drawPanel(g, x, y, this.canvasWidth, height);
         this.textFont.drawString(g, text, this.canvasWidth / 2, y + this.textFont.getHeight() / 2 + 2, 3);
         return height;
      }
   }

   private void drawListFrame(Graphics g) {
      this.drawListItems(g, true);
   }

   /**
    * Resets the window to the top and then scrolls so the given cursor is visible. Entries are
    * truncated in place to 148 pixels, so the caller's array is changed.
    */
   private void setupList(String[] entries, int cursor, int x, int y, int width, int height) {
      this.listItems = entries;
      this.viewStart = 0;
      this.viewCursor = cursor;
      this.listCursor = cursor;
      this.listX = x;
      this.listY = y;
      this.listWidth = width;
      this.listHeight = height;

      for(int i = 0; i < entries.length; ++i) {
         entries[i] = this.textFont.truncate(entries[i], 148);
      }

      int count = entries.length;
      int rowHeight = this.textFont.getHeight();
      // rows is what fits in the panel (height minus 8 of border, divided by row height), capped
      // at the entry count. Example: height 100, font 16 gives 5 rows; with 8 entries and cursor
      // 6, viewStart becomes 2 and viewCursor 4.
      int rows = Math.min((height - 8) / rowHeight, count);
      if ((height - 8) / rowHeight < count) {
         if (count < rows) {
            this.viewCursor = cursor - this.viewStart;
         } else {
            // scroll so that the selected entry ends up on the last visible row
            if (this.viewStart + (rows - 1) <= this.viewCursor) {
               this.viewStart = this.viewCursor - (rows - 1);
               this.viewCursor = rows - 1;
            }

         }
      }
   }

   /**
    * Keeps three linked values: listCursor is the absolute index, viewStart the first shown entry,
    * viewCursor the row within the window. It returns the new absolute index, which the caller
    * must store in its own cursor field.
    */
   private int moveList(boolean down) {
      String[] entries = this.listItems;
      int height = this.listHeight;
      int count = entries.length;
      int rowHeight = this.textFont.getHeight();
      int rows = Math.min((height - 8) / rowHeight, count);
      if (down) {
         // The window scrolls only when the list is longer than fits and the cursor already sits
         // on the last visible row; otherwise the highlight moves.
         if ((height - 8) / rowHeight < count) {
            if (this.viewStart + (rows - 1) <= this.listCursor) {
               ++this.viewStart;
               this.viewCursor = rows - 1;
            } else {
               ++this.viewCursor;
            }
         } else {
            ++this.viewCursor;
         }

         ++this.listCursor;
         // Moving down past the end wraps to the first entry and the top of the list.
         if (entries.length <= this.listCursor) {
            this.listCursor = 0;
            this.viewCursor = 0;
            this.viewStart = 0;
         }
      } else {
         if ((height - 8) / rowHeight < count) {
            // On row 0 of a scrollable list the window moves up one. On the first entry, the wrap
            // below overwrites the temporary viewStart of -1.
            if (this.viewCursor <= 0) {
               --this.viewStart;
               this.viewCursor = 0;
            } else {
               --this.viewCursor;
            }
         } else {
            --this.viewCursor;
         }

         --this.listCursor;
         // Wrapping up shows the last page with the cursor on its bottom row. Example: 8 entries
         // and 5 rows give listCursor 7, viewStart 3, viewCursor 4.
         if (this.listCursor < 0) {
            this.listCursor = entries.length - 1;
            this.viewStart = count - rows;
            this.viewCursor = rows - 1;
         }
      }

      return this.listCursor;
   }

   /**
    * Draws only the window [viewStart, viewStart + rows) and puts the selection arrow on row
    * viewCursor. Corner style 0 draws all four dots and 1 leaves out the top pair.
    */
   private void drawListItems(Graphics g, boolean allCorners) {
      String[] entries = this.listItems;
      int x = this.listX;
      int y = this.listY;
      int width = this.listWidth;
      int height = this.listHeight;
      int count = entries.length;
      int rowHeight = this.textFont.getHeight();
      int textY = y + 2;
      int rows = Math.min((height - 8) / rowHeight, count);
      int first = this.viewStart;
      int cursor = this.viewCursor;
      boolean scrollable = (height - 8) / rowHeight < count;
      if (allCorners) {
         this.drawPanel(g, x, y, width, rowHeight * rows + 8, 0);
      } else {
         this.drawPanel(g, x, y, width, rowHeight * rows + 8, 1);
      }

      for(int i = first; i < first + rows; ++i) {
         this.textFont.drawString(g, entries[i], x + 25, textY, 20);
         textY += rowHeight;
      }

      drawImageRegion(g, this.menuImages[3], 10, y + 7 + cursor * rowHeight, ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
      // Both scroll arrows show whenever the list is longer than fits, whatever the position.
      this.drawScrollArrows(g, scrollable, scrollable);
   }

   private int measureChoiceBox(String[] text) {
      int count = text.length;
      int rowHeight = this.textFont.getHeight();
      // Returns 5 pixels less than the panel height drawChoiceBox uses. Example: 3 lines at font
      // 16 give 48 + 40 + 8 - 5 = 91.
      return rowHeight * count + rowHeight * 5 / 2 + 8 - 5;
   }

   /**
    * Draws centered text lines, then half a row of space, then the yes and no labels one row
    * apart. Arrows flank the selected label at 10 pixels plus an arrow width from its text.
    */
   private void drawChoiceBox(Graphics g, String[] text, String yes, String no, boolean yesSelected, int x, int y, int width) {
      int count = text.length;
      int rowHeight = this.textFont.getHeight();
      int textY = y + 2;
      this.drawPanel(g, x, y, width, rowHeight * count + rowHeight * 5 / 2 + 8);

      for(int i = 0; i < count; ++i) {
         this.textFont.drawString(g, text[i], x + width / 2, textY, 17);
         textY += rowHeight;
      }

      int choiceY = textY + rowHeight / 2;
      this.textFont.drawString(g, yes, x + width / 2, choiceY, 17);
      this.textFont.drawString(g, no, x + width / 2, choiceY + rowHeight, 17);
      int choiceWidth = 20 + this.textFont.stringWidth(yesSelected ? yes : no);
      // The arrow row is count for yes and count + 1 for no, offset by the half-row gap and the
      // 7-pixel inset.
      drawImageRegion(g, this.menuImages[3], x + width / 2 - choiceWidth / 2 - ARROWS[1][2], y + 7 + (yesSelected ? count : count + 1) * rowHeight + rowHeight / 2,
            ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
      drawImageRegion(g, this.menuImages[3], x + width / 2 + choiceWidth / 2, y + 7 + (yesSelected ? count : count + 1) * rowHeight + rowHeight / 2, ARROWS[0][0],
            ARROWS[0][1], ARROWS[0][2], ARROWS[0][3]);
   }

   public static void setKeyLabels(int left, int right) {
      // A negative index clears that soft key by passing null. Otherwise the label comes from the
      // softkeys section.
      GameCanvas.setSoftKeys(left < 0 ? null : texts[0][left], right < 0 ? null : texts[0][right]);
   }

   public final void drawFooter(Graphics g) {
      // Both soft-key panels use the wider label's width so they match. A key with an empty label
      // gets no panel.
      int labelWidth = Math.max(this.textFont.stringWidth(GameCanvas.getSoftKeyLabel(-6)), this.textFont.stringWidth(GameCanvas.getSoftKeyLabel(-7)));
      if (0 < GameCanvas.getSoftKeyLabel(-6).length()) {
         // The left panel starts 6 pixels off screen so its left border and corner dots are
         // hidden. Anchor 33 (HCENTER|BOTTOM) puts the text on the canvas bottom edge.
         this.drawPanel(g, -6, this.canvasHeight - this.textFont.getHeight() + 0, labelWidth + 12 + 3, this.textFont.getHeight() + 5);
         this.textFont.drawString(g, GameCanvas.getSoftKeyLabel(-6), (labelWidth + 12 + 3) / 2 - 5, this.canvasHeight + 0, 33);
      }

      if (0 < GameCanvas.getSoftKeyLabel(-7).length()) {
         this.drawPanel(g, this.canvasWidth - labelWidth - 7 - 3, this.canvasHeight - this.textFont.getHeight() + 0, labelWidth + 13 + 3, this.textFont.getHeight() + 5);
         this.textFont.drawString(g, GameCanvas.getSoftKeyLabel(-7), this.canvasWidth - labelWidth - 7 - 3 + (labelWidth + 13 + 3) / 2, this.canvasHeight + 0, 33);
      }

   }

   private void loadSubmenu() {
      this.title = texts[4][1];
      if (demoMode) {
         this.menuIds = DEMO_GAME_MENU;
      } else if (1 <= this.progress) {
         this.menuIds = GAME_MENU_CONTINUE;
      } else {
         this.menuIds = GAME_MENU;
      }

      this.items = new String[this.menuIds.length];

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = texts[1][this.menuIds[i]];
      }

      int top = 58 + this.getTopOffset() + 8;
      int height = this.canvasHeight - top - 15;
      this.setupList(this.items, this.gameMenuCursor, 0, top, this.canvasWidth, height);
   }

   public final void drawEmblem(Graphics g) {
      this.drawTopBar(g);
      // Like drawTitleScreen, this places image 9 relative to the top bar's left edge.
      g.drawImage(this.menuImages[9], (this.canvasWidth - this.menuImages[7].getWidth()) / 2 + 88 - 3, 26, 20);
   }

   private void drawSubmenu(Graphics g) {
      this.drawBackground(g);
      this.drawHeader(g, this.title, 0, 58);
      this.drawEmblem(g);
      this.drawListFrame(g);
   }

   /**
    * choice records the picked mode. Ids 6 and 7 raise leaveRequested without changing screen; 8
    * and 9 open screens 12 and 11; 10 shows history; 11 shows scores.
    */
   private void handleSubmenuInput() {
      if (isPressed(270368)) {
         switch(this.menuIds[this.gameMenuCursor]) {
         case 6:
            this.choice = 0;
            this.leaveRequested = true;
            break;
         case 7:
            this.choice = 1;
            this.leaveRequested = true;
            break;
         case 8:
            this.choice = 2;
            this.setScreen(12);
            break;
         case 9:
            this.choice = 3;
            this.setScreen(11);
            break;
         case 10:
            this.setScreen(8);
            break;
         case 11:
            this.setScreen(10);
         }
      } else {
         if (isPressed(524288)) {
            this.setScreen(3);
         } else if (isPressed(1028)) {
            this.gameMenuCursor = this.moveList(false);
         } else if (isPressed(65552)) {
            this.gameMenuCursor = this.moveList(true);
         }

      }
   }

   /**
    * Rebuilds texts from /text__<code>.txt and /portal__<code>.txt. A fresh array is made each
    * call, so a section that fails to load leaves its slot and every later one null. With
    * languageIndex 0, languageCodes[-1] throws into the outer catch, texts stays as it was and
    * readSpecialFeatures is skipped.
    */
   private static void loadTexts() {
      try {
         String code = languageCodes[languageIndex - 1];

         try {
            texts = new String[13][];
            TextBundle bundle = new TextBundle(new StringBuffer().append("/text__").append(code).append(".txt").toString());
            texts[0] = bundle.getSection("softkeys");
            texts[1] = bundle.getSection("menu");
            texts[4] = bundle.getSection("titles");
            texts[7] = bundle.getSection("messages");
            texts[2] = bundle.getSection("options");
            texts[6] = bundle.getSection("helpabout");
            texts[3] = bundle.getSection("labels");
            texts[8] = bundle.getSection("helptitle");
            texts[9] = bundle.getSection("history");
            texts[10] = bundle.getSection("items");
            texts[11] = bundle.getSection("bthints");
            texts[12] = bundle.getSection("bterrors");
            TextBundle portalBundle = new TextBundle(new StringBuffer().append("/portal__").append(code).append(".txt").toString());
            texts[5] = portalBundle.getSection("portal");
         } catch (Exception e) {
         }

         // Runs even if a text bundle failed, so the URLs and demo flags follow the selected
         // language.
         readSpecialFeatures(languageIndex - 1);
      } catch (Exception e) {
      }

   }

   private boolean resolveLanguage() {
      loadLanguages();
      // With at most one language there is nothing to ask, so index 1 is forced and reported as
      // resolved.
      if (languageCount <= 1) {
         languageIndex = 1;
         return true;
      } else if (languageIndex == 0) {
         pickLanguage();
         return false;
      } else {
         return true;
      }
   }

   /**
    * A demo section in lang.txt turns on demo mode and moves saves to a separate store. If
    * lang.txt cannot be read, demo mode stays off.
    */
   private void checkDemo() {
      demoMode = false;

      try {
         TextBundle bundle = new TextBundle("lang.txt");
         if (bundle.hasSection("demo")) {
            demoMode = true;
            this.gameId = new StringBuffer().append(this.gameId).append("_demo").toString();
         }

         bundle.close();
      } catch (Exception e) {
         new StringBuffer().append("checkDemo ").append(e).toString();
      }

      new StringBuffer().append("DEMO ").append(demoMode).toString();
   }

   /**
    * Parses "code,name" entries from the lang section. A language counts only if
    * /d/text__<code>.txt opens; a missing resource makes the open-and-close step throw and the
    * entry is skipped. Codes are compacted in place, so languageCodes may keep stale slots past
    * languageCount.
    */
   private static void loadLanguages() {
      TextBundle bundle = null;

      try {
         try {
            bundle = new TextBundle("lang.txt");
         } catch (Exception e) {
         }

         String[] entries = bundle.getSection("lang");
         languageCodes = new String[entries.length];
         languageNames = new String[entries.length];
         int found = 0;
         Vector names = new Vector();

         for(int i = 0; i < entries.length; ++i) {
            int comma = entries[i].indexOf(",");
            // found only advances for accepted languages, so the next entry overwrites a rejected
            // one. Example: entries "en,English" and "de,Deutsch" with no German text give
            // languageCount 1 and languageNames ["English"].
            languageCodes[found] = entries[i].substring(0, comma);
            languageNames[found] = entries[i].substring(comma + 1, entries[i].length());

            try {
               Class midletClass = GMIDlet.instance.getClass();
               String path = new StringBuffer().append("/text__").append(languageCodes[found]).append(".txt").toString();
               DataInputStream stream = new DataInputStream(midletClass.getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString()));
               stream.close();
            } catch (Exception e) {
               continue;
            }

            names.addElement(languageNames[found]);
            ++found;
         }

         languageCount = found;
         // languageNames is rebuilt at the accepted count so its length equals languageCount,
         // unlike languageCodes.
         languageNames = new String[languageCount];
         int index = 0;

         for(Enumeration elements = names.elements(); elements.hasMoreElements(); ++index) {
            languageNames[index] = (String)elements.nextElement();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Picks the first language whose code is a prefix of microedition.locale. Example: locale
    * "de-DE" with codes ["en", "de"] gives index 2. No match, or no locale property, gives 1.
    */
   private static void pickLanguage() {
      String locale;
      if ((locale = System.getProperty("microedition.locale")) != null) {
         for(languageIndex = 1; languageIndex <= languageCount && !locale.startsWith(languageCodes[languageIndex - 1]); ++languageIndex) {
         }

         if (languageIndex < languageCount + 1) {
            return;
         }
      }

      languageIndex = 1;
   }

   private static void saveClip(Graphics g) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipW = g.getClipWidth();
      clipH = g.getClipHeight();
   }

   private static void restoreClip(Graphics g) {
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Sets the clip to the overlap of the rectangle and the saved clip. If they do not overlap, it
    * returns false and leaves the clip unchanged; a zero-width overlap still counts.
    */
   private static boolean intersectClip(Graphics g, int x, int y, int width, int height) {
      int left = Math.max(x, clipX);
      int top = Math.max(y, clipY);
      int right = Math.min(x + width, clipX + clipW);
      int bottom = Math.min(y + height, clipY + clipH);
      int clipWidth = right - left;
      int clipHeight = bottom - top;
      if (clipWidth >= 0 && clipHeight >= 0) {
         g.setClip(left, top, clipWidth, clipHeight);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The soft-key indices pick labels from the softkeys section. Any id without a case only
    * updates currentScreen.
    */
   private void setScreen(int screen) {
      this.currentScreen = screen;
      switch(screen) {
      case 1:
         this.loadLanguageList();
         setKeyLabels(0, -1);
         break;
      case 2:
         this.loadSoundScreen();
         setKeyLabels(0, -1);
         break;
      case 3:
         setKeyLabels(0, 2);
         this.loadMainMenu();
         break;
      case 4:
         setKeyLabels(0, 1);
         // Clearing quitRequested here means it is true only after a quit from the main menu.
         this.quitRequested = false;
         this.loadSubmenu();
         break;
      case 5:
         setKeyLabels(0, 1);
         this.loadPortalScreen();
         break;
      case 6:
         setKeyLabels(7, 1);
         this.loadSettingsScreen();
         break;
      case 7:
         setKeyLabels(8, 1);
         this.loadAboutScreen();
         break;
      case 8:
         setKeyLabels(-1, 1);
         this.loadHistoryScreen();
         break;
      case 9:
         setKeyLabels(0, 1);
         this.loadShareScreen();
         break;
      case 10:
         setKeyLabels(-1, 1);
         this.loadScoresScreen();
         break;
      case 11:
         setKeyLabels(0, 1);
         this.loadEditorScreen();
         break;
      case 13:
         setKeyLabels(0, 1);
         this.loadConfirmScreen();
         break;
      case 26:
         this.loadIntroScreen();
         setKeyLabels(0, 1);
         break;
      default:
         break;
      }

   }

   /**
    * Writes a fixed binary layout that loadGame reads back in the same order: language, seeds,
    * audio and game settings, progress, 12 stats, 6 achievements, then 3 records of 20 bytes each,
    * 188 bytes in all.
    */
   public final void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore(new StringBuffer("d_").append(this.gameId).toString(), true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         byte[] data = null;

         try {
            out.writeInt(languageIndex);
            out.writeLong(seedTime);
            out.writeInt(seedA);
            out.writeInt(seedB);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.effectsOn);
            out.writeInt(this.volume);
            out.writeInt(this.difficulty);
            out.writeBoolean(this.vibrationEnabled);
            out.writeBoolean(this.introPending);
            out.writeInt(this.bestScore);
            out.writeLong(this.elapsedTime);
            out.writeInt(this.lives);
            out.writeInt(this.stage);
            out.writeInt(this.progress);

            for(int i = 0; i < this.stats.length; ++i) {
               out.writeInt(this.stats[i]);
            }

            for(int i = 0; i < this.achievements.length; ++i) {
               out.writeInt(this.achievements[i]);
            }

            for(int i = 0; i < 3; ++i) {
               out.writeLong(this.recordTimes[i]);
               out.writeInt(this.recordScores[i]);
               out.writeInt(this.recordLevels[i]);
               out.writeInt(this.recordLines[i]);
            }

            out.flush();
            data = bytes.toByteArray();
            // Record 1 holds the whole save. On the first save setRecord throws
            // InvalidRecordIDException, and addRecord in a new store creates record 1, since RMS
            // ids start at 1.
            store.setRecord(1, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            store.addRecord(data, 0, data.length);
         } finally {
            store.closeRecordStore();
         }

         out.close();
         bytes.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * If record 1 is missing, empty or unreadable, a zero-filled buffer is parsed instead and
    * defaults are set. The first readInt then yields languageIndex 0, which resolveLanguage
    * treats as "no language chosen yet". If the store itself cannot be opened, data stays null and
    * the parse step fails inside its own catch, leaving every field as it was.
    */
   private void loadGame() {
      boolean fresh = false;

      try {
         byte[] data = null;

         try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("d_").append(this.gameId).toString(), true);

            try {
               data = store.getRecord(1);
               if (data == null || data.length == 0) {
                  throw new IllegalStateException();
               }
            } catch (Exception e) {
               // The 1024-byte zero buffer is longer than the 188-byte layout, so parsing it
               // cannot run short.
               data = new byte[1024];
               fresh = true;
            }

            store.closeRecordStore();
            System.gc();
         } catch (Exception e) {
         }

         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            languageIndex = stream.readInt();
            if (fresh) {
               this.soundOn = true;
               this.effectsOn = true;
               this.volume = 3;
               this.vibrationEnabled = false;
               this.difficulty = 1;
               this.introPending = true;
               // Seeds the record table with three sample entries. Each takes a slot in turn
               // because its level is below the one before, and each gets the current time, so the
               // scores screen lists them.
               this.recordScore(2500, 1900, 11);
               this.recordScore(1000, 950, 6);
               this.recordScore(600, 570, 3);
               // Seeds are created only while seedTime is still 0, so a second fresh load in the
               // same run keeps them. seedA is the low 32 bits of the time plus 0 to 9999 plus
               // 12345.
               if (seedTime == 0L) {
                  seedTime = System.currentTimeMillis();
                  Random random = new Random(System.currentTimeMillis());
                  seedB = random.nextInt();
                  seedA = (int)System.currentTimeMillis() + Math.abs(random.nextInt() % 10000) + 12345;
               }
            } else {
               seedTime = stream.readLong();
               seedA = stream.readInt();
               seedB = stream.readInt();
               this.soundOn = stream.readBoolean();
               this.effectsOn = stream.readBoolean();
               this.volume = stream.readInt();
               this.difficulty = stream.readInt();
               this.vibrationEnabled = stream.readBoolean();
               this.introPending = stream.readBoolean();
               this.bestScore = stream.readInt();
               this.elapsedTime = stream.readLong();
               this.lives = stream.readInt();
               this.stage = stream.readInt();
               this.progress = stream.readInt();

               for(int i = 0; i < this.stats.length; ++i) {
                  this.stats[i] = stream.readInt();
               }

               for(int i = 0; i < this.achievements.length; ++i) {
                  this.achievements[i] = stream.readInt();
               }

               for(int i = 0; i < 3; ++i) {
                  this.recordTimes[i] = stream.readLong();
                  this.recordScores[i] = stream.readInt();
                  this.recordLevels[i] = stream.readInt();
                  this.recordLines[i] = stream.readInt();
               }
            }

            stream.close();
            System.gc();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * inGame keeps the current screen and only restores the labels; otherwise the game submenu is
    * rebuilt. Track 0 restarts and leaveRequested is cleared so the earlier request does not
    * persist.
    */
   public final void onResume(boolean inGame) {
      if (inGame) {
         setKeyLabels(0, 2);
      } else {
         setKeyLabels(0, 1);
         this.setScreen(4);
      }

      this.audio.playTrack(0);
      this.leaveRequested = false;
   }

   public final void drawCornerDot(Graphics g, int x, int y) {
      // Draws a 5-by-5 outline (drawRect covers width + 1 pixels) with image 2 inset one pixel.
      g.setColor(16760324);
      g.drawRect(x, y, 4, 4);
      g.drawImage(this.menuImages[2], x + 1, y + 1, 20);
   }

   public final void drawPanel(Graphics g, int x, int y, int width, int height) {
      this.drawPanel(g, x, y, width, height, 0);
   }

   /**
    * Tiles image 1 inside a clip limited to the panel, so partial tiles do not spill, then draws a
    * one-pixel border. Corner dots sit 4 pixels inside each corner.
    */
   public final void drawPanel(Graphics g, int x, int y, int width, int height, int cornerStyle) {
      try {
         saveClip(g);
         intersectClip(g, x, y, width, height);
         int tileWidth = this.menuImages[1].getWidth();
         int tileHeight = this.menuImages[1].getHeight();

         for(int dx = 0; dx < width; dx += tileWidth) {
            for(int dy = 0; dy < height; dy += tileHeight) {
               g.drawImage(this.menuImages[1], x + dx, y + dy, 20);
            }
         }

         // drawRect covers width + 1 by height + 1 pixels, so both are reduced by one to keep the
         // border inside the panel.
         --width;
         --height;
         g.setColor(16760324);
         g.drawRect(x, y, width, height);
         // style 1 omits the top corner dots, style 2 the bottom ones, style 3 all of them
         if (3 != cornerStyle) {
            if (1 != cornerStyle) {
               this.drawCornerDot(g, x, y);
               this.drawCornerDot(g, x + width - 4, y);
            }

            if (2 != cornerStyle) {
               this.drawCornerDot(g, x, y + height - 4);
               this.drawCornerDot(g, x + width - 4, y + height - 4);
            }
         }

         restoreClip(g);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Copies the source rectangle (srcX, srcY, width, height) of the image to x, y with TOP|LEFT
    * anchoring. Each ARROWS row is used as such a rectangle: rows 0 and 1 flank selections, rows 2
    * and 3 are the scroll indicators.
    */
   public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      GameCanvas.drawRegion(g, image, x, y, srcX, srcY, width, height, 20);
   }

   private void loadConfirmScreen() {
      this.title = texts[4][13];
      this.lines = this.textFont.wrapText(texts[7][1], this.canvasWidth - 12, 0)[0];
      // Starts on no, so a stray confirm press returns to the main menu instead of exiting.
      this.confirmSelected = false;
   }

   private void drawConfirmScreen(Graphics g) {
      this.drawBackground(g);
      this.drawTopBar(g);
      int top = 58 + this.getTopOffset() + 8;
      if (top + this.measureChoiceBox(this.lines) >= this.canvasHeight - 15) {
         top = 58;
      } else {
         this.drawHeader(g, this.title, 0, 58);
      }

      this.drawChoiceBox(g, this.lines, texts[3][23], texts[3][24], this.confirmSelected, 0, top, this.canvasWidth);
   }

   /**
    * Yes stops audio and sets exitConfirmed; no and 524288 return to the main menu.
    */
   private void handleConfirmInput() {
      if (isPressed(270368)) {
         if (this.confirmSelected) {
            this.audio.stop();
            this.exitConfirmed = true;
         } else {
            this.setScreen(3);
         }
      } else if (isPressed(524288)) {
         this.setScreen(3);
      } else {
         if (isPressed(66580)) {
            this.confirmSelected = !this.confirmSelected;
         }

      }
   }

   private void scrollPanel(boolean up, boolean down) {
      if (up) {
         // Moves one line per call and then clamps to [0, items.length - visibleRows]. Example: 20
         // lines with 8 visible stop at offset 12.
         --this.scrollOffset;
      } else if (down) {
         ++this.scrollOffset;
      }

      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

      int count = this.items.length;
      if (count - this.scrollOffset < this.visibleRows) {
         this.scrollOffset = count - this.visibleRows;
      }

   }

   /**
    * Records visibleRows for scrollPanel. The down arrow shows while lines remain below: for
    * example, 20 lines with 8 rows show it up to offset 11.
    */
   private void drawScrollPanel(Graphics g, String[] text, int offset, int x, int y, int width, int height) {
      int count = text.length;
      int rowHeight = this.bodyFont.getHeight();
      int textY = y + 2;
      int rows = Math.min((height - 12) / rowHeight, count);
      this.visibleRows = rows;
      this.drawPanel(g, x, y, width, rowHeight * rows + 12);

      for(int i = offset; i < offset + rows && count > i; ++i) {
         this.bodyFont.drawString(g, text[i], x + 6, textY, 20);
         textY += rowHeight;
      }

      this.drawScrollArrows(g, offset > 0, count - rows > offset);
   }

   private void drawScrollArrows(Graphics g, boolean up, boolean down) {
      // The arrow box is centered horizontally 8 pixels above the canvas bottom. It holds the up
      // arrow at the left and the down arrow to its right, with 4 pixels of padding.
      int x = this.canvasWidth / 2 - ARROWS[2][2] - 4;
      int y = this.canvasHeight - ARROWS[2][3] - 8;
      int width = ARROWS[2][2] + ARROWS[3][2] + 8;
      int height = ARROWS[2][3] + 8;
      if (up || down) {
         this.drawFrame(g, x, y, width, height);
      }

      if (up) {
         drawImageRegion(g, this.menuImages[3], x + 4, y + 4, ARROWS[2][0], ARROWS[2][1], ARROWS[2][2], ARROWS[2][3]);
      }

      if (down) {
         drawImageRegion(g, this.menuImages[3], x + ARROWS[3][2] + 4, y + 4, ARROWS[3][0], ARROWS[3][1], ARROWS[3][2], ARROWS[3][3]);
      }

   }

   /**
    * Like drawPanel but without corner dots. The border lines stop one pixel short of each corner,
    * leaving the corners cut.
    */
   private void drawFrame(Graphics g, int x, int y, int width, int height) {
      try {
         saveClip(g);
         intersectClip(g, x, y, width, height);
         int tileWidth = this.menuImages[1].getWidth();
         int tileHeight = this.menuImages[1].getHeight();

         for(int dx = 0; dx < width; dx += tileWidth) {
            for(int dy = 0; dy < height; dy += tileHeight) {
               g.drawImage(this.menuImages[1], x + dx, y + dy, 20);
            }
         }

         g.setColor(16760324);
         g.drawLine(x + 1, y, x + width - 2, y);
         g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
         g.drawLine(x, y + 1, x, y + height - 2);
         g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
         restoreClip(g);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void loadPortalScreen() {
      this.title = texts[4][4];
      // The portal text comes from slot 5, which loadTexts fills from the separate portal bundle.
      this.items = this.bodyFont.wrapText(texts[5][0], this.canvasWidth - 12, 0)[0];
      this.scrollOffset = 0;
   }

   private void handlePortalInput() {
      // openUrl ends the application whether or not a URL was given. The back check below still
      // runs in the same update.
      if (isPressed(262144)) {
         this.openUrl(portalUrl);
      }

      if (isPressed(524288)) {
         this.setScreen(3);
      } else {
         if (isHeld(1028)) {
            this.scrollPanel(true, false);
         } else if (isHeld(65552)) {
            this.scrollPanel(false, true);
         }

      }
   }

   private void drawPortalScreen(Graphics g) {
      this.drawBackground(g);
      int headerHeight = this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      int top = 58 + headerHeight + 8;
      int height = this.canvasHeight - top - 15;
      this.drawScrollPanel(g, this.items, this.scrollOffset, 0, top, this.canvasWidth, height);
   }

   private void loadShareScreen() {
      this.title = texts[4][3];
      this.items = this.bodyFont.wrapText(texts[7][15], this.canvasWidth - 12, 0)[0];
      this.scrollOffset = 0;
   }

   private void handleShareInput() {
      if (isPressed(262144)) {
         // The share link carries the level of the best record, slot 0 of the table.
         this.openUrl(buildSharePayload(this.recordLevels[0]));
      } else if (isPressed(524288)) {
         this.setScreen(3);
      } else {
         if (isHeld(1028)) {
            this.scrollPanel(true, false);
         } else if (isHeld(65552)) {
            this.scrollPanel(false, true);
         }

      }
   }

   private void drawShareScreen(Graphics g) {
      this.drawBackground(g);
      int headerHeight = this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      int top = 58 + headerHeight + 8;
      int height = this.canvasHeight - top - 15;
      this.drawScrollPanel(g, this.items, this.scrollOffset, 0, top, this.canvasWidth, height);
   }

   private void loadAboutScreen() {
      this.title = texts[4][6];
      StringBuffer text = new StringBuffer();
      int count = texts[6].length;
      this.helpOffsets = new int[count - 1];
      this.helpOffsets[0] = 0;
      // The MIDlet version from the application properties is substituted into each help entry.
      String version = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
      int section = 0;

      for(int i = 0; i < count; ++i) {
         // Entry 4 is left out here and in buildHelpList, so topic rows and helpOffsets line up.
         if (4 != i) {
            String entry = TextRenderer.substitute(version, texts[6][i]);
            if (8 == i && entry.indexOf("Bomberman") != -1 && demoBuild) {
               entry = new StringBuffer().append("Demo ").append(entry).toString();
            }

            String[] wrapped = this.bodyFont.wrapText(entry, this.canvasWidth - 12, 0)[0];
            // remember at which wrapped line each help section starts
            if (i + 1 < count) {
               // Each section adds its own wrapped line count plus one for the "||" separator.
               // Example: sections of 3 and 5 lines give offsets 0, 4 and 10.
               this.helpOffsets[section + 1] = this.helpOffsets[section] + wrapped.length + 1;
            }

            text.append(entry);
            text.append("||");
            ++section;
         }
      }

      // The joined text is wrapped again as a whole to form the scrollable lines that the offsets
      // point into.
      this.items = this.bodyFont.wrapText(text.toString(), this.canvasWidth - 12, 0)[0];
      this.scrollOffset = 0;
      this.inTopicList = false;
      this.buildHelpList();
   }

   private void handleAboutInput() {
      if (this.inTopicList) {
         this.handleHelpTopicsInput();
      } else {
         if (isPressed(524288)) {
            this.setScreen(3);
         } else {
            if (isPressed(262144)) {
               // 262144 opens the topic list instead of scrolling. The return stops the same
               // update from also scrolling.
               this.inTopicList = true;
               setKeyLabels(0, -1);
               return;
            }

            if (isHeld(1028)) {
               this.scrollPanel(true, false);
            } else if (isHeld(65552)) {
               this.scrollPanel(false, true);
            }
         }

      }
   }

   private void buildHelpList() {
      // Builds the topic list from the helptitle section without entry 4, and restores the list at
      // the last chosen topic.
      this.helpItems = new String[texts[8].length - 1];
      int index = 0;

      for(int i = 0; i < texts[8].length; ++i) {
         if (4 != i) {
            this.helpItems[index] = texts[8][i];
            ++index;
         }
      }

      int top = 58 + this.getTopOffset() + 8;
      int height = this.canvasHeight - top - 15;
      this.setupList(this.helpItems, this.helpCursor, 0, top, this.canvasWidth, height);
   }

   private void handleHelpTopicsInput() {
      if (isPressed(270368)) {
         this.inTopicList = false;
         // Jumps straight to the chosen section's first line. The offset is only clamped by the
         // next scrollPanel call.
         this.scrollOffset = this.helpOffsets[this.helpCursor];
         setKeyLabels(8, 1);
      } else {
         if (isPressed(1028)) {
            this.helpCursor = this.moveList(false);
         } else if (isPressed(65552)) {
            this.helpCursor = this.moveList(true);
         }

      }
   }

   /**
    * Uses the list geometry that buildHelpList set up through setupList.
    */
   private void drawHelpTopics(Graphics g) {
      this.drawListFrame(g);
   }

   private void drawAboutScreen(Graphics g) {
      this.drawBackground(g);
      int headerHeight = this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      int top = 58 + headerHeight + 8;
      int height = this.canvasHeight - top - 15;
      if (this.inTopicList) {
         this.drawHelpTopics(g);
      } else {
         this.drawScrollPanel(g, this.items, this.scrollOffset, 0, top, this.canvasWidth, height);
      }
   }

   private void loadHistoryScreen() {
      this.title = texts[4][11];
      this.items = this.bodyFont.wrapText(texts[9][0], this.canvasWidth - 12, 0)[0];
      this.scrollOffset = 0;
   }

   private void handleHistoryInput() {
      if (isPressed(524288)) {
         this.setScreen(4);
      } else {
         if (isHeld(1028)) {
            this.scrollPanel(true, false);
         } else if (isHeld(65552)) {
            this.scrollPanel(false, true);
         }

      }
   }

   private void drawHistoryScreen(Graphics g) {
      this.drawBackground(g);
      int headerHeight = this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      int top = 58 + headerHeight + 8;
      int height = this.canvasHeight - top - 15;
      this.drawScrollPanel(g, this.items, this.scrollOffset, 0, top, this.canvasWidth, height);
   }

   /**
    * Used after a language change on the settings screen. It reloads every text section in the new
    * language and rebuilds the labels and soft keys, keeping settingsCursor and the sprite
    * animations as they are.
    */
   private void reloadOptions() {
      loadTexts();
      this.title = texts[4][5];
      if (multipleLanguages) {
         this.menuIds = OPTIONS_WITH_LANGUAGE;
      } else {
         this.menuIds = OPTIONS;
      }

      this.items = new String[this.menuIds.length];

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = texts[2][this.menuIds[i]];
      }

      setKeyLabels(7, 1);
   }

   private void loadSettingsScreen() {
      this.title = texts[4][5];
      if (multipleLanguages) {
         this.menuIds = OPTIONS_WITH_LANGUAGE;
      } else {
         this.menuIds = OPTIONS;
      }

      this.items = new String[this.menuIds.length];

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = texts[2][this.menuIds[i]];
      }

      // Picks the volume animation from the player's current volume. Example: a player volume of
      // 60 gives 60/20*2+3 = 9. The effects sprite shows animation 1 when on and 0 when off.
      int frame = this.audio.volume / 20 * 2 + 3;
      this.spriteControls[0].setAnimation(frame, false);
      this.spriteControls[0].restart();
      this.spriteControls[1].setAnimation(this.effectsOn ? 1 : 0, false);
      this.spriteControls[1].restart();
   }

   private void handleSettingsInput() {
      if (isPressed(524288)) {
         // Settings are saved only when leaving with this key; changes made before that live only
         // in memory.
         this.saveGame();
         this.setScreen(3);
      } else if (isPressed(1028)) {
         --this.settingsCursor;
      } else if (isPressed(65552)) {
         ++this.settingsCursor;
      } else if (isPressed(4098)) {
         switch(this.menuIds[this.settingsCursor]) {
         case 0:
            this.vibrationEnabled = !this.vibrationEnabled;
            break;
         case 1:
            // The animation is picked from the state being entered, before effectsOn flips.
            this.spriteControls[1].setAnimation(this.effectsOn ? 0 : 1, false);
            this.effectsOn = !this.effectsOn;
            GameCanvas.applyEffects();
            break;
         case 2:
            if (0 < this.volume) {
               // The step-down animation is 19 minus the current step. Example: volume 3 plays 16.
               // Nothing plays at 0, where the volume cannot drop further.
               int frame = 5 - this.volume + 14;
               this.spriteControls[0].setAnimation(frame, false);
            }

            this.volume = Math.max(0, this.volume - 1);
            this.audio.setVolume(this.volume * 20);
            // Reaching volume 0 also turns sound off and tells the player.
            if (this.volume <= 0) {
               this.soundOn = false;
               this.audio.setEnabled(this.soundOn);
            }
            break;
         case 3:
            this.difficulty = 1 == this.difficulty ? 2 : 1;
            break;
         case 4:
            // The language index wraps from 1 to languageCount, and the menu is reloaded at once
            // in the new language.
            --languageIndex;
            if (languageIndex <= 0) {
               languageIndex = languageCount;
            }

            this.reloadOptions();
         }
      } else if (isPressed(16392)) {
         switch(this.menuIds[this.settingsCursor]) {
         case 0:
            this.vibrationEnabled = !this.vibrationEnabled;
            break;
         case 1:
            this.spriteControls[1].setAnimation(this.effectsOn ? 0 : 1, false);
            this.effectsOn = !this.effectsOn;
            GameCanvas.applyEffects();
            break;
         case 2:
            if (this.volume < 5) {
               // The step-up animation is volume * 2 + 4. Example: volume 3 plays 10. Any increase
               // turns sound on and starts playback.
               int frame = this.volume * 2 + 4;
               this.spriteControls[0].setAnimation(frame, false);
            }

            this.volume = Math.min(5, this.volume + 1);
            this.audio.setVolume(this.volume * 20);
            this.soundOn = true;
            this.audio.setEnabled(this.soundOn);
            this.audio.play();
            break;
         case 3:
            this.difficulty = 1 == this.difficulty ? 2 : 1;
            break;
         case 4:
            ++languageIndex;
            if (languageCount < languageIndex) {
               languageIndex = 1;
            }

            this.reloadOptions();
         }
      } else if (isPressed(270368)) {
         switch(this.menuIds[this.settingsCursor]) {
         case 0:
            this.vibrationEnabled = !this.vibrationEnabled;
            break;
         case 1:
            this.spriteControls[1].setAnimation(this.effectsOn ? 0 : 1, false);
            this.effectsOn = !this.effectsOn;
            GameCanvas.applyEffects();
            break;
         case 2:
            // Confirm cycles the volume: from 5 it wraps to 0 with animation 20 and turns sound
            // off; below 5 it steps up like the right key.
            if (5 <= this.volume) {
               if (0 < this.volume) {
                  this.spriteControls[0].setAnimation(20, false);
               }

               this.volume = 0;
            } else {
               if (this.volume < 5) {
                  int frame = this.volume * 2 + 4;
                  this.spriteControls[0].setAnimation(frame, false);
               }

               this.volume = Math.min(5, this.volume + 1);
            }

            this.audio.setVolume(this.volume * 20);
            if (this.volume <= 0) {
               this.soundOn = false;
               this.audio.setEnabled(this.soundOn);
               break;
            }

            this.soundOn = true;
            this.audio.setEnabled(this.soundOn);
            this.audio.play();
            break;
         case 3:
            this.difficulty = 1 == this.difficulty ? 2 : 1;
            break;
         case 4:
            ++languageIndex;
            if (languageCount < languageIndex) {
               languageIndex = 1;
            }

            this.reloadOptions();
         }
      }

      // The cursor wraps after the key is handled, because a language reload can change menuIds.
      if (this.settingsCursor < 0) {
         this.settingsCursor = this.menuIds.length - 1;
      }

      if (this.menuIds.length <= this.settingsCursor) {
         this.settingsCursor = 0;
      }

   }

   private void drawSettingsScreen(Graphics g) {
      this.drawBackground(g);
      int headerHeight = this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      int top = 58 + headerHeight + 8;
      int width = this.canvasWidth;
      int count = this.items.length;
      int rowHeight = this.textFont.getHeight();
      // If the panel would reach into the 15-pixel bottom margin, it is pushed up so its bottom
      // sits exactly at that margin, even over the header.
      if (this.canvasHeight <= rowHeight * count + 8 + top + 15) {
         top = this.canvasHeight - (rowHeight * count + 8 + 15);
      }

      int textY = top + 2;
      this.drawPanel(g, 0, top, width, rowHeight * count + 8);

      for(int i = 0; i < count; ++i) {
         this.textFont.drawString(g, this.items[i], 25, textY, 20);
         textY += rowHeight;
      }

      int valueY = top + 7;

      for(int i = 0; i < count; ++i) {
         switch(this.menuIds[i]) {
         case 0:
            // Text values start at x 110 and are truncated to canvasWidth - 116 so they stay
            // inside the panel.
            this.textFont.drawString(g, this.textFont.truncate(this.vibrationEnabled ? texts[3][3] : texts[3][2], this.canvasWidth - 110 - 6), 110, valueY - 5, 20);
            break;
         case 1:
            this.spriteControls[1].draw(g, 110, valueY + 0);
            // Sprites advance one frame on each paint, so their animations run at the paint rate.
            this.spriteControls[1].nextFrame();
            break;
         case 2:
            this.spriteControls[0].draw(g, 110, valueY + 0);
            this.spriteControls[0].nextFrame();
            break;
         case 3:
            String label = "";
            switch(this.difficulty) {
            case 0:
               label = texts[3][27];
               break;
            case 1:
               label = texts[3][25];
               break;
            case 2:
               label = texts[3][26];
            }

            this.textFont.drawString(g, label, 110, valueY - 5, 20);
            break;
         case 4:
            this.textFont.drawString(g, this.textFont.truncate(languageNames[languageIndex - 1], this.canvasWidth - 110 - 6), 110, valueY - 5, 20);
         }

         valueY += rowHeight;
      }

      drawImageRegion(g, this.menuImages[3], 10, top + 7 + this.settingsCursor * rowHeight, ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
   }

   /**
    * Each record with a nonzero time gives two lines: level and lines, then the date. MONTH is
    * zero-based, hence the +1.
    */
   private void loadScoresScreen() {
      this.title = texts[4][12];
      StringBuffer text = new StringBuffer();

      for(int i = 0; i < 3; ++i) {
         if (this.recordTimes[i] > 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(this.recordTimes[i]));
            text.append(texts[3][29]);
            text.append(" ");
            text.append(this.recordLevels[i]);
            text.append(" - ");
            text.append(texts[3][30]);
            text.append(" ");
            text.append(this.recordLines[i]);
            text.append("|");
            text.append(texts[3][28]);
            text.append(" ");
            text.append(calendar.get(Calendar.DAY_OF_MONTH));
            text.append(".");
            text.append(calendar.get(Calendar.MONTH) + 1);
            text.append(".");
            text.append(calendar.get(Calendar.YEAR));
            text.append(" - ");
            text.append(TextRenderer.padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2));
            text.append(":");
            text.append(TextRenderer.padNumber(calendar.get(Calendar.MINUTE), 2));
         }

         // The "|" separators are added whether or not a slot was filled.
         if (i != 2) {
            text.append("|");
         }
      }

      this.items = this.bodyFont.wrapText(text.toString(), this.canvasWidth - 12, 0)[0];
   }

   private void handleScoresInput() {
      if (isPressed(524288)) {
         this.setScreen(4);
      }

   }

   private void drawScoresScreen(Graphics g) {
      this.drawBackground(g);
      int count = this.items.length;
      int rowHeight = this.bodyFont.getHeight();
      int top = 58 + this.getTopOffset() + 8;
      // The header is drawn only if the panel fits beneath it. Otherwise the panel is pinned 15
      // pixels above the bottom and may cover the header area.
      if (top + (rowHeight * count + 12) < this.canvasHeight - 15) {
         this.drawHeader(g, this.title, 0, 58);
      } else {
         top = this.canvasHeight - (rowHeight * count + 12 + 15);
      }

      int textY = 4 + top + 2;
      this.drawPanel(g, 0, top + 1, this.canvasWidth, rowHeight * count + 12, 0);

      for(int i = 0; i < count; ++i) {
         // Even rows start a record and get icon 4 + i/2 (rows 0, 2 and 4 use images 4, 5 and 6),
         // with the text moved right to x 23 to make room.
         if (0 == i % 2) {
            g.drawImage(this.menuImages[4 + i / 2], 6, textY + 0, 20);
            this.bodyFont.drawString(g, this.items[i], 23, textY, 20);
         } else {
            this.bodyFont.drawString(g, this.items[i], 6, textY, 20);
         }

         textY += rowHeight;
      }

      // The top bar or emblem is drawn last, and only on canvases at least 128 pixels tall, so it
      // sits over the panel.
      if (128 <= this.canvasHeight) {
         if (this.compact) {
            this.drawTopBar(g);
         } else {
            this.drawEmblem(g);
         }
      }

   }

   private void loadEditorScreen() {
      this.title = texts[4][19];
      this.selectedSlot = 0;
      this.selectedValue = 0;
      this.delayMs = 120;
      this.roundCount = 4;
      this.configCursor = 0;
      // Sprite set 1 previews the piece for slot 0 with looping animation 5, which plays while row
      // 0 is selected.
      this.spriteSets[1].setImage(0, this.pieceImages[this.selectedSlot]);
      this.spriteSets[1].setAnimation(5, true);
   }

   private void handleEditorInput() {
      boolean cursorMoved = false;
      if (isPressed(524288)) {
         this.setScreen(4);
      } else if (isPressed(270368)) {
         // Confirm raises leaveRequested and leaves the edited values in the public fields for the
         // caller.
         this.leaveRequested = true;
      } else if (isPressed(1028)) {
         --this.configCursor;
         cursorMoved = true;
      } else if (isPressed(65552)) {
         ++this.configCursor;
         cursorMoved = true;
      } else if (isHeld(4098)) {
         switch(this.configCursor) {
         case 0:
            // Slot and value changes clear the key state after each step; delay and rounds have no
            // such call and step on every update the key is held.
            clearInput();
            --this.selectedSlot;
            if (this.selectedSlot < 0) {
               this.selectedSlot = 3;
            }

            this.spriteSets[1].setImage(0, this.pieceImages[this.selectedSlot]);
            break;
         case 1:
            clearInput();
            --this.selectedValue;
            break;
         case 2:
            // Delay moves by 10 and stays between 10 and 1000. From the default 120, eleven steps
            // down reach 10.
            if (10 < this.delayMs) {
               this.delayMs -= 10;
            }
            break;
         case 3:
            if (1 < this.roundCount) {
               --this.roundCount;
            }
         }
      } else if (isHeld(16392)) {
         switch(this.configCursor) {
         case 0:
            clearInput();
            ++this.selectedSlot;
            if (4 <= this.selectedSlot) {
               this.selectedSlot = 0;
            }

            this.spriteSets[1].setImage(0, this.pieceImages[this.selectedSlot]);
            break;
         case 1:
            clearInput();
            ++this.selectedValue;
            break;
         case 2:
            if (this.delayMs < 1000) {
               this.delayMs += 10;
            }
            break;
         case 3:
            if (this.roundCount < 99) {
               ++this.roundCount;
            }
         }
      }

      // selectedValue wraps over 0 to 5 and configCursor over 0 to 3 after the key is handled.
      if (this.selectedValue < 0) {
         this.selectedValue = 5;
      }

      if (5 < this.selectedValue) {
         this.selectedValue = 0;
      }

      if (this.configCursor < 0) {
         this.configCursor = 3;
      }

      if (3 < this.configCursor) {
         this.configCursor = 0;
      }

      // Only a row change restarts or stops the preview, so the animation runs only while the
      // piece row is selected.
      if (cursorMoved) {
         if (0 == this.configCursor) {
            this.spriteSets[1].setAnimation(5, true);
         } else {
            this.spriteSets[1].stopAnimation();
         }
      }

   }

   private void drawEditorScreen(Graphics g) {
      this.drawBackground(g);
      int top = 58 + this.drawHeader(g, this.title, 0, 58) + 8;
      // The panel is 95 pixels tall. If it plus the 15-pixel margin does not fit under the header,
      // it is pinned at canvasHeight - 110 and the emblem is left out.
      if (top + 95 + 15 < this.canvasHeight) {
         this.drawEmblem(g);
      } else {
         top = this.canvasHeight - 110;
      }

      this.drawPanel(g, 0, top, this.canvasWidth, 95);
      int textY = top + 8;
      int rowHeight = this.textFont.getHeight();
      this.textFont.drawString(g, texts[2][7], 8, textY, 20);
      this.spriteSets[1].draw(g, 126, 8 + top);
      this.spriteSets[1].nextFrame();
      if (0 == this.configCursor) {
         this.drawCursorBox(g, 132, textY + 5 + 0, 28);
      }

      this.textFont.drawString(g, texts[2][8], 8, textY + rowHeight, 20);
      this.textFont.drawString(g, texts[3][VALUE_LABELS[this.selectedValue]], 82, textY + rowHeight * 2, 17);
      if (1 == this.configCursor) {
         this.drawCursorBox(g, 82, textY + rowHeight * 2 + 5 + 0, 16 + this.textFont.stringWidth(texts[3][VALUE_LABELS[this.selectedValue]]));
      }

      this.textFont.drawString(g, texts[2][9], 8, textY + rowHeight * 3, 20);
      // A delay of 1000 shows MAX_DELAY_LABEL instead of the number.
      if (1000 <= this.delayMs) {
         this.textFont.drawString(g, MAX_DELAY_LABEL, 132, textY + rowHeight * 3, 17);
         if (2 == this.configCursor) {
            this.drawCursorBox(g, 132, textY + rowHeight * 3 + 5 + 0, 16 + this.textFont.stringWidth(MAX_DELAY_LABEL));
         }
      } else {
         this.textFont.drawString(g, String.valueOf(this.delayMs), 132, textY + rowHeight * 3, 17);
         if (2 == this.configCursor) {
            this.drawCursorBox(g, 132, textY + rowHeight * 3 + 5 + 0, 16 + this.textFont.stringWidth(String.valueOf(this.delayMs)));
         }
      }

      this.textFont.drawString(g, texts[2][10], 8, textY + rowHeight * 4, 20);
      this.textFont.drawString(g, String.valueOf(this.roundCount), 132, textY + rowHeight * 4, 17);
      if (3 == this.configCursor) {
         this.drawCursorBox(g, 132, textY + rowHeight * 4 + 5 + 0, 16 + this.textFont.stringWidth(String.valueOf(this.roundCount)));
      }

   }

   private void drawCursorBox(Graphics g, int x, int y, int width) {
      this.drawArrowPair(g, false, x, y, width);
   }

   /**
    * Places arrows on both sides of a box of the given width centered on x; the left arrow's right
    * edge touches the box. Example: x 132, width 28 puts the right arrow at 146. single swaps the
    * positions and draws only the ARROWS[1] arrow, at the left spot.
    */
   public final void drawArrowPair(Graphics g, boolean single, int x, int y, int width) {
      int left = x - (width / 2 + ARROWS[0][2]);
      int right = x + width / 2;
      if (single) {
         int swap = left;
         left = right;
         right = swap;
      }

      if (!single) {
         drawImageRegion(g, this.menuImages[3], left, y, ARROWS[0][0], ARROWS[0][1], ARROWS[0][2], ARROWS[0][3]);
      }

      drawImageRegion(g, this.menuImages[3], right, y, ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
   }

   /**
    * Draws black lines on every other row starting at y + 1. Example: height 6 covers rows y+1,
    * y+3 and y+5.
    */
   public static void drawStripes(Graphics g, int x, int y, int width, int height) {
      g.setColor(0);

      for(int lineY = y + 1; lineY < y + height; lineY += 2) {
         g.drawLine(x, lineY, x + width - 1, lineY);
      }

   }

   private void drawDialog(Graphics g, String heading, String[] text, String yes, String no, boolean yesSelected, int x, int y, int width) {
      int count = 0;
      if (null != text) {
         count = text.length;
      }

      int rowHeight = this.textFont.getHeight();
      int headerHeight = 8 + this.textFont.getHeight();
      int textY = y + headerHeight + 1;
      // Header style 2 leaves out the bottom dots and body style 1 the top dots. The body overlaps
      // the header by one pixel, and the dots below are drawn at that seam.
      this.drawPanel(g, x, y, width, headerHeight, 2);
      if (null != yes && null != no) {
         // When both choice labels are set, the body is 2.5 rows taller to hold them.
         this.drawPanel(g, x, y + headerHeight - 1, width, rowHeight * count + 8 + rowHeight * 2 + rowHeight / 2, 1);
      } else {
         this.drawPanel(g, x, y + headerHeight - 1, width, rowHeight * count + 8, 1);
      }

      g.setColor(16760324);
      this.drawCornerDot(g, x, y + headerHeight - 3);
      this.drawCornerDot(g, x + width - 5, y + headerHeight - 3);
      // The heading is centered on the canvas, not on the box, so it lines up only for full-width
      // dialogs.
      this.textFont.drawString(g, heading, this.canvasWidth / 2, y + this.textFont.getHeight() / 2 + 2, 3);

      for(int i = 0; i < count; ++i) {
         this.textFont.drawString(g, text[i], x + width / 2, textY, 17);
         textY += rowHeight;
      }

      if (null != yes && null != no) {
         int choiceY = textY + rowHeight / 2;
         this.textFont.drawString(g, yes, x + width / 2, choiceY, 17);
         this.textFont.drawString(g, no, x + width / 2, choiceY + rowHeight, 17);
         int choiceWidth = 20 + this.textFont.stringWidth(yesSelected ? yes : no);
         drawImageRegion(g, this.menuImages[3], x + width / 2 - choiceWidth / 2 - ARROWS[1][2], y + headerHeight - 1 + 7 + (yesSelected ? count : count + 1) * rowHeight + rowHeight / 2,
               ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
         drawImageRegion(g, this.menuImages[3], x + width / 2 + choiceWidth / 2, y + headerHeight - 1 + 7 + (yesSelected ? count : count + 1) * rowHeight + rowHeight / 2,
               ARROWS[0][0], ARROWS[0][1], ARROWS[0][2], ARROWS[0][3]);
      }

      // The scroll arrows show the paging state: up while past the first page, down until the
      // last.
      this.drawScrollArrows(g, this.pageIndex > 0, this.pageCount - 1 != this.pageIndex);
   }

   /**
    * Prepares the hint dialog for one of three ids. Only id 6 pages its text; ids 15 and 17 take
    * the first page of their message, and 17 always offers its two choices.
    */
   public final void setHintText(int id) {
      switch(id) {
      case 6:
         this.title = texts[2][6];
         boolean fitsOnPage = false;
         // A page holds the canvas height minus a header and choice area of 12 + 2 rows + 15.
         // Example: height 208 with font 16 gives 149 pixels.
         int pageHeight = this.canvasHeight - (12 + this.textFont.getHeight() * 2 + 15);
         // The page count is measured on the text with "|||" appended, which can add a final page.
         // The yes and no labels appear now only if that padded text fits on one page.
         String[][] padded = this.textFont.wrapText(texts[7][2] + "|||", this.canvasWidth - 18, pageHeight);
         if (padded.length <= 1) {
            fitsOnPage = true;
         }

         this.pageCount = padded.length;
         System.out.println("height " + pageHeight + ", " + 4);
         String[][] pages = this.textFont.wrapText(texts[7][2], this.canvasWidth - 18, pageHeight);
         this.pageIndex = 0;
         this.lines = pages[0];
         if (fitsOnPage) {
            this.choiceLabels[0] = texts[3][23];
            this.choiceLabels[1] = texts[3][24];
         } else {
            this.choiceLabels[0] = null;
            this.choiceLabels[1] = null;
         }
         break;
      case 15:
         this.title = texts[4][15];
         this.lines = this.textFont.wrapText(texts[7][3], this.canvasWidth - 18, 0)[0];
         this.choiceLabels[0] = null;
         this.choiceLabels[1] = null;
         break;
      case 17:
         this.title = texts[4][17];
         this.lines = this.textFont.wrapText(texts[7][17], this.canvasWidth - 18, 0)[0];
         this.choiceLabels[0] = texts[1][7];
         this.choiceLabels[1] = texts[3][22];
      }

   }

   /**
    * Moves one page back and or forward. When both flags are set, the two steps can cancel. It
    * returns true while further pages remain.
    */
   public final boolean adjustPage(int id, boolean back, boolean forward) {
      boolean changed = false;
      if (back && 0 < this.pageIndex) {
         --this.pageIndex;
         changed = true;
      }

      if (forward && this.pageIndex < this.pageCount - 1) {
         ++this.pageIndex;
         changed = true;
      }

      if (changed) {
         switch(id) {
         case 6:
            int pageHeight = this.canvasHeight - (12 + this.textFont.getHeight() * 2 + 15);
            boolean emptyLastPage = false;
            String[][] padded = this.textFont.wrapText(texts[7][2] + "|||", this.canvasWidth - 18, pageHeight);
            // If the last padded page holds at most 3 lines, the final page is shown with no text.
            if (padded[padded.length - 1].length <= 3) {
               emptyLastPage = true;
            }

            String[][] pages = this.textFont.wrapText(texts[7][2], this.canvasWidth - 18, pageHeight);
            if (emptyLastPage && this.pageIndex == this.pageCount - 1) {
               this.lines = null;
            } else {
               this.lines = pages[this.pageIndex];
            }

            // On paged hints the choice labels appear only on the last page.
            if (this.pageIndex == this.pageCount - 1) {
               this.choiceLabels[0] = texts[3][23];
               this.choiceLabels[1] = texts[3][24];
            } else {
               this.choiceLabels[0] = null;
               this.choiceLabels[1] = null;
            }
         }
      }

      if (this.pageIndex == this.pageCount - 1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Draws the dialog set up by setHintText and adjustPage with the current page and labels.
    */
   public final void drawHintDialog(Graphics g, boolean yesSelected, int x, int y, int width, int height) {
      this.drawDialog(g, this.title, this.lines, this.choiceLabels[0], this.choiceLabels[1], yesSelected, x, y, width);
   }

   public final int getPanelHeight() {
      // Height of the current text plus 4 rows, 1 above and 3 below, or just 4 rows when there is
      // no text. Example: 5 lines at 16 give 144.
      return null == this.lines ? 4 * this.textFont.getHeight() : (1 + this.lines.length + 3) * this.textFont.getHeight();
   }

   private void drawTextPanel(Graphics g, String heading, String[] text, int cursor, int x, int y, int width, int height) {
      int count = text.length;
      int rowHeight = this.textFont.getHeight();
      int headerHeight = this.getTopOffset();
      int rows = Math.min((height - 12) / rowHeight, count);
      int textY = y + headerHeight + 1;
      // In compact mode getTopOffset is 0, so only the body panel is drawn and no heading.
      if (this.compact) {
         this.drawPanel(g, x, y + headerHeight - 1, width, rowHeight * rows + 12 + 8);
      } else {
         this.drawPanel(g, x, y, width, headerHeight, 2);
         this.drawPanel(g, x, y + headerHeight - 1, width, rowHeight * rows + 12 + 8, 1);
         this.drawCornerDot(g, x, y + headerHeight - 3);
         this.drawCornerDot(g, x + width - 5, y + headerHeight - 3);
         this.textFont.drawString(g, heading, this.canvasWidth / 2, y + this.textFont.getHeight() / 2 + 2, 3);
      }

      for(int i = 0; i < count; ++i) {
         // the last entry is set apart from the others
         if (count - 1 == i) {
            textY += 8;
         }

         this.textFont.drawString(g, this.items[i], 30, textY, 20);
         textY += rowHeight;
      }

      int valueY = y + headerHeight + 6;

      for(int i = 0; i < count; ++i) {
         switch(this.menuIds[i]) {
         case 1:
            this.spriteControls[1].draw(g, 110, valueY + 0);
            this.spriteControls[1].nextFrame();
            break;
         case 2:
            this.spriteControls[0].draw(g, 110, valueY + 0);
            this.spriteControls[0].nextFrame();
            break;
         case 3:
            String label = "";
            switch(this.difficulty) {
            case 0:
               label = texts[3][27];
               break;
            case 1:
               label = texts[3][25];
               break;
            case 2:
               label = texts[3][26];
            }

            this.textFont.drawString(g, label, 110, valueY - 5, 20);
         }

         valueY += rowHeight;
      }

      // The cursor arrow gets the same extra 8 pixels when it is on the last row.
      int cursorY = y + headerHeight + 6 + cursor * rowHeight;
      if (count - 1 == cursor) {
         cursorY += 8;
      }

      drawImageRegion(g, this.menuImages[3], 16, cursorY, ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
   }

   public final void drawMenuPanel(Graphics g, int cursor, int x, int y, int width, int height) {
      this.drawTextPanel(g, this.title, this.items, cursor, x, y, width, height);
   }

   public final int measureMenu() {
      // Menu height estimate: all items plus two rows.
      return (2 + this.items.length) * this.textFont.getHeight();
   }

   /**
    * Loads the pause options in the same way loadSettingsScreen loads the settings, including the
    * volume and effects animations, so the pause panel shows current values.
    */
   public final void loadPauseScreen() {
      this.title = texts[4][14];
      this.menuIds = PAUSE_OPTIONS;
      this.items = new String[this.menuIds.length];

      for(int i = 0; i < this.items.length; ++i) {
         this.items[i] = texts[2][this.menuIds[i]];
      }

      int frame = this.audio.volume / 20 * 2 + 3;
      this.spriteControls[0].setAnimation(frame, false);
      this.spriteControls[0].restart();
      this.spriteControls[1].setAnimation(this.effectsOn ? 1 : 0, false);
      this.spriteControls[1].restart();
   }

   public final void pauseGame() {
      if (!this.paused) {
         // Pausing is ignored while already paused and on screens 0 to 2. Otherwise audio pauses
         // and keys are cleared, and update() then waits for key -1 or resumeRequested.
         if (this.currentScreen != 0 && this.currentScreen != 1 && this.currentScreen != 2) {
            this.audio.pause();
            GameCanvas.clearKeys();
            this.paused = true;
         }
      }
   }

   private void loadAssets() {
      // Order matters: splitSpriteImages needs both the sets from the .bin file and the flat image
      // list from the .pak file.
      this.loadSpriteSetsAll();
      this.loadSpriteImagesPak();
      this.splitSpriteImages();
   }

   private void loadSpriteSetsAll() {
      DataInputStream stream = null;

      try {
         String path = "/menu_sprite.bin";
         stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString()));
         // The file starts with an entry count. Each entry is preceded by 4 bytes that are
         // skipped. A count of 0 or less leaves spriteSets null, which splitSpriteImages checks.
         int count = stream.readInt();
         if (count <= 0) {
            return;
         }

         this.spriteSets = new SpriteSheet[count];

         for(int i = 0; i < count; ++i) {
            stream.skip(4L);
            this.spriteSets[i] = new SpriteSheet(stream);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (null != stream) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   private void loadSpriteImagesPak() {
      DataInputStream stream = null;

      try {
         stream = this.openSpriteStream("/menu_sprite.pak");
         // spriteCount was just set by openSpriteStream from this file's header, and one image is
         // read per entry.
         int count = this.spriteCount;
         if (0 < count) {
            this.spriteImages = new Image[count];

            for(int i = 0; i < count; ++i) {
               this.spriteImages[i] = GameCanvas.readImage(stream);
            }
         }

         GameCanvas.closeStream(stream);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            GameCanvas.closeStream(stream);
         } catch (Exception e) {
         }

      }

   }

   /**
    * Hands out the flat image list to the sets in order, each taking getImageCount images.
    * Example: sets of 2 and 3 images get 0 to 1 and 2 to 4. Global image 1 is swapped for the
    * first palette variant before use.
    */
   private void splitSpriteImages() {
      int imageIndex = 0;
      if (null != this.spriteSets) {
         for(int set = 0; set < this.spriteSets.length; ++set) {
            Image[] images = new Image[this.spriteSets[set].getImageCount()];

            for(int i = 0; i < this.spriteSets[set].getImageCount(); ++i) {
               if (1 == imageIndex) {
                  this.pieceImages = this.loadPieceSet(PIECE_PALETTES, imageIndex);
                  this.spriteImages[imageIndex] = null;
                  this.spriteImages[imageIndex] = this.pieceImages[0];
               }

               images[i] = this.spriteImages[imageIndex++];
            }

            this.spriteSets[set].images = images;
            // Set 0 is copied twice after receiving its images, giving the volume and effects
            // indicators their own animation state.
            if (0 == set) {
               this.spriteControls = new SpriteSheet[2];
               this.spriteControls[0] = this.spriteSets[set].copy();
               this.spriteControls[1] = this.spriteSets[set].copy();
            }
         }
      }

   }

   /**
    * Overwrites the bytes right after the PLTE tag with the given palette, keeping the PNG length,
    * and rewrites the chunk's CRC. The search starts at 16, past the signature. If the copy or
    * decode throws, for example when the palette runs past the end, the unchanged image is returned.
    */
   private static Image mergeImage(byte[] png, byte[] palette) {
      int offset = 0;

      try {
         // locate the bytes right after the "PLTE" chunk tag
         for(int i = 16; i < png.length; ++i) {
            if (png[i - 3] == 80 && png[i - 2] == 76 && png[i - 1] == 84 && png[i - 0] == 69) {
               offset = i + 1;
               break;
            }
         }

         // Works on a copy so the same source bytes can be recolored once for each palette.
         byte[] data = new byte[png.length];
         System.arraycopy(png, 0, data, 0, png.length);
         System.arraycopy(palette, 0, data, offset, palette.length);
         // The CRC after the chunk data covers the tag and the data.
         int length = (data[offset - 8] & 255) << 24 | (data[offset - 7] & 255) << 16 | (data[offset - 6] & 255) << 8 | data[offset - 5] & 255;
         int crc = crc32(data, offset - 4, length + 4);

         for(int i = 0; i < 4; ++i) {
            // The CRC is stored big-endian right after the chunk data, at offset + length.
            data[offset + length + i] = (byte)(crc >> 24 - 8 * i);
         }

         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return Image.createImage(png, 0, png.length);
      }
   }

   /**
    * The CRC-32 of PNG chunks (polynomial 0xEDB88320).
    */
   private static int crc32(byte[] data, int offset, int length) {
      // Standard reflected CRC-32: starts with all bits set, processes bits LSB first, and inverts
      // at the end.
      int crc = -1;

      for(int i = offset; i < offset + length; ++i) {
         crc ^= data[i] & 255;

         for(int bit = 0; bit < 8; ++bit) {
            crc = 0 != (crc & 1) ? crc >>> 1 ^ -306674912 : crc >>> 1;
         }
      }

      return ~crc;
   }

   /**
    * Reopens the pak file and walks its entries, each treated as a 4-byte size followed by that
    * many bytes, until it reaches entry index. That entry is decoded once per palette. If the
    * entry is not reached, the array holds nulls.
    */
   private Image[] loadPieceSet(byte[][] palettes, int index) {
      DataInputStream stream = null;
      Image[] images = null;

      try {
         images = new Image[palettes.length];
         stream = this.openSpriteStream("/menu_sprite.pak");
         int count = this.spriteCount;
         if (0 < count) {
            for(int i = 0; i < count; ++i) {
               int size = stream.readInt();
               if (0 < size) {
                  if (index == i) {
                     byte[] data = new byte[size];
                     stream.readFully(data);

                     for(int p = 0; p < palettes.length; ++p) {
                        images[p] = mergeImage(data, palettes[p]);
                     }
                     break;
                  }

                  stream.skip(size);
               }
            }
         }

         GameCanvas.closeStream(stream);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            GameCanvas.closeStream(stream);
         } catch (Exception e) {
         }

      }

      return images;
   }

   private DataInputStream openSpriteStream(String path) throws Exception {
      this.spriteCount = 0;
      // Resources are read from under /d. spriteCount is reset first, so a failed open or header
      // read leaves it 0.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString()));
      this.spriteCount = stream.readInt();
      return stream;
   }

   /**
    * Ranks by level, then by line count; score is not compared. The entry goes into the first slot
    * it beats, the lower slots shift down and the third is dropped. Example: levels [2500, 1000,
    * 600] with lines [11, 6, 3] and a new level 1000 with 8 lines lands in slot 1. A full tie
    * ranks below.
    */
   public final boolean recordScore(int level, int score, int lineCount) {
      boolean inserted = false;

      for(int i = 0; i < 3; ++i) {
         if (this.recordLevels[i] < level || this.recordLevels[i] == level && this.recordLines[i] < lineCount) {
            inserted = true;

            for(int j = 2; i < j; --j) {
               this.recordTimes[j] = this.recordTimes[j - 1];
               this.recordScores[j] = this.recordScores[j - 1];
               this.recordLevels[j] = this.recordLevels[j - 1];
               this.recordLines[j] = this.recordLines[j - 1];
            }

            this.recordTimes[i] = Calendar.getInstance().getTime().getTime();
            this.recordScores[i] = score;
            this.recordLevels[i] = level;
            this.recordLines[i] = lineCount;
            break;
         }
      }

      return inserted;
   }

   public final boolean raiseBestScore(int score) {
      // Only a strictly higher score replaces the best, and the method reports whether it did.
      if (this.bestScore < score) {
         this.bestScore = score;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears the saved run state and saves at once. Records, stats and settings are kept.
    */
   public final void resetProgress() {
      this.elapsedTime = 0L;
      this.lives = 0;
      this.stage = 0;
      this.progress = 0;
      this.saveGame();
   }

   public final void drawMessageBox(Graphics g, String[] text) {
      int count = text.length;
      int rowHeight = this.textFont.getHeight();
      // Centers the text rows vertically, with 4-pixel side margins and a panel 8 pixels taller
      // than the text.
      int top = (this.canvasHeight - count * rowHeight) / 2;
      int width = this.canvasWidth - 8;
      int height = count * rowHeight + 8;
      int textY = top + 2;
      this.drawPanel(g, 4, top, width, height, 0);

      for(int i = 0; i < count; ++i) {
         this.textFont.drawString(g, text[i], 4 + width / 2, textY, 17);
         textY += rowHeight;
      }

   }

   private void loadIntroScreen() {
      this.title = texts[4][1];
      // The option question is wrapped with textFont and the scrollable explanation with bodyFont,
      // each to the canvas width minus 12.
      this.lines = this.textFont.wrapText(texts[7][4], this.canvasWidth - 12, 0)[0];
      this.introCursor = 0;
      this.inIntroText = false;
      this.items = this.bodyFont.wrapText(texts[6][3], this.canvasWidth - 12, 0)[0];
      this.scrollOffset = 0;
   }

   /**
    * Options 0 and 1 set vibration off or on, and both clear introPending and save, so the intro
    * is skipped from then on. Option 2 opens the scrolling text, where 270368 does nothing.
    */
   private void handleIntroInput() {
      if (this.inIntroText) {
         if (isPressed(270368)) {
            return;
         }

         if (isPressed(524288)) {
            this.inIntroText = false;
            setKeyLabels(0, 1);
            return;
         }

         if (isHeld(1028)) {
            this.scrollPanel(true, false);
            return;
         }

         if (isHeld(65552)) {
            this.scrollPanel(false, true);
            return;
         }
      } else {
         // Back uses isHeld here while the other keys use isPressed.
         if (isHeld(524288)) {
            this.setScreen(3);
         } else if (isPressed(270368)) {
            switch(this.introCursor) {
            case 0:
               this.vibrationEnabled = false;
               this.introPending = false;
               this.saveGame();
               this.setScreen(4);
               break;
            case 1:
               this.vibrationEnabled = true;
               this.introPending = false;
               this.saveGame();
               this.setScreen(4);
               break;
            case 2:
               setKeyLabels(-1, 1);
               this.scrollOffset = 0;
               this.inIntroText = true;
            }
         } else if (isPressed(1028)) {
            --this.introCursor;
         } else if (isPressed(65552)) {
            ++this.introCursor;
         }

         // The option cursor wraps over 0 to 2.
         if (this.introCursor < 0) {
            this.introCursor = 2;
         }

         if (2 < this.introCursor) {
            this.introCursor = 0;
         }

      }
   }

   private void drawIntroScreen(Graphics g) {
      this.drawBackground(g);
      int top = 58 + this.getTopOffset() + 8;
      // The same fit test as the other choice screens, using the three-option height.
      if (top + this.measureOptions(this.lines) >= this.canvasHeight - 15) {
         top = 58;
      } else {
         this.drawHeader(g, this.title, 0, 58);
      }

      int height = this.canvasHeight - top - 15;
      if (this.inIntroText) {
         this.drawScrollPanel(g, this.items, this.scrollOffset, 0, top, this.canvasWidth, height);
      } else {
         String first = texts[3][2];
         String second = texts[3][3];
         String third = texts[3][4];
         this.drawOptionList(g, this.lines, first, second, third, this.introCursor, 0, top, this.canvasWidth);
      }

      // The emblem is drawn last, above the panel.
      this.drawEmblem(g);
   }

   private int measureOptions(String[] text) {
      int count = text.length;
      int rowHeight = this.textFont.getHeight();
      // Three option rows plus the half-row gap give 3.5 extra rows. Example: 2 lines at font 16
      // give 32 + 56 + 8 = 96.
      return rowHeight * count + rowHeight * 7 / 2 + 8;
   }

   private void drawOptionList(Graphics g, String[] text, String first, String second, String third, int selected, int x, int y, int width) {
      int count = text.length;
      int rowHeight = this.textFont.getHeight();
      int textY = y + 2;
      this.drawPanel(g, x, y, width, rowHeight * count + rowHeight * 7 / 2 + 8);

      for(int i = 0; i < count; ++i) {
         this.textFont.drawString(g, text[i], x + width / 2, textY, 17);
         textY += rowHeight;
      }

      textY += rowHeight / 2;
      this.textFont.drawString(g, first, x + width / 2, textY, 17);
      textY += rowHeight;
      this.textFont.drawString(g, second, x + width / 2, textY, 17);
      this.textFont.drawString(g, third, x + width / 2, textY + rowHeight, 17);
      int choiceWidth = 0;
      switch(selected) {
      case 0:
         choiceWidth = 20 + this.textFont.stringWidth(first);
         break;
      case 1:
         choiceWidth = 20 + this.textFont.stringWidth(second);
         break;
      case 2:
         choiceWidth = 20 + this.textFont.stringWidth(third);
      }

      // The arrow row is count + selected, one row per option, after the half-row gap.
      drawImageRegion(g, this.menuImages[3], x + width / 2 - choiceWidth / 2 - ARROWS[1][2], y + 7 + (count + selected) * rowHeight + rowHeight / 2, ARROWS[1][0], ARROWS[1][1], ARROWS[1][2], ARROWS[1][3]);
      drawImageRegion(g, this.menuImages[3], x + width / 2 + choiceWidth / 2, y + 7 + (count + selected) * rowHeight + rowHeight / 2, ARROWS[0][0], ARROWS[0][1], ARROWS[0][2], ARROWS[0][3]);
   }

   /**
    * Caps the value at 1000, and a negative value hides the bar. It sleeps 20 ms before asking for
    * an immediate repaint.
    */
   public final void showProgress(int value) {
      if (1000 < value) {
         value = 1000;
      }

      this.progressVisible = 0 <= value;
      this.progressValue = value;

      try {
         System.gc();
         Thread.sleep(20L);
      } catch (Exception e) {
      }

      GameCanvas.repaintNow();
   }

   public final void drawProgress(Graphics g) {
      if (this.progressVisible) {
         this.drawBackground(g);
         this.drawEmblem(g);
         int rowHeight = this.textFont.getHeight();
         int top = (this.canvasHeight - rowHeight) / 2;
         this.drawPanel(g, 0, top, this.canvasWidth, rowHeight * 3);
         int textY = top + 4;
         this.textFont.drawString(g, texts[3][31], this.canvasWidth / 2, textY, 17);
         int barY = textY + (rowHeight + 10);
         // Multiplies before dividing to keep precision. Example: canvas width 176 and value 500
         // give 144 * 500 / 1000 = 72 pixels.
         int barWidth = (this.canvasWidth - 32) * this.progressValue / 1000;
         g.setColor(10822);
         g.fillRect(16, barY, this.canvasWidth - 32, 6);
         g.setColor(16566300);
         g.fillRect(16, barY, barWidth, 6);
         g.setColor(16760324);
         g.drawRect(16, barY, this.canvasWidth - 32, 6);
      }
   }

   public final void loadDemoScreen() {
      this.title = texts[4][26];
      this.items = this.bodyFont.wrapText(texts[7][14], this.canvasWidth - 12, 0)[0];
      this.scrollOffset = 0;
   }

   public final void handleDemoInput() {
      // This screen scrolls one line per press, unlike the other text screens, which scroll while
      // a key is held.
      if (isPressed(262144)) {
         this.openUrl(demoUrl);
      } else if (isPressed(1028)) {
         this.scrollPanel(true, false);
      } else if (isPressed(65552)) {
         this.scrollPanel(false, true);
      }

   }

   public final void drawDemoScreen(Graphics g) {
      this.drawBackground(g);
      int headerHeight = this.drawHeader(g, this.title, 0, 58);
      this.drawTopBar(g);
      int top = 58 + headerHeight + 8;
      int height = this.canvasHeight - top - 15;
      this.drawScrollPanel(g, this.items, this.scrollOffset, 0, top, this.canvasWidth, height);
   }

   private void openUrl(String url) {
      // Pauses first so audio stops and keys clear. It waits 100 ms before the platform request
      // and then ends the application whether or not the request succeeded.
      this.pauseGame();

      try {
         if (null != url) {
            Thread.sleep(100L);
            WrapperMIDlet.getInstance().handlePlatformRequest(url);
         }
      } catch (Exception e) {
      }

      this.exitGame();
   }

   /**
    * Stops audio, waits 100 ms and tells the wrapper MIDlet to destroy the application. Failures
    * are ignored.
    */
   private void exitGame() {
      this.audio.stop();

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }

      try {
         WrapperMIDlet.getInstance().handleNotifyDestroyed();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the demo section for entries containing "msg__<code>" and "url__<code>" anywhere, then
    * the urls section for entries that start with "portal=" or "community=". A non-empty message
    * sets demoBuild, and then the community URL is not taken.
    */
   private static void readSpecialFeatures(int language) {
      System.out.println(" readSpecialFeatures ");

      try {
         textBundle = new TextBundle("lang.txt");
      } catch (Exception e) {
         return;
      }

      demoUrl = null;

      try {
         String[] entries = textBundle.getSection("demo");

         for(int i = 0; i < entries.length; ++i) {
            if (entries[i].indexOf("msg__" + languageCodes[language]) != -1) {
               demoMessage = afterEquals(entries[i]);
               if (demoMessage.length() > 0) {
                  demoBuild = true;
               }
            }

            if (entries[i].indexOf("url__" + languageCodes[language]) != -1) {
               demoUrl = resolveUrl(afterEquals(entries[i]));
               System.out.println(" demoURL " + demoUrl);
            }
         }
      } catch (Exception e) {
         // If reading the demo section throws, a default message is set only when none was found
         // before.
         if (demoMessage == null) {
            demoMessage = "Demo is over";
         }
      }

      portalUrl = null;
      communityUrl = null;

      try {
         String[] entries;
         if ((entries = textBundle.getSection("urls")) != null) {
            for(int i = 0; i < entries.length; ++i) {
               if (entries[i].indexOf("portal=") == 0) {
                  portalUrl = resolveUrl(afterEquals(entries[i]));
               }

               if (entries[i].indexOf("community=") == 0 && !demoBuild) {
                  communityUrl = resolveUrl(afterEquals(entries[i]));
               }
            }
         }
      } catch (Exception e) {
      }

      clearPortalBundle();
      String code = languageCodes[language];

      // The portal bundle is opened here only to check that it loads. On success it is cleared
      // again.
      try {
         textBundle = new TextBundle("portal__" + code + ".txt");
         textBundle.getSection("portal");
         textBundle.getSection("portal");
         textBundle.getSection("portal");
      } catch (Exception e) {
         return;
      }

      clearPortalBundle();
   }

   /**
    * Empties and releases the static bundle so its entries can be collected.
    */
   private static void clearPortalBundle() {
      if (textBundle != null) {
         textBundle.entries.clear();
         textBundle = null;
         System.gc();
      }

   }

   /**
    * Returns the URL unchanged unless it starts with "jad:". The form "jad:K|U" becomes U +
    * "&url=" + the value of application property K, or just the property value if that result is
    * longer than 128 characters. If the property is missing, U is returned.
    */
   private static String resolveUrl(String url) {
      int prefix;
      if ((prefix = url.indexOf("jad:")) != 0) {
         return url;
      } else {
         // "jad:<property>|<url>": append the JAD property value to the url
         int separator = url.indexOf('|');
         String key = url.substring(prefix + "jad:".length(), separator);
         url = url.substring(separator + 1);
         GMIDlet midlet = GMIDlet.instance;
         String value;
         if ((value = WrapperMIDlet.getInstance().handleGetAppProperty(key)) == null) {
            return url;
         } else {
            return (url = url + "&url=" + value).length() > 128 ? value : url;
         }
      }
   }

   /**
    * Returns everything after the first '='. An entry without '=' is returned whole, since indexOf
    * gives -1.
    */
   private static String afterEquals(String entry) {
      return entry.substring(entry.indexOf("=") + 1, entry.length());
   }

   /**
    * Order matters: the seed hex is hashed with the GID from communityUrl to set seedKey before
    * encodeChecksum uses it. communityUrl must be non-null because parseGid reads it. Result:
    * communityUrl + "=" + 32 hex digits + "&l=" + language code + "&s=" + checksum.
    */
   private static String buildSharePayload(int value) {
      String seed = buildSeedHex();
      seedKey = hashSeed(seed, parseGid(communityUrl));
      String checksum = encodeChecksum(value);
      return communityUrl + "=" + seed + "&l=" + languageCodes[languageIndex - 1] + "&s=" + checksum;
   }

   private static String encodeChecksum(int value) {
      // After masking, the check byte makes the sum of the four value bytes plus the check equal 0
      // mod 256. Example: a masked value of 0x105 has byte sum 6, so the check is 250 and the
      // output is "fa105". The check is zero-padded to 2 digits; the value is not padded.
      value ^= seedKey;
      int check = 256 - ((value & 0xff) + (value >> 8 & 0xff) + (value >> 16 & 0xff) + (value >> 24 & 0xff) & 0xff) & 0xff;
      StringBuffer text = new StringBuffer();
      String hex;
      if ((hex = Integer.toHexString(check)).length() != 2) {
         text.append('0');
      }

      text.append(hex);
      text.append(Integer.toHexString(value));
      return text.toString();
   }

   /**
    * Builds 32 lowercase hex digits: 16 for seedTime, then 8 each for seedA and seedB, all
    * zero-padded.
    */
   private static String buildSeedHex() {
      char[] chars = new char[32];
      writeHex(chars, 0, 16, seedTime);
      writeHex(chars, 16, 8, seedA);
      writeHex(chars, 24, 8, seedB);
      return new String(chars);
   }

   /**
    * Writes the given number of hex digits, most significant first. Example: 0x1a with 4 digits
    * gives "001a". An int widened to long still yields only its low 8 digits when 8 are asked for.
    */
   private static void writeHex(char[] target, int offset, int digits, long value) {
      for(int i = digits - 1; i >= 0; --i) {
         target[offset++] = "0123456789abcdef".charAt((int)(value >>> 4 * i) & 15);
      }

   }

   /**
    * Reads at most 16 characters. The shift comes after each OR, so the result is the parsed value
    * times 16 with the top digit shifted out. Example: "123" gives 0x1230. A non-hex character
    * gives indexOf -1, which the mask turns into 15.
    */
   private static long parseHex(String hex) {
      long value = 0L;

      for(int i = 0; i < hex.length() && i < 16; ++i) {
         value = (value | 0xf & "0123456789abcdef".indexOf(hex.charAt(i))) << 4;
      }

      return value;
   }

   /**
    * Seeds the generator from the parsed hex and returns the value after rounds steps. A rounds
    * value of 0 or less still steps once.
    */
   private static int hashSeed(String seed, int rounds) {
      long value = parseHex(seed);
      seedRandom(value);

      for(int i = 0; i < rounds - 1; ++i) {
         nextRandom();
      }

      return nextRandom();
   }

   private static void seedRandom(long seed) {
      // Uses the low 32 bits of the seed plus a constant, and replaces a zero state with that
      // constant. Multiplier and increment come from the state and wrap on int overflow.
      rngState = (int)seed + 19760418;
      if (0 == rngState) {
         rngState = 19760418;
      }

      rngMultiplier = rngState * rngState * 3 + rngState;
      rngIncrement = rngState * rngState * 7 + rngState;
   }

   private static int nextRandom() {
      rngState *= rngMultiplier;
      rngState += rngIncrement;
      // The shift is arithmetic, so the state keeps its sign.
      rngState >>= 4;
      return rngState;
   }

   /**
    * Parses the digits after "GID=" up to the next '&' or the end. Example: "...GID=42&x" gives
    * 42. No "GID=" gives 0, and non-numeric digits throw NumberFormatException to the caller.
    */
   private static int parseGid(String url) {
      int start;
      if ((start = url.indexOf("GID=")) < 0) {
         return 0;
      } else {
         start += 4;
         int end;
         if ((end = url.indexOf("&", start)) < 0) {
            end = url.length();
         }

         return Integer.parseInt(url.substring(start, end));
      }
   }

   public final void paint(Graphics g) {
      switch(this.currentScreen) {
      case 0:
      default:
         break;
      case 1:
         this.drawLanguageScreen(g);
         break;
      case 2:
         this.drawSoundScreen(g);
         break;
      case 3:
         this.drawMainMenu(g);
         break;
      case 4:
         this.drawSubmenu(g);
         break;
      case 5:
         this.drawPortalScreen(g);
         break;
      case 6:
         this.drawSettingsScreen(g);
         break;
      case 7:
         this.drawAboutScreen(g);
         break;
      case 8:
         this.drawHistoryScreen(g);
         break;
      case 9:
         this.drawShareScreen(g);
         break;
      case 10:
         this.drawScoresScreen(g);
         break;
      case 11:
         this.drawEditorScreen(g);
         break;
      case 13:
         this.drawConfirmScreen(g);
         break;
      case 26:
         this.drawIntroScreen(g);
      }

      // The footer is painted last, over every screen, including screen 0 where nothing else is
      // drawn.
      this.drawFooter(g);
   }

   /**
    * While paused, only key -1 or resumeRequested resumes. After a 100 ms wait, audio restarts
    * unless getState() returns Player.STARTED.
    */
   public final void update() {
      if (this.paused) {
         if (isPressed(-1) || this.resumeRequested) {
            this.resumeRequested = false;
            this.paused = false;
            if (Player.STARTED != this.audio.getState()) {
               try {
                  Thread.sleep(100L);
               } catch (Exception e) {
               }

               this.audio.play();
            }
         }

      } else {
         switch(this.currentScreen) {
         // Screen 0 runs startup once, which then moves to screen 1 or 2.
         case 0:
            this.startup();
            break;
         case 1:
            this.handleLanguageInput();
            break;
         case 2:
            this.handleSoundInput();
            break;
         case 3:
            this.handleMainMenuInput();
            break;
         case 4:
            this.handleSubmenuInput();
            break;
         case 5:
            this.handlePortalInput();
            break;
         case 6:
            this.handleSettingsInput();
            break;
         case 7:
            this.handleAboutInput();
            break;
         case 8:
            this.handleHistoryInput();
            break;
         case 9:
            this.handleShareInput();
            break;
         case 10:
            this.handleScoresInput();
            break;
         case 11:
            this.handleEditorInput();
            break;
         case 13:
            this.handleConfirmInput();
            break;
         case 26:
            this.handleIntroInput();
         }

      }
   }

   public MenuScreen() {
   }

   static {
      System.currentTimeMillis();
      // The generator fields stay zero until seedRandom runs.
      rngState = 0;
      rngIncrement = 0;
      rngMultiplier = 0;
   }
}
