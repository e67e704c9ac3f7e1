package game2;

import static game2.SavedGame.*;
import static game2.SudokuTest.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 8 job 3: a sudoku quit with saving comes back with Continue after a restart. */
public class SudokuSaveTest {

    /** A sudoku saved in an earlier run: easy puzzle 1, one digit placed, pencil mode, 65 s played. */
    static SavedGame savedSudoku() throws Exception {
        SavedGame g = new SavedGame();
        g.board = puzzle("easy.bin", 1);
        g.board[0] = PLACED | FLAG[3];
        g.sudokuSaved = true;
        g.digitMode = false;
        g.sudokuMillis = 65000;
        return g;
    }

    /** Continue brings back the same board, time and mode (saving again shows them unchanged). */
    static void continueAndCheck(Suite s, SavedGame saved) throws Exception {
        see(s, "Continue");
        choose(s, 0);
        s.sleep(1000);
        quitSaving(s);
        SavedGame g = SavedGame.read();
        assertArrayEquals(saved.board, g.board);
        assertFalse(g.digitMode);
        assertTrue(g.sudokuMillis + " ms", g.sudokuMillis >= 65000 && g.sudokuMillis < 65000 + 20000);
    }

    @Test
    public void continueAfterRestart() throws Exception {
        SavedGame saved = savedSudoku();
        Suite s = saved.enter();
        sudokuMenu(s);
        continueAndCheck(s, saved);
    }
}
