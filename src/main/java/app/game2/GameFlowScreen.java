/*
 * Runs the app's whole screen flow as one numbered state machine. setState enters a state once and
 * prepares its texts, menu table, soft-key highlights and music. processState runs every tick,
 * reads input for the current state and picks the next one. paint draws whatever flowState names.
 * Five states (4000, 5003, 6005, 7005, 8009) run the Sudoku scene or a minigame instead of a menu:
 * loadGame builds the minigame into the static currentGame before a countdown, startRound starts
 * it, and unloadGame drops it. Menu rows, round counters, scores and the four per-group game slots
 * stay in fields, so a revisited menu reopens on its last row and multi-round runs add up across
 * states.
 */
package app.game2;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

public final class GameFlowScreen extends GameScreen2
{
	/**
	 * Row picked on the language list in state 4; chooseLevel turns it into the 1-based langIndex.
	 */
	private int languageChoice = 0;
	/**
	 * Row of the profile list, used as the index into profiles for select, edit, delete and the
	 * profile menu title. States 2000 and 2010 pass it to setItems as the start row and then reset
	 * it to 0.
	 */
	private int listIndex = 0;
	/**
	 * Row of IdTables.profileMenu, kept so state 2009 reopens on it.
	 */
	private int profileMenuChoice = 0;
	/**
	 * Row of dailyMenu or dailyMenuDone, whichever state 6000 shows.
	 */
	private int dailyChoice = 0;
	/**
	 * Row of IdTables.trainingCategories picked in state 5000. It is also the group index that
	 * training passes to loadGame, startRound, getProfileValues and the game title tables.
	 */
	private int menuIndex = 0;
	/**
	 * Row of the main menu table chosen in state 8; it indexes whichever of the four main menu
	 * tables is current.
	 */
	private int mainMenuChoice = 0;
	/**
	 * Row of extrasMenu or extrasMenuNoLink, kept for state 11.
	 */
	private int extrasChoice = 0;
	/**
	 * Row of the Sudoku menu from state 4003; state 4000 turns it into the mode passed to
	 * startGame.
	 */
	private int pageChoice = 0;
	/**
	 * slotOne..slotFour hold the chosen game in each of the four groups. Training (5005..5008) and
	 * multiplayer (8004..8007) write the same fields, so a pick in one mode carries over to the
	 * other.
	 */
	private int slotOne = 0;
	private int slotTwo = 0;
	private int slotThree = 0;
	private int slotFour = 0;
	/**
	 * Row of playMenu or playMenuNoWeekly, chosen by whether communityUrl is set.
	 */
	private int playMenuChoice = 0;
	/**
	 * Row of IdTables.secondMultiplayerMenu for state 8002.
	 */
	private int secondMultiplayerChoice = 0;
	/**
	 * Row read by moveSelectionFourth in state 8015.
	 */
	private int resultChoice = 0;
	/**
	 * Row of the message history list in state 7002; state 7002 resets it to 0 on entry.
	 */
	private int historyIndex = 0;
	/**
	 * Ticks left before a round starts. Each countdown state sets it to 29, and the tick methods
	 * count it down to 0.
	 */
	private int countdown = 0;
	/**
	 * Row of weeklyMenu or weeklyMenuPlayed for state 7000.
	 */
	private int weeklyChoice = 0;
	/**
	 * Row of multiplayerMenu or multiplayerMenuAlt. States 8008, 8011, 8018 and
	 * handleMultiplayerRound read column 1 of IdTables.multiplayerMenu at this row: 8001 marks the
	 * two-player round and 8002 turns on the game marker.
	 */
	private int multiplayerChoice = 0;
	/**
	 * Single shared instance, created by getInstance.
	 */
	private static GameFlowScreen instance;
	/**
	 * Minigame in play. It is static, assigned by loadGame and set back to null by unloadGame.
	 * paint and the round handlers use it without a null check in the four minigame states.
	 */
	private static GameBase currentGame = null;
	/**
	 * Highlighted row of the options screen, an index into getOptionIds(). It wraps at both ends.
	 */
	private int optionIndex = 0;
	/**
	 * Daily rounds loaded so far in the current run, from 0 to 4. State 6007 resets it, and
	 * loadDailyGame increments it after each load.
	 */
	private int dailyTurn = 0;
	/**
	 * Weekly rounds loaded so far, from 0 to 4. State 7001 resets it, and finishTimedRound
	 * increments it after each load.
	 */
	private int weeklyTurn = 0;
	private int attemptCount = 0;
	/**
	 * Sudoku scene, created anew on each entry to state 4000. It is static. pauseGame and
	 * resumeGame fall back to it when currentGame is null.
	 */
	private static SudokuGame titleScene;
	/**
	 * Score of the last training round, or the running total of a daily or weekly run. States 6007
	 * and 7001 clear it.
	 */
	private int score;
	/**
	 * Scores of player one and player two in a two-player round; the versus screen and
	 * recordPlayTotals compare them.
	 */
	private int[] playerScores = new int[2];
	/**
	 * Rounds won by each player. States 19 and 8002 clear it and recordPlayTotals increases it; a
	 * tie adds to neither.
	 */
	private int[] winCounts = new int[2];
	/**
	 * When set, a non-two-player multiplayer round ends in the versus screen 8011 instead of the
	 * message 8019.
	 */
	private boolean isFinalRound;
	/**
	 * Duration of the last training round in milliseconds, read from the game before it is
	 * unloaded; paintRecord shows it as seconds and tenths.
	 */
	private long elapsedTime;
	/**
	 * Index of the chosen quote; state 1001 sets it and state 1000 shows that quote.
	 */
	private int selectedSlot = 0;
	/**
	 * Row of IdTables.pauseMenu under the cursor while a game is paused.
	 */
	private int actionIndex = 0;
	/**
	 * Row of IdTables.multiplayerCategories. It is also the group index used for loadGame,
	 * startRound and getProfileValues in multiplayer.
	 */
	private int multiplayerGroup = 0;
	/**
	 * Seed handed to the minigame, taken from the clock and masked to 28 bits so it is never
	 * negative. State 8018 sets it once per round choice, so the two runs of a two-player round
	 * share the same seed.
	 */
	private int randomSeed;
	/**
	 * Last looped track, or -1 before any track has played. resumeMusic does nothing while it is
	 * -1.
	 */
	private int currentTrack = -1;
	public int menuTicks;
	/**
	 * Next profile that checkTodayEntry will test. It persists between calls so the scan resumes
	 * after each match, and initialize resets it to 0.
	 */
	private int scanIndex;
	/**
	 * True when the last training score beat the stored best for that game; recordScores sets it
	 * and finishRound reads it.
	 */
	private boolean newRecord;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private GameFlowScreen()
	{
	}

	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static final GameFlowScreen getInstance()
	{
		if(null == instance)
		{
			instance = new GameFlowScreen();
		}

		return instance;
	}

	/**
	 * The base class sets up the screen first; then the today scan restarts at the first profile.
	 */
	public final void initialize(GameScreen host, int width, int height)
	{
		super.initialize(host, width, height);
		scanIndex = 0;
	}

	// ================================================================
	// checkTodayEntry: scans the profiles for one whose stored day and month
	// match today. Goes to state 22 for a match, otherwise shows the pending
	// message (7009) or the sound prompt (5).
	private void checkTodayEntry()
	{
		// Starts at scanIndex rather than 0, so each call reports at most one match. State 22
		// calls back here on confirm, so successive confirms step through every matching profile
		// and then fall through to the code below.
		while(scanIndex < profiles.size())
		{
			// The first four characters of the stored code are compared as day then month, two
			// digits each, so substring throws if the code is shorter than four characters.
			String birthDayMonth = getProfile(scanIndex).birthDate.substring(0, 4);
			Calendar date = Calendar.getInstance();
			
			// Calendar.MONTH counts from 0, hence the +1. For example, on 7 November the compared
			// text is "0711".
			if(0 == birthDayMonth.compareTo(new StringBuffer().append(BitmapFont.padNumber(date.get(Calendar.DATE), 2)).append(BitmapFont.padNumber(date.get(Calendar.MONTH) + 1, 2)).toString()))
			{
				setState(22);
				// Advanced before returning so the next call starts past this match and cannot
				// report it twice.
				scanIndex++;
				return;
			}
			
			scanIndex++;
		}

		// Once the scan ends, a pending incoming message is shown once (the flag is cleared
		// first); otherwise the sound prompt starts the normal entry.
		if(hasIncomingSms)
		{
			hasIncomingSms = false;
			setState(7009);
		}
		else
		{
			setState(5);
			recordPlay();
		}
	}

	// ================================================================
	// processState: central state machine tick.
	public final void processState()
	{
		// The five game states hand the whole tick to their round handler. The menu code below
		// runs only outside them.
		if(isGameRunning())
		{
			switch(flowState)
			{
				case 4000:
					handleResultsRoute();
					break;

				case 8009:
					handleMultiplayerRound();
					break;

				case 7005:
					handleWeeklyRound();
					break;

				case 6005:
					handleDailyRound();
					break;

				case 5003:
					handleTrainingRound();
					break;
			}
		}
		else
		{
			// Outside the game states a nonzero getCoreLevel() resumes the screen, and active
			// loading or an unready panel calls stopCore before input is read.
			if(0 != getCoreLevel())
			{
				resumeGame();
			}

			if(0 < loadProgress || false == panelReady)
			{
				stopCore();
			}

			// Most message states below scroll the text and then react to isCoreItemSet(270368)
			// (the confirm side of queueTransition) or 524288 (the back side). With
			// queueTransition, -1 means that side does nothing.
			switch(flowState)
			{
				case 4:
					chooseLevel();
					break;

				case 5:
					toggleMusic();
					break;

				// First-run message when no profile exists; confirm starts creating one through
				// state 2001.
				case 6:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(2001);
					}
					break;

				// Shown after a new profile is saved; confirm goes to the main menu and back does
				// nothing.
				case 7:
					scrollMessage();
					queueTransition(8, -1);
					break;

				// This table choice must stay identical to the one in setState(8). mainMenuChoice is a
				// row of whichever table was shown, and pickRandomIndex reads column 1 of the
				// table passed here as the next state.
				case 8:
				{
					int[][] table = IdTables.mainMenu;
					if(null == portalUrl && null == communityUrl)
					{
						table = IdTables.mainMenuNoLinks;
					}
					else if(null == portalUrl)
					{
						table = IdTables.mainMenuNoPortal;
					}
					else if(null == communityUrl)
					{
						table = IdTables.mainMenuNoCommunity;
					}

					// The back key on the main menu goes to state 21, the exit notice.
					mainMenuChoice = pickRandomIndex(table, 21);
					break;
				}

				// Confirm opens the base URL and returns to the main menu; back only returns.
				case 10:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						openUrl(buildBaseUrl());
						setState(8);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(8);
					}
					break;

				case 11:
				{
					int[][] extrasTable = IdTables.extrasMenu;
					if(null == communityUrl)
					{
						extrasTable = IdTables.extrasMenuNoLink;
					}

					// Back from the extras menu goes to the play menu (19), not the main menu.
					extrasChoice = pickRandomIndex(extrasTable, 19);
					break;
				}

				case 12:
					handleOptionsInput();
					break;

				case 13:
					scrollMessage();
					queueTransition(-1, 8);
					break;

				// Exit notice: confirm enters state 1, which stops music and sets the core to
				// state 1; back returns to the main menu.
				case 21:
					scrollNotice();
					if(isCoreItemSet(270368))
					{
						setState(1);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(8);
					}
					break;

				case 18:
					scrollMessage();
					queueTransition(-1, 19);
					break;

				// Uses the same communityUrl test as setState(19), so playMenuChoice indexes the
				// table that is on screen.
				case 19:
					if(null != communityUrl)
					{
						// Back from the play menu returns to the main menu (8).
						playMenuChoice = pickRandomIndex(IdTables.playMenu, 8);
					}
					else
					{
						playMenuChoice = pickRandomIndex(IdTables.playMenuNoWeekly, 8);
					}
					break;

				case 20:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						openUrl(portalUrl);
						setState(8);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(8);
					}
					break;

