/*
 * Drives the two-player mode through state numbers. It goes from the menu state 8000 into the
 * multiplayer flow. Each of the two players runs to state 8009 and plays through one
 * CodeBreakerScreen, ending in 8010 for the first player and 8011 for the second. It then checks
 * that both started from the same first row and that the win counts agree with the scores.
 */
package game2;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import harness.Suite;
import org.junit.Test;

/** Two players: player 1, the hand-over, player 2 with the same seed, the versus screen. */
public class TwoPlayerTest {
    @Test public void twoPlayers() {
        Game2 g = new Game2();
        g.play(3);
        assertEquals(8000, g.state());
        g.choose("multiplayerChoice", 0);
        assertEquals(8018, g.runTo(3000, 8018));
        g.choose("multiplayerGroup", 0);
        g.choose(Game2.SLOTS[0], 0);
        int[][] first = new int[2][];
        for (int player = 0; player < 2; player++) {
            assertEquals(8009, g.runTo(5000, 8009));
            // Copies the first four values of the first guess row, taken before the player plays,
            // so the two players can be compared afterwards.
            first[player] = Arrays.copyOf((int[]) ((Vector) Game2.get(g.exercise(), "guesses")).elementAt(0), 4);
            List<String> seen = g.playTo(player == 0 ? 8010 : 8011);
            assertEquals(Arrays.asList("CodeBreakerScreen"), seen);
            assertEquals(player == 0 ? 8010 : 8011, g.state());
        }
        // The same first row for both players.
        assertArrayEquals(first[0], first[1]);
        int[] scores = (int[]) Game2.get(g.flow(), "playerScores");
        int[] wins = (int[]) Game2.get(g.flow(), "winCounts");
        // A tie records no win, and any other result records exactly one. For example, scores 5
        // and 3 give a total of 1 win, with wins[0] equal to 1.
        assertEquals(scores[0] == scores[1] ? 0 : 1, wins[0] + wins[1]);
        assertEquals(scores[0] > scores[1] ? 1 : 0, wins[0]);
        assertEquals(8000, g.runTo(3000, 8000));
    }
}
