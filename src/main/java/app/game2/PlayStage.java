/*
 * Runs a round in which numbered balls are thrown up from the panel line and bounce around the
 * screen, and the player answers with the number of the ball given the largest launch speed.
 * update runs once per frame through phases set by setPhase: 0 builds new balls and passes
 * straight to 1, 1 waits for a key index while moving the balls, 3 or 4 plays a hit or miss
 * animation before the answer is recorded, and 5 ends the game. buildTargets creates the per-ball
 * int arrays that moveTarget changes and renderTarget draws.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayStage extends GameBase
{
    private Vector targets;
    private Vector targetSprites;

    public PlayStage()
    {
        targets = null;
        targetSprites = null;
    }

    public final void init(GameFlowScreen canvas, BitmapFont font, BitmapFont altFont, SoundPlayer sound, int width, int height)
    {
        super.init(canvas, font, altFont, sound, width, height);
        setChoicesAndRounds(15, 15);
        setScoreRange(600, 1800);
        setPhase(0);
    }

    /**
     * Returns false only in phase 5 and true in every other phase.
     */
    public final boolean update()
    {
        boolean flag = true;
        switch(state)
        {
            case 1: // '\001'
                cursor = getKeyIndex();
                // A negative index means nothing was chosen this frame; a number equal to the
                // target goes to phase 3, any other to phase 4.
                if(0 <= cursor)
                    if(isOnTarget())
                        setPhase(3);
                    else
                        setPhase(4);
                updateTargets();
                break;

            case 3: // '\003'
            case 4: // '\004'
                // The post-increment test first passes when it sees 21, so the result animation
                // runs 22 frames before the answer is recorded.
                if(20 < frameCount++)
                {
                    recordAnswer(3 == state);
                    if(isComplete())
                    {
                        setPhase(5);
                    } else
                    {
                        setPhase(0);
                    }
                } else
                {
                    updateTargets();
                }
                break;

            case 5: // '\005'
                flag = false;
                break;
        }
        return flag;
    }

    public final void paint(Graphics g)
    {
        switch(state)
        {
            case 0: // '\0'
                renderTargets(g);
                break;

            case 1: // '\001'
                renderTargets(g);
                break;

            case 3: // '\003'
                renderTargets(g);
                sprites[0].update();
                sprites[0].paint(g, screenWidth / 2, screenHeight / 2);
                break;

            case 4: // '\004'
                renderTargets(g);
                sprites[0].update();
                sprites[0].paint(g, screenWidth / 2, screenHeight / 2);
                break;
        }
    }

    public final void setPhase(int phase)
    {
        switch(phase)
        {
            case 0: // '\0'
                flushCanvas();
                resetStartTime();
                buildTargets(position);
                // Phase 0 never stays stored: once the balls are built the state becomes 1.
                phase = 1;
                break;

            case 3: // '\003'
                frameCount = 0;
                sprites[0].startSequence(0, false);
                break;

            case 4: // '\004'
                canvas.vibrate2();
                frameCount = 0;
                sprites[0].startSequence(3, false);
                break;

            case 5: // '\005'
                stampEndTime();
                break;
        }
        state = phase;
    }

    public final void release()
    {
        targets = null;
        targetSprites = null;
        Sprite.releaseSprite(32);
        Sprite.refreshImages();
        super.release();
    }

    private void buildTargets(int level)
    {
        targets = new Vector();
        targetSprites = new Vector();
        int n = Levels.levelCounts[level];
        int spacing = Levels.weightTable[level];
        // Balls are numbered 1 to n, so target is 1-based and renderTargets subtracts 1 to find
        // its Vector slot.
        target = randomIndex(n) + 1;
        // One speed a round: under one pull the highest ball also stays longest in the air.
        int speed = Levels.valueRange[
                randomIndex(Levels
                           .valueRange.length)];
        for(int i = 1; i < n + 1; i++)
        {
            int frame = randomIndex(31);
            Sprite sprite;
            (sprite = canvas.createSprite(32, frame)).startSequence(frame, true);
            int halfH = getHorizontalGap(sprite) / 2;
            // Used as the rise height for the target ball, so it climbs to roughly 50 pixels below
            // the top of the screen; every other ball's rise is cut by the level spacing plus
            // randomInRange(10, 30).
            int originY =
            ((panelY) - halfH) - 50;
            int y = originY;
            if(target != i)
                y -= spacing + randomInRange(10, 30);
            int angle = randomInRange(210, 330);
            int currentY = 0;
            int startX = screenWidth / 2;
            int startY = (panelY) - halfH;
            int velocty = heightForSpeed(speed, y);
            // Launch speeds round up to a whole step, so another ball stays a step below the target.
            if(target != i)
                velocty = Math.min(velocty, heightForSpeed(speed, originY) - 1);
            // Ball record: 0 number, 1 x, 2 y, 3 launch speed, 4 rise height, 5 angle in degrees,
            // 6 round speed, 7 ticks since launch, 8 half the sprite gap.
            targets.addElement(new int[] {
                i, startX, startY, velocty, y, angle, speed, currentY, halfH
            });
            targetSprites.addElement(sprite);
        }

    }

    /**
     * Returns speed * step / 10 for the first step whose rise speed * step * step / 2 / 10 reaches
     * maxHeight; with speed 10 and maxHeight 100, step 14 gives 98 and step 15 gives 112, so it
     * returns 15. A maxHeight of 0 or less returns 0 at step 0, and 0 also comes back when no step
     * below 1000 reaches the height.
     */
    private int heightForSpeed(int speed, int maxHeight)
    {
        for(int step = 0; step < 1000; step++)
        {
            int limit;
            if(maxHeight <= (limit = speed * step * step / 2 / 10))
                return speed * step / 10;
        }

        return 0;
    }

    private void renderTargets(Graphics g)
    {
        int count = targets.size();
        for(int i = 0; i < count; i++)
        {
            int target[] = (int[])(int[])targets.elementAt(i);
            Sprite sprite = (Sprite)targetSprites.elementAt(i);
            // Once a number is chosen, only the target ball is drawn, so the right answer is
            // shown.
            if(0 <= cursor)
            {
                if(i == this.target - 1)
                    renderTarget(g, target, sprite);
            } else
            {
                renderTarget(g, target, sprite);
            }
        }

        drawHud(g);
    }

    private void renderTarget(Graphics g, int info[], Sprite sprite)
    {
        int gap = info[8];
        sprite.paint(g, info[1] - gap, info[2] - gap);
        sprite.update();
        // The digit style is inherited shared state, so it is set before every drawDigit.
        glyphSpacing = 4;
        fontIndex = 0;
        int x = info[1] + 1;
        int y = info[2] + 1;
        drawDigit(g, info[0], x, y, 3);
    }

    private void updateTargets()
    {
        int count = targets.size();
        for(int i = 0; i < count; i++)
            moveTarget((int[])(int[])targets.elementAt(i));

    }

    private void moveTarget(int info[])
    {
        info[7]++;

        int elapsed = info[7];
        int velocity = info[6];
        int launchSpeed = info[3];
        // With launch speed 15 and speed 10, dy runs 14, 13, and so on, reaches 0 at tick 15 and
        // turns negative after that, so the ball falls.
        int dy = info[3] - (velocity * elapsed) / 10;
        int dx = (launchSpeed * GameData.angleScale[info[5]]) / 1000;
        int gap = info[8];
        info[1] += dx;
        info[2] -= dy;
        if(info[1] - gap <= 0)
        {
            // A side wall reflects the angle as 180 - angle plus random.nextInt() % 10, which
            // ranges -9 to 9, and x is clamped back inside the screen.
            info[5] = 180 - info[5] + random.nextInt() % 10;
            info[1] = 0 + gap;
        }
        if(screenWidth <= info[1] + gap)
        {
            info[5] = 180 - info[5] + random.nextInt() % 10;
            info[1] = screenWidth - gap;
        }
        if((panelY) <= info[2] + gap)
        {
            // At the panel the angle is negated with the same jitter, the ball is put back on the
            // panel line and the tick count reset, so it is thrown up again at its original launch
            // speed.
            info[5] = 0 - info[5] + random.nextInt() % 10;
            info[2] = (panelY) - gap;
            info[7] = 0;
        }
        // Folds the angle into 0 to 359; a floor bounce at 359 with jitter -9 gives -368, still -8
        // after adding 360, which the last check turns into 5.
        if(info[5] < 0)
            info[5] = 360 + info[5];
        if(360 <= info[5])
            info[5] -= 360;
        if(info[5] < 0)
            info[5] = 5;
    }

    private boolean isOnTarget()
    {
        if(target == cursor)
            return true;
        return false;
    }
}
