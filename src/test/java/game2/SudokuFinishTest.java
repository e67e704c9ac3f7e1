package game2;

import static game2.SavedGame.*;
import static game2.SudokuTest.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 8 job 4: finishing a sudoku, then the level's next puzzles, and the first again after the last. */
public class SudokuFinishTest {

    @Test
    public void finishThenNextPuzzlesWrapping() throws Exception {
        SavedGame g = new SavedGame();
        for (int i = 1; i < 81; i++) {   // a full correct board but for (0,0), which takes a 1
            g.board[i] = GIVEN | FLAG[(i / 9 % 3 * 3 + i / 27 + i % 9) % 9 + 1];
        }
        g.sudokuSaved = true;
        g.digitMode = false;
        Suite s = g.enter();
        sudokuMenu(s);
        choose(s, 0);
        s.type("1").key(Suite.FIRE, 1000);  // a pencil mark fills no cell: not finished, OK does nothing
        assertFalse(s.shows("Sudoku"));
        s.key(Suite.SOFT_LEFT).type("1").key(Suite.FIRE);
        see(s, "Sudoku");
        String text = s.text();
        assertTrue(text, text.matches("(?s).*(Well done|Congratulations|Solved|Great work|Finished).*"));
        s.key(Suite.FIRE);
        see(s, "Extras");
        assertFalse(SavedGame.read().sudokuSaved);
        choose(s, 0);                    // the play menu kept its row (Extras)
        for (int n : new int[] {1, 2, 0}) {    // Easy begins with its second puzzle
            choose(s, 0);
            choose(s, n == 2 ? 1 : 0);   // the menu keeps its row; Continue is offered from the second round
            quitSaving(s);
            assertArrayEquals("easy puzzle " + n, puzzle("easy.bin", n), SavedGame.read().board);
        }
    }
}
