package app.game;

/**
 * Start time and first-key time of the game, kept in the save, and the random generator they
 * seed.
 */
public final class GameClock {
  public static long startTime;
  public static int lastInput;
  public static int seed;
  private static long state;

  // Returns the top 'bits' bits of a 48-bit LCG seeded from the start and first-key times.
  public static final int next(int bits)
  {
    if(state == 0) state = (startTime ^ lastInput ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    return (int)(state >>> (48 - bits));
  }
}
