/*
 * Runs a card-tracking round on top of GameBase's ladder, timer and scoring. One card is marked
 * during a countdown, random pairs then swap along circular paths, and the player moves a cursor
 * to pick the marked card. A state machine drives this: 0 sets up the level, 8 counts down, 6
 * swaps, 7 reads keys, 3 or 4 shows the result, and 5 ends the game. Each level's parameters come
 * from Levels.lootTable at the current ladder position, which recordAnswer moves between rounds.
 * update advances the state and paint draws it.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class PatternGame extends GameBase
{
	private int[][] offsets;
	private int[] pair;
	private int previewTicks;
	private boolean animating;
	private Sprite[] cards;
	private int animStep;
	private int countdown;

	public final void init(GameFlowScreen flow, BitmapFont largeFont, BitmapFont smallFont, SoundPlayer soundPlayer, int width, int height)
	{
		super.init(flow, largeFont, smallFont, soundPlayer, width, height);
		// Ten ladder steps and ten rounds, with a score window of 950..2000 tenths of a second.
		this.setChoicesAndRounds(10, 10);
		this.setScoreRange(950, 2000);
		this.pair = new int[2];
		this.offsets = new int[2][2];
		this.cards = new Sprite[7];
		// Fills indexes 0 to 5: 0 to 4 are the cards that setState and setupLevel animate, and 5
		// is the cursor marker on looping sequence 2.
		for(int i = 0; i < this.cards.length - 1; i++)
		{
			Sprite sprite = flow.createSprite(24, 0);
			this.cards[i] = sprite;
		}
		this.cards[5].startSequence(2, true);
		this.setState(0);
	}

	public final boolean update()
	{
		switch(this.state)
		{
		case 0:
			this.setState(8);
			break;
		case 3:
		case 4:
			// frameCount resets to 0 when state 3 or 4 starts, so the post-increment records the
			// answer on the 22nd tick.
			if(20 < this.frameCount++)
			{
				boolean isCorrect = 3 == this.state;
				// recordAnswer runs before setState(0), so setupLevel reads the updated position.
				this.recordAnswer(isCorrect);
				if(this.isComplete())
				{
					this.setState(5);
				}
				else
				{
					this.setState(0);
				}
			}
			break;
		case 7:
			this.handleInput();
			break;
		case 6:
			this.animateSwap();
			break;
		case 8:
			// Each tick makes two post-decrements, so countdown falls by 2. From 30, cards start
			// animating on the 11th tick and the state moves to 6 on the 17th.
			if(this.countdown-- < 0)
			{
				this.setState(6);
			}
			if(this.countdown-- < 10)
			{
				// Column 0 of the level row is the number of cards in play.
				for(int i = 0; i < Levels.lootTable[this.position][0]; i++)
				{
					this.cards[i].update();
				}
			}
			break;
		case 5:
			return false;
		}
		return true;
	}

	public final void paint(Graphics g)
	{
		switch(this.state)
		{
		case 0:
			this.drawCards(g);
			break;
		case 4:
			this.drawCards(g);
			this.sprites[0].update();
			// The result sprite is advanced and drawn 60 pixels below the screen centre on each
			// frame.
			this.sprites[0].paint(g, this.screenWidth / 2, this.screenHeight / 2 + 60);
			break;
		case 3:
			this.drawCards(g);
			this.sprites[0].update();
			this.sprites[0].paint(g, this.screenWidth / 2, this.screenHeight / 2 + 60);
			break;
		case 1:
		case 6:
		case 7:
		case 8:
			this.drawCards(g);
			break;
		}
	}

	public final void setState(int newState)
	{
		switch(newState)
		{
		case 3:
			this.frameCount = 0;
			this.sprites[0].startSequence(0, false);
			for(int i = 0; i < 5; i++)
			{
				this.cards[i].startSequence(1, false);
			}
			// After every card takes sequence 1, the target card alone gets sequence 5.
			this.cards[this.target].startSequence(5, false);
			break;
		case 4:
			// Only a wrong answer vibrates.
			this.canvas.vibrate2();
			this.frameCount = 0;
			this.sprites[0].startSequence(3, false);
			for(int i = 0; i < 5; i++)
			{
				this.cards[i].startSequence(1, false);
			}
			this.cards[this.target].startSequence(5, false);
			break;
		case 5:
			super.stampEndTime();
			break;
		case 0:
			super.flushCanvas();
			// resetStartTime acts only before the first recorded round, so the timer spans the
			// whole game.
			super.resetStartTime();
			this.setupLevel(this.position);
			break;
		}
		// state is assigned after the switch, so entry actions inside it still see the previous
		// state.
		this.state = newState;
	}

	private void setupLevel(int level)
	{
		// Level row columns: 0 is the card count, 1 feeds the swap speed, and 2 is the tick budget
		// of the swap phase.
		this.previewTicks = Levels.lootTable[level][2];
		this.animating = false;
		this.target = super.randomIndex(Levels.lootTable[level][0]);
		this.countdown = 30;
		// The cursor starts on the middle card, index 2 with 5 cards.
		this.cursor = Levels.lootTable[level][0] / 2;
		for(int i = 0; i < 5; i++)
		{
			this.cards[i].startSequence(0, false);
		}
		this.cards[this.target].startSequence(4, false);
	}

	private void drawCards(Graphics g)
	{
		// Example: with width 240 and 5 cards the spacing is 40, and the cards sit at x = 28, 68,
		// 108 and so on.
		int spacing = this.screenWidth / (Levels.lootTable[this.position][0] + 1);
		for(int i = 0; i < Levels.lootTable[this.position][0]; i++)
		{
			int x = spacing * (i + 1) - 12;
			int y = this.screenHeight / 2;
			if(this.animating && this.pair[0] == i)
			{
				// A swapping card first shifts to the pair's midpoint, then the offsets place it
				// on the circle around that point.
				int offset = (spacing * this.pair[1] - spacing * this.pair[0]) / 2;
				x += this.offsets[0][0] + offset;
				y += this.offsets[0][1];
			}
			else if(this.animating && this.pair[1] == i)
			{
				int offset = (spacing * this.pair[0] - spacing * this.pair[1]) / 2;
				x += this.offsets[1][0] + offset;
				y += this.offsets[1][1];
			}
			// In state 8 update advances the card sprites itself, so drawing does not advance them
			// again.
			if(8 != this.state)
			{
				this.cards[i].update();
			}
			this.cards[i].paint(g, x, y);
		}
		if(7 == this.state)
		{
			int x = spacing * (this.cursor + 1) - 12;
			int y = this.screenHeight / 2;
			this.cards[5].update();
			this.cards[5].paint(g, x, y);
		}
		super.drawHud(g);
	}

	private void animateSwap()
	{
		// When the budget runs out, state 7 starts only once no swap is moving, so a started swap
		// finishes.
		if(this.previewTicks-- <= 0 && false == this.animating)
		{
			this.setState(7);
		}
		if(this.animating)
		{
			// Example: with speed 1 the step grows by 30 per tick and reaches 180 after six ticks.
			this.animStep += 20 + 10 * Levels.lootTable[this.position][1];
			int spacing = this.screenWidth / (Levels.lootTable[this.position][0] + 1);
			// the two cards move on opposite halves of a circle around their midpoint
			int arc = Math.abs(spacing * this.pair[0] - spacing * this.pair[1]) / 2;
			this.offsets[0][0] = -GameData.cosTable[this.animStep] * arc / 1000;
			this.offsets[0][1] = -GameData.sinTable[this.animStep] * arc / 1000;
			this.offsets[1][0] = GameData.cosTable[this.animStep] * arc / 1000;
			this.offsets[1][1] = GameData.sinTable[this.animStep] * arc / 1000;
			if(180 <= this.animStep)
			{
				this.animating = false;
				// When a swap ends, target moves to the other index of the pair if it was one of
				// them.
				if(this.pair[1] == this.target)
				{
					this.target = this.pair[0];
				}
				else if(this.pair[0] == this.target)
				{
					this.target = this.pair[1];
				}
			}
			return;
		}
		this.pair[0] = super.randomIndex(Levels.lootTable[this.position][0]);
		this.pair[1] = super.randomIndex(Levels.lootTable[this.position][0]);
		// Equal picks are split: 0 pairs with a random index in 1..count-1, and any other index
		// pairs with 0. The swap then sorts the pair so pair[0] is the lower index.
		if(this.pair[0] == this.pair[1])
		{
			if(0 == this.pair[0])
			{
				this.pair[1] = super.randomInRange(1, Levels.lootTable[this.position][0] - 1);
			}
			else
			{
				this.pair[1] = 0;
			}
		}
		if(this.pair[1] < this.pair[0])
		{
			int temp = this.pair[0];
			this.pair[0] = this.pair[1];
			this.pair[1] = temp;
		}
		this.animStep = 0;
		int spacing = this.screenWidth / (Levels.lootTable[this.position][0] + 1);
		int arc = Math.abs(spacing * this.pair[0] - spacing * this.pair[1]) / 2;
		this.offsets[0][0] = -GameData.cosTable[this.animStep] * arc / 1000;
		this.offsets[0][1] = -GameData.sinTable[this.animStep] * arc / 1000;
		this.offsets[1][0] = GameData.cosTable[this.animStep] * arc / 1000;
		this.offsets[1][1] = GameData.sinTable[this.animStep] * arc / 1000;
		this.animating = true;
	}

	private void handleInput()
	{
		// The first mask raises the cursor and wraps it to 0, the second lowers it and wraps to
		// the last card, and the third submits the choice against target.
		if(super.isKeyDown(16392))
		{
			this.cursor++;
			if(Levels.lootTable[this.position][0] <= this.cursor)
			{
				this.cursor = 0;
			}
		}
		else if(super.isKeyDown(4098))
		{
			this.cursor--;
			if(this.cursor < 0)
			{
				this.cursor = Levels.lootTable[this.position][0] - 1;
			}
		}
		else if(super.isKeyDown(8224))
		{
			if(this.isOnTarget())
			{
				this.setState(3);
			}
			else
			{
				this.setState(4);
			}
		}
	}

	private boolean isOnTarget()
	{
		if(this.target == this.cursor)
		{
			return true;
		}
		return false;
	}

	public final void release()
	{
		this.offsets = null;
		this.cards = null;
		// Sprite id 24 matches the createSprite call in init; the base release runs last to free
		// the shared sprites.
		Sprite.releaseSprite(24);
		Sprite.refreshImages();
		super.release();
	}
}
