/*
 * Runs a balance-scale puzzle round: each round builds a set of weighted nodes, shows pairs of
 * scales that compare them, and the player moves a cursor along a row of nodes and confirms a
 * pick. setState(0) builds the level through buildLevel and drops straight into state 1, where
 * update moves the cursor or checks the pick. States 3 and 4 play a result animation, then record
 * the answer and start the next round or finish in state 5. The node table, slot arrays and pair
 * order are rebuilt each round and shared by the drawing methods.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class PathScreen extends GameBase {
	/**
	 * One row per node: cost, sprite index and the node's position before shuffling; cost rises
	 * with that original position.
	 */
	private int[][] nodes;

	/**
	 * Row indexes into nodes for each pair's left pan; slot 0 holds the compared node and the
	 * other slots are filler.
	 */
	private int[][] leftSlots;

	private int[][] rightSlots;

	/**
	 * Sheet 30 frames: 0 to 2 are the tilted and balanced scales, 21 is the row background, 22 the
	 * cursor, and the item pictures come from the indexs list in buildLevel.
	 */
	private Sprite[] scaleSprites;

	/**
	 * Random permutation of pair numbers, so drawBoard puts the pairs in a shuffled screen
	 * position each round.
	 */
	private int[] order;

	public final void init(GameFlowScreen flow, BitmapFont A, BitmapFont B, SoundPlayer s, int w,
			int h) {
		super.init(flow, A, B, s, w, h);
		setChoicesAndRounds(15, 15);
		setScoreRange(950, 3500);
		this.scaleSprites = new Sprite[23];
		for (int i = 0; i < this.scaleSprites.length; i++) {
			this.scaleSprites[i] = flow.createSprite(30, i);
		}
		// The cursor sprite loops from the start because it is repainted every frame without being
		// restarted.
		this.scaleSprites[22].startSequence(22, true);
		setState(0);
	}

	public final boolean update() {
		switch (this.state) {
		case 1:
			// Fire checks the pick; left and right step the cursor with wraparound, for example
			// from 0 back to nodes.length - 1.
			if (isKeyDown(8224)) {
				if (isAtTarget()) {
					setState(3);
				} else {
					setState(4);
				}
			} else if (isKeyDown(4098)) {
				this.cursor--;
				if (this.cursor < 0) {
					this.cursor = this.nodes.length - 1;
				}
			} else if (isKeyDown(16392)) {
				this.cursor++;
				if (this.nodes.length <= this.cursor) {
					this.cursor = 0;
				}
			}
			break;

		case 3:
		case 4:
			// Post-increment compares the old value, so the answer is recorded on the 22nd update
			// after the result state starts.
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
		}
		return true;
	}

	public final void paint(Graphics graphics) {
		switch (this.state) {
		case 0:
			break;

		case 1:
			drawBoard(graphics);
			break;

		case 3:
		case 4:
			drawBoard(graphics);
			this.sprites[0].update();
			this.sprites[0].paint(graphics, this.screenWidth / 2 + 0, this.screenHeight / 2 + 0);
			break;
		}
	}

	public final void setState(int s) {
		switch (s) {
		case 0:
			flushCanvas();
			resetStartTime();
			startLevel(this.position);
			// State 0 is rewritten to 1 here, so update never sees state 0 after the level is
			// built.
			s = 1;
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
		}
		this.state = s;
	}

	private void startLevel(int index) {
		buildLevel(index);
	}

	private void buildLevel(int index) {
		int[] indexs = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20 };
		int pairs = Levels.levelTimings[index][0];
		// At least pairs + 1 nodes are needed, because assignTargets reads original ids 0 to
		// pairs.
		int items = Math.max(Levels.levelTimings[index][1], pairs + 1);
		int step = Levels.levelTimings[index][2];
		this.order = new int[pairs];
		for (int i = 0; i < pairs; i++) {
			this.order[i] = i;
		}
		shuffle(this.order);
		this.leftSlots = new int[pairs][];
		this.rightSlots = new int[pairs][];
		this.nodes = new int[items][3];
		for (int i = 0; i < pairs; i++) {
			// Each pan gets step or fewer slots, never fewer than one, so the two pans of a pair
			// may differ in length.
			this.leftSlots[i] = new int[Math.max(1, step - randomIndex(2))];
			this.rightSlots[i] = new int[Math.max(1, step - randomIndex(2))];
		}
		shuffle(indexs);
		// each node: [0] increasing cost, [1] sprite index, [2] original position
		for (int i = 0; i < this.nodes.length; i++) {
			// If randomIndex returns 0 and then 2, the costs run 1, 4, 9.
			this.nodes[i][0] = ((0 != i) ? (this.nodes[i - 1][0] + randomIndex(3) + 3) : 1);
			// indexs has 17 entries, so this line requires items to be at most 17.
			this.nodes[i][1] = indexs[i];
			this.nodes[i][2] = i;
		}
		// Shuffling the rows hides the cost order; column 2 still records each node's original
		// position for findIndex.
		shuffleRows(this.nodes, 0, this.nodes.length - 1);
		this.cursor = 0;
		// The answer is the node built last, which holds the largest cost.
		this.target = findIndex(this.nodes.length - 1);
		// Slot 0 must be filled before shuffleAll, because fillPair compares the slot 0 costs to
		// decide which pan gets padded.
		assignTargets(pairs);
		shuffleAll(pairs);
	}

	private void shuffleAll(int size) {
		for (int pair = 0; pair < size; pair++) {
			fillPair(this.leftSlots[pair], this.rightSlots[pair]);
		}
	}

	private void fillPair(int[] left, int[] right) {
		// Slots 1 to limit - 1 get the same node on both sides, so they cancel and only slot 0 and
		// any extra slots affect the tilt.
		int limit = Math.min(left.length, right.length);
		for (int i = 1; i < limit; i++) {
			int node = randomIndex(this.nodes.length);
			left[i] = node;
			right[i] = node;
		}
		if (left.length != right.length) {
			// After the swaps, the heavier slot 0 node sits in the shorter pan; for example, with
			// left [9, …, …] and right [4, …], the 9 moves to the right.
			if (0 < costDiff(left[0], right[0])) {
				if (right.length < left.length) {
					int t = right[0];
					right[0] = left[0];
					left[0] = t;
				}
			} else if (left.length < right.length) {
				int t = right[0];
				right[0] = left[0];
				left[0] = t;
			}
			// pad the longer side until it weighs at least as much as the shorter one
			if (right.length < left.length) {
				do {
					int node = randomIndex(this.nodes.length);
					for (int i = right.length; i < left.length; i++) {
						left[i] = node;
					}
				} while (sumCost(right) < sumCost(left));
			} else {
				do {
					int node = randomIndex(this.nodes.length);
					for (int i = left.length; i < right.length; i++) {
						right[i] = node;
					}
				} while (sumCost(left) < sumCost(right));
			}
		}
	}

	private void assignTargets(int count) {
		int targetIndex = 0;
		for (int i = 0; i < count; i++) {
			// The pairs form a chain: with 3 pairs, the comparisons are original nodes 0 vs 1, 1
			// vs 2 and 2 vs 3. findIndex converts each original id to its shuffled row.
			this.leftSlots[i][0] = Math.min(this.nodes.length - 1, findIndex(targetIndex));
			targetIndex++;
			this.rightSlots[i][0] = Math.min(this.nodes.length - 1, findIndex(targetIndex));
		}
	}

	private int findIndex(int origId) {
		for (int i = 0; i < this.nodes.length; i++) {
			if (origId != this.nodes[i][2]) {
				continue;
			}
			return i;
		}
		// When no row matches, the method returns row 0.
		return 0;
	}

	private int costDiff(int a, int b) {
		return this.nodes[a][0] - this.nodes[b][0];
	}

	private void drawBoard(Graphics g) {
		// Lays out 1 to 4 pairs as a centred scale, a side-by-side pair, a triangle or a 2x2 grid.
		// Any other count draws no scales.
		switch (this.leftSlots.length) {
		case 1:
			drawPair(g, this.screenWidth / 2, this.screenHeight / 2, this.order[0]);
			break;

		case 2:
			drawPair(g, this.screenWidth / 3 - 8, this.screenHeight / 2 + 0, this.order[0]);
			drawPair(g, this.screenWidth / 3 * 2 + 8, this.screenHeight / 2 + 0, this.order[1]);
			break;

		case 3:
			drawPair(g, this.screenWidth / 2, this.screenHeight / 3 + 0, this.order[0]);
			drawPair(g, this.screenWidth / 3 - 8, this.screenHeight / 3 * 2 - 10, this.order[1]);
			drawPair(g, this.screenWidth / 3 * 2 + 8, this.screenHeight / 3 * 2 - 10,
					this.order[2]);
			break;

		case 4:
			drawPair(g, this.screenWidth / 3 - 8, this.screenHeight / 3 + 0, this.order[0]);
			drawPair(g, this.screenWidth / 3 * 2 + 8, this.screenHeight / 3 + 0, this.order[1]);
			drawPair(g, this.screenWidth / 3 - 8, this.screenHeight / 3 * 2 - 10, this.order[2]);
			drawPair(g, this.screenWidth / 3 * 2 + 8, this.screenHeight / 3 * 2 - 10,
					this.order[3]);
			break;
		}
		for (int i = 0; i < this.nodes.length; i++) {
			// The node row is centred with 30 px per node; with width 240 and 5 nodes, x runs 45,
			// 75, 105, 135, 165.
			int x = (this.screenWidth - this.nodes.length * 30) / 2 + i * 30 + 0;
			this.scaleSprites[21].update();
			this.scaleSprites[21].paint(g, x, this.screenHeight / 6 * 5 - 16);
			if (i == this.cursor) {
				this.scaleSprites[22].update();
				this.scaleSprites[22].paint(g, x, this.screenHeight / 6 * 5 - 16);
			}
			drawItemAt(g, x + 6, this.screenHeight / 6 * 5 - 10, i);
		}
		drawHud(g);
	}

	private int sumCost(int[] slots) {
		int total = 0;
		for (int i = 0; i < slots.length; i++) {
			total += this.nodes[slots[i]][0];
		}
		return total;
	}

	private void drawPair(Graphics g, int cx, int cy, int pair) {
		// The pan totals choose frame 0 (left heavier), 1 (right heavier) or 2 (balanced). Each
		// frame is painted at half its getFrameExtentY() to the left and at its
		// getFrameLastIndex() above the centre.
		final int leftCost = sumCost(this.leftSlots[pair]), rightCost = sumCost(this.rightSlots[pair]);
		int leftOffsetY, rightOffsetY;
		int dir, halfWidth;
		// the heavier side sits 10 pixels lower
		if (leftCost == rightCost) {
			halfWidth = this.scaleSprites[2].getFrameExtentY() / 2;
			dir = this.scaleSprites[2].getFrameLastIndex();
			this.scaleSprites[2].paint(g, cx - halfWidth, cy - dir);
			rightOffsetY = leftOffsetY = -dir;
		} else if (leftCost < rightCost) {
			halfWidth = this.scaleSprites[1].getFrameExtentY() / 2;
			dir = this.scaleSprites[1].getFrameLastIndex();
			this.scaleSprites[1].paint(g, cx - halfWidth, cy - dir);
			leftOffsetY = 0 - dir;
			rightOffsetY = 10 - dir;
		} else {
			halfWidth = this.scaleSprites[0].getFrameExtentY() / 2;
			dir = this.scaleSprites[0].getFrameLastIndex();
			this.scaleSprites[0].paint(g, cx - halfWidth, cy - dir);
			leftOffsetY = 10 - dir;
			rightOffsetY = 0 - dir;
		}
		drawStack(g, cx - 20, cy + leftOffsetY, this.leftSlots[pair]);
		drawStack(g, cx + 20, cy + rightOffsetY, this.rightSlots[pair]);
	}

	private void drawStack(Graphics graphics, int x, int baseY, int[] items) {
		// Stacks items in rows of two, each row 12 px higher, with an odd last item centred on
		// top. Lengths above 5 draw nothing.
		switch (items.length) {
		case 1:
			drawItem(graphics, x, baseY, items[0]);
			break;

		case 2:
			drawItem(graphics, x - 6, baseY, items[0]);
			drawItem(graphics, x + 6, baseY, items[1]);
			break;

		case 3:
			drawItem(graphics, x - 6, baseY, items[0]);
			drawItem(graphics, x + 6, baseY, items[1]);
			drawItem(graphics, x, baseY - 12, items[2]);
			break;

		case 4:
			drawItem(graphics, x - 6, baseY, items[0]);
			drawItem(graphics, x + 6, baseY, items[1]);
			drawItem(graphics, x - 6, baseY - 12, items[2]);
			drawItem(graphics, x + 6, baseY - 12, items[3]);
			break;

		case 5:
			drawItem(graphics, x - 6, baseY, items[0]);
			drawItem(graphics, x + 6, baseY, items[1]);
			drawItem(graphics, x - 6, baseY - 12, items[2]);
			drawItem(graphics, x + 6, baseY - 12, items[3]);
			drawItem(graphics, x, baseY - 24, items[4]);
			break;
		}
	}

	private void drawItem(Graphics g, int x, int y, int item) {
		// The sprite is shifted left by half its getFrameExtentY() and raised by its
		// getFrameLastIndex() plus 2, so it rests on the pan at y.
		x -= this.scaleSprites[this.nodes[item][1]].getFrameExtentY() / 2;
		y = y - this.scaleSprites[this.nodes[item][1]].getFrameLastIndex() - 2;
		this.scaleSprites[this.nodes[item][1]].paint(g, x, y);
	}

	private void drawItemAt(Graphics graphics, int x, int y, int item) {
		// The sprite is painted at x and y without any offset; item is a row of nodes.
		this.scaleSprites[this.nodes[item][1]].paint(graphics, x, y);
	}

	private boolean isAtTarget() {
		return this.target == this.cursor;
	}

	public final void release() {
		this.nodes = null;
		this.leftSlots = null;
		this.rightSlots = null;
		this.scaleSprites = null;
		// Drops this screen's arrays and sprite sheet 30 before the base class releases its own
		// resources.
		Sprite.releaseSprite(30);
		Sprite.refreshImages();
		super.release();
	}
}
