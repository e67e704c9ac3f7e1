/*
 * Runs one counting minigame: icons move past a scrolling background, and the player keys in how
 * many ended up above the top edge. update and paint share the inherited state field. setState(0)
 * loads a level, and state 6 then calls buildBars each tick to run its own phase machine: 0 is the
 * countdown, 2 the speed-up, 4 and 3 alternate as spawn and delay for each wave, and 1 is the
 * exit. Once entity 0 leaves the top, state 1 waits for a key. States 3 and 4 show right or wrong
 * feedback and record the answer, then either reload a level or reach state 5, where update
 * returns false.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene extends GameBase
{
    /**
     * Each element is an int[4] row built in loadLevel. spawnEntities never picks element 0, and
     * element 0 alone drives the exit in phase 1.
     */
    private Vector entities = null;
    /**
     * Counted in phases 2, 3 and 4 and zeroed on entering phase 2, so during phase 2 it is also
     * the speed given to every row, capped at 15.
     */
    private int levelTicks = 0;
    /**
     * Value of levelTicks when the current phase began. Phases 4 and 3 end once levelTicks -
     * phaseStart passes spawnInterval or waveDelay.
     */
    private int phaseStart = 0;
    private int phase = 0;
    /**
     * Background offset that grows each tick the level moves. It also places both backdrop strips
     * and decides when phase 3 may give way to phase 1.
     */
    private int scrollY = 0;
    /**
     * Starts at 29 and drops once per phase-0 tick. It is shown as countdown/10+1, so 29..20 show
     * 3, 19..10 show 2 and 9..1 show 1.
     */
    private int countdown = 0;
    private int waveCount = 0;
    private int spawnInterval = 0;
    private int waveDelay = 0;
    /**
     * Distance of the start strip below scrollY; loadLevel sets it to 90.
     */
    private int spacing = 10;
    /**
     * Thirty times the sum of 30 and every wave's spawn and delay lengths. The end strip is drawn
     * at scrollY - scrollLimit.
     */
    private int scrollLimit = 0;
    // per wave: [0] spawn phase length, [1] delay phase length
    private int[][] waveTable = null;
    /**
     * Row of waveTable in use. Phase 4 reads its spawn length, and phase 3 reads its delay and
     * then advances it.
     */
    private int waveIndex;
    /**
     * Indexed by each row's entry[3]. Sprites 8 and 9 play one-shot sequences, and sprite 8 also
     * tiles the backdrop.
     */
    private Sprite[] entitySprites;
    private Sprite[] buttons;
    private Image backdrop;
    
    /**
     * Builds every sprite and the backdrop strip before setState(0) loads the first level, so
     * drawBackground and drawLevel find all they read.
     */
    public final void init(final GameFlowScreen context, final BitmapFont font, final BitmapFont titleFont, final SoundPlayer sound, final int index, final int variant) {
        super.init(context, font, titleFont, sound, index, variant);
        setChoicesAndRounds(5, 5);
        setScoreRange(990, 1700);
        this.entitySprites = new Sprite[10];
        for (int i = 0; i < this.entitySprites.length; ++i) {
            final Sprite icon;
            (icon = context.createSprite(31, 0)).startSequence(0, true);
            this.entitySprites[i] = icon;
        }
        this.entitySprites[0].startSequence(1, true);
        this.entitySprites[8].startSequence(2, false);
        this.entitySprites[8].advanceFrames();
        this.entitySprites[9].startSequence(3, false);
        this.entitySprites[9].advanceFrames();
        (this.buttons = new Sprite[2])[0] = context.createSprite(21, 17);
        this.buttons[1] = context.createSprite(21, 1);
        // The strip is screen wide and two pixels taller than sprite 8's vertical gap.
        this.backdrop = Image.createImage(screenWidth, this.getVerticalGap(this.entitySprites[8]) + 2);
        final Graphics graphics;
        (graphics = this.backdrop.getGraphics()).setColor(context.getThemeColor());
        graphics.fillRect(0, 0, this.backdrop.getWidth(), this.backdrop.getHeight());
        // Tiles entitySprites[8] across the strip, stepping its frame extent plus 1 px.
        for (int i = 0; i < screenWidth; i += 1 + this.entitySprites[8].getFrameExtentY()) {
            this.entitySprites[8].paint(graphics, i, 0);
        }
        this.setState(0);
    }
    
    /**
     * Advances one tick and returns false only in state 5, so the caller knows the scene has
     * ended.
     */
    public final boolean update() {
        switch (state) {
            case 0: {
                // State 0 lasts a single tick, because setState(0) already loaded the level; the
                // level then runs in state 6.
                this.setState(6);
                break;
            }
            case 1: {
                // A negative key index means no key; cursor still takes it, which hides the digit
                // in drawPrompt.
                if (0 <= (cursor = this.getKeyIndex())) {
                    // isSelected compares the key with target, which was set when state 1 was
                    // entered.
                    if (this.isSelected()) {
                        this.setState(3);
                        break;
                    }
                    this.setState(4);
                    break;
                }
                else {
                    break;
                }
            }
            case 3:
            case 4: {
                // frameCount is post-incremented, so this first passes on the 22nd tick after
                // setState zeroed it, leaving the feedback animation that long on screen.
                if (20 < frameCount++) {
                    // 3 == state marks a right answer. isComplete then chooses between the end
                    // state and a fresh level at the current position.
                    this.recordAnswer(3 == state);
                    if (this.isComplete()) {
                        this.setState(5);
                        break;
                    }
                    this.setState(0);
                    break;
                }
                break;
            }
            case 6: {
                // Every running tick goes through buildBars until its phase 1 switches the scene
                // to state 1.
                this.buildBars();
                break;
            }
            case 5: {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The background is drawn first, then entities and HUD in every handled state. The prompt, and
     * in states 3 and 4 the feedback sprite, are layered on top.
     */
    public final void paint(final Graphics g) {
        this.drawBackground(g);
        switch (state) {
            case 0:
            case 6: {
                this.drawLevel(g);
                return;
            }
            case 1: {
                this.drawLevel(g);
                this.drawPrompt(g);
                return;
            }
            case 3:
            case 4: {
                this.drawLevel(g);
                this.drawPrompt(g);
                this.sprites[0].update();
                this.sprites[0].paint(g, screenWidth / 2, screenHeight / 2 + 0);
                return;
            }
            case 5: {
                this.drawLevel(g);
                break;
            }
        }
    }
    
    /**
     * Both button animations advance on every paint. The label appears only once the first
     * button's tick completes, and the digit only once the second's does while cursor holds a key
     * of 0 or more.
     */
    private void drawPrompt(final Graphics g) {
        this.buttons[0].update();
        this.buttons[1].update();
        this.buttons[0].paint(g, screenWidth / 2, screenHeight / 2 - 76);
        this.buttons[1].paint(g, (screenWidth - this.getHorizontalGap(this.buttons[1])) / 2, screenHeight / 2 - 40);
        if (this.buttons[0].isTickComplete()) {
            largeFont.drawString(g, GameScreen2.getText(851958), screenWidth / 2, screenHeight / 2 - 63, 3);
        }
        if (this.buttons[1].isTickComplete() && 0 <= cursor) {
            glyphSpacing = (fontIndex = 0);
            this.drawDigit(g, cursor, screenWidth / 2, screenHeight / 2 - 30, 3);
        }
    }
    
    /**
     * Does the entry work for newState and only then stores it, so each case still sees the
     * previous state.
     */
    public final void setState(final int newState) {
        switch (newState) {
            case 0: {
                flushCanvas();
                resetStartTime();
                this.loadLevel(super.position);
                break;
            }
            case 1: {
                flushCanvas();
                this.buttons[0].startSequence(17, false);
                this.buttons[1].startSequence(1, false);
                // The answer is fixed here from current positions, and those stay still while the
                // prompt shows because buildBars runs only in state 6.
                target = this.countHidden();
                break;
            }
            case 3: {
                frameCount = 0;
                this.sprites[0].startSequence(0, false);
                break;
            }
            case 4: {
                // A wrong answer also vibrates the device before the feedback animation starts.
                this.canvas.vibrate2();
                frameCount = 0;
                this.sprites[0].startSequence(3, false);
                break;
            }
            case 5: {
                stampEndTime();
                break;
            }
        }
        state = newState;
    }
    
    /**
     * Anchor 20 is TOP|LEFT. Each strip copy is drawn only while its top lies strictly between -20
     * and screenHeight+20. For example, with scrollLimit 1320, scrollY 1300 puts the end strip at
     * -20, so it is skipped, while 1310 puts it at -10, so it is drawn.
     */
    private void drawBackground(final Graphics g) {
        this.canvas.drawScrollingBackground(g, scrollY);
        if (-20 < scrollY + spacing && scrollY + spacing < screenHeight + 20) {
            g.drawImage(this.backdrop, 0, scrollY + spacing, 20);
        }
        if (-20 < scrollY - scrollLimit && scrollY - scrollLimit < screenHeight + 20) {
            g.drawImage(this.backdrop, 0, scrollY - scrollLimit, 20);
        }
    }
    
    /**
     * Resets every per-level field from the Levels rows for levelIndex and builds a random wave
     * plan; the phase machine then restarts at phase 0.
     */
    private void loadLevel(final int levelIndex) {
        this.entities = new Vector();
        int maxBars = 0;
        int maxEnemySpawn = 0;
        int enemySpawnRate = 0;
        int minTargets = 0;
        // Makes one row per slot up to rowLengths[levelIndex]. Each row starts still at its slot's
        // x and y.
        for (int i = 0; i < Levels.rowLengths[levelIndex]; ++i) {
            final int x;
            final int farthest;
            // Entry layout: [0] x, [1] y, [2] vertical speed, [3] icon index; entity i always
            // draws entitySprites[i], so a level holds at most 10.
            final int[] entry = { x = GameData2.slotPositions[i][0], farthest = GameData2.slotPositions[i][1], 0, i };
            this.entities.addElement(entry);
        }
        this.scrollY = 0;
        this.levelTicks = 0;
        this.countdown = 29;
        this.waveIndex = 0;
        this.waveCount = randomInRange(Levels.tierRanges[levelIndex][0], Levels.tierRanges[levelIndex][1]);
        this.spawnInterval = 0;
        this.waveDelay = 0;
        this.spacing = 90;
        int scrollFrames = 30;
        this.waveTable = new int[this.waveCount][2];
        for (int k = 0; k < this.waveCount; ++k) {
            // Spawn and delay lengths are random values divided by 100 with integer division, so a
            // roll of 450 gives 4 ticks.
            this.waveTable[k][0] = randomInRange(Levels.priceHigh[levelIndex][0], Levels.priceHigh[levelIndex][1]) / 100;
            this.waveTable[k][1] = randomInRange(Levels.priceLow[levelIndex][0], Levels.priceLow[levelIndex][1]) / 100;
            scrollFrames += this.waveTable[k][0] + this.waveTable[k][1];
        }
        // Example: waves (5,3) and (4,2) give scrollFrames 30+8+6 = 44 and scrollLimit 1320.
        this.scrollLimit = scrollFrames * 30;
        this.phase = 0;
    }
    
    /**
     * Runs one tick of the level's phase machine. Each phase updates its counters, may switch
     * phase through setPhase, and every phase except 0 moves the rows and the scroll.
     */
    private void buildBars() {
        int[] bar = null;
        switch (this.phase) {
            case 0: {
                // Nothing moves during the countdown; phase 2 begins when it reaches 0.
                if (--this.countdown <= 0) {
                    this.setPhase(2);
                    return;
                }
                break;
            }
            case 2: {
                ++this.levelTicks;
                for (int i = 0; i < this.entities.size(); ++i) {
                    bar = (int[])this.entities.elementAt(i);
                    // Speed ramps one step per tick for every row, up to 15 px per tick.
                    bar[2] = this.levelTicks;
                    if (15 < bar[2]) {
                        bar[2] = 15;
                    }
                    // Entity 0 stops once it is below mid-screen, while the other rows keep their
                    // speed.
                    if (0 == i && screenHeight / 2 < bar[1]) {
                        bar[2] = 0;
                    }
                }
                // On the 21st ramp tick the first wave opens; the rows still move on this tick.
                if (20 < this.levelTicks) {
                    this.setPhase(4);
                }
                this.moveEntities();
                break;
            }
            case 3: {
                ++this.levelTicks;
                // When the delay is over, the next wave spawns if waves remain. Otherwise the
                // machine waits until scrollY passes scrollLimit by more than 50, then starts the
                // exit.
                if (this.waveDelay < this.levelTicks - this.phaseStart) {
                    if (this.waveCount <= this.waveIndex) {
                        if (this.scrollLimit < this.scrollY - 50) {
                            this.setPhase(1);
                        }
                    }
                    else {
                        this.setPhase(4);
                    }
                }
                this.moveEntities();
                break;
            }
            case 4: {
                ++this.levelTicks;
                // The spawn window closes after spawnInterval ticks and the delay begins.
                if (this.spawnInterval < this.levelTicks - this.phaseStart) {
                    this.setPhase(3);
                }
                this.moveEntities();
                break;
            }
            case 1: {
                this.moveEntities();
                // Entity 0 was given speed -30 by setPhase(1), so the prompt opens once it is more
                // than 60 px above the top.
                if ((bar = (int[])this.entities.elementAt(0))[1] < -60) {
                    this.setState(1);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Draws every row with its own icon and, in phase 0, the countdown number over image 17, with
     * the HUD drawn last.
     */
    private void drawLevel(final Graphics g) {
        // Entities are clipped to panelY; the full clip is restored before the overlay.
        g.setClip(0, 0, screenWidth, panelY);
        for (int size = this.entities.size(), i = 0; i < size; ++i) {
            final int[] entry = (int[])this.entities.elementAt(i);
            this.drawSprite(g, entry[0], entry[1], entry[3]);
        }
        switch (this.phase) {
            case 0: {
                this.canvas.drawImageAt(g, 17, screenWidth / 2, screenHeight / 2 - 50, 3);
                largeFont.drawString(g, "" + (this.countdown / 10 + 1), screenWidth / 2, screenHeight / 2 - 50, 3);
                break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        this.drawHud(g);
    }
    
    /**
     * Phase 4 opens the spawn window for row waveIndex and spawns at once. Phase 3 reads the same
     * row's delay and advances waveIndex, so each row is used by exactly one 4-then-3 pair, in
     * order.
     */
    private void setPhase(final int nextPhase) {
        switch (nextPhase) {
            case 1: {
                final int[] bar;
                (bar = (int[])this.entities.elementAt(0))[2] = -30;
                break;
            }
            case 2: {
                this.levelTicks = 0;
                break;
            }
            case 4: {
                this.spawnInterval = this.waveTable[this.waveIndex][0];
                this.spawnEntities();
                break;
            }
            case 3: {
                this.waveDelay = this.waveTable[this.waveIndex][1];
                ++this.waveIndex;
                break;
            }
        }
        // Set after case 2 zeroes levelTicks, so the speed-up counts from 0.
        this.phaseStart = this.levelTicks;
        this.phase = nextPhase;
    }
    
    private void drawSprite(final Graphics g, final int x, final int y, final int type) {
        this.entitySprites[type].update();
        this.entitySprites[type].paint(g, x, y);
    }
    
    /**
     * Adds each row's speed to its y, then moves scrollY by phase: nothing in 0 and 1, 30 in 3 and
     * 4. In phase 2 it moves 30 minus half of entity 0's speed, so a speed of 15 gives 30-7 = 23.
     */
    private void moveEntities() {
        int[] entityRow = null;
        for (int i = 0; i < this.entities.size(); ++i) {
            entityRow = (int[])this.entities.elementAt(i);
            entityRow[1] += entityRow[2];
        }
        entityRow = (int[])this.entities.elementAt(0);
        switch (this.phase) {
            case 1: {
                return;
            }
            case 0: {
                return;
            }
            case 2: {
                this.scrollY += 30 - entityRow[2] / 2;
                return;
            }
            case 3: {
                this.scrollY += 30;
                return;
            }
            case 4: {
                this.scrollY += 30;
                break;
            }
        }
    }
    
    /**
     * Picks a direction, then revives up to spawnCount rows other than entity 0, taken in shuffled
     * order. A row is revived only if it lies entirely past the edge it will enter from: y < 0 for
     * the top, y > screenHeight for the bottom.
     */
    private void spawnEntities() {
        int sinkCount = 0;
        int liftCount = 0;
        for (int i = 1; i < this.entities.size(); ++i) {
            final int[] entry;
            if ((entry = (int[])this.entities.elementAt(i))[1] < 0) {
                ++sinkCount;
            }
            else {
                ++liftCount;
            }
        }
        // The number to spawn is random within the level's pairRanges row.
        final int spawnCount = randomInRange(Levels.pairRanges[super.position][0], Levels.pairRanges[super.position][1]);
        // false: enter from the top moving down, true: enter from the bottom moving up
        boolean doSink;
        // randomIndex(2) picks a first direction, which flips when the counted pool is smaller
        // than spawnCount; liftCount also counts entities still on screen.
        if (0 == randomIndex(2)) {
            doSink = false;
            if (sinkCount < spawnCount) {
                doSink = true;
            }
        }
        else {
            doSink = true;
            if (liftCount < spawnCount) {
                doSink = false;
            }
        }
        // Row indices 1..size-1 are shuffled so that which icons come back is random.
        final int[] shuffled = new int[this.entities.size() - 1];
        for (int i = 0; i < shuffled.length; ++i) {
            shuffled[i] = i + 1;
        }
        shuffle(shuffled);
        int spawned = 0;
        for (int i = 0; i < shuffled.length && spawned < spawnCount; ++i) {
            final int[] entityRow = (int[])this.entities.elementAt(shuffled[i]);
            if (!doSink && entityRow[1] < 0) {
                // Downward speed is screenHeight/spawnInterval plus 1..3, so the row crosses the
                // screen in about one spawn window; for example, 320/8+2 = 42 px per tick.
                entityRow[2] = screenHeight / this.spawnInterval + randomInRange(1, 3);
                // The row starts 40 to 160 px above the top, in steps of 30.
                entityRow[1] = -(40 + randomIndex(5) * 30);
                do {
                    // x is picked from slots 1 and up and retried until no other row uses it.
                    entityRow[0] = GameData2.slotPositions[randomIndex(GameData2.slotPositions.length - 1) + 1][0];
                } while (this.isPositionTaken(entityRow[0], shuffled[i]));
                ++spawned;
            }
            if (doSink && screenHeight < entityRow[1]) {
                // Mirror of the top case: upward speed, starting 0 to 120 px below the bottom
                // edge.
                entityRow[2] = -(screenHeight / this.spawnInterval + randomInRange(1, 3));
                entityRow[1] = screenHeight + randomIndex(5) * 30;
                do {
                    entityRow[0] = GameData2.slotPositions[randomIndex(GameData2.slotPositions.length - 1) + 1][0];
                } while (this.isPositionTaken(entityRow[0], shuffled[i]));
                ++spawned;
            }
        }
    }
    
    /**
     * True when any row other than excludeIndex, entity 0 included, already sits at x.
     */
    private boolean isPositionTaken(final int x, final int excludeIndex) {
        for (int i = 0; i < this.entities.size(); ++i) {
            if (i != excludeIndex && x == ((int[])this.entities.elementAt(i))[0]) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isSelected() {
        if (target == cursor) {
            return true;
        }
        return false;
    }
    
    /**
     * Starts at 1 for entity 0, which is more than 60 px above the top when state 1 opens, then
     * adds each other row with y < 0.
     */
    private int countHidden() {
        int hiddenCount = 1;
        for (int i = 1; i < this.entities.size(); ++i) {
            final int[] entry;
            if ((entry = (int[])this.entities.elementAt(i))[1] < 0) {
                ++hiddenCount;
            }
        }
        return hiddenCount;
    }
    
    /**
     * Drops level data and sprite set 31 before the base class releases its own resources.
     */
    public final void release() {
        this.entities = null;
        this.waveTable = null;
        this.entitySprites = null;
        // Set 31 is the one entitySprites was built from in init.
        Sprite.releaseSprite(31);
        Sprite.refreshImages();
        super.release();
    }
}