				// Confirm continues the today scan. In 7009 the scan has already finished and
				// hasIncomingSms was cleared, so the next checkTodayEntry goes straight to state
				// 5.
				case 22:
				case 7009:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						checkTodayEntry();
					}
					break;

				case 1000:
					scrollMessage();
					queueTransition(-1, 1001);
					break;

				// Quote list: confirm shows the selected quote (1000), whose back key returns
				// here; back goes to the play menu.
				case 1001:
					selectedSlot = movePairSelection();
					if(isCoreItemSet(270368))
					{
						setState(1000);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(19);
					}
					break;

				// Profile list from the menu. Rows for which isListFull holds start a new profile
				// through 2001, and saveEntry later appends it. Other rows open the profile menu
				// 2009.
				case 2000:
					listIndex = moveSelectionDown();
					if(isCoreItemSet(270368))
					{
						if(isListFull(listIndex))
						{
							setState(2001);
						}
						else
						{
							setState(2009);
						}
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(8);
					}
					break;

				// Profile entry runs 2002 name, 2003 code, 2004 option, 2006 icon, 2008 color,
				// then saveEntry. Back at each step shows a message (2012..2016) whose back key
				// returns to that same step. Text steps confirm on 262144 rather than 270368.
				case 2002:
				{
					String name = inputName();
					if(isCoreItemSet(262144) && null != name && 0 < name.length())
					{
						setState(2003);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(2012);
					}
					break;
				}

				// The code must pass SaveData.isValidDate before it can be confirmed;
				// checkTodayEntry later reads it as day and month.
				case 2003:
				{
					String code = inputCode();
					if(isCoreItemSet(262144) && SaveData.isValidDate(code))
					{
						setState(2004);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(2013);
					}
					break;
				}

				// selectOption's value is stored as gender by saveEntry; gender 0 selects the "f"
				// URL flag and the first text table in buildMessage.
				case 2004:
					selectOption();
					if(isCoreItemSet(270368))
					{
						setState(2006);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(2014);
					}
					break;

				case 2006:
					selectIcon();
					if(isCoreItemSet(270368))
					{
						setState(2008);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(2015);
					}
					break;

				// Confirm on the last step saves the entry; saveEntry picks the next state itself.
				case 2008:
					selectColor();
					if(isCoreItemSet(270368))
					{
						saveEntry();
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(2016);
					}
					break;

				// Start-up chooser when several profiles exist. It has no back branch, so a
				// profile must be chosen or created.
				case 2010:
					listIndex = moveSelectionDown();
					if(isCoreItemSet(270368))
					{
						if(isListFull(listIndex))
						{
							setState(2001);
						}
						else
						{
							selectProfile(listIndex);
							setState(8);
						}
					}
					break;

				// Back from the profile menu returns to the profile list 2000.
				case 2009:
					profileMenuChoice = pickRandomIndex(IdTables.profileMenu, 2000);
					break;

				case 2014:
					scrollMessage();
					queueTransition(-1, 2004);
					break;

				case 2016:
					scrollMessage();
					queueTransition(-1, 2008);
					break;

				case 2015:
					scrollMessage();
					queueTransition(-1, 2006);
					break;

				case 2013:
					scrollMessage();
					queueTransition(-1, 2003);
					break;

				case 2012:
					scrollMessage();
					queueTransition(-1, 2002);
					break;

				// Delete confirmation for the profile at listIndex.
				case 2005:
					confirmProfileDelete();
					break;

				// Confirm opens the base URL and goes to the main menu; back returns to extras.
				case 4001:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						openUrl(buildBaseUrl());
						setState(8);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(11);
					}
					break;

				// Message after a finished Sudoku; confirm goes to the play menu.
				case 4002:
					scrollMessage();
					queueTransition(19, -1);
					break;

				// Same paused test as setState(4003), so pageChoice indexes the table that is
				// shown. Back returns to extras (11).
				case 4003:
					if(SudokuGame.paused)
					{
						pageChoice = pickRandomIndex(IdTables.sudokuMenuWithContinue, 11);
					}
					else
					{
						pageChoice = pickRandomIndex(IdTables.sudokuMenu, 11);
					}
					break;

				case 4004:
					scrollMessage();
					queueTransition(-1, 4003);
					break;

				// Training categories; back returns to the play menu.
				case 5000:
					menuIndex = pickRandomIndex(IdTables.trainingCategories, 19);
					break;

				// Game intro notice: confirm starts the countdown (5002); back shows the game
				// hints (5013), whose confirm also starts the countdown.
				case 5001:
					scrollNotice();
					if(isCoreItemSet(270368))
					{
						setState(5002);
					}
					else if(isCoreItemSet(524288))
					{
						setState(5013);
					}
					break;

				case 5002:
					tickTrainingCountdown();
					break;

				// Back returns to the training categories.
				case 5015:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(5000);
					}
					break;

				case 5004:
					finishRound();
					break;

				// Each group list picks a slot with the alternate selection input. Confirm follows
				// column 1 of the chosen row, and back returns to the training categories.
				case 5005:
					slotOne = pickStoredIndex(IdTables.groupA, 5000);
					break;

				case 5006:
					slotTwo = pickStoredIndex(IdTables.groupB, 5000);
					break;

				case 5007:
					slotThree = pickStoredIndex(IdTables.groupC, 5000);
					break;

				case 5008:
					slotFour = pickStoredIndex(IdTables.groupD, 5000);
					break;

				// Confirm goes to the training categories; back goes to the play menu.
				case 5009:
					scrollMessage();
					queueTransition(5000, 19);
					break;

				case 5013:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(5002);
					}
					break;

				// After the trophy message, confirm opens the game list of the current training
				// group.
				case 5014:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						routeTrophyChoice();
					}
					break;

				// Daily run, one round: 6009 intro, 6004 load and countdown, 6005 play, repeated
				// four times. Then come 6002 summary, 6001 stats and 6006 message, and the run
				// ends in the play menu.
				case 6004:
					tickDailyCountdown();
					break;

				case 6006:
					continueFromMenu();
					break;

				// Confirm starts the daily run at the first intro; back returns to the daily menu.
				case 6007:
					scrollMessage();
					queueTransition(6009, 6000);
					break;

				case 6008:
					scrollMessage();
					queueTransition(-1, 6000);
					break;

				// Confirm goes to the countdown (6004); back shows the hints (6010), whose confirm
				// also goes to 6004.
				case 6009:
					scrollNotice();
					if(isCoreItemSet(270368))
					{
						setState(6004);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(6010);
					}
					break;

				case 6010:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(6004);
					}
					break;

				// Back returns to the daily menu.
				case 6003:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(6000);
					}
					break;

				// Daily summary waits for confirm, then shows the stats page 6001.
				case 6002:
					confirmBack();
					break;

				case 6001:
					startCountdown();
					break;

				// On the same day, with dailyReplayAllowed false, the menu uses dailyMenuDone.
				// This must match setState(6000) so dailyChoice indexes the table on screen.
				case 6000:
					if(getCurrentProfile().isSameDay())
					{
						if(dailyReplayAllowed)
						{
							dailyChoice = pickRandomIndex(IdTables.dailyMenu, 19);
						}
						else
						{
							dailyChoice = pickRandomIndex(IdTables.dailyMenuDone, 19);
						}
					}
					else
					{
						dailyChoice = pickRandomIndex(IdTables.dailyMenu, 19);
					}

					break;

				case 7007:
					scrollMessage();
					queueTransition(-1, 7000);
					break;

				// Weekly result prompt. Confirm builds the request URL, turns on message listening
				// when messaging is enabled, saves, and opens the URL.
				case 7008:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						// The query adds the week value from WeekTable and "f" for gender 0, "m"
						// for any other gender.
						String entry2 = buildRequestUrl(score);
						String urlEntry = new StringBuffer().append(entry2).append("&ex=").append(WeekTable.currentWeekValue()).append("&w=").append(0 == getCurrentProfile().gender ? "f" : "m").toString();
						// smsResultsOn is set first because setSmsListening is given its value.
						if(smsEnabled)
						{
							smsResultsOn = true;
							setSmsListening(smsResultsOn);
						}

						// Saved before openUrl so the listening flag is stored even if the
						// platform leaves the app to open the link.
						saveGame();
						openUrl(urlEntry);
						setState(8);
					}
					else if(isCoreItemSet(524288))
					{
						setState(7000);
					}
					break;

				// Weekly run mirrors the daily one: 7010 intro, 7004 load and countdown, 7005
				// play, four rounds, then 7006 and 7008.
				case 7004:
					tickWeeklyCountdown();
					break;

				case 7006:
					confirmInput();
					break;

				// Message history list; only back does anything and returns to the weekly menu.
				case 7002:
					historyIndex = moveHistorySelection();
					queueTransition(-1, 7000);
					break;

				// Hints screen; confirm goes to the countdown.
				case 7011:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(7004);
					}
					break;

				// Confirm starts the weekly run at its first intro; back returns to the weekly
				// menu.
				case 7001:
					scrollMessage();
					queueTransition(7010, 7000);
					break;

				case 7003:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(7000);
					}
					break;

				// Confirm goes to the countdown; back shows the hints 7011.
				case 7010:
					scrollNotice();
					if(isCoreItemSet(270368))
					{
						setState(7004);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(7011);
					}
					break;

				// With isTimestampCurrent true and weeklyReplayAllowed false, the selection reads
				// weeklyMenuPlayed.
				case 7000:
					if(getCurrentProfile().isTimestampCurrent())
					{
						if(weeklyReplayAllowed)
						{
							weeklyChoice = pickRandomIndex(IdTables.weeklyMenu, 19);
						}
						else
						{
							weeklyChoice = pickRandomIndex(IdTables.weeklyMenuPlayed, 19);
						}
					}
					else
					{
						weeklyChoice = pickRandomIndex(IdTables.weeklyMenu, 19);
					}

					break;

				// Back returns to the multiplayer menu.
				case 8003:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(8000);
					}
					break;

				case 8014:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(8002);
					}
					break;

				case 8019:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(8002);
					}
					break;

				// Versus result screen; see handleDialogResult.
				case 8011:
					handleDialogResult();
					break;

				// Back from the second multiplayer menu goes to the multiplayer menu 8000.
				case 8002:
					secondMultiplayerChoice = pickRandomIndex(IdTables.secondMultiplayerMenu, 8000);
					break;

				case 8012:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(8002);
					}
					break;

				// Confirm follows column 1 of the category row. Back goes to 8000 for the
				// two-player row (target 8001) and to 8016 for any other row.
				case 8018:
					if(IdTables.multiplayerMenu[multiplayerChoice][1] == 8001)
					{
						multiplayerGroup = pickRandomIndex(IdTables.multiplayerCategories, 8000);
					}
					else
					{
						multiplayerGroup = pickRandomIndex(IdTables.multiplayerCategories, 8016);
					}

					break;

				case 8017:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(8002);
					}
					break;

				// Confirm opens the category list 8018; back returns to the second multiplayer
				// menu.
				case 8016:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(8018);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(8002);
					}
					break;

				// Same keyHeld test as setState(8000), so multiplayerChoice indexes the table on
				// screen. Back returns to the play menu.
				case 8000:
					if(keyHeld)
					{
						multiplayerChoice = pickRandomIndex(IdTables.multiplayerMenu, 19);
					}
					else
					{
						multiplayerChoice = pickRandomIndex(IdTables.multiplayerMenuAlt, 19);
					}

					break;

				// Confirm opens the category list; back returns to the multiplayer menu.
				case 8001:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						setState(8018);
					}
					else
					if(isCoreItemSet(524288))
					{
						setState(8000);
					}
					break;

				case 8013:
					scrollMessage();
					if(isCoreItemSet(524288))
					{
						setState(8002);
					}
					break;

				// Shown after player one; confirm starts the countdown for player two.
				case 8010:
					scrollMessage();
					queueTransition(8008, -1);
					break;

				// Multiplayer group lists share slotOne..slotFour with training. Back returns to
				// the category list.
				case 8004:
					slotOne = pickStoredIndex(IdTables.eventGroupA, 8018);
					break;

				case 8005:
					slotTwo = pickStoredIndex(IdTables.eventGroupB, 8018);
					break;

				case 8006:
					slotThree = pickStoredIndex(IdTables.eventGroupC, 8018);
					break;

				case 8007:
					slotFour = pickStoredIndex(IdTables.eventGroupD, 8018);
					break;

				// Countdown before a multiplayer round, leading to 8009.
				case 8008:
					tickMultiplayerCountdown();
					break;

				case 8009:
					handleMultiplayerRound();
					break;

				// Confirm returns without any state change; only back leaves this state.
				case 8015:
					resultChoice = moveSelectionFourth();
					if(isCoreItemSet(270368))
					{
						return;
					}

					if(isCoreItemSet(524288))
					{
						setState(8002);
					}
					break;

				// Demo limit screen: confirm opens demoUrl when one is set, and back stops music
				// and quits the app.
				case 9000:
					scrollMessage();
					if(isCoreItemSet(270368))
					{
						if(null != demoUrl)
						{
							openUrl(demoUrl);
							setState(8);
						}
					}
					else
					if(isCoreItemSet(524288))
					{
						stopMusic();
						GameScreen.quitApp();
					}
					break;
			}
		}
	}

	// Always returns null; used as the choice list for state 8015.
	private String[] getNoStrings()
	{
		return null;
	}

	// Helper: reads the menu selection, then follows the chosen row's target
	// state on confirm or the given back state; returns the selection.
	private int pickRandomIndex(int[][] array, int state)
	{
		// array must have a row at idx, with column 1 holding the state entered on confirm. For
		// example, idx 2 with array[2][1] == 5000 enters state 5000 on confirm.
		int idx = moveSelectionFourth();
		queueTransition(array[idx][1], state);
		return idx;
	}

	// Helper: same as pickRandomIndex but with the alternate selection input.
	private int pickStoredIndex(int[][] array, int state)
	{
		int v1 = moveSelectionAlt();
		queueTransition(array[v1][1], state);
		return v1;
	}

	// Helper: advance to success or fallback state based on soft key.
	private void queueTransition(int confirmState, int backState)
	{
		// Confirm is tested first, so it wins when both bits are set. A -1 on either side disables
		// that key.
		if(-1 != confirmState && isCoreItemSet(270368))
		{
			setState(confirmState);
		}
		else if(-1 != backState && isCoreItemSet(524288))
		{
			setState(backState);
		}
	}

	// Helper: states in which a minigame or the title scene is running.
	private boolean isGameRunning()
	{
		return 5003 == flowState || 6005 == flowState || 7005 == flowState || 8009 == flowState || 4000 == flowState;
	}

	// Helper: states that draw the common background.
	private boolean drawsCommonBackground()
	{
		// Notice, countdown, summary and versus states are left out here, so paint skips
		// drawBackground for them.
		return (false == isGameRunning() && 21 != flowState && 6002 != flowState && 5004 != flowState && 7006 != flowState && 7010 != flowState && 7004 != flowState && 5001 != flowState && 6009 != flowState && 5002 != flowState && 6004 != flowState && 8011 != flowState && 8008 != flowState);
	}

	// Menus: the title with its transition, then the choices.
	private void paintOptions(Graphics g)
	{
		drawTitleScreen(g);
		drawChoicesFull(g);
	}

	// ================================================================
	// paint: main draw dispatcher.
	public final void paint(Graphics g)
	{
		// While loading, only the bar is drawn. The return also skips drawHighlights.
		if(0 < loadProgress)
		{
			drawProgressBar(g, screenHeight - 50, loadProgress, progressMax);
			return;
		}
		else if(isGameRunning())
		{
			switch(flowState)
			{
				case 4000:
					// The board covers only part of the screen: the rest is cleared first.
					drawBackground(g);
					paintGame(g);
					break;
				case 5003:
				case 6005:
				case 7005:
				case 8009:
					// In these states currentGame must be non-null. The pause menu is drawn over
					// the game while it is paused. The exercises draw on the cleared background.
					drawBackground(g);
					currentGame.paint(g);
					if(currentGame.paused)
					{
						drawChoices(g, false);
					}

					break;
			}
		}
		else
		{
			// loadProgress is already 0 or less here, since a positive value returned above.
			if(drawsCommonBackground())
			{
				if(loadProgress <= 0)
				{
					drawBackground(g);
				}
			}

			switch(flowState)
			{
				case 4:
					paintOptions(g);
					break;

				case 5: case 6: case 7: case 10: case 13: case 18:
				case 20: case 22: case 1000: case 2012: case 2013: case 2014:
				case 2015: case 2016: case 4001: case 4002: case 4004:
				case 5009: case 5013: case 5014: case 5015: case 6003:
				case 6006: case 6007: case 6008: case 6010: case 7001:
				case 7003: case 7007: case 7008: case 7009: case 7011:
				case 8001: case 8003: case 8010: case 8012: case 8013:
				case 8014: case 8016: case 8017: case 8019: case 9000:
					drawTitleScreen(g);
					drawMessageScreen(g);
					break;

				case 8: case 11: case 19: case 2009: case 4003: case 5000:
				case 6000: case 7000: case 8000: case 8002: case 8015:
				case 8018:
					paintOptions(g);
					break;

				case 12:
					paintCompletion(g);
					break;

				case 21: case 5001: case 6009: case 7010:
					drawNoticeBox(g);
					break;

				case 1001:
					drawPairList(g);
					break;

				case 2000: case 2010:
					drawItemList(g);
					break;

				case 2002:
					drawNameEntry(g);
					break;

				case 2003:
					drawCodeEntry(g);
					break;

				case 2004:
					drawOptionEntry(g);
					break;

				case 2005:
					drawDetail(g, listIndex);
					break;

				case 2006:
					drawIconEntry(g);
					break;

				case 2008:
					drawColorEntry(g);
					break;

				case 5002: case 6004: case 7004: case 8008:
					paintCountdown(g);
					break;

				case 5004:
					paintRecord(g);
					break;

				case 5005: case 5006: case 5007: case 5008:
				case 8004: case 8005: case 8006: case 8007:
					drawValueList(g);
					break;

				case 6001:
					paintStats(g);
					break;

				case 6002:
					paintDailySummary(g);
					break;

				case 7002:
					drawHistory(g);
					break;

				case 7006:
					paintWeeklySummary(g);
					break;

				case 8011:
					paintVersus(g);
					break;
			}
		}

		// Highlights go last so they sit on top of every screen.
		drawHighlights(g);
	}

	public final void pause()
	{
		pauseGame(false);
	}

	public final void pauseGame(boolean keepMusic)
	{
		// A second call does nothing, so the game is never paused twice and the pause menu is not
		// rebuilt.
		if(paused)
		{
			return;
		}

		paused = true;
		// keepMusic lets a caller pause the flow without stopping the track.
		if(false == keepMusic)
		{
			stopMusic();
		}

		// Only game states get a pause menu. Elsewhere only the flag and the music change, and the
		// round handlers read the menu while paused is set.
		if(isGameRunning())
		{
			if(null != currentGame)
			{
				currentGame.pause();
				// The pause menu lists pauseMenu. The result handlers read column 1 of the
				// chosen row: 3000 resumes, 3001 leaves the game.
				setHighlights(262140, 262141);
				setLinesByKey(64, IdTables.pauseMenu, 0);
			}
			else
			if(null != titleScene)
			{
				titleScene.suspend();
				setHighlights(262140, 262141);
				setLinesByKey(64, IdTables.pauseMenu, 0);
			}
		}
	}

	public final void resumeGame()
	{
		// Returns at once unless paused, so repeated resumes are harmless.
		if(false == paused)
		{
			return;
		}

		paused = false;
		resumeMusic();
		// The game or Sudoku scene is resumed only in a game state, matching pauseGame.
		if(isGameRunning())
		{
			if(null != currentGame)
			{
				currentGame.resume();
			}
			else
			if(null != titleScene)
			{
				titleScene.resume();
			}
		}
	}

	// ================================================================
	// setState: enter state. Loads screen data and configures layout.
	public final void setState(int state)
	{
		// Every entry stops the core and clears both highlights, and each case then sets its own
		// highlights.
		stopCore();
		setHighlights(-1, -1);
		// Set before the switch so nested setState calls (2001 and 2011 both enter 2002) leave the
		// final state in flowState.
		flowState = state;
		switch(state)
		{
			// State 0 returns before any screen is set up.
			case 0:
				flowState = state;
				return;

			// Stops music and hands state 1 to the core, which is reached from the exit notice.
			case 1:
				stopMusic();
				gameCore.setState(1);
				break;

			// Language list starts on the first language. setMusicTrack(-1) plays nothing.
			case 4:
				setMusicTrack(-1);
				languageChoice = 0;
				setLines(null, langNames, languageChoice);
				setHighlights(262140, -1);
				break;

			// Sound prompt; processState state 5 waits here for the sound choice.
			case 5:
				setMusicTrack(-1);
				showSoundPrompt();
				resetTitle();
				break;

			case 6:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showMessageKeys(0, 196607);
				break;

			case 7:
				setMusicTrack(0);
				selectProfile(listIndex);
				setHighlights(262140, -1);
				showMessageKeys(0, 196608);
				break;

			case 8:
			{
				setMusicTrack(0);
				setHighlights(262140, 262142);
				int[][] table = IdTables.mainMenu;
				if(null == portalUrl && null == communityUrl)
				{
					table = IdTables.mainMenuNoLinks;
				}
				else if(null == portalUrl)
				{
					table = IdTables.mainMenuNoPortal;
				}
				else if(null == communityUrl)
				{
					table = IdTables.mainMenuNoCommunity;
				}

				setLinesByKey(7, table, mainMenuChoice);
				break;
			}

			case 10:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessage(getText(10), linkText);
				break;

			case 11:
			{
				setMusicTrack(0);
				setHighlights(262140, 262141);
				int[][] extrasTable = IdTables.extrasMenu;
				if(null == communityUrl)
				{
					extrasTable = IdTables.extrasMenuNoLink;
				}

				setLinesByKey(19, extrasTable, extrasChoice);
				break;
			}

			case 12:
				setMusicTrack(0);
				setHighlights(262146, 262141);
				createButtons();
				break;

			case 13:
			{
				setMusicTrack(0);
				setHighlights(-1, 262141);
				// Help text: the first line has <DEMO> replaced by "Demo " or by nothing, and the
				// remaining lines of texts[5] follow with "|" separators.
				String helpText = BitmapFont.replaceFirst(hasDemoMessage ? "Demo " : "", "<DEMO>", texts[5][0]);
				for(int i = 1; i < texts[5].length; i++)
				{
					helpText = new StringBuffer().append(helpText).append("|").append(texts[5][i]).toString();
				}

				GameScreen.getMidlet();
				String version = "MIDlet-Version";
				// replacePercent puts the MIDlet-Version application property into the help text.
				String message = BitmapFont.replacePercent(WrapperMIDlet.getInstance().handleGetAppProperty(version), helpText);
				showMessage(getText(13), message);
				break;
			}

			case 18:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(0, 196608);
				break;

			case 19:
				// Both win counters restart whenever the play menu opens.
				winCounts[1] = 0;
				winCounts[0] = 0;
				setMusicTrack(0);
				setHighlights(262140, 262141);
				if(null != communityUrl)
				{
					setLinesByKey(8, IdTables.playMenu, playMenuChoice);
				}
				else
				{
					setLinesByKey(8, IdTables.playMenuNoWeekly, playMenuChoice);
				}
				break;

			case 20:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessage(getText(11), infoText);
				break;

			case 21:
				setMusicTrack(0);
				setHighlights(262144, 262145);
				showNotice(getText(14), getText(196606));
				break;

			case 22:
			{
				setHighlights(262140, -1);
				String today = getText(0);
				String dialogTextToday = getText(196609);
				// setState(22) runs before checkTodayEntry increments scanIndex, so scanIndex
				// still points at the matching profile here.
				showMessage(today, BitmapFont.replaceFirst(getProfile(scanIndex).playerName, "<profile name>", dialogTextToday));
				break;
			}

			case 1000:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessage(getQuoteTitle(selectedSlot), getQuoteText(selectedSlot));
				break;

			case 1001:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setPairs(getText(20), getMenuItems(), selectedSlot);
				break;

			case 2000:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				// listIndex is passed as the start row, then reset; processState overwrites it
				// with the selection on the next tick.
				setItems(getText(9), getProfileNames(), getProfileScores(), listIndex);
				listIndex = 0;
				break;

			case 2001:
				setMusicTrack(0);
				// New entry: the input fields are cleared before the name step.
				resetNameInput();
				setState(2002);
				break;

			case 2002:
			{
				setMusicTrack(0);
				// The left key is offered only once a name has been typed.
				String nameInput = inputName();
				if(null != nameInput && 0 < nameInput.length())
				{
					setHighlights(262140, 262153);
				}
				else
				{
					setHighlights(-1, 262153);
				}

				break;
			}

			case 2003:
			{
				setMusicTrack(0);
				String code;
				// The left key is offered only for a code that passes SaveData.isValidDate.
				if(SaveData.isValidDate(code = inputCode()))
				{
					setHighlights(262140, 262153);
				}
				else
				{
					setHighlights(-1, 262153);
				}

				break;
			}

			case 2004:
				setMusicTrack(0);
				setHighlights(262140, 262153);
				break;

			case 2005:
				setMusicTrack(0);
				setHighlights(262144, 262145);
				showDefaultMessage();
				break;

			case 2006:
				setMusicTrack(0);
				setHighlights(262140, 262153);
				break;

			case 2008:
				setMusicTrack(0);
				setHighlights(262140, 262153);
				break;

			case 2009:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedLines(getProfile(listIndex).playerName, IdTables.profileMenu, profileMenuChoice);
				break;

			case 2010:
				setMusicTrack(0);
				setHighlights(262140, -1);
				setItems(getText(9), getProfileNames(), getProfileScores(), listIndex);
				listIndex = 0;
				break;

			case 2011:
				setMusicTrack(0);
				// Edit: the chosen profile's data is loaded into the inputs before the name step.
				loadProfileInput(listIndex);
				setState(2002);
				break;

			// Error messages 2012..2016 each pair a title key with a text key, one step apart.
			case 2012:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(65535, 65555);
				break;

			case 2013:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(65536, 65556);
				break;

			case 2014:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(65537, 65557);
				break;

			case 2015:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(65538, 65558);
				break;

			case 2016:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(65539, 65559);
				break;

			case 4000:
			{
				setMusicTrack(0);
				// The progress bar is pushed at 10, 40 and 100 while the scene is built.
				loadProgress = 10;
				pushProgress();
				titleScene = new SudokuGame(this);
				loadProgress = 40;
				pushProgress();
				// The index is one higher when SudokuGame.paused is false. State 4003 picks
				// pageChoice from sudokuMenu in that case and from sudokuMenuWithContinue otherwise.
				int sudokuMode = this.pageChoice;
				if(false == SudokuGame.paused)
				{
					sudokuMode++;
				}

				titleScene.startGame(screenWidth, screenHeight, sudokuMode, largeFont, smallFont);
				loadProgress = 100;
				pushProgress();
				try
				{
					// Holds the full bar on screen for 100 ms before it is cleared.
					Thread.sleep(100L);
				}
				catch(Exception _ex) { }
				loadProgress = 0;
				break;
			}

			case 4001:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessageKeys(59, 393251);
				break;

			case 4002:
				setHighlights(262140, -1);
				// Math.abs of a remainder in -4..4 gives 0..4, so one of five texts from 196610 to
				// 196614 appears.
				showMessageKeys(58, Math.abs(random.nextInt() % 5) + 196610);
				break;

			case 4003:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				if(SudokuGame.paused)
				{
					setLinesByKey(58, IdTables.sudokuMenuWithContinue, pageChoice);
				}
				else
				{
					setLinesByKey(58, IdTables.sudokuMenu, pageChoice);
				}

				break;

			case 4004:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(58, 393250);
				break;

			case 5000:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setLinesByKey(15, IdTables.trainingCategories, menuIndex);
				break;

			case 5001:
				setMusicTrack(0);
				setHighlights(262140, 262153);
				playSelected();
				break;

			case 5002:
				setMusicTrack(-1);
				setHighlights(-1, -1);
				startRoundTimer();
				// Handed to tickTrainingCountdown, which counts 29 down to 0 before entering state 5003.
				countdown = 29;
				break;

			case 5003:
				setHighlights(-1, 262143);
				// Fresh seed per training round; startRound hands it to the game.
				randomSeed = Math.abs((int)(0xfffffffL & System.currentTimeMillis()));
				startRound(menuIndex);
				break;

			case 5004:
				setMusicTrack(0);
				setHighlights(262140, -1);
				recordRound();
				break;

			case 5005:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(22, IdTables.groupA, getProfileValues(menuIndex), slotOne);
				break;

			case 5006:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(23, IdTables.groupB, getProfileValues(menuIndex), slotTwo);
				break;

			case 5007:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(24, IdTables.groupC, getProfileValues(menuIndex), slotThree);
				break;

			case 5008:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(25, IdTables.groupD, getProfileValues(menuIndex), slotFour);
				break;

			case 5009:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessageKeys(15, 589815);
				break;

			case 5013:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showRecordOrEntry();
				break;

			case 5014:
			{
				setMusicTrack(0);
				setHighlights(262140, -1);
				int textKey = 0;
				// finishRound enters 5014 only with a score of at least 300, so textKey stays 0
				// only for lower scores. For example, 650 gives 524345.
				if(800 <= score)
				{
					textKey = 524344;
				}
				else if(500 <= score)
				{
					textKey = 524345;
				}
				else if(300 <= score)
				{
					textKey = 524346;
				}

				showMessageKeys(15, textKey);
				break;
			}

			case 5015:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(15, 589816);
				break;

			case 6000:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				if(getCurrentProfile().isSameDay())
				{
					if(dailyReplayAllowed)
					{
						setLinesByKey(16, IdTables.dailyMenu, dailyChoice);
					}
					else
					{
						setLinesByKey(16, IdTables.dailyMenuDone, dailyChoice);
					}
				}
				else
				{
					setLinesByKey(16, IdTables.dailyMenu, dailyChoice);
				}
				break;

			case 6001:
				setMusicTrack(0);
				setHighlights(262140, -1);
				break;

			case 6002:
				setMusicTrack(0);
				setHighlights(262140, -1);
				submitScore();
				break;

			case 6003:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(16, 655352);
				break;

			case 6004:
				setMusicTrack(-1);
				setHighlights(-1, -1);
				// Loads the game for the current daily turn and increments dailyTurn before the
				// countdown.
				loadDailyGame();
				countdown = 29;
				break;

			case 6005:
				setHighlights(-1, 262143);
				randomSeed = Math.abs((int)(0xfffffffL & System.currentTimeMillis()));
				// loadDailyGame has already incremented dailyTurn after loading, so subtracting
				// one gives the group that was just loaded.
				startRound(dailyTurn - 1);
				break;

			case 6006:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showMessage(getText(16), buildMessage(getCurrentProfile().peekHistory(), getCurrentProfile().gender));
				break;

			case 6007:
				// A new daily run starts with no rounds played and a zero total.
				dailyTurn = 0;
				score = 0;
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessageKeys(16, 655350);
				break;

			case 6008:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(16, 655351);
				break;

			case 6009:
				setMusicTrack(0);
				setHighlights(262140, 262153);
				showDailyIntro();
				break;

			case 6010:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showDailyHints();
				break;

			case 7000:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setLinesByKey(17, IdTables.weeklyMenu, weeklyChoice);
				break;

			case 7001:
				weeklyTurn = 0;
				score = 0;
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessageKeys(17, 786420);
				break;

			case 7002:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				historyIndex = 0;
				setSmsHistory(getText(30), historyIndex);
				break;

			case 7003:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(17, 786422);
				break;

			case 7004:
				setMusicTrack(-1);
				setHighlights(-1, -1);
				// Loads the week's game for the current weekly turn and increments weeklyTurn
				// before the countdown.
				finishTimedRound();
				countdown = 29;
				break;

			case 7005:
				setHighlights(-1, 262143);
				randomSeed = Math.abs((int)(0xfffffffL & System.currentTimeMillis()));
				// Same offset as state 6005: finishTimedRound increments weeklyTurn after loading.
				startRound(weeklyTurn - 1);
				break;

			case 7006:
				setMusicTrack(0);
				setHighlights(262140, -1);
				recordWeeklyScore();
				break;

			case 7007:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(17, 786421);
				break;

			case 7008:
				setMusicTrack(0);
				setHighlights(262140, 262145);
				showMessageKeys(17, 393252);
				break;

			case 7009:
			{
				setHighlights(262140, -1);
				String title = getText(524280);
				String profileText = getText(524283);
				String text;
				try
				{
					// The incoming message is split into at least two parts: parts[0] picks the
					// title and parts[1] is the text.
					String[] parts = parseRecord(incomingSms);
					// Values other than 0, 1 and 2 keep the default title.
					switch(Integer.valueOf(parts[0]))
					{
						case 0:
							title = getText(524280);
							break;

						case 1:
							title = getText(524281);
							break;

						case 2:
							title = getText(524282);
							break;
					}

					// profileText has <profile name> replaced by parts[1]; then <trophy> in that
					// text is replaced by the title.
					text = BitmapFont.replaceFirst(title, "<trophy>", BitmapFont.replaceFirst(parts[1], "<profile name>", profileText));
					saveGame();
				}
				catch(Exception e)
				{
					// Any failure, such as a non-number in parts[0] or too few parts, shows the
					// exception text instead.
					text = e.toString();
				}

				showMessage(title, text);
				break;
			}

			case 7010:
				setMusicTrack(0);
				setHighlights(262140, 262153);
				showWeeklyIntro();
				break;

			case 7011:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showWeeklyHints();
				break;

			case 8000:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				if(keyHeld)
				{
					setLinesByKey(18, IdTables.multiplayerMenu, multiplayerChoice);
				}
				else
				{
					setLinesByKey(18, IdTables.multiplayerMenuAlt, multiplayerChoice);
				}

				break;

			case 8001:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessageKeys(32, 720897);
				break;

			case 8002:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				winCounts[1] = 0;
				winCounts[0] = 0;
				setLinesByKey(33, IdTables.secondMultiplayerMenu, secondMultiplayerChoice);
				break;

			case 8003:
			{
				setMusicTrack(0);
				setHighlights(-1, 262141);
				String levelTimeTextLose = getText(720885);
				showMessage(getText(18), levelTimeTextLose);
				break;
			}

			case 8004:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(22, IdTables.eventGroupA, getProfileValues(multiplayerGroup), slotOne);
				break;

			case 8005:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(23, IdTables.eventGroupB, getProfileValues(multiplayerGroup), slotTwo);
				break;

			case 8006:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(24, IdTables.eventGroupC, getProfileValues(multiplayerGroup), slotThree);
				break;

			case 8007:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setRatedItems(25, IdTables.eventGroupD, getProfileValues(multiplayerGroup), slotFour);
				break;

			case 8008:
				setMusicTrack(-1);
				// State 8008 is not a game state, so resumeGame only clears paused and resumes
				// music here.
				resumeGame();
				setHighlights(-1, -1);
				countdown = 29;
				restoreChoiceState();
				// A multiplayerMenu row targeting 8002 switches on the game's marker.
				if(IdTables.multiplayerMenu[multiplayerChoice][1] == 8002)
				{
					currentGame.showMarker = true;
				}

				// Counts entries into 8008 since 8018 reset it to 0. handleMultiplayerRound stores the
				// first run of a two-player round in playerScores[0] (attemptCount 1) and later
				// runs in playerScores[1].
				attemptCount++;
				break;

			case 8009:
				setHighlights(-1, 262143);
				startRound(multiplayerGroup);
				break;

			case 8010:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showMessageKeys(32, 720899);
				break;

			case 8011:
				setMusicTrack(0);
				setHighlights(262140, -1);
				recordPlayTotals();
				break;

			case 8012:
				// 8012 and 8013 return with no screen setup, after the highlights were cleared
				// above.
				return;

			case 8013:
				return;

			case 8014:
				setMusicTrack(0);
				setHighlights(262140, -1);
				showMessageKeys(720894, 720895);
				break;

			case 8015:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setLines(getText(720893), getNoStrings(), resultChoice);
				break;

			case 8016:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				showMessageKeys(720889, 720897);
				break;

			case 8017:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(720890, 720898);
				break;

			case 8018:
				setMusicTrack(0);
				setHighlights(262140, 262141);
				setLinesByKey(18, IdTables.multiplayerCategories, multiplayerGroup);
				randomSeed = Math.abs((int)(0xfffffffL & System.currentTimeMillis()));
				// attemptCount restarts for each round picked here, so handleMultiplayerRound's
				// first-player test sees 1 on the first run.
				attemptCount = 0;
				break;

			case 8019:
				setMusicTrack(0);
				setHighlights(-1, 262141);
				showMessageKeys(33, 720904);
				break;

			case 9000:
				// The left highlight depends on portalUrl; the right one is shown either way.
				showMessage("DEMO", demoMessage);
				if(null != portalUrl)
				{
					setHighlights(262140, 262142);
				}
				else
				{
					setHighlights(-1, 262142);
				}

				break;
		}
	}

	// ================================================================
	// Helper methods.

	private void chooseLevel()
	{
		// languageChoice is 0-based and langIndex 1-based, so row 0 gives langIndex 1.
		languageChoice = moveSelectionDown();
		if(isCoreItemSet(270368))
		{
			GameScreen2.langIndex = 1 + languageChoice;
			selectLanguage();
			// Texts are reloaded in the new language before the today scan shows any message.
			loadTexts();
			checkTodayEntry();
		}
	}

	private void showSoundPrompt()
	{
		showMessage(getText(1), getText(196605));
		stopMusic();
		setMusicTrack(-1);
	}

	// ================================================================
	// routeAfterMenu: routes after confirming menu selection.
	// In demo mode after more than three plays it goes to the demo screen,
	// otherwise it continues with the stored profiles.
	private void routeAfterMenu(boolean demo)
	{
		if(demo && 3 < playCount)
		{
			setState(9000);
		}
		else if(null != profiles && 0 != profiles.size())
		{
			// A single profile is selected automatically and skips the chooser.
			if(1 == profiles.size())
			{
				listIndex = 0;
				selectProfile(listIndex);
				setState(8);
			}
			else
			{
				setState(2010);
			}
		}
		else
		{
			setState(6);
		}
	}

	private void toggleMusic()
	{
		// Confirm turns sound on and back turns it off; both then continue with routeAfterMenu.
		if(isCoreItemSet(270368))
		{
			// Set before setVolume and setMusicTrack, both of which do nothing while soundOn is
			// false. A volume of 0 or less is raised to 3.
			soundOn = true;
			if(volume <= 0)
			{
				volume = 3;
			}

			setVolume(volume);
			setMusicTrack(0);
			routeAfterMenu(hasDemoMessage);
		}
		else
		if(isCoreItemSet(524288))
		{
			soundOn = false;
			volume = 0;
			setVolume(volume);
			routeAfterMenu(hasDemoMessage);
		}
	}

	// startCountdown: set state 6006 if confirm pressed.
	private void startCountdown()
	{
		if(isCoreItemSet(270368))
		{
			setState(6006);
		}
	}

	// paintStats: profile page with the score history graph.
	private void paintStats(Graphics g)
	{
		// Draws the gray bar left of the graph before the panel frame, then the labels, the graph
		// and the rating lines on top.
		int x = getMainPanelLayout(0);
		int y = getMainPanelLayout(1);
		g.setColor(9211020);
		g.fillRect(x + 3, y + 9, 45, getMainPanelLayout(3) - 18);
		g.setColor(5526612);
		g.fillRect(x + 48, y + 9, 2, getMainPanelLayout(3) - 18);
		drawMainPanel(g, x, y, false);
		if(false == compactLayout)
		{
			largeFont.drawString(g, getText(27), screenWidth / 2, y - 2, 33);
		}

		smallFont.setPageIndex(1);
		smallFont.drawString(g, getCurrentProfile().playerName, x + 15, y + 9, 6);
		drawStars(g, 0, getCurrentProfile().peekHistory(), x + 95, y + 140);
		for(int i = 0; i < ScaleLabels.totals.length; i++)
		{
			largeFont.drawString(g, ScaleLabels.totals[i], x + 12, y + 25 + 23 * i, 20);
			g.drawImage(images[19], x + 12 + 34, y + 25 + 23 * i + 7, 20);
		}

		// Up to 30 history values, scaled to a graph 84 pixels high for 4000 points.
		int count = Math.min(30, getCurrentProfile().historyCount);
		int left = x + 40 + 13;
		// -1 means no earlier point yet, so no line is drawn to the first point.
		int prevX = -1;
		int prevY = -1;
		for(int i = 0; i < count; i++)
		{
			short value = getCurrentProfile().history[i];
			// Points are spread over 70 pixels in thousandths to keep precision. For example, with
			// count 4 each step is 70000 / 5 = 14000, so i = 0 gives x + 14 from left and i = 3
			// gives 56.
			int pointX = left + 70000 / (1 + count) * (i + 1) / 1000;
			// The graph base is y + 114. A value of 2000 rises 42 pixels, 4000 reaches y + 30, and
			// values of 0 or less sit on the base.
			int pointY = (y + 30) + 84 - (value <= 0 ? 0 : value * 84 / 4000);
			if(0 <= prevX && 0 <= prevY)
			{
				g.setColor(16739328);
				// Two lines one pixel apart give a two-pixel-thick stroke.
				g.drawLine(prevX + 1, prevY + 1, pointX + 1, pointY + 1);
				g.drawLine(prevX + 1, prevY + 2, pointX + 1, pointY + 2);
			}

			prevX = pointX;
			prevY = pointY;
		}

		// The point markers are drawn in a second pass so they sit on top of every line.
		int markLeft = x + 40 + 13;
		for(int i = 0; i < count; i++)
		{
			short value = getCurrentProfile().history[i];
			int pointX = markLeft + 70000 / (1 + count) * (i + 1) / 1000;
			int pointY = (y + 30) + 84 - (value <= 0 ? 0 : value * 84 / 4000);
			g.drawImage(images[19], pointX - 1, pointY - 1, 20);
			// Only the newest point gets its value printed above it.
			if(count - 1 == i)
			{
				largeFont.drawString(g, String.valueOf(value), pointX, pointY, 33);
			}
		}

		smallFont.setPageIndex(1);
		String rankText = getRatingText(getCurrentProfile().peekHistory(), getCurrentProfile().gender);
		// The rating is shortened to the panel width minus 10 when it does not fit.
		if(getMainPanelLayout(2) < smallFont.getStringWidth(rankText))
		{
			rankText = smallFont.ellipsize(getRatingText(getCurrentProfile().peekHistory(), getCurrentProfile().gender), getMainPanelLayout(2) - 10);
		}

		smallFont.drawString(g, rankText, x + 15, y + 130, 20);
		smallFont.drawString(g, new StringBuffer().append(getText(72)).append(" ").append(getCurrentProfile().peekHistory()).toString(), x + 15, y + 130 + smallFont.getLineHeight(), 20);
	}

	// recordPlayTotals: counts a win for the player with the higher score
	// and shows both scores on the meters.
	private void recordPlayTotals()
	{
		if(playerScores[0] < playerScores[1])
		{
			winCounts[1]++;
		}

		if(playerScores[1] < playerScores[0])
		{
			winCounts[0]++;
		}

		// Both scores are shown against a maximum of 1000, one per meter sprite.
		updateProgressFromScore(playerScores[0], 1000, playerScores[1], 1000);
	}

	// ================================================================
	// Paint helper methods.

	private void paintVersus(Graphics g)
	{
		int x = getMainPanelLayout(0);
		int y = getMainPanelLayout(1);
		drawMainPanel(g, x, y, false);
		
		if(false == compactLayout)
		{
			largeFont.drawString(g, getText(720902), screenWidth / 2, y - 2, 33);
		}

		smallFont.setPageIndex(1);
		// Headers are the same text followed by " 1" and " 2" above each player's column.
		smallFont.drawString(g, new StringBuffer().append(getText(720900)).append(" 1").toString(), x + 25, y + 9, 6);
		smallFont.drawString(g, new StringBuffer().append(getText(720900)).append(" 2").toString(), x + 110, y + 9, 10);
		drawPanel(g, ScaleLabels.singleRound, true);
		smallFont.setPageIndex(1);
		String playerOneText = new StringBuffer().append(getText(73)).append(" ").append(playerScores[0]).toString();
		String playerTwoText = new StringBuffer().append(getText(74)).append(" ").append(playerScores[1]).toString();
		smallFont.drawString(g, playerOneText, x + 15, y + 127, 20);
		smallFont.drawString(g, playerTwoText, x + 81, y + 127, 20);
		// The three lines stand one below the other, the last ending on the panel's lower edge.
		int lineHeight = smallFont.getLineHeight() + 3;
		// A tie draws no winner line; the wins line is drawn in every case.
		if(playerScores[0] < playerScores[1])
		{
			smallFont.drawString(g, new StringBuffer().append(getText(720900)).append(" 2 ").append(getText(720905)).toString(), x + 15, y + 123 + lineHeight, 20);
		}
		else if(playerScores[1] < playerScores[0])
		{
			smallFont.drawString(g, new StringBuffer().append(getText(720900)).append(" 1 ").append(getText(720905)).toString(), x + 15, y + 123 + lineHeight, 20);
		}

		// The wins line reads player one's count, then player two's.
		smallFont.drawString(g, new StringBuffer().append(getText(720906)).append(": ").append(winCounts[0]).append(" : ").append(winCounts[1]).toString(), x + 15, y + 120 + lineHeight * 2, 20);
	}

	private void handleDialogResult()
	{
		// Both meter sprites animate every tick while the versus screen waits.
		sideSprites[0].update();
		sideSprites[1].update();
		if(isCoreItemSet(270368))
		{
			// When the chosen multiplayerMenu row targets 8002, 270368 is ignored here.
			if(IdTables.multiplayerMenu[multiplayerChoice][1] == 8002)
			{
				return;
			}

			setState(8000);
		}
	}

	private void submitScore()
	{
		// The daily total is shown against 4000. For example, 2000 gives frame 2000 * 39 / 4000 =
		// 19. The total is then pushed to the profile history and saved.
		updateProgressFromScore(score, 4000, 0, 0);
		getCurrentProfile().pushHistory(score);
		saveGame();
	}

	private void confirmBack()
	{
		// The meter keeps animating while the summary waits for confirm.
		sideSprites[0].update();
		if(isCoreItemSet(270368))
		{
			setState(6001);
		}
	}

	private void paintDailySummary(Graphics g)
	{
		int panLeft = getMainPanelLayout(0);
		int panTop = getMainPanelLayout(1);
		drawMainPanel(g, panLeft, panTop, true);
		if(false == compactLayout)
		{
			largeFont.drawString(g, getText(28), screenWidth / 2, panTop - 2, 33);
		}

		smallFont.setPageIndex(1);
		smallFont.drawString(g, getCurrentProfile().playerName, panLeft + 15, panTop + 9, 6);
		drawPanel(g, ScaleLabels.totals, false);
		drawStars(g, 0, score, panLeft + 95, panTop + 140);
		smallFont.setPageIndex(1);
		// The label is limited to half the panel width before the score is appended.
		String scoreText = new StringBuffer().append(smallFont.ellipsize(getText(70), getMainPanelLayout(2) / 2)).append(" ").append(score).toString();
		smallFont.drawString(g, scoreText, panLeft + 15, panTop + 130, 20);
		String ratingText = getRatingText(score, getCurrentProfile().gender);
		if(getMainPanelLayout(2) < smallFont.getStringWidth(ratingText))
		{
			ratingText = smallFont.ellipsize(getRatingText(score, getCurrentProfile().gender), getMainPanelLayout(2) - 10);
		}

		smallFont.drawString(g, ratingText, panLeft + 15, panTop + 130 + smallFont.getLineHeight(), 20);
	}

	private void handleResultsRoute()
	{
		// While paused, input drives the pause menu instead of the scene.
		if(paused)
		{
			actionIndex = moveSelectionFourth();
			if(isCoreItemSet(270368))
			{
				// Leaving with 3001 sets the static SudokuGame.paused flag and saves. State 4000
				// and state 4003 read that flag on the next visit.
				switch(IdTables.pauseMenu[actionIndex][1])
				{
				case 3000: 
					resumeGame();
					break;

				case 3001: 
					// Glyphs are unloaded before leaving the scene for the extras menu.
					titleScene.unloadGlyphs();
					resumeGame();
					stopMusic();
					setState(11);
					SudokuGame.paused = true;
					saveGame();
					break;
				}
			}
			else
			if(isCoreItemSet(524288))
			{
				resumeGame();
			}
		}
		else
		{
			// update returns false when the puzzle ends. The cleared flag makes state 4003 show
			// sudokuMenu without the continue row.
			if(false == titleScene.update())
			{
				setState(4002);
				SudokuGame.paused = false;
				saveGame();
			}

			// Back during play opens the pause menu.
			if(isCoreItemSet(524288))
			{
				pause();
			}
		}
	}

	private void paintGame(Graphics g)
	{
		// The pause menu is drawn over the scene, as for the minigames.
		titleScene.paint(g);
		if(paused)
		{
			drawChoices(g, false);
		}
	}

	// confirmProfileDelete: on confirm deletes the selected profile and returns to
	// the profile list (or the first-run screen when none is left).
	private void confirmProfileDelete()
	{
		if(isCoreItemSet(270368))
		{
			// Removes the profile at listIndex, then clears the current profile selection by
			// setting it to -1 before saving.
			profiles.removeElementAt(listIndex);
			currentProfile = -1;
			saveGame();
			if(null != profiles && 0 != profiles.size())
			{
				setState(2010);
				return;
			}

			setState(6);
			return;
		}

		if(isCoreItemSet(524288))
		{
			setState(2009);
		}
	}

	// Option ids shown on the options screen, depending on the language count
	// and on whether messaging is available.
	private int[] getOptionIds()
	{
		// A single language drops the language row, and messaging needs both smsEnabled and
		// communityUrl for its row.
		if(langCount <= 1)
		{
			if(smsEnabled && null != communityUrl)
			{
				return IdTables.optionsWithSmsOneLanguage;
			}

			return IdTables.optionsBasicOneLanguage;
		}

		if(smsEnabled && null != communityUrl)
		{
			return IdTables.optionsWithSms;
		}

		return IdTables.optionsBasic;
	}

	private void handleOptionsInput()
	{
		int[] ids = getOptionIds();
		// Back saves the settings and returns to the main menu.
		if(isCoreItemSet(524288))
		{
			saveGame();
			setState(8);
		}
		else if(isCoreItemSet(270368))
		{
			switch(ids[optionIndex])
			{
				case 131070:
					// Vibration toggle; the sprite frame is 13 for on and 14 for off, as with the
					// other toggles.
					vibrationOn = !vibrationOn;
					vibrate2();
					buttonSprites[1] = createSprite(12, vibrationOn ? 13 : 14);
					buttonSprites[1].startSequence(vibrationOn ? 13 : 14, false);
					break;

				case 131071:
					// Volume cycles 0..5 and wraps to 0. Volume 0 turns sound off with frame 12;
					// otherwise the frame equals the volume, so 3 shows frame 3.
					volume++;
					if(5 < volume)
					{
						volume = 0;
					}

					if(0 == volume)
					{
						soundOn = false;
						buttonSprites[0] = createSprite(12, 12);
						buttonSprites[0].startSequence(12, false);
					}
					else
					{
						soundOn = true;
						buttonSprites[0] = createSprite(12, volume);
						buttonSprites[0].startSequence(volume, false);
					}

					setVolume(volume);
					if(soundOn)
					{
						stopMusic();
						setMusicTrack(0);
						break;
					}

					stopMusic();
					break;

				case 131072:
					// Sound toggle; it sets volume to 3 when turned on and 0 when turned off.
					soundOn = !soundOn;
					if(soundOn)
					{
						stopMusic();
						setMusicTrack(0);
						volume = 3;
					}
					else
					{
						stopMusic();
						volume = 0;
					}

					buttonSprites[0] = createSprite(12, soundOn ? 13 : 14);
					buttonSprites[0].startSequence(soundOn ? 13 : 14, false);
					break;

				case 131073:
					// Messaging toggle; listening follows the flag at once.
					smsResultsOn = !smsResultsOn;
					setSmsListening(smsResultsOn);
					buttonSprites[2] = createSprite(12, smsResultsOn ? 13 : 14);
					buttonSprites[2].startSequence(smsResultsOn ? 13 : 14, false);
					break;

				case 131074:
					// Language cycles 1..langCount and wraps back to 1. Texts reload at once, so
					// the labels change on the next paint.
					langIndex++;
					if(langCount < langIndex)
					{
						langIndex = 1;
					}

					selectLanguage();
					loadTexts();
					break;
			}
		}
		else if(isCoreItemSet(1028))
		{
			// 1028 moves up and wraps to the last row; 65552 moves down and wraps to the first.
			optionIndex--;
			if(optionIndex < 0)
			{
				optionIndex = ids.length - 1;
			}
		}
		else if(isCoreItemSet(65552))
		{
			optionIndex++;
			if(ids.length <= optionIndex)
			{
				optionIndex = 0;
			}
		}
		else if(isCoreItemSet(16392))
		{
			// 16392 raises volume or moves to the next language on those two rows only.
			switch(ids[optionIndex])
			{
				case 131071:
					volume++;
					if(5 < volume)
					{
						volume = 0;
					}

					if(0 == volume)
					{
						soundOn = false;
						buttonSprites[0] = createSprite(12, 12);
						buttonSprites[0].startSequence(12, false);
					}
					else
					{
						soundOn = true;
						buttonSprites[0] = createSprite(12, volume);
						buttonSprites[0].startSequence(volume, false);
					}

					setVolume(volume);
					if(soundOn)
					{
						stopMusic();
						setMusicTrack(0);
						break;
					}

					stopMusic();
					break;

				case 131074:
					langIndex++;
					if(langCount < langIndex)
					{
						langIndex = 1;
					}

					selectLanguage();
					loadTexts();
					break;
			}
		}
		else if(isCoreItemSet(4098))
		{
			// 4098 lowers volume or moves to the previous language, wrapping 0 to 5 and 1 to
			// langCount.
			switch(ids[optionIndex])
			{
				case 131071:
					volume--;
					if(volume < 0)
					{
						volume = 5;
					}

					// Wrapping from 0 to 5 turns sound on with frame 11. Other levels use 10 -
					// volume, so 4 gives 6 and 0 gives 10 with sound off.
					if(5 == volume)
					{
						soundOn = true;
						buttonSprites[0] = createSprite(12, 12);
						buttonSprites[0].startSequence(11, false);
					}
					else
					{
						soundOn = true;
						if(0 == volume)
						{
							soundOn = false;
						}

						// Same frame for the sprite and its sequence, 4 - volume + 6.
						buttonSprites[0] = createSprite(12, 4 - volume + 6);
						buttonSprites[0].startSequence(4 - volume + 6, false);
					}

					setVolume(volume);
					if(soundOn)
					{
						stopMusic();
						setMusicTrack(0);
						break;
					}

					stopMusic();
					break;

				case 131074:
					langIndex--;
					if(langIndex < 1)
					{
						langIndex = langCount;
					}

					selectLanguage();
					loadTexts();
					break;
			}
		}

		// All three button sprites advance every tick; setState(12) calls createButtons before
		// this runs.
		buttonSprites[0].update();
		buttonSprites[1].update();
		buttonSprites[2].update();
	}

	// paintCompletion: draws the options screen.
	private void paintCompletion(Graphics g)
	{
		int left = getMenuLayout(0);
		int top = getMenuLayout(1);
		drawPanel(g, left, top, false, false);
		largeFont.drawString(g, getText(12), screenWidth / 2, top + 9, 3);
		// Rows start 26 pixels below the panel top and are 17 pixels apart.
		int x = left + 19;
		int y = top + 26;
		int selected = optionIndex;
		int[] ids = getOptionIds();
		for(int i = 0; i < ids.length; i++)
		{
			// The selected row gets a 124-pixel bar and the font page 1 color.
			if(i == selected)
			{
				drawTopBar(g, x, y, 124);
				smallFont.setPageIndex(1);
			}
			else
			{
				smallFont.setPageIndex(0);
			}

			switch(ids[i])
			{
				case 131070:
					smallFont.drawString(g, getText(ids[i]), x + 16, y + 1, 20);
					buttonSprites[1].paint(g, x + smallFont.getStringWidth(getText(ids[i])) + 24, y + 3);
					break;

				case 131071:
					// The volume label is cut to 35 pixels so the volume sprite fits after it.
					smallFont.drawString(g, smallFont.ellipsize(getText(ids[i]), 35), x + 16, y + 1, 20);
					buttonSprites[0].paint(g, x + smallFont.getStringWidth(smallFont.ellipsize(getText(ids[i]), 35)) + 24, y + 3);
					break;

				case 131072:
					smallFont.drawString(g, getText(ids[i]), x + 16, y + 1, 20);
					buttonSprites[0].paint(g, x + smallFont.getStringWidth(getText(ids[i])) + 24, y + 3);
					break;

				case 131073:
					smallFont.drawString(g, smallFont.ellipsize(getText(ids[i]), 80), x + 16, y + 1, 20);
					buttonSprites[2].paint(g, x + smallFont.getStringWidth(smallFont.ellipsize(getText(ids[i]), 80)) + 24, y + 3);
					break;

				case 131074:
				{
					// Label and language name share a 124 pixel row.
					String label = getText(ids[i]);
					int width = smallFont.getStringWidth(label) + smallFont.getStringWidth(langNames[langIndex - 1]) + 16 + 24;
					// When label, language name and 40 pixels of spacing exceed 124, the label is
					// shortened to what is left. For example, a 70-pixel label and a 30-pixel name
					// give 140, so the label is cut to 54.
					if(124 < width)
					{
						width = smallFont.getStringWidth(langNames[langIndex - 1]) + 16 + 24;
						label = smallFont.ellipsize(label, 124 - width);
					}

					// Still too wide means the language name alone needs more than 84 pixels; then
					// only the name is drawn.
					if(124 < width)
					{
						smallFont.drawString(g, langNames[langIndex - 1], x + smallFont.getStringWidth(label) + 1, y + 1, 20);
						break;
					}

					smallFont.drawString(g, label, x + 16, y + 1, 20);
					smallFont.drawString(g, langNames[langIndex - 1], x + smallFont.getStringWidth(label) + 24, y + 1, 20);
					break;
				}
			}

			y += 17;
		}
	}

	private void tickDailyCountdown()
	{
		// At zero the round starts and nothing else happens this tick.
		if(countdown <= 0)
		{
			stopMusic();
			setState(6005);
			// pauseGame returns early while paused is set. Clearing the flag first lets pause()
			// pause the new round and show its menu.
			if(paused)
			{
				paused = false;
				pause();
			}
		}
		else
		{
			// A sound plays at 29, 20 and 10; 0 is handled by the branch above. Nothing plays
			// while paused, but the count still runs.
			if((29 == countdown || 0 == countdown % 10) && false == paused)
			{
				playEffect(5);
			}

			countdown--;
		}
	}

	private void tickMultiplayerCountdown()
	{
		// Same countdown as the daily one; at zero it enters the multiplayer round 8009.
		if(countdown <= 0)
		{
			stopMusic();
			setState(8009);
			if(paused)
			{
				paused = false;
				pause();
			}
		}
		else
		{
			if((29 == countdown || 0 == countdown % 10) && false == paused)
			{
				playEffect(5);
			}

			countdown--;
		}
	}

	private void loadDailyGame()
	{
		// dailyTurn is both the group passed to loadGame (0..3) and the turn counter. It is
		// incremented only after the load.
		int gameIndex = randomIndex(dailyTurn);
		loadGame(dailyTurn, gameIndex);
		dailyTurn++;
	}

	private void finishTimedRound()
	{
		// The slot comes from WeekTable for the current week instead of randomIndex, with
		// weeklyTurn as the group.
		int gameIndex = WeekTable.currentWeekBitField(weeklyTurn);
		loadGame(weeklyTurn, gameIndex);
		weeklyTurn++;
	}

	private void handleTrainingRound()
	{
		if(paused)
		{
			// The paused branch reads the pause menu. 3000 resumes play and 3001 quits the game.
			actionIndex = moveSelectionFourth();
			if(isCoreItemSet(270368))
			{
				switch(IdTables.pauseMenu[actionIndex][1])
				{
					case 3000:
						setHighlights(-1, 262143);
						resumeGame();
						break;

					case 3001:
						// resumeGame clears paused before unloading, so the next state does not
						// start out paused.
						resumeGame();
						unloadGame();
						routeTrophyChoice();
						break;
				}
			}
			else
			if(isCoreItemSet(524288))
			{
				setHighlights(-1, 262143);
				resumeGame();
			}
		}
		else
		{
			// update returns false once the round ends. Score and time are read before unloadGame
			// sets currentGame to null.
			if(false == currentGame.update())
			{
				score = currentGame.getScore();
				// Prints the round score to standard output.
				System.out.println(new StringBuffer().append("score ").append(score).toString());
				elapsedTime = currentGame.getElapsedTime();
				setState(5004);
				unloadGame();
			}

			if(isCoreItemSet(524288))
			{
				pause();
			}
		}
	}

	private void handleMultiplayerRound()
	{
		if(paused)
		{
			// Quitting from the pause menu returns to the multiplayer menu.
			actionIndex = moveSelectionFourth();
			if(isCoreItemSet(270368))
			{
				switch(IdTables.pauseMenu[actionIndex][1])
				{
					case 3000:
						setHighlights(-1, 262143);
						resumeGame();
						break;

					case 3001:
						resumeGame();
						unloadGame();
						setState(8000);
						break;
				}
			}
			else
			if(isCoreItemSet(524288))
			{
				setHighlights(-1, 262143);
				resumeGame();
			}
		}
		else
		{
			if(false == currentGame.update())
			{
				// A multiplayerMenu row whose target is 8001 marks the two-player round. The first attempt
				// goes to 8010, which leads back to 8008 for the second player; the second attempt
				// goes to 8011 for the comparison.
				if(IdTables.multiplayerMenu[multiplayerChoice][1] == 8001)
				{
					if(attemptCount <= 1)
					{
						playerScores[0] = currentGame.getScore();
						setState(8010);
					}
					else
					{
						playerScores[1] = currentGame.getScore();
						setState(8011);
					}
				}
				else if(isFinalRound)
				{
					setState(8011);
				}
				else
				{
					setState(8019);
				}

				// Unloaded after setState, whose setup for 8010, 8011 or 8019 does not use the
				// game.
				unloadGame();
			}

			if(isCoreItemSet(524288))
			{
				pause();
			}
		}
	}

	// saveEntry: stores the entered profile data, as a new profile or into
	// the selected one.
	private void saveEntry()
	{
		if(isListFull(listIndex))
		{
			SaveData entry;
			(entry = new SaveData()).playerName = inputName();
			// The code stored as birthDate is the one checkTodayEntry compares by its first four
			// characters.
			entry.birthDate = inputCode();
			entry.gender = selectOption();
			entry.icon = selectIcon();
			entry.color = selectColor();
			profiles.addElement(entry);
			// A new profile shows state 7, which selects the profile at listIndex and offers the
			// main menu.
			setState(7);
			saveGame();
			return;
		}

		SaveData entry;
		(entry = (SaveData) profiles.elementAt(listIndex)).playerName = inputName();
		entry.birthDate = inputCode();
		entry.gender = selectOption();
		entry.icon = selectIcon();
		entry.color = selectColor();
		// An edited profile becomes current, and the profile menu reopens for it.
		selectProfile(listIndex);
		setState(2009);
		saveGame();
	}

	private void routeTrophyChoice()
	{
		// Column 0 of the trainingCategories row (22..25) picks the game-choice list for that group.
		switch(IdTables.trainingCategories[menuIndex][0])
		{
			case 22:
				setState(5005);
				break;

			case 23:
				setState(5006);
				break;

			case 24:
				setState(5007);
				break;

			case 25:
				setState(5008);
				break;
		}
	}

	private void tickWeeklyCountdown()
	{
		// Same countdown as the daily one; at zero it enters the weekly round 7005.
		if(countdown <= 0)
		{
			stopMusic();
			setState(7005);
			if(paused)
			{
				paused = false;
				pause();
			}
		}
		else
		{
			if((29 == countdown || 0 == countdown % 10) && false == paused)
			{
				playEffect(5);
			}

			countdown--;
		}
	}

	private void handleWeeklyRound()
	{
		if(paused)
		{
			actionIndex = moveSelectionFourth();
			if(isCoreItemSet(270368))
			{
				switch(IdTables.pauseMenu[actionIndex][1])
				{
					case 3000:
						setHighlights(-1, 262143);
						resumeGame();
						break;

					case 3001:
						resumeGame();
						unloadGame();
						setState(7000);
						break;
				}
			}
			else
			if(isCoreItemSet(524288))
			{
				setHighlights(-1, 262143);
				resumeGame();
			}
		}
		else
		{
			if(false == currentGame.update())
			{
				// Adds this round's score to the weekly total.
				if(1 <= weeklyTurn)
				{
					score += currentGame.getScore();
				}

				unloadGame();
				// After the fourth weekly round (weeklyTurn 4) the run ends in 7006. Otherwise the
				// next round's intro is shown.
				if(4 <= weeklyTurn)
				{
					setState(7006);
				}
				else
				{
					setState(7010);
				}
			}

			if(isCoreItemSet(524288))
			{
				pause();
			}
		}
	}

	private void handleDailyRound()
	{
		// Quitting from the pause menu returns to the daily menu and abandons the run.
		if(paused)
		{
			actionIndex = moveSelectionFourth();
			if(isCoreItemSet(270368))
			{
				switch(IdTables.pauseMenu[actionIndex][1])
				{
					case 3000:
						setHighlights(-1, 262143);
						resumeGame();
						break;

					case 3001:
						resumeGame();
						unloadGame();
						setState(6000);
						break;
				}
			}
			else
			if(isCoreItemSet(524288))
			{
				setHighlights(-1, 262143);
				resumeGame();
			}
		}
		else
		{
			if(false == currentGame.update())
			{
				// Adds this round's score to the daily total.
				if(1 <= dailyTurn)
				{
					score += currentGame.getScore();
				}

				unloadGame();
				// After the fourth round (dailyTurn 4) the summary follows; otherwise the next
				// round's intro does.
				if(4 <= dailyTurn)
				{
					setState(6002);
				}
				else
				{
					setState(6009);
				}
			}

			if(isCoreItemSet(524288))
			{
				pause();
			}
		}
	}

	private void recordWeeklyScore()
	{
		// The weekly total is shown against 4000, like the daily one, and the profile's timestamp
		// is updated before saving.
		updateProgressFromScore(score, 4000, 0, 0);
		getCurrentProfile().updateTimestamp();
		saveGame();
	}

	private void confirmInput()
	{
		// The meter animates until confirm moves on to the result prompt 7008.
		sideSprites[0].update();
		if(isCoreItemSet(270368))
		{
			setState(7008);
		}
	}

	private void paintWeeklySummary(Graphics g)
	{
		int x = getMainPanelLayout(0);
		int y = getMainPanelLayout(1);
		drawMainPanel(g, x, y, true);
		if(false == compactLayout)
		{
			largeFont.drawString(g, getText(28), screenWidth / 2, y - 2, 33);
		}

		smallFont.setPageIndex(1);
		smallFont.drawString(g, getCurrentProfile().playerName, x + 15, y + 9, 6);
		drawPanel(g, ScaleLabels.totals, false);
		smallFont.setPageIndex(1);
		smallFont.drawString(g, new StringBuffer().append(getText(70)).append(" ").append(score).toString(), x + 15, y + 130, 20);
	}

	private void continueFromMenu()
	{
		// Scrolls the message; confirm ends the daily run in the play menu.
		scrollMessage();
		if(isCoreItemSet(270368))
		{
			setState(19);
		}
	}

	private void tickTrainingCountdown()
	{
		// Same countdown as the daily one; at zero it enters the training round 5003.
		if(countdown <= 0)
		{
			stopMusic();
			setState(5003);
			if(paused)
			{
				paused = false;
				pause();
			}
		}
		else
		{
			if((29 == countdown || 0 == countdown % 10) && false == paused)
			{
				playEffect(5);
			}

			countdown--;
		}
	}

	// paintCountdown: countdown number shown before a round starts.
	private void paintCountdown(Graphics g)
	{
		// Backdrop image centered on the screen, with the number drawn over it.
		g.drawImage(images[17], screenWidth / 2, screenHeight / 2, 3);
		// The count of ticks shows as 3, 2, 1. For example, 29 and 20 give 3, 19 and 10 give 2,
		// and 9 down to 0 give 1.
		largeFont.drawString(g, String.valueOf(countdown / 10 + 1), screenWidth / 2, screenHeight / 2, 3);
	}

	private void recordRound()
	{
		// recordScores must run first so the best score and newRecord are updated before the meter
		// is set.
		recordScores();
		updateProgressFromScore(score, 1000, 0, 0);
	}

	// Sets the two meter sprites to value / max on a 0..39 frame scale.
	private void updateProgressFromScore(int valueOne, int maxOne, int valueTwo, int maxTwo)
	{
		if(0 != maxOne)
		{
			// For example, 500 of 1000 gives 500 * 39 / 1000 = 19, and a value equal to the
			// maximum gives 39. Math.min caps values above the maximum at 39, and a maximum of 0
			// skips that meter.
			int frame = 0 == valueOne ? 0 : maxOne == valueOne ? 39 : valueOne * 39 / maxOne;
			sideSprites[0].startSequence(Math.min(39, frame), false);
		}

		if(0 != maxTwo)
		{
			int frame = 0 == valueTwo ? 0 : maxTwo == valueTwo ? 39 : valueTwo * 39 / maxTwo;
			sideSprites[1].startSequence(Math.min(39, frame), false);
		}
	}

	private void finishRound()
	{
		sideSprites[0].update();
		if(isCoreItemSet(270368))
		{
			// The trophy message needs both a new record and at least 300 points; otherwise the
			// game list of the group opens again.
			if(300 <= score && newRecord)
			{
				setState(5014);
				return;
			}

			routeTrophyChoice();
		}
	}

	private void paintRecord(Graphics g)
	{
		int x = getMainPanelLayout(0);
		int y = getMainPanelLayout(1);
		drawMainPanel(g, x, y, true);
		if(false == compactLayout)
		{
			largeFont.drawString(g, getText(currentGameTitleKey()), screenWidth / 2, y - 2, 33);
		}

		smallFont.setPageIndex(1);
		smallFont.drawString(g, getCurrentProfile().playerName, x + 15, y + 9, 6);
		drawPanel(g, ScaleLabels.singleRound, false);
		// Milliseconds become seconds and tenths. For example, 12345 shows as 12.3.
		int seconds = (int)(elapsedTime / 1000L);
		int tenths = (int)(elapsedTime / 100L) % 10;
		smallFont.drawString(g, new StringBuffer().append(getText(68)).append(" ").append(seconds).append(".").append(tenths).toString(), x + 15, y + 130, 20);
		smallFont.drawString(g, new StringBuffer().append(getText(67)).append(" ").append(score).toString(), x + 15, y + 130 + smallFont.getLineHeight(), 20);
	}

	// Draws one meter with labels on its left, or two meters with labels on
	// both sides.
	private void drawPanel(Graphics g, String[] labels, boolean twoMeters)
	{
		int x = getMainPanelLayout(0);
		int y = getMainPanelLayout(1);
		// Two meters sit 25 pixels apart. Labels are right-aligned left of the first and
		// left-aligned right of the second, one row per 23 pixels.
		if(twoMeters)
		{
			y += 24;
			x += 50;
			sideSprites[0].paint(g, x, y);
			for(int i = 0; i < labels.length; i++)
			{
				largeFont.drawString(g, labels[i], x - 6, y - 4 + 23 * i, 24);
			}

			x += 25;
			sideSprites[1].paint(g, x, y);
			x += 30;
			for(int i = 0; i < labels.length; i++)
			{
				largeFont.drawString(g, labels[i], x - 6, y - 4 + 23 * i, 20);
			}

			return;
		}

		y += 24;
		x += 80;
		sideSprites[0].paint(g, x, y);
		for(int i = 0; i < labels.length; i++)
		{
			largeFont.drawString(g, labels[i], x - 6, y - 4 + 23 * i, 24);
		}
	}

	private int currentGameTitleKey()
	{
		// Title of the game picked in the current training group.
		int menu = this.menuIndex;
		int slot = getGroupSelection(menu);
		return IdTables.gameTitles[menu][slot];
	}

	private int gameTitleKey(int group, int slot)
	{
		return IdTables.gameTitles[group][slot];
	}

	// Selected game of the given group, or -1 for an unknown group.
	private int getGroupSelection(int group)
	{
		// Column 0 of the category row (22..25) names which slot field holds the group's choice.
		int slot = -1;
		switch(IdTables.trainingCategories[group][0])
		{
			case 22:
				slot = slotOne;
				break;

			case 23:
				slot = slotTwo;
				break;

			case 24:
				slot = slotThree;
				break;

			case 25:
				slot = slotFour;
				break;
		}

		return slot;
	}

	private void playSelected()
	{
		// Intro notice with the chosen game's title and description.
		int menu = this.menuIndex;
		int slot = getGroupSelection(menu);
		showNotice(getText(gameTitleKey(menu, slot)), getText(IdTables.gameDescriptions[menu][slot]));
	}

	private void startRoundTimer()
	{
		// Loads the chosen training game; state 5002 calls it before its countdown.
		int menu = this.menuIndex;
		loadGame(menu, getGroupSelection(menu));
	}

	private void recordScores()
	{
		int menu = this.menuIndex;
		int slot = -1;
		switch(IdTables.trainingCategories[menu][0])
		{
			case 22:
				slot = slotOne;
				break;

			case 23:
				slot = slotTwo;
				break;

			case 24:
				slot = slotThree;
				break;

			case 25:
				slot = slotFour;
				break;
		}

		// newRecord is decided before recordMax, while the stored value is still the old best.
		newRecord = false;
		if(getProfileValues(menu)[getGroupSelection(menu)] < score)
		{
			newRecord = true;
		}

		// Stores the score for this group and slot if it beats the old best, then saves.
		getCurrentProfile().recordMax(score, menu, slot);
		saveGame();
	}

	private void restoreChoiceState()
	{
		// Multiplayer uses its own category table but the same slot fields as training to pick the
		// game.
		int zone = multiplayerGroup;
		int slot = -1;
		switch(IdTables.multiplayerCategories[zone][0])
		{
			case 22:
				slot = slotOne;
				break;

			case 23:
				slot = slotTwo;
				break;

			case 24:
				slot = slotThree;
				break;

			case 25:
				slot = slotFour;
				break;
		}

		// Called from state 8008, so each run of a round, including player two's, loads a fresh
		// game.
		loadGame(zone, slot);
	}

	private void showRecordOrEntry()
	{
		// Shows the hint text of the chosen training game for state 5013.
		int menu = this.menuIndex;
		int slot = -1;
		switch(IdTables.trainingCategories[menu][0])
		{
			case 22:
				slot = slotOne;
				break;

			case 23:
				slot = slotTwo;
				break;

			case 24:
				slot = slotThree;
				break;

			case 25:
				slot = slotFour;
				break;
		}

		showMessage(getText(IdTables.gameTitles[menu][slot]), getText(IdTables.gameHints[menu][slot]));
	}

	private void showDailyHints()
	{
		// Uses dailyTurn before loadDailyGame increments it, so it names the game about to be
		// loaded.
		int turn = dailyTurn;
		int slot = randomIndex(turn);
		showMessage(getText(IdTables.gameTitles[turn][slot]), getText(IdTables.gameHints[turn][slot]));
	}

	private void showDailyIntro()
	{
		int turn = dailyTurn;
		int slot = randomIndex(turn);
		showNotice(getText(gameTitleKey(turn, slot)), getText(IdTables.gameDescriptions[turn][slot]));
	}

	private void showWeeklyHints()
	{
		// Uses weeklyTurn before finishTimedRound increments it, like the daily hints.
		int turn = weeklyTurn;
		int slot = WeekTable.currentWeekBitField(turn);
		showMessage(getText(IdTables.gameTitles[turn][slot]), getText(IdTables.gameHints[turn][slot]));
	}

	private void showWeeklyIntro()
	{
		int turn = weeklyTurn;
		int slot = WeekTable.currentWeekBitField(turn);
		showNotice(getText(gameTitleKey(turn, slot)), getText(IdTables.gameDescriptions[turn][slot]));
	}

	public final void playEffect(int effect)
	{
		// Effects play only with sound on, a non-negative id and a player present.
		if(soundOn && 0 <= effect && null != soundPlayer)
		{
			soundPlayer.playOnce(effect);
		}
	}

	// 400 is a player state in which no music is started or resumed.
	private void setMusicTrack(int track)
	{
		// A negative track, such as the -1 used by many states, leaves the current music as it is.
		if(soundOn && 0 <= track && null != soundPlayer && 400 != soundPlayer.getStatus())
		{
			currentTrack = track;
			if(-1 != currentTrack)
			{
				soundPlayer.playLooped(currentTrack);
			}
		}
	}

	private void setVolume(int level)
	{
		if(soundOn && null != soundPlayer)
		{
			// Levels 0..5 become 0..100 in steps of 20; for example, 3 gives 60.
			soundPlayer.setVolume(level * 20);
		}
	}

	private void resumeMusic()
	{
		// Resumes only after a track has played and while sound is on.
		if(soundOn && null != soundPlayer && -1 != currentTrack && 400 != soundPlayer.getStatus())
		{
			soundPlayer.resume();
		}
	}

	private void stopMusic()
	{
		// Stops the player whether or not sound is on.
		if(null != soundPlayer)
		{
			soundPlayer.stop();
		}
	}

	private void unloadGame()
	{
		stopMusic();
		// With no game loaded this only stops the music. Otherwise the game is dropped, the intro
		// sprites are reloaded, and the full bar shows for 100 ms.
		if(null != currentGame)
		{
			currentGame.unload();
			currentGame = null;
			loadIntroSprites();
			loadProgress = 100;
			pushProgress();
			try
			{
				Thread.sleep(100L);
			}
			catch(Exception _ex) { }
			loadProgress = 0;
		}
	}

	// Creates the minigame for the given group and slot of the game tables.
	private void loadGame(int group, int slot)
	{
		// The group (0..3) selects the table, and column 0 of the slot's row selects the class.
		loadProgress = 1;
		pushProgress();
		unloadTitleSprites();
		// Title sprites are unloaded before the minigame is created.
		switch(group)
		{
			case 0:
				switch(IdTables.groupA[slot][0])
				{
					case 37:
						// The two code-breaker rows share one class and differ only in mode, 0 or
						// 1.
						currentGame = new CodeBreakerScreen();
						((CodeBreakerScreen) currentGame).mode = 0;
						break;

					case 38:
						currentGame = new CodeBreakerScreen();
						((CodeBreakerScreen) currentGame).mode = 1;
						break;

					case 39:
						currentGame = new PuzzleScreen2();
						break;

					case 40:
						currentGame = new LevelScreen();
						break;

					case 41:
						currentGame = new ArithmeticPuzzleScene();
						break;
				}
				break;

			case 1:
				switch(IdTables.groupB[slot][0])
				{
					case 42:
						currentGame = new LevelScene();
						break;

					case 43:
						currentGame = new LaneRaceScene();
						break;

					case 44:
						currentGame = new MemoryGame();
						break;

					case 45:
						currentGame = new ShuffleScene();
						break;

					case 46:
						currentGame = new SequenceScreen();
						break;
				}
				break;

			case 2:
				switch(IdTables.groupC[slot][0])
				{
					case 47:
						currentGame = new PlayStage();
						break;

					case 48:
						currentGame = new OrbitScene();
						break;

					case 49:
						currentGame = new PatternGame();
						break;

					case 50:
						currentGame = new SlideGame();
						break;

					case 51:
						currentGame = new MemoryMatchScene();
						break;
				}
				break;

			case 3:
				switch(IdTables.groupD[slot][0])
				{
					case 52:
						currentGame = new PathPuzzleScene();
						break;

					case 53:
						currentGame = new BlockStackScene();
						break;

					case 54:
						currentGame = new PuzzleScreen();
						break;

					case 55:
						currentGame = new PathScreen();
						break;

					case 56:
						currentGame = new TileBoardScene();
						break;
				}
				break;
		}

		loadProgress = 20;
		pushProgress();
		// init builds round 0, so the seed goes in first; both players of a round then start alike.
		currentGame.setSeed(randomSeed);
		currentGame.initialize(this, largeFont, smallFont, soundPlayer, screenWidth, screenHeight);
		loadProgress = 100;
		pushProgress();
		try
		{
			Thread.sleep(100L);
		}
		catch(Exception _ex) { }
		loadProgress = 0;
	}

	private void startRound(int round)
	{
		// Music follows the group: 0 plays track 1, 1 plays 3, 2 plays 2 and 3 plays 4; other
		// values keep the current music.
		switch(round)
		{
			case 0:
				setMusicTrack(1);
				break;

			case 1:
				setMusicTrack(3);
				break;

			case 2:
				setMusicTrack(2);
				break;

			case 3:
				setMusicTrack(4);
				break;
		}

		// The same seed given in loadGame is set again just before start.
		currentGame.setSeed(randomSeed);
		currentGame.start();
	}

	public final boolean initResources()
	{
		if(super.initResources())
		{
			// Without a stored language the language list opens first; otherwise texts load and
			// the today scan begins.
			if(langFallback)
			{
				setState(4);
			}
			else
			{
				loadTexts();
				checkTodayEntry();
			}

			return true;
		}

		return false;
	}

	// Quote table: three entries per quote (title, score, text).
	private String[][] getMenuItems()
	{
		// Each quote takes three entries, so 12 entries give 4 rows of title plus score label.
		String[][] items = new String[texts[7].length / 3][2];
		for(int i = 0; i < items.length; i++)
		{
			items[i][0] = texts[7][i * 3];
			items[i][1] = new StringBuffer().append(getText(71)).append("  ").append(texts[7][i * 3 + 1]).toString();
		}

		return items;
	}

	private String getQuoteTitle(int index)
	{
		return texts[7][index * 3];
	}

	private String getQuoteText(int index)
	{
		// Quote text, then a fixed attribution line and the score, separated by "|".
		return new StringBuffer().append(texts[7][index * 3 + 2]).append("||- A.Einstein").append("|").append(getText(71)).append("  ").append(texts[7][index * 3 + 1]).toString();
	}

	// One of two random texts per 400 points, from the table chosen by kind.
	private String buildMessage(int points, int kind)
	{
		// Two texts per 400 points, picked at random. For example, with points 850 and kind 1:
		// (849 / 400) * 2 = 4, giving 524308 or 524309. Points of 0 or less use the first pair.
		return getText((0 == kind ? 524324 : 524304) + (Math.max(0, points - 1) / 400 * 2 + Math.abs(random.nextInt()) % 2));
	}

	private String getRatingText(int points, int kind)
	{
		// One text per 400 points. For example, 400 gives the first text and 401 the second; kind
		// 0 uses the table starting at 524294.
		return getText((0 == kind ? 524294 : 524284) + Math.max(0, points - 1) / 400);
	}
}
