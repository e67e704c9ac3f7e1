/*
 * Runs a counting round with moving racers. Groups of racers enter from the left and move to the
 * screen centre, where a central sprite is drawn over them; marked racers are removed there, and
 * the others wait and then go on to the right. The player types one digit, which is compared with
 * target, the number of marked racers. setState(0) builds the lanes and goes to state 6, where
 * update advances racers until none remain short of the exit, then state 1 shows a banner and
 * reads the key. States 3 and 4 show a mark before the answer is recorded and a new round or end
 * state 5 follows.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LaneRaceScene extends GameBase {
    /**
     * Each element is int[]{x, y, type, wait}: type 0 to 2 picks the sprite and adds 100 for a
     * marked racer, and wait counts updates spent at the centre.
     */
    private Vector lanes = null;
    private int[] sparkles = null;
    /**
     * Slot 0 is the central overlay, and slots 1 to 3 are the racer variants chosen by type + 1.
     */
    private Sprite[] laneSprites;
    private Sprite[] bannerSprites;

    public final void init(GameFlowScreen screen, BitmapFont primaryFont, BitmapFont secondaryFont, SoundPlayer sound, int i, int j) {
        super.init(screen, primaryFont, secondaryFont, sound, i, j);
        setChoicesAndRounds(12, 12);
        setScoreRange(1080, 2000);
        laneSprites = new Sprite[4];
        for (int k = 0; k < laneSprites.length; k++) {
            laneSprites[k] = screen.createSprite(19, k);
        }

        bannerSprites = new Sprite[2];
        bannerSprites[0] = screen.createSprite(21, 17);
        bannerSprites[1] = screen.createSprite(21, 1);
        setState(0);
    }

    public final boolean update() {
        switch (state) {
            case 1: // '\001'
                // cursor is overwritten on every update, so it stays negative until a key index
                // arrives.
                cursor = getKeyIndex();
                if (0 <= cursor) {
                    if (isFinished()) {
                        setState(3);
                        return true;
                    }
                    setState(4);
                }
                break;

            case 3: // '\003'
            case 4: { // '\004'
                if (20 < frameCount++) {
                    recordAnswer(3 == state);

                    if (isComplete()) {
                        setState(5);
                    } else {
                        setState(0);
                    }
                }
                break;
            }
            case 5:
                return false;
            case 6: {
                // advanceRacers returns true while any racer is still left of the exit, so the
                // prompt appears only after every racer has passed or been removed.
                if (false == isRaceDone()) {
                    setState(1);
                }
                break;
            }
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            default:
                break;

            case 0:
            case 6:
                paintLanes(g);

                break;

            case 1:
                paintLanes(g);
                paintBanner(g);
                break;

            case 3:
            case 4:
                paintLanes(g);
                paintBanner(g);

                sprites[0].update();
                sprites[0].paint(g, screenWidth / 2 + 0, (screenHeight / 4) * 3 + 0);
                break;

            case 5:
                paintLanes(g);
                break;
        }
    }

    private void paintBanner(Graphics g) {
        bannerSprites[0].update();
        bannerSprites[1].update();

        bannerSprites[0].paint(g, screenWidth / 2, screenHeight / 2 - 76);
        bannerSprites[1].paint(g, ((screenWidth - getHorizontalGap(bannerSprites[1])) / 2) + 0, screenHeight / 2 - 40);

        if (bannerSprites[0].isTickComplete()) {
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
            largeFont.drawString(g, (GameScreen2.getText(851959)), screenWidth / 2, screenHeight / 2 - 63, 3);
        }
        if (bannerSprites[1].isTickComplete() && 0 <= cursor) {
            glyphSpacing = 0;
            fontIndex = 0;
            // Only one glyph is drawn, so the answer is a single key index.
            drawDigit(g, cursor, (screenWidth / 2) + 0, (screenHeight / 2) - 30, 3);
        }
    }

    public final void setState(int i) {
        switch (i) {
            case 0:
                flushCanvas();
                resetStartTime();
                buildLanes(super.position);
                // State 0 is never stored: after building, the scene goes straight to the race in
                // state 6.
                i = 6;
                break;

            case 1:
                flushCanvas();
                bannerSprites[0].startSequence(17, false);
                bannerSprites[1].startSequence(1, false);
                break;

            case 3:
                frameCount = 0;
                sprites[0].startSequence(0, false);
                break;

            case 4:
                canvas.vibrate2();
                frameCount = 0;
                sprites[0].startSequence(3, false);
                break;

            case 5:
                stampEndTime();
                break;
        }
        state = i;
    }

    private void buildLanes(int index) {
        lanes = new Vector();

        int count = randomInRange(Levels.moveRanges[index][0], Levels.moveRanges[index][1]);
        // The upper bound is capped at count, so the upper bound is never more than the number of
        // racers.
        target = randomInRange(Levels.hitRanges[index][0], Math.min(count, Levels.hitRanges[index][1]));

        // tick is also the per-update x step in advanceRacers, and here it scales the gap between
        // groups.
        int tick = Levels.idRange[index];

        // speed becomes every racer's wait at the centre, and it also widens the gaps between
        // groups.
        int speed = randomInRange(Levels.damageTable[index][0], Levels.damageTable[index][1]);

        int[] kinds = new int[count];

        for (int i1 = 0; i1 < count; i1++) {
            kinds[i1] = randomIndex(3);
            // The first target entries are marked by adding 100 before the shuffle.
            if (i1 < target)
                kinds[i1] += 100;
        }

        shuffle(kinds);
        int startX = -screenWidth;
        for (int idx = 0; idx < count; ) {
            int rows = Math.max(1, randomInRange(2, 3));
            // Centres the group vertically; with a screenHeight of 208, 3 rows and a sprite height
            // of 20, the racers sit at y = 74, 94 and 114.
            int startY = screenHeight / 2 - (rows * laneSprites[1].getBoundsHeight()) / 2;
            for (int row = 0; row < rows && idx < count; idx++) {
                int type = kinds[idx];
                lanes.addElement(new int[]{startX, startY, type, speed});
                startY += laneSprites[1].getBoundsHeight();
                // Each racer starts further left, so racers in a group arrive one after another.
                startX -= randomInRange(Levels.rewardTable[index][0], Levels.rewardTable[index][1]);
                row++;
            }

            // The product is computed as long and narrowed back to int by the compound assignment.
            startX -= tick * speed / 100L;
        }

        if (null == sparkles) {
            sparkles = new int[240];
        }

        for (int l1 = 0; l1 < sparkles.length; ) {
            sparkles[l1++] = randomInRange(0, 3);
            sparkles[l1++] = randomInRange(0, screenWidth);
            sparkles[l1++] = randomInRange(0, screenHeight);
        }
    }

    private boolean isRaceDone() {
        return advanceRacers();
    }

    private void paintLanes(Graphics g) {
        for (int laneIdx = 0; laneIdx < lanes.size(); laneIdx++) {
            int[] lane = (int[]) (int[]) lanes.elementAt(laneIdx);
            // Taking % 100 removes the target marker, leaving the sprite variant.
            paintRacer(g, lane[0], lane[1], lane[2] % 100);
        }

        // Painted after the racers, so the overlay covers them where they stop at the centre.
        laneSprites[0].paint(
                g, (screenWidth - laneSprites[0].getFrameExtentY()) / 2,
                (screenHeight - laneSprites[0].getFrameLastIndex()) / 2);
        drawHud(g);
    }

    private void paintRacer(Graphics g, int rx, int ry, int type) {
        laneSprites[(type + 1)].paint(g, rx, ry);
    }

    private boolean advanceRacers() {
        boolean anyAhead = false;
        for (int i = 0; i < lanes.size(); i++) {
            int[] lane = (int[]) (int[]) lanes.elementAt(i);
            // screenWidth plus a racer's width is the exit x; racers at or past it are skipped and
            // no longer keep the race running.
            if (screenWidth + laneSprites[1].getBoundsWidth() > lane[0]) {
                anyAhead = true;
                // Racers left of the centre move by the level step and are clamped at the centre
                // so that all of them stop at the same x.
                if (screenWidth / 2 <= lane[0]) {
                    if (100 <= lane[2]) {
                        // A marked racer jumps straight to the exit x on reaching the centre and
                        // is not seen again.
                        lane[0] = screenWidth + laneSprites[1].getBoundsWidth();
                    } else if (lane[3] <= 0) {
                        // When the wait reaches 0, it drops to -1 and the y position gets a random
                        // nudge once; after that the racer moves right each update.
                        if (0 == lane[3]) {
                            lane[3]--;
                            lane[1] += randomIndex(20) - randomIndex(20);
                        } else {
                            lane[0] += Levels.idRange[super.position];
                        }
                    } else {
                        lane[3]--;
                    }
                } else {
                    lane[0] += Levels.idRange[super.position];
                    if (screenWidth / 2 < lane[0])
                        lane[0] = screenWidth / 2;
                }
            }
        }
        return anyAhead;
    }

    private boolean isFinished() {
        if (target == cursor)
            return true;
        return false;
    }

    public final void release() {
        // The fields are cleared and sprite set 19 is released before the base class releases its
        // own resources.
        lanes = null;
        sparkles = null;

        laneSprites = null;
        Sprite.releaseSprite(19);
        Sprite.refreshImages();
        super.release();
    }
}
