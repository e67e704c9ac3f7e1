package game2;

import static game2.SavedGame.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import harness.Suite;
import org.junit.Test;

/** Issue 8: Extras -> Sudoku from the launcher. Board cells as saved: 1024 given, 2048 placed, 4096 pencil marks. */
public class SudokuTest {
    static final int[] FLAG = {0, 1, 4, 8, 16, 32, 64, 128, 256, 512};
    static final int GIVEN = 1024, PLACED = 2048, PENCIL = 4096;

    /** Puzzle n of a level file as the game's board (given digits only). */
    static int[] puzzle(String file, int n) throws Exception {
        DataInputStream in = new DataInputStream(SudokuTest.class.getResourceAsStream("/c/" + file));
        in.skip(1 + 41 * n);
        int[] board = new int[81];
        for (int i = 0; i < 82; i += 2) {
            int b = in.readUnsignedByte();
            board[i] = b >> 4 == 0 ? 0 : GIVEN | FLAG[b >> 4];
            if (i < 80 && (b & 15) != 0) {
                board[i + 1] = GIVEN | FLAG[b & 15];
            }
        }
        return board;
    }

    /** From the main menu: Play, Extras, Sudoku. */
    static void sudokuMenu(Suite s) {
        choose(s, 0);
        choose(s, 4);
        choose(s, 0);
        see(s, "Easy");
    }

    /** Pause, Quit (saves), back in Extras. */
    static void quitSaving(Suite s) {
        s.key(Suite.SOFT_RIGHT, 800);
        see(s, "Quit");
        s.key(Suite.DOWN, 300).key(Suite.FIRE, 1500);
        see(s, "More games");
    }

    /** The cursor's column and row: the column and row drawn all in the highlight (white). */
    static int[] cursor(Suite s) {
        int[] cols = new int[9], rows = new int[9];
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                if (s.pixel(7 + 18 * c + c / 3, 16 + 18 * r + r / 3) == 0xffffff) {
                    cols[c]++;
                    rows[r]++;
                }
            }
        }
        return new int[] {max(cols), max(rows)};
    }

    static int max(int[] a) {
        int m = 0;
        for (int i = 1; i < a.length; i++) {
            m = a[i] > a[m] ? i : m;
        }
        return m;
    }

    /** Arrow taps short enough for one frame each, until the cursor is on (col, row). */
    static void moveTo(Suite s, int col, int row) {
        for (int i = 0; i < 40 && (cursor(s)[0] != col || cursor(s)[1] != row); i++) {
            int key = cursor(s)[0] < col ? Suite.RIGHT : cursor(s)[0] > col ? Suite.LEFT : cursor(s)[1] < row ? Suite.DOWN : Suite.UP;
            s.press(key).sleep(60).release(key).sleep(190);
        }
        assertArrayEquals(new int[] {col, row}, cursor(s));
    }

    /** Jobs 1-3: the menu, play (given cells kept), pausing and going on, quit-and-save; Continue is offered then. */
    @Test
    public void menuPlayAndQuitSaving() throws Exception {
        Suite s = new SavedGame().enter();
        sudokuMenu(s);
        assertTrue(s.shows("Medium") && s.shows("Hard") && s.shows("Help"));
        assertFalse("nothing saved yet", s.shows("Continue"));
        s.key(Suite.FIRE, 1500);
        moveTo(s, 0, 0);
        s.type("3");                     // (0,0) empty, 3 fits: placed
        moveTo(s, 1, 0);
        s.type("50");                    // (1,0) is a given 4: neither a digit nor clearing changes it
        moveTo(s, 2, 0);
        s.type("4");                     // conflicts with the 4 in its row: refused
        s.key(Suite.SOFT_RIGHT, 800);    // pause, then Continue
        see(s, "Continue");
        s.key(Suite.FIRE, 800);
        s.key(Suite.SOFT_LEFT);          // pencil marks
        s.type("82*");                   // marks 8 and 2, undo takes the 2 back
        quitSaving(s);
        SavedGame g = SavedGame.read();
        int[] expected = puzzle("easy.bin", 1);
        expected[0] = PLACED | FLAG[3];
        expected[2] = PENCIL | FLAG[8];
        assertArrayEquals(expected, g.board);
        assertTrue(g.sudokuSaved);
        assertFalse("pencil mode kept", g.digitMode);
        assertTrue(g.sudokuMillis > 1000);
        choose(s, 0);
        see(s, "Continue");
    }
}
