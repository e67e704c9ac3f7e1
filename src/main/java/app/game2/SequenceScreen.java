/*
 * Plays a memory round: a random sequence of four directions is shown one step at a time, then the
 * player must repeat it with the direction keys. State 0 regenerates the sequence and waits for an
 * intro animation, state 6 plays the steps back, and state 7 reads the keys. States 3 and 4 show
 * the result for a fixed number of frames before the next round or the end in state 5. advance
 * drives both the playback and the input states and shares index, streak and target with
 * drawScene.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class SequenceScreen extends GameBase {
	/**
	 * Each round draws ten new values from 0 to 3, but only entries 0 to position are played back
	 * and checked.
	 */
	private int[] sequence = new int[10];

	/**
	 * Ticks spent on the current step; it sets both how long a step is shown and how long the
	 * pressed arrow stays visible.
	 */
	private int streak;

	private int index;

	private Sprite[] sceneSprites;

	public final void init(GameFlowScreen flow, BitmapFont A, BitmapFont B, SoundPlayer s, int w,
			int h) {
		super.init(flow, A, B, s, w, h);
		setChoicesAndRounds(10, 10);
		setScoreRange(1200, 2000);
		this.sceneSprites = new Sprite[2];
		this.sceneSprites[0] = flow.createSprite(20, 0);
		this.sceneSprites[1] = flow.createSprite(21, 17);
		setState(0);
	}

	public final boolean update() {
		switch (this.state) {
		case 0:
			// Playback starts only after the intro sequence started in restart has finished.
			if (this.sceneSprites[1].isTickComplete()) {
				setState(6);
			}
			break;

		case 1:
			this.cursor = getKeyIndex();
			if (0 <= this.cursor) {
				if (isSequenceComplete()) {
					setState(3);
				} else {
					setState(4);
				}
			}
			advance();
			break;

		case 3:
		case 4:
			// As in PathScreen, the post-increment gives a 22-update result display before
			// recordAnswer.
			if (20 < this.frameCount++) {
				recordAnswer((3 == this.state));
				if (isComplete()) {
					setState(5);
				} else {
					setState(0);
				}
			}
			break;

		case 5:
			return false;

		case 6:
			advance();
			break;

		case 7:
			advance();
			break;
		}
		return true;
	}

	public final void paint(Graphics graphics) {
		switch (this.state) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			drawScene(graphics);
			break;
		}
	}

	public final void setState(int s) {
		switch (s) {
		case 0:
			flushCanvas();
			resetStartTime();
			restart(this.position);
			this.target = -1;
			this.streak = 0;
			this.frameCount = 0;
			break;

		case 3:
			this.frameCount = 0;
			this.sprites[0].startSequence(0, false);
			break;

		case 4:
			this.canvas.vibrate2();
			this.frameCount = 0;
			this.sprites[0].startSequence(3, false);
			break;

		case 5:
			stampEndTime();
			break;

		case 6:
			this.target = -1;
			this.streak = 0;
			this.frameCount = 0;
			break;

		case 7:
			this.index = 0;
			this.target = -1;
			// Entering input mode resets index so the player's keys are checked from the first
			// step.
			this.sceneSprites[1].startSequence(18, false);
			flushCanvas();
			break;
		}
		this.state = s;
	}

	private void restart(int index) {
		for (int i = 0; i < this.sequence.length; i++) {
			this.sequence[i] = randomIndex(4);
		}
		this.index = 0;
		this.streak = 0;
		this.target = -1;
		this.sceneSprites[1].startSequence(17, false);
	}

	private void drawScene(Graphics g) {
		if (6 == this.state) {
			// During playback the arrow shows for the first 6 of each step's ticks, once the
			// 5-tick start delay has passed.
			boolean flag = this.streak < 6 && 5 < this.frameCount;
			drawPlayer(g, this.sequence[this.index], flag, true);
		} else if (7 == this.state) {
			// Target is -1 until the first key, so nothing is highlighted before the player
			// presses.
			boolean flag = this.streak < 6 && 0 <= this.target;
			drawPlayer(g, this.target, flag, true);
		} else if (4 == this.state) {
			drawPlayer(g, this.target, true, false);
			this.sprites[0].update();
			this.sprites[0].paint(g, this.screenWidth / 2, this.screenWidth / 2 + 3 - 1 + 0);
		} else if (3 == this.state) {
			drawPlayer(g, this.target, true, true);
			this.sprites[0].update();
			this.sprites[0].paint(g, this.screenWidth / 2, this.screenWidth / 2 + 3 - 1 + 0);
		} else {
			drawPlayer(g, 0, false, false);
		}
		this.sceneSprites[1].update();
		this.sceneSprites[1].paint(g, this.screenWidth / 2, 160);
		if (this.sceneSprites[1].isTickComplete() && 6 == this.state) {
			// Text 851957 is drawn under the sprite only during playback, after the sprite has
			// finished its sequence.
			largeFont.drawString(g, GameScreen2.getText(851957), this.screenWidth / 2,
					162, 17);
		}
		drawHud(g);
	}

	private void drawPlayer(Graphics graphics, int item, boolean showArrow, boolean startFrame) {
		if (showArrow) {
			switch (item) {
			case 0:
				this.sceneSprites[0].startSequence(1, false);
				break;

			case 1:
				this.sceneSprites[0].startSequence(3, false);
				break;

			case 2:
				this.sceneSprites[0].startSequence(2, false);
				break;

			case 3:
				this.sceneSprites[0].startSequence(4, false);
				break;
			}
		} else {
			this.sceneSprites[0].startSequence(0, false);
		}
		this.sceneSprites[0].advanceFrames();
		this.sceneSprites[0].paint(graphics, this.screenWidth / 2, this.screenWidth / 2 + 3 - 1 + 0);
	}

	private void advance() {
		if (6 == this.state) {
			// Playback waits 6 updates, then each step lasts 13 updates: streak counts from 0 to
			// 12, and the step advances on the update where it reads 12. After step position,
			// input begins.
			if (5 >= this.frameCount) {
				this.frameCount++;
				return;
			}
			if (12 <= this.streak++) {
				this.index++;
				if (this.position < this.index) {
					setState(7);
				} else {
					this.streak = 0;
				}
			}
		} else if (7 == this.state) {
			boolean flag = false;
			// The first check stands alone, so if several keys are down, a later match in the
			// else-if chain overrides target 1.
			if (isKeyDown(4098)) {
				this.target = 1;
				flag = true;
			}
			if (isKeyDown(16392)) {
				this.target = 3;
				flag = true;
			} else if (isKeyDown(1028)) {
				this.target = 0;
				flag = true;
			} else if (isKeyDown(65552)) {
				this.target = 2;
				flag = true;
			}
			if (flag) {
				// A right key moves to the next step and restarts the arrow timer; a wrong key
				// ends the round as a miss.
				if (this.target == this.sequence[this.index]) {
					this.index++;
					this.streak = 0;
				} else {
					setState(4);
				}
				if (isSequenceComplete()) {
					setState(3);
				}
			}
			if (this.streak < 12) {
				this.streak++;
			}
		}
	}

	private boolean isSequenceComplete() {
		// The sequence counts as finished once index passes position; for example, position 2
		// needs three correct steps.
		return this.position < this.index;
	}

	public final void release() {
		this.sequence = null;
		this.sceneSprites = null;
		Sprite.releaseSprite(20);
		Sprite.releaseSprite(21);
		Sprite.refreshImages();
		super.release();
	}
}
