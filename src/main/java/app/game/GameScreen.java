package app.game;

public final class GameScreen extends GameCanvas {

  // ---- in-game state, data tables, table renderer and controller (BattleScreen, Seat) ----

  // ---- end of in-game part ----

  // ---- constructor, start-up, menus and GameCanvas hooks ----

  // ---- end of menu part ----
}
