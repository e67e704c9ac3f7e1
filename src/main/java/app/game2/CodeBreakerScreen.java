/*
 * Runs an arithmetic round game: each row is a two-operand equation with one part hidden, and the
 * player keys one or two digits to fill it in. setState(0) appends rows and moves to state 1;
 * update reads digits in states 1 and 2, scores the row through state 3 or 4, and returns false
 * once state 5 is reached. Rows live in guesses, and the current one is indexed by the base
 * class's completed count. paint shows the two scored rows above the current row, the current row
 * and the rows after it.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CodeBreakerScreen extends GameBase
{

	/**
	 * One int[6] row per round in play order; slot 4 starts at -1 and receives the keyed answer
	 * when the row is scored.
	 */
	private Vector guesses = null;
	private int timeLeft;
	/**
	 * Picks the round counts, score range and operand tables, so it has to be set before init.
	 */
	public int mode = 0;

	public final void init(GameFlowScreen gameFlowScreen, BitmapFont bitmapFont, BitmapFont bitmapFont2, SoundPlayer soundPlayer,
			int width, int height)
	{
		super.init(gameFlowScreen, bitmapFont, bitmapFont2, soundPlayer, width, height);
		if (0 == this.mode)
		{
			this.setChoicesAndRounds(10, 40);
			this.setScoreRange(400, 2600);
		}
		else
		{
			this.setChoicesAndRounds(10, 20);
			this.setScoreRange(340, 2000);
		}
		this.guesses = new Vector();
		this.setState(0);
	}

	public final boolean update()
	{
		switch (this.state)
		{
			// Entry starts at -1 (nothing keyed); a first digit that already solves the row ends
			// it, otherwise state 2 waits for a second digit.
			case 1:
			{
				this.canvas.setHighlights(-1, 262143);
				if (this.isKeyDown(262144))
				{
					this.cursor = -1;
					break;
				}
				final int keyIndex = this.getKeyIndex();
				if (0 <= keyIndex)
				{
					if (-1 == this.cursor)
					{
						this.cursor = 0;
					}
					if (0 < this.cursor)
					{
						this.cursor *= 10;
					}
					this.cursor += keyIndex;
					if (this.isCurrentRowCorrect())
					{
						this.setState(3);
						break;
					}
					this.timeLeft = 15;
					this.setState(2);
					break;
				}
				break;
			}
			case 2:
			{
				this.canvas.setHighlights(262149, 262143);
				if (this.isKeyDown(262144))
				{
					this.cursor = -1;
					this.setState(1);
					break;
				}
				// Post-decrement: from 15 the check sees 15 down to -1, so the row fails on the
				// seventeenth update without a key.
				if (this.timeLeft-- < 0)
				{
					this.setState(4);
					break;
				}
				final int keyIndex = this.getKeyIndex();
				if (0 <= keyIndex)
				{
					// A leading 0 is not multiplied, so 0 then 7 gives 7, and 4 then 2 gives 42.
					// Any second digit ends the row, right or wrong.
					if (0 < this.cursor)
					{
						this.cursor *= 10;
					}
					this.cursor += keyIndex;
					if (this.isCurrentRowCorrect())
					{
						this.setState(3);
					}
					else
					{
						this.setState(4);
					}
					this.canvas.setHighlights(-1, 262143);
					break;
				}
				break;
			}
			// Mid-game the next row starts at once; after the last row about 20 frames pass before
			// state 5 ends the game.
			case 3:
			case 4:
			{
				if (this.isComplete())
				{
					if (20 < this.frameCount++)
					{
						this.setState(5);
					}
					break;
				}
				this.setState(0);
				break;
			}
			case 5:
			{
				return false;
			}
		}
		return true;
	}

	public final void paint(Graphics graphics)
	{
		switch (this.state)
		{
			case 0:
			{
				return;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			{
				this.paintRows(graphics);
				break;
			}
			default:
			{
			}
		}
	}

	public final void setState(int state)
	{
		this.state = state;
		switch (state)
		{
			// Setup never stays in state 0: the local state becomes 1 and the last line stores it.
			// The first round appends two rows so a following row already exists for display;
			// later rounds append one.
			case 0:
			{
				this.flushCanvas();
				this.resetStartTime();
				if (false == this.isComplete())
				{
					this.appendCode(this.position);
					if (0 == this.completed)
					{
						this.appendCode(this.position);
					}
				}
				state = 1;
				break;
			}
			case 3:
			{
				this.frameCount = 0;
				// slot 4 of a row holds the player's answer
				((int[]) this.guesses.elementAt(this.currentRow()))[4] = this.cursor;
				// The argument is true here and false in case 4, since the local state is
				// unchanged in both.
				this.recordAnswer(3 == state);
				break;
			}
			case 4:
			{
				this.frameCount = 0;
				this.canvas.vibrate2();
				((int[]) this.guesses.elementAt(this.currentRow()))[4] = this.cursor;
				this.recordAnswer(3 == state);
				break;
			}
			case 5:
			{
				this.stampEndTime();
				break;
			}
		}
		this.state = state;
	}

	private void appendCode(final int n)
	{
		this.cursor = -1;
		int[] row = this.makeRow(n);
		// Rerolls until the row differs in its first four entries from each of the last four rows,
		// so an equation does not repeat back to back.
		while (this.containsRow(row))
		{
			row = this.makeRow(n);
		}
		this.guesses.addElement(row);
	}

	// True if the first four entries match one of the last four rows.
	private boolean containsRow(final int[] array)
	{
		if (0 == this.guesses.size())
		{
			return false;
		}
		for (int i = Math.max(0, this.guesses.size() - 4); i < this.guesses.size(); ++i)
		{
			final int[] guess = (int[]) this.guesses.elementAt(i);
			boolean same = true;
			for (int j = 0; j < 4; ++j)
			{
				if (array[j] != guess[j])
				{
					same = false;
					break;
				}
			}
			if (same)
			{
				return true;
			}
		}
		return false;
	}

	// Row layout: {first operand, operation, second operand, result, answer, hidden part}.
	private int[] makeRow(final int n)
	{
		final int[][] weights = Levels.probabilityTable;
		int[][] operandRanges = Levels.bonusTable;
		switch (this.mode)
		{
			case 0:
			{
				operandRanges = Levels.bonusTable;
				break;
			}
			case 1:
			{
				operandRanges = Levels.penaltyTable;
				break;
			}
		}
		int rowRand = this.randomIndex(100);
		int rowThisNo = this.randomInRange(operandRanges[n][0], operandRanges[n][1]);
		int rowLastNo = this.randomInRange(operandRanges[n][0], operandRanges[n][1]);
		int rowResult = 0;
		int rowMathType;
		// operation chosen by weighted roll
		for (rowMathType = 0; rowMathType < 4; ++rowMathType)
		{
			// Weights are subtracted in turn until the roll drops to zero or below: weights {40,
			// 30, 20, 10} and roll 55 give 15, then -15, choosing operation 1.
			if ((rowRand -= weights[n][rowMathType]) <= 0)
			{
				break;
			}
		}
		switch (rowMathType)
		{
			// Addition over 99 keeps the second operand and redraws the first from randomIndex(99
			// - second), since drawNumber and key entry handle at most two digits.
			case 0:
			{
				rowResult = rowThisNo + rowLastNo;
				if (99 < rowResult)
				{
					if (99 <= rowLastNo)
					{
						--rowLastNo;
					}
					rowResult = (rowThisNo = this.randomIndex(Math.max(1, 99 - rowLastNo))) + rowLastNo;
				}
				break;
			}
			case 1:
			{
				// Subtraction draws the second operand by randomIndex with the first as its bound.
				if (rowThisNo <= 0)
				{
					rowThisNo = 1;
				}
				rowLastNo = this.randomIndex(Math.max(1, rowThisNo));
				rowResult = rowThisNo - rowLastNo;
				break;
			}
			case 2:
			{
				rowResult = rowThisNo * rowLastNo;
				// An oversized product gets up to 16 retries with both factors above 1 and the
				// second bounded by 99 / first; a zero product has its zero factors raised to 1.
				if (99 < rowResult)
				{
					for (int i = 0; i < 16; ++i)
					{
						if ((rowThisNo = this.randomInRange(operandRanges[n][0], operandRanges[n][1])) > 1)
						{
							rowLastNo = this.randomIndex(Math.max(1, 99 / rowThisNo));
							if (1 < rowThisNo && 1 < rowLastNo)
							{
								break;
							}
						}
					}
					rowResult = rowThisNo * rowLastNo;
				}
				if (rowResult == 0)
				{
					if (rowThisNo == 0)
					{
						rowThisNo = 1;
					}
					if (rowLastNo == 0)
					{
						rowLastNo = 1;
					}
					rowResult = rowThisNo * rowLastNo;
				}
				break;
			}
			case 3:
			{
				// Division rounds the dividend down to a multiple of the divisor so the quotient
				// is exact, e.g. 17 and 5 give 15 / 5 = 3, and retries stop once the quotient
				// exceeds 1.
				for (int i = 0; i < 16; ++i)
				{
					rowThisNo = this.randomInRange(operandRanges[n][0], operandRanges[n][1]);
					if (0 < rowThisNo)
					{
						rowLastNo = this.randomIndex(rowThisNo);
						if (1 < rowLastNo)
						{
							rowThisNo = rowThisNo / rowLastNo * rowLastNo;
							if (1 < rowThisNo / rowLastNo)
							{
								break;
							}
						}
					}
				}
				if (rowLastNo <= 0)
				{
					rowLastNo = 1;
				}
				rowResult = rowThisNo / rowLastNo;
				break;
			}
		}
		int rowHiddenPart = 0;
		// Only mode 1 from table row 8 up hides something other than the result.
		if (8 <= n && 1 == this.mode)
		{
			rowHiddenPart = this.randomIndex(3);
		}
		return new int[]
		{
						rowThisNo, rowMathType, rowLastNo, rowResult, -1, rowHiddenPart
		};
	}

	/**
	 * Maps the operation code to the frame drawDigit shows for it; frame 10 is also what drawCells
	 * puts before the result.
	 */
	private int frameIndex(final int n)
	{
		switch (n)
		{
			case 0:
			{
				return 12;
			}
			case 1:
			{
				return 11;
			}
			case 2:
			{
				return 13;
			}
			case 3:
			{
				return 14;
			}
			default:
			{
				return 10;
			}
		}
	}

	/**
	 * Maps the hidden part to the row slot holding the expected answer: 0 to the result (3), 1 to
	 * the first operand (0), 2 to the second operand (2).
	 */
	private int feedbackSlot(final int n)
	{
		int rowFeedbackSlot = 0;
		switch (n)
		{
			case 0:
			{
				rowFeedbackSlot = 3;
				break;
			}
			case 1:
			{
				rowFeedbackSlot = 0;
				break;
			}
			case 2:
			{
				rowFeedbackSlot = 2;
				break;
			}
			case 3:
			{
				rowFeedbackSlot = 1;
				break;
			}
		}
		return rowFeedbackSlot;
	}

	private boolean isCurrentRowCorrect()
	{
		final int answer = this.cursor;
		final int[] row = (int[]) this.guesses.elementAt(this.currentRow());
		if (answer == row[this.feedbackSlot(row[5])])
		{
			return true;
		}
		return false;
	}

	private boolean isRowCorrect(final int[] array)
	{
		if (array[4] == array[this.feedbackSlot(array[5])])
		{
			return true;
		}
		return false;
	}

	private int currentRow()
	{
		return this.completed;
	}

	private void paintRows(final Graphics graphics)
	{
		int y = 50;
		// Shows rows from two before to two after the current one; indices below 0 still take
		// their 30 px, so the current row sits at y 110.
		for (int i = this.currentRow() - 2; i < 3 + this.currentRow() && i < this.guesses.size(); ++i)
		{
			if (i < 0)
			{
				y += 30;
			}
			else
			{
				final int[] row = (int[]) this.guesses.elementAt(i);
				if (this.currentRow() == i)
				{
					if (3 == this.state || 4 == this.state)
					{
						// A row being scored is not drawn, and continue also skips the y step, so
						// the following row moves up into its place.
						continue;
					}
					this.drawCurrentRow(graphics, row, 30, y);
				}
				else if (i == this.currentRow() - 1)
				{
					this.drawHintRightRow(graphics, row, 30, y);
				}
				else if (i == this.currentRow() - 2)
				{
					this.drawHintLeftRow(graphics, row, 30, y);
				}
				else if (this.currentRow() < this.rounds - 1)
				{
					this.drawFutureRow(graphics, row, 30, y);
				}
				y += 30;
			}
		}
		this.drawHud(graphics);
	}

	/**
	 * Negative values draw nothing, which is how -1 leaves a blank; two-digit values put the tens
	 * 5 px left and the units 5 px right of x.
	 */
	private void drawNumber(final Graphics graphics, final int value, final int x, final int y)
	{
		if (0 <= value)
		{
			if (value < 10)
			{
				this.drawDigit(graphics, value, x, y, 20);
			}
			else
			{
				this.drawDigit(graphics, value / 10, x - 5, y, 20);
				this.drawDigit(graphics, value % 10, x + 5, y, 20);
			}
		}
	}

	private void drawCells(final Graphics graphics, final int firstOperand, final int operation, final int secondOperand, final int result, final int x, final int y)
	{
		int cellX = x;
		if (0 <= firstOperand)
		{
			this.drawNumber(graphics, firstOperand, x, y);
		}
		cellX += 21;
		this.drawDigit(graphics, operation, cellX, y, 20);
		cellX += 22;
		if (0 <= secondOperand)
		{
			this.drawNumber(graphics, secondOperand, cellX, y);
		}
		cellX += 21;
		this.drawDigit(graphics, 10, cellX, y, 20);
		cellX += 21;
		if (0 <= result)
		{
			this.drawNumber(graphics, result, cellX, y);
		}
	}

	private void drawCurrentRow(final Graphics graphics, final int[] array, final int x, final int y)
	{
		graphics.setColor(16739328);
		graphics.fillRect(0, y - 6, this.screenWidth, 22);
		graphics.setColor(16777215);
		graphics.fillRect(0, y - 4, this.screenWidth, 18);
		// The live entry fills the hidden part, so -1 before any key shows it blank.
		final int[] buildDisplayRow = this.buildDisplayRow(array, this.cursor);
		this.glyphSpacing = 0;
		this.fontIndex = 0;
		this.drawCells(graphics, buildDisplayRow[0], buildDisplayRow[1], buildDisplayRow[2], buildDisplayRow[3], x, y);
	}

	private void drawHintLeftRow(final Graphics graphics, final int[] array, final int x, final int y)
	{
		final int[] buildDisplayRow = this.buildDisplayRow(array, array[4]);
		this.glyphSpacing = 1;
		this.fontIndex = 0;
		this.drawCells(graphics, buildDisplayRow[0], buildDisplayRow[1], buildDisplayRow[2], buildDisplayRow[3], x, y);
		// Each hint row's icon plays sequence 1 if its stored answer matched and 4 otherwise.
		super.icons[0].startSequence(this.isRowCorrect(array) ? 1 : 4, false);
		super.icons[0].update();
		super.icons[0].paint(graphics, x + 114, y + 5);
	}

	private void drawHintRightRow(final Graphics graphics, final int[] array, final int x, final int y)
	{
		final int[] buildDisplayRow = this.buildDisplayRow(array, array[4]);
		this.glyphSpacing = 2;
		this.fontIndex = 0;
		this.drawCells(graphics, buildDisplayRow[0], buildDisplayRow[1], buildDisplayRow[2], buildDisplayRow[3], x, y);
		super.icons[1].startSequence(this.isRowCorrect(array) ? 1 : 4, false);
		super.icons[1].update();
		super.icons[1].paint(graphics, x + 114, y + 5);
	}

	private void drawFutureRow(final Graphics graphics, final int[] array, final int x, final int y)
	{
		final int[] buildDisplayRow = this.buildDisplayRow(array, -1);
		this.glyphSpacing = 3;
		this.fontIndex = 0;
		this.drawCells(graphics, buildDisplayRow[0], buildDisplayRow[1], buildDisplayRow[2], buildDisplayRow[3], x, y);
	}

	// Copies the row for display, putting n in place of the hidden part.
	private int[] buildDisplayRow(final int[] row, final int n)
	{
		final int[] display;
		(display = new int[5])[0] = row[0];
		display[1] = this.frameIndex(row[1]);
		display[2] = row[2];
		display[3] = row[3];
		switch (row[5])
		{
			case 0:
			{
				display[3] = n;
				break;
			}
			case 1:
			{
				display[0] = n;
				break;
			}
			case 2:
			{
				display[2] = n;
				break;
			}
		}
		return display;
	}

	public final void release()
	{
		this.guesses = null;
		super.release();
	}
}
