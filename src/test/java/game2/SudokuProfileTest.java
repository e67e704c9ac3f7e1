package game2;

import static game2.SavedGame.*;
import static game2.SudokuSaveTest.*;
import static game2.SudokuTest.*;

import harness.Suite;
import org.junit.Test;

/** Issue 8, mend: creating a profile used to empty a saved sudoku's board while Continue was still offered. */
public class SudokuProfileTest {

    @Test
    public void newProfileKeepsTheSavedBoard() throws Exception {
        SavedGame saved = savedSudoku();
        Suite s = saved.enter();
        choose(s, 1);
        see(s, "ANA");
        choose(s, 1);
        see(s, "Name");
        s.key(Suite.FIRE).key(Suite.SOFT_LEFT);
        see(s, "Birth date");
        s.type("30021991").key(Suite.SOFT_LEFT);
        for (String step : new String[] {"Gender", "Icon", "Colour"}) {
            see(s, step);
            s.key(Suite.FIRE, 1000);
        }
        see(s, "Train a little");
        s.key(Suite.FIRE);
        see(s, "Main menu");
        s.key(Suite.UP, 300);            // the menu keeps its row (Profiles)
        sudokuMenu(s);
        continueAndCheck(s, saved);
    }
}
