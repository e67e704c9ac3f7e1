/*
 * Runs the shared core of a timed, round-based game. A position on a ladder of choices rises on
 * each correct answer and falls on each wrong one. Elapsed time is tracked with pause
 * compensation, and the position sum and the time are turned into a score from 0 to 1000. The
 * class also draws a HUD with a timer and progress bars. A subclass calls init, then
 * setChoicesAndRounds and setScoreRange, then start, then recordResult once per answer. It calls
 * stampEndTime before getScore and release at the end. The answer counters and the saved clip are
 * static, so every instance shares them.
 */
package app.game2;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase implements GameData, Levels, IdTables, GameData2
{
	/**
	 * hits and attempts are static, so all instances share them; setChoicesAndRounds zeroes both,
	 * and computeScore reads them as an accuracy ratio.
	 */
	private static int hits = 0;
	private static int attempts = 0;
	private static final long scaledThousand = FixedPoint.toScaled(1000L);
	/**
	 * A single saved clip shared through static fields, so saveClip and restoreClip pairs must not
	 * nest; clipTo intersects against whatever was saved last.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	public GameFlowScreen canvas = null;
	public BitmapFont smallFont = null;
	public BitmapFont largeFont = null;
	public int state = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public Random random = new Random();
	public boolean paused;
	/**
	 * position is kept between 0 and choices-1 by recordResult; completed counts rounds and stops
	 * at rounds.
	 */
	public int position = 0;
	public int completed = 0;
	/**
	 * -1 means unset until a game assigns a card or slot.
	 */
	public int target = -1;
	public int cursor = -1;
	public int rounds;
	public int choices;
	public int successCount;
	public int frameCount = 0;
	/**
	 * Accumulates the position reached after each correct answer; getScore compares it with
	 * computeMaxScore.
	 */
	private int sumPositions;
	private long startTime;
	private long endTime;
	private long pauseStart;
	/**
	 * Measured in tenths of a second, because getScore clamps the elapsed tenths into this range.
	 */
	private int scoreMin;
	private int scoreMax;
	public int glyphSpacing;
	public int fontIndex;
	public int panelY = 24;
	public Sprite[] sprites;
	public Sprite[] icons;
	public Sprite clockSprite;
	public boolean showMarker;
	public int markerPos;
	private Image[] digitImages;
	private Image[] barImages;
	private int drawTicks;

	public void init(GameFlowScreen flow, BitmapFont largeFont, BitmapFont smallFont, SoundPlayer soundPlayer, int width, int height)
	{
		this.showMarker = false;
		this.markerPos = 0;
		this.canvas = flow;
		this.state = 0;
		this.largeFont = largeFont;
		this.smallFont = smallFont;
		this.screenWidth = width;
		this.screenHeight = height;
		this.position = 0;
		this.target = -1;
		this.cursor = -1;
		this.completed = 0;
		this.successCount = 0;
		this.frameCount = 0;
		this.sumPositions = 0;
		this.endTime = System.currentTimeMillis();
		// Equal start and end times make getElapsedMillis zero until a game stamps an end time.
		this.startTime = this.endTime;
		this.drawTicks = 0;
		this.sprites = new Sprite[3];
		for(int i = 0; i < this.sprites.length; i++)
		{
			// The sprite ids 16, 27 and 26 used here are the ones release passes to
			// Sprite.releaseSprite.
			this.sprites[i] = flow.createSprite(16, 0);
		}
		this.icons = new Sprite[3];
		for(int i = 0; i < this.icons.length; i++)
		{
			this.icons[i] = flow.createSprite(27, 0);
		}
		this.clockSprite = flow.createSprite(26, 0);
		this.clockSprite.startSequence(0, true);
		this.digitImages = new Image[2];
		// An exception while reading is swallowed, and any entries not yet read stay null.
		try
		{ 
			DataInputStream dataStream = flow.openResourceStream("/brain.bin");
			for(int i = 0; i < this.digitImages.length; i++)
			{
				this.digitImages[i] = flow.readImage(dataStream, i);
			}
			flow.closeStream(dataStream);
		}
		catch(Exception e)
		{
		}
		// Sits 2 pixels above the divider that drawHud draws at screenHeight - 24.
		this.panelY = this.screenHeight - 24 - 2;
	}

	public final void initialize(GameFlowScreen flow, BitmapFont largeFont, BitmapFont smallFont, SoundPlayer soundPlayer, int width, int height)
	{
		this.init(flow, largeFont, smallFont, soundPlayer, width, height);
	}

	public final void unload()
	{
		this.release();
	}

	public final long getElapsedTime()
	{
		return this.getElapsedMillis();
	}

	public boolean update()
	{
		return true;
	}

	public void paint(Graphics g)
	{
	}

	public final void pause()
	{
		this.pauseStart = System.currentTimeMillis();
		this.paused = true;
	}

	public final void resume()
	{
		// Must follow pause, since pauseStart is only set there. Moving startTime forward by the
		// paused span keeps paused time out of every elapsed value: a 3000 ms pause shifts the
		// start by 3000.
		long delta = System.currentTimeMillis() - this.pauseStart;
		this.startTime += delta;
		this.paused = false;
	}

	public void release()
	{
		if(null != this.digitImages)
		{
			for(int i = 0; i < this.digitImages.length; i++)
			{
				this.digitImages[i] = null;
			}
		}
		if(null != this.barImages)
		{
			for(int i = 0; i < this.barImages.length; i++)
			{
				this.barImages[i] = null;
			}
		}
		this.digitImages = null;
		this.barImages = null;
		this.sprites = null;
		Sprite.releaseSprite(16);
		this.icons = null;
		Sprite.releaseSprite(27);
		this.clockSprite = null;
		Sprite.releaseSprite(26);
		Sprite.refreshImages();
		System.gc();
	}

	public final void start()
	{
		// buildBars divides by rounds, so setChoicesAndRounds must set a nonzero round count
		// before start.
		this.buildBars();
		this.resetStartTime();
	}

	public final void flushCanvas()
	{
		this.canvas.stopCore();
	}

	public final boolean isKeyDown(int mask)
	{
		return this.canvas.isCoreItemSet(mask);
	}

	public final int randomInRange(int minVal, int range)
	{
		// Yields minVal..range inclusive. For example, with minVal 1 and range 4, nextInt % 4 lies
		// in -3..3, its absolute value in 0..3, and adding 1 gives 1..4. The method returns 0 when
		// range is not positive or is below minVal.
		if(range < minVal || range <= 0)
		{
			return 0;
		}
		return Math.abs(this.random.nextInt() % (range + 1 - minVal)) + minVal;
	}

	public final int randomIndex(int limit)
	{
		// Yields 0..limit-1; a limit of zero makes the remainder throw ArithmeticException.
		return Math.abs(this.random.nextInt() % limit);
	}

	public final void shuffle(int[] arr)
	{
		// Each index, from the last down, swaps with a random index anywhere in the array.
		for(int i = arr.length - 1; i >= 0; i--)
		{
			int j = this.randomIndex(arr.length);
			int tmp = arr[i];
			arr[i] = arr[j];
			arr[j] = tmp;
		}
	}

	public final void shuffleRows(int[][] arr, int offset, int count)
	{
		// count is the last row index, inclusive, not a length; each row from count down to offset
		// swaps with a random row in offset..count.
		for(int i = count; i >= offset; i--)
		{
			int j = this.randomInRange(offset, count);
			int[] tmp = arr[i];
			arr[i] = arr[j];
			arr[j] = tmp;
		}
	}

	public final int getKeyIndex()
	{
		// Masks are tested from 256 upward, so the lowest set bit decides the index; with none of
		// the ten set the result is -1.
		int result = -1;
		if(this.isKeyDown(256))
		{
			result = 0;
		}
		else if(this.isKeyDown(512))
		{
			result = 1;
		}
		else if(this.isKeyDown(1024))
		{
			result = 2;
		}
		else if(this.isKeyDown(2048))
		{
			result = 3;
		}
		else if(this.isKeyDown(4096))
		{
			result = 4;
		}
		else if(this.isKeyDown(8192))
		{
			result = 5;
		}
		else if(this.isKeyDown(16384))
		{
			result = 6;
		}
		else if(this.isKeyDown(32768))
		{
			result = 7;
		}
		else if(this.isKeyDown(65536))
		{
			result = 8;
		}
		else if(this.isKeyDown(131072))
		{
			result = 9;
		}
		return result;
	}

	public final int recordAnswer(boolean isCorrect)
	{
		return this.recordResult(isCorrect, 1, 1);
	}

	public final int recordResult(boolean isCorrect, int scoreInc, int attemptInc)
	{
		// attempts grows on wrong answers too, which lowers the hits/attempts ratio that
		// computeScore applies.
		attempts += attemptInc;
		if(isCorrect)
		{
			// Example with 10 choices: at 9 a correct answer stays at 9, and at 0 a wrong answer
			// stays at 0.
			this.position = Math.min(this.choices - 1, this.position + 1);
		}
		else
		{
			this.position = Math.max(0, this.position - 1);
		}
		this.completed = Math.min(this.rounds, this.completed + 1);
		if(isCorrect)
		{
			hits += scoreInc;
			this.successCount++;
			// The new position is added, so a correct answer taken from step 2 adds 3.
			this.sumPositions += this.position;
		}
		return this.position;
	}

	public final void setChoicesAndRounds(int choiceCount, int roundCount)
	{
		this.choices = choiceCount;
		this.rounds = roundCount;
		this.successCount = 0;
		// Clearing the static counters here starts the accuracy ratio fresh for each game that
		// configures itself.
		hits = 0;
		attempts = 0;
	}

	public final void setScoreRange(int minScore, int maxScore)
	{
		this.scoreMin = minScore;
		this.scoreMax = maxScore;
	}

	/**
	 * The best-case position sum; positions stop at choices-1 as in recordResult. Example: 10
	 * rounds with 10 choices give 1+2+...+9+9 = 54.
	 */
	public final int computeMaxScore()
	{
		int sum = 0;
		int position = 0;
		for(int i = 0; i < this.rounds; i++)
		{
			position = Math.min(this.choices - 1, position + 1);
			sum += position;
		}
		return sum;
	}

	public final boolean isComplete()
	{
		// With zero rounds the game counts as complete at once.
		if(this.rounds <= this.completed)
		{
			return true;
		}
		return false;
	}

	public final int getScore()
	{
		int lowBound = this.scoreMin;
		int highBound = this.scoreMax;
		// For example, 120000 ms gives 1200 tenths. The next line clamps this into
		// scoreMin..scoreMax, so faster or slower runs score as the nearer bound.
		int elapsed = (int)((this.endTime - this.startTime) / 100L);
		lowBound = Math.max(lowBound, Math.min(highBound, elapsed));
		int maxScore = this.computeMaxScore();
		int rawScore = this.computeScore(this.sumPositions, lowBound, this.scoreMin, this.scoreMax, maxScore);
		int score = Math.max(0, rawScore);
		return Math.min(1000, score);
	}

	private int computeScore(int positionSum, int elapsedTenthsOfSecond, int scoreMin, int scoreMax, int maxScore)
	{
		long scaledPositions = FixedPoint.toScaled(positionSum);
		long scaledElapsed = FixedPoint.toScaled(elapsedTenthsOfSecond);
		long scaledMax = FixedPoint.toScaled(scoreMax);
		long scaledMin = FixedPoint.toScaled(scoreMin);
		long scaledMaxScore = FixedPoint.toScaled(maxScore);
		// When some answers failed and at least one hit exists, the position sum is scaled by
		// hits/attempts; 8 of 10 gives 0.8 times the sum. With no hits the sum stays unscaled, but
		// after recordAnswer alone that sum is already 0.
		if(hits != attempts && 0 < hits)
		{
			long successRatio = FixedPoint.divideScaled(FixedPoint.toScaled(hits), FixedPoint.toScaled(attempts));
			scaledPositions = FixedPoint.multiplyScaled(FixedPoint.toScaled(positionSum), successRatio);
		}
		// The position ratio compares the sum with the best case. squaredFraction takes scoreMax
		// as centre and scoreMin as range, so a time at scoreMin gives a factor of 1 and a time at
		// scoreMax gives 0. With 950..2000 and 1200 tenths, (1200-2000)/(950-2000) ≈ 0.76, squared
		// ≈ 0.58, so a perfect 54/54 sum scores about 580.
		long positionRatio = ratio(scaledPositions, scaledMaxScore);
		long timeFactor = squaredFraction(scaledElapsed, scaledMax, scaledMin);
		long calc = FixedPoint.multiplyScaled(positionRatio, timeFactor);
		// scaledThousand is 1000 in fixed point, which scales the product toward the 0..1000 range that is
		// clamped below.
		long scaledScore = FixedPoint.multiplyScaled(scaledThousand, calc);
		return (int)FixedPoint.fromScaled(scaledScore);
	}

	private static long ratio(long left, long right)
	{
		return FixedPoint.divideScaled(left, right);
	}

	private static long squaredFraction(long val, long center, long range)
	{
		long delta = FixedPoint.divideScaled(FixedPoint.subtract(val, center), FixedPoint.subtract(range, center));
		return FixedPoint.multiplyScaled(delta, delta);
	}

	public final void resetStartTime()
	{
		// The clock restarts only before the first round is recorded, so per-round calls from
		// subclasses leave a running game's time alone.
		if(0 == this.completed)
		{
			this.startTime = System.currentTimeMillis();
		}
	}

	public final void stampEndTime()
	{
		this.endTime = System.currentTimeMillis();
	}

	public final long getElapsedMillis()
	{
		// Clamped so a stamp taken before a restart never yields a negative time.
		return Math.max(0L, this.endTime - this.startTime);
	}

	public final void drawHud(Graphics g)
	{
		// While paused, the shown time freezes at the pause moment and the clock sprite stops
		// animating.
		long timerValue = System.currentTimeMillis() - this.startTime;
		if(this.paused)
		{
			timerValue = this.pauseStart - this.startTime;
		}
		else
		{
			this.clockSprite.update();
			++this.drawTicks;
		}
		// Example: 123456 ms gives seconds 123, drawn as 1, 2, 3, and tenths 1234, whose last
		// digit 4 is drawn. Only three second digits exist, so 1000 s shows as 000.
		int secondsDisplay = (int)(timerValue / 1000L);
		int tenthsDisplay = (int)(timerValue / 100L);
		int timePanelWidth = 80;
		int timePanelHeight = this.smallFont.getLineHeight() + 4;
		int barPanelWidth = 82;
		int barPanelHeight = this.smallFont.getLineHeight() + 6;
		int timePanelX = 0;
		int timePanelY = 0;
		int textY = 3;
		g.setColor(4210752);
		g.fillRect(timePanelX, timePanelY, barPanelWidth, barPanelHeight);
		g.setColor(8421504);
		g.fillRect(timePanelX, timePanelY, timePanelWidth, timePanelHeight);
		int clockX = 6;
		this.clockSprite.paint(g, clockX, textY);
		// fontIndex 0 with glyphSpacing 4 selects the region block of tileRects that drawDigit
		// reads.
		this.fontIndex = 0;
		this.glyphSpacing = 4;
		int digitCenterY = 5;
		int digitX = 26;
		this.drawDigit(g, secondsDisplay / 100 % 10, digitX + 0, digitCenterY, 20);
		this.drawDigit(g, secondsDisplay / 10 % 10, digitX + 10, digitCenterY, 20);
		this.drawDigit(g, secondsDisplay % 10, digitX + 20, digitCenterY, 20);
		// Glyph index 15 is drawn between the seconds and the tenths digit.
		this.drawDigit(g, 15, digitX + 30, digitCenterY, 20);
		this.drawDigit(g, tenthsDisplay % 10, digitX + 40, digitCenterY, 20);
		g.setColor(5526612);
		g.drawLine(0, this.screenHeight - 24, this.screenWidth, this.screenHeight - 24);
		g.drawLine(0, this.screenHeight - 24 + 1, this.screenWidth, this.screenHeight - 24 + 1);
		int barMargin = 3;
		int barY = 30;
		int barZoneHeight = 150;
		// The left bar shows completed rounds; the right bar appears only with showMarker set and
		// shows markerPos against the same round count.
		this.drawBar(g, this.completed, this.rounds, barMargin, barY, barZoneHeight);
		if(this.showMarker)
		{
			int markerPad = 13;
			this.drawBar(g, this.markerPos, this.rounds, this.screenWidth - markerPad, barY, barZoneHeight);
		}
	}

	private void drawBar(Graphics g, int position, int rounds, int x, int y, int length)
	{
		// barUnit is one round's share of the length in thousandths of a pixel. With length 150
		// and 10 rounds it is 15000, so position 3 fills 60 pixels. Then top = y + 150 - 61 = y +
		// 89, and the clip height is min(146, 59) = 59. rounds must be nonzero.
		int barUnit = length * 1000 / rounds;
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Anchor 20 is Graphics.TOP | LEFT; the empty bar is drawn whole, then the filled one
		// through a narrowed clip.
		g.drawImage(this.barImages[0], x, y, 20);
		// the filled image is only shown from the bottom up to the current position
		int top = y + length - Math.min(length - 2, barUnit * (position + 1) / 1000 + 1);
		int height = length - 4;
		int filledH = barUnit * (position + 1) / 1000 - 1;
		g.setClip(x, top, this.screenWidth, Math.min(height, filledH));
		g.drawImage(this.barImages[1], x, y, 20);
		// The clip ends as the full screen, not whatever the caller had set.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	private void buildBars()
	{
		int rounds = this.rounds;
		int barWidth = 140;
		int barLength = 150;
		int rowCount = 2;
		int colCount = 3;
		this.barImages = new Image[2];
		// Both are mutable images of the same size, taken from barTiles entries, so drawBar can
		// overlay one exactly on the other.
		this.barImages[0] = Image.createImage(GameData.barTiles[colCount][rowCount], barWidth + GameData.barTiles[rowCount][colCount]);
		this.barImages[1] = Image.createImage(GameData.barTiles[colCount][rowCount], barWidth + GameData.barTiles[rowCount][colCount]);
		String info = " w " + this.barImages[0].getWidth() + ", h " + this.barImages[0].getHeight();
		System.out.println(info);

		Graphics barGraphics = this.barImages[0].getGraphics();
		// Each image is flooded with the theme colour before the tiles are drawn over it.
		barGraphics.setColor(this.canvas.getThemeColor());
		barGraphics.fillRect(0, 0, this.barImages[0].getWidth(), this.barImages[0].getHeight());

		Graphics filledGraphics = this.barImages[1].getGraphics();
		filledGraphics.setColor(this.canvas.getThemeColor());
		filledGraphics.fillRect(0, 0, this.barImages[1].getWidth(), this.barImages[1].getHeight());

		// Separators use drawBar's barUnit formula, so each lands where drawBar's fill top falls.
		// With 10 rounds the first is at 150 - 16 = 134, matching the fill top for position 0.
		int barUnit = barLength * 1000 / rounds;
		for(int row = colCount + 2; row < barWidth; row++)
		{
			this.canvas.drawFrame(barGraphics, 20, 1, 0 + row, GameData.barTiles, 1);
		}
		this.canvas.drawFrame(barGraphics, 20, 1, 0, GameData.barTiles, 0);
		this.canvas.drawFrame(barGraphics, 20, 1, barWidth, GameData.barTiles, 2);

		for(int seg = 0; seg < rounds - 1; seg++)
		{
			this.canvas.drawFrame(barGraphics, 20, 0, barLength - (barUnit * (seg + 1) / 1000 + 1), GameData.barTiles, colCount);
		}

		for(int row = colCount + 2; row < barWidth; row++)
		{
			this.canvas.drawFrame(filledGraphics, 20, 1, 0 + row, GameData.barTiles, 1);
		}
		this.canvas.drawFrame(filledGraphics, 20, 1, 0, GameData.barTiles, 0);
		this.canvas.drawFrame(filledGraphics, 20, 1, barWidth, GameData.barTiles, 2);

		// Only the filled image gets tile 4 on every row up to barLength.
		for(int row = 0; row < barLength; row++)
		{
			this.canvas.drawFrame(filledGraphics, 20, 3, 0 + row, GameData.barTiles, 4);
		}

		for(int seg = 0; seg < rounds - 1; seg++)
		{
			this.canvas.drawFrame(filledGraphics, 20, 0, barLength - (barUnit * (seg + 1) / 1000 + 1), GameData.barTiles, colCount);
		}
	}

	public final int getHorizontalGap(Sprite sprite)
	{
		int maxX = sprite.getFrameExtentY();
		int minX = sprite.getFrameOffsetX();
		return maxX - minX;
	}

	public final int getVerticalGap(Sprite sprite)
	{
		int maxY = sprite.getFrameLastIndex();
		int minY = sprite.getFrameOffsetY();
		return maxY - minY;
	}

	public final void drawDigit(Graphics g, int digit, int x, int y, int offset)
	{
		// A negative digit draws nothing.
		if(digit < 0)
		{
			return;
		}
		int glyphOffset = 0;
		Image glyphRow;
		if(0 == this.fontIndex)
		{
			glyphRow = this.digitImages[this.fontIndex];
			// The region index is glyphSpacing times the 16-character string length, plus the
			// digit's entry in shuffleOrderB. With drawHud's spacing of 4, digit d reads
			// tileRects[64 + shuffleOrderB[d]].
			glyphOffset = this.glyphSpacing * "1234567890=-+*/:".length() + Levels.shuffleOrderB[digit];
			drawRegion(g, glyphRow, x, y, GameData2.tileRects, glyphOffset, offset);
		}
		else
		{
			glyphRow = this.digitImages[this.fontIndex];
			// Any other font index uses the 15-character multiplier, shuffleOrderA and frameRects
			// instead.
			glyphOffset = this.glyphSpacing * "1234567890=-+*/".length() + Levels.shuffleOrderA[digit];
			drawRegion(g, glyphRow, x, y, GameData2.frameRects, glyphOffset, offset);
		}
	}

	public final void setSeed(int seed)
	{
		// A seeded java.util.Random repeats its sequence, so every random helper here becomes
		// reproducible for a given seed.
		this.random = new Random(seed);
	}

	public static final void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static final boolean clipTo(Graphics g, int x, int y, int w, int h)
	{
		// Intersects the request with the saved clip: a saved clip of (0,0,240,320) and a request
		// of (230,10,20,20) give (230,10,10,20). Disjoint rectangles return false and leave the
		// clip unchanged.
		int left = Math.max(x, clipX);
		int top = Math.max(y, clipY);
		int right = Math.min(x + w, clipX + clipW);
		int bottom = Math.min(y + h, clipY + clipH);
		int width = right - left;
		int height = bottom - top;
		if(width < 0 || height < 0)
		{
			return false;
		}
		g.setClip(left, top, width, height);
		return true;
	}

	public static final void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{
		g.drawImage(img, x, y, anchor);
	}

	public static final void drawRegion(Graphics g, Image img, int x, int y, int[][] regions, int index, int anchor)
	{
		int drawX = x;
		int drawY = y;

		int regionX = regions[index][0];
		int regionY = regions[index][1];
		int regionW = regions[index][2];
		int regionH = regions[index][3];

		// Anchor bits follow the MIDP Graphics constants: HCENTER 1 or RIGHT 8 shift x, and BOTTOM
		// 32 or VCENTER 2 shift y; otherwise the point is top-left.
		if((anchor & 1) != 0)
			drawX -= regionW / 2;
		else if((anchor & 8) != 0)
			drawX -= regionW;

		if((anchor & 0x20) != 0)
			drawY += -regionH;
		else if((anchor & 2) != 0)
			drawY += (-1 * regionH) / 2;

		// The clip is saved before narrowing and restored afterwards, so the caller's clip
		// survives the call.
		saveClip(g);

		if(clipTo(g, drawX, drawY, regionW, regionH))
		{
			// The whole image is shifted by the region origin so only the region shows through the
			// clip. Region (20,0,10,12) at (26,5) clips to (26,5,10,12) and draws the image at
			// (6,5).
			drawImage(g, img, drawX - regionX, drawY - regionY, 20);
		}

		restoreClip(g);
	}
}
