/*
 * Loads one packed resource holding sprite templates, a shared table of image regions and
 * per-image reference flags, then makes live sprites by copying a template and animating and
 * drawing them. loadAllSprites must run first: initImageCache sizes the image arrays before
 * readFrameTable marks which images are used, and copyFrom checks indexes against the template
 * array. spawn and release change per-image reference counts through the template's frame parts,
 * and refreshImages loads referenced images and drops unreferenced ones from resources under /c.
 * Each tick, update steps the animation sequence and moves the sprite by its velocity. paint draws
 * each part of the current frame as an image region, flipped or turned to match the resolved
 * direction.
 */
package app.game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * One slot per image index; a multi-variant image fills consecutive slots starting at its base
     * index.
     */
    private static Image [] images;
    /**
     * Per base image index: the low 7 bits hold the variant count and 0x80 is set when the image
     * set header has bit 0x4.
     */
    private static byte [] imageSpans;
    /**
     * Set by readFrameTable for every image a frame-table entry points at; refreshImages looks
     * only at these indexes.
     */
    private static boolean [] imageUsed;
    /**
     * Counts frame-table parts of acquired templates that use each base image; the image is loaded
     * while the count is above zero.
     */
    private static int [] imageRefs;
    /**
     * Per sequence: [0] loop count (0 or less loops forever), [1] step type, [2] end flags (0x2
     * deactivates, 0x4 stops), with step data from index 6 on.
     */
    public short [][] animations;
    public short [] currentSequence;
    public int sequencePos;
    /**
     * Calls left before the next step; advanceFrames reads a new step when decrementing this
     * reaches -1.
     */
    public int frameTicksLeft;
    public int loopCount;
    public int frameIndex;
    public int direction;
    /**
     * -1 means the direction follows velocity; any value of 0 or more overrides it in
     * resolveDirection and the frame offset getters.
     */
    public int forcedDirection;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int attrA;
    public int attrB;
    public int maxVelocityX;
    public int maxVelocityY;
    /**
     * Zero or negative means no limit; otherwise update deactivates and stops the sprite once
     * elapsedFrames exceeds it.
     */
    public int maxFrames;
    public int elapsedFrames;
    public boolean active;
    /**
     * Counts update calls since setSequence; isTickComplete compares it with the step count.
     */
    public byte sequenceTick;
    public short anchorX;
    public short anchorY;
    public int priority;
    public boolean playing;
    public int index;
    /**
     * Per frame: byte 0 is the orientation mode (2, 3, 4 or 8 take part in mirroring), bytes 1 to
     * 4 are header values, then 4 bytes per part: signed x, signed y and a big-endian frame-table
     * index.
     */
    public byte [][] frameData;
    /**
     * Chooses among an image's variants in paint; values at or above the variant count fall back
     * to the base image.
     */
    public int imageOffset;
    public int sequenceId;
    /**
     * Copies store the template's incremented counter, so each copy of one template gets a
     * distinct number.
     */
    public int useCount;
    /**
     * -1 draws every part; otherwise each part has one bit and a cleared bit hides it, with the
     * bit order set by reversedBits.
     */
    public long frameMask;
    public boolean reversedBits;
    // Five bytes per entry: source x, source y, width, height, image index.
    public static byte [] frameTable;
    /**
     * -1 or 0 marks the cached bounds as stale; update resets them every tick.
     */
    public int boundsWidth;
    public int boundsHeight;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Templates read by loadAllSprites, indexed by their index field; copies share their frame and
     * animation arrays.
     */
    public static Sprite [] sprites;
    /**
     * Per template: whether its images are counted in imageRefs; the shown code keeps each entry
     * at 0 or 1.
     */
    private static int [] spriteRefs;
    /**
     * Template index set by spawn, so release can drop that template's reference.
     */
    private int spriteIndex;
    private byte offsetX;
    private byte offsetY;
    /**
     * When true, update skips the completion check, so a queued sequence never replaces the
     * current one.
     */
    private boolean holdFrame;
    private int pendingSequence;
    private boolean pendingLoop;
    public boolean hasPending;
    private static int [] crcTable;
    private static byte [] templateBytes;
    /**
     * Used only to reach getResourceAsStream through its class.
     */
    private static Sprite instance = new Sprite();

    /**
     * Defaults: no forced direction, no frame limit, every part drawn, bounds stale, and
     * horizontal speed capped at 200 and vertical at 5.
     */
    public Sprite()
    {
        this.forcedDirection = -1;
        this.attrA = 0;
        this.attrB = 0;
        this.maxVelocityX = 200;
        this.maxVelocityY = 5;
        this.maxFrames = -1;
        this.elapsedFrames = 0;
        this.active = true;
        this.priority = 1;
        this.playing = false;
        this.sequenceId = -1;
        this.useCount = 0;
        this.frameMask = -1L;
        this.reversedBits = true;
        this.boundsWidth = -1;
        this.boundsHeight = -1;
        this.minX = -1;
        this.maxX = -1;
        this.minY = -1;
        this.maxY = -1;
    }

    /**
     * Sets the same defaults as the plain constructor and then takes the shared arrays and motion
     * values from source. Sequence state, direction and frameMask keep their defaults.
     */
    public Sprite(final Sprite source) {
        this.forcedDirection = -1;
        this.attrA = 0;
        this.attrB = 0;
        this.maxVelocityX = 200;
        this.maxVelocityY = 5;
        this.maxFrames = -1;
        this.elapsedFrames = 0;
        this.active = true;
        this.priority = 1;
        this.playing = false;
        this.sequenceId = -1;
        this.useCount = 0;
        this.frameMask = -1L;
        this.reversedBits = true;
        this.boundsWidth = -1;
        this.boundsHeight = -1;
        this.minX = -1;
        this.maxX = -1;
        this.minY = -1;
        this.maxY = -1;
        this.copyFrom(source);
    }

    /**
     * Layout: a short total entry count, a short group count, then per group a short entry count,
     * the image index byte, and 4 bytes (source x, source y, width, height) per entry. Entries are
     * stored in read order, 5 bytes each. initImageCache must already have run, because imageUsed
     * is written here.
     */
    public static final void readFrameTable(final DataInputStream dataInputStream) throws IOException {
        Sprite.frameTable = new byte[dataInputStream.readShort() * 5];
        int n = 0;
        int i = dataInputStream.readShort();
        while (i > 0) {
            final short readShort2 = dataInputStream.readShort();
            final byte readByte = dataInputStream.readByte();
            int n2 = readShort2;
            while (n2 > 0) {
                dataInputStream.readFully(Sprite.frameTable, n, 4);
                n += 4;
                Sprite.frameTable[n++] = readByte;
                // The index is read unsigned, so image indexes 0 to 255 are possible and must fit
                // the imageUsed array.
                Sprite.imageUsed[readByte & 0xFF] = true;
                --n2;
            }
            --i;
        }
    }

    /**
     * Reads one template: two shorts and a long that are skipped, the frames, then the animation
     * sequences. Each sequence has a short step count, a type byte, a loop count byte and a flags
     * byte, followed by all of its step shorts.
     */
    public final void readSprite(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readShort();
        dataInputStream.readShort();
        dataInputStream.readLong();
        final short readShort = dataInputStream.readShort();
        this.frameData = new byte[readShort][];
        for (int i = 0; i < readShort; ++i) {
            // The short is the part count: 5 header bytes plus 4 per part, so a 3-part frame takes
            // 17 bytes.
            final byte[] frameData = new byte[5 + dataInputStream.readShort() * 4];
            dataInputStream.readFully(frameData);
            this.frameData[i] = frameData;
        }
        this.animations = new short[dataInputStream.readShort()][];
        for (int j = 0; j < this.animations.length; ++j) {
            final short readShort2 = dataInputStream.readShort();
            final byte readByte = dataInputStream.readByte();
            // Type 4 steps hold 2 shorts and other types hold 4. For example, 5 steps of type 0
            // give 6 + 20 = 26 shorts.
            final short[] animations = new short[6 + (readByte == 4 ? 2 : 4) * readShort2];
            animations[1] = (short)readByte;
            animations[0] = (short)dataInputStream.readByte();
            animations[2] = (short)dataInputStream.readByte();
            for (int k = 6; k < animations.length; ++k) {
                animations[k] = dataInputStream.readShort();
            }
            animations[3] = 32767;
            this.animations[j] = animations;
        }
    }

    public final void play() {
        this.playing = true;
        this.elapsedFrames = 0;
    }

    public final void stop() {
        this.playing = false;
    }

    /**
     * A cached width of 0 or less triggers a new scan, so a frame whose scan failed is rescanned
     * on every call.
     */
    public final int getBoundsWidth() {
        if (this.boundsWidth <= 0) {
            this.computeBounds();
        }
        return this.boundsWidth;
    }

    public final int getBoundsHeight() {
        if (this.boundsHeight <= 0) {
            this.computeBounds();
        }
        return this.boundsHeight;
    }

    /**
     * Takes the union box of all parts of the current frame in unmirrored frame coordinates. For
     * example, parts at x=-4 width 8 and x=2 width 6 give minX -4, maxX 8 and width 12.
     */
    private void computeBounds() {
        try {
            final byte[] array = this.frameData[this.frameIndex];
            this.minX = Integer.MAX_VALUE;
            this.maxX = Integer.MIN_VALUE;
            this.minY = Integer.MAX_VALUE;
            this.maxY = Integer.MIN_VALUE;
            int i = 5;
            while (i < array.length) {
                final byte b = array[i++];
                final byte b2 = array[i++];
                // Bytes 2 and 3 of the part form a signed 16-bit entry number; +2 moves to that
                // entry's width byte.
                final int n = (short)(((short)(array[i++] & 0xFF) << 8) | (short)(array[i++] & 0xFF)) * 5 + 2;
                final byte b3 = Sprite.frameTable[n];
                final byte b4 = Sprite.frameTable[n + 1];
                if (b < this.minX) {
                    this.minX = b;
                }
                if (b + b3 > this.maxX) {
                    this.maxX = b + b3;
                }
                if (b2 < this.minY) {
                    this.minY = b2;
                }
                if (b2 + b4 > this.maxY) {
                    this.maxY = b2 + b4;
                }
            }
            this.boundsWidth = this.maxX - this.minX;
            this.boundsHeight = this.maxY - this.minY;
        }
        catch (Exception ex) {
            // A missing frame or an index past the tables leaves both sizes at 0.
            this.boundsHeight = (this.boundsWidth = 0);
        }
    }

    /**
     * Draws the current frame with its origin at (n + posX - offsetX, n2 + posY - offsetY) and
     * always returns false. It draws nothing when the sprite is stopped or inactive. The first
     * switch picks the MIDP drawRegion transform: mode 2 facing 3 mirrors horizontally (2) and
     * mode 3 facing 2 flips vertically (1).
     */
    public final boolean paint(final Graphics graphics, final int n, final int n2) {
        if (!this.playing || !this.active) {
            return false;
        }
        final int n3 = n + this.posX - this.offsetX;
        final int n4 = n2 + this.posY - this.offsetY;
        int n5 = 0;
        // The result is stored, so later getFrameOffsetX calls see the direction used for drawing.
        this.direction = this.resolveDirection();
        switch (this.direction) {
            case 2: {
                if (this.frameData[this.frameIndex][0] == 3) {
                    n5 = 1;
                    break;
                }
                if (this.frameData[this.frameIndex][0] == 4) {
                    // Mode 4 frames face 0 and turn clockwise with the direction: transform 3 is
                    // the MIDP half turn, 5 the quarter turn clockwise and 6 counter-clockwise.
                    n5 = 3;
                    break;
                }
                break;
            }
            case 3: {
                if (this.frameData[this.frameIndex][0] == 2) {
                    n5 = 2;
                    break;
                }
                if (this.frameData[this.frameIndex][0] == 4) {
                    n5 = 6;
                    break;
                }
                break;
            }
            case 1: {
                if (this.frameData[this.frameIndex][0] == 4) {
                    n5 = 5;
                    break;
                }
                break;
            }
        }
        // One bit per part of the frame; parts whose bit is cleared in frameMask are skipped
        long n6 = 1L;
        // The first part takes the highest bit. With 3 parts the bits are 4, 2 and 1; without
        // reversedBits they are 1, 2 and 4.
        if (this.reversedBits) {
            n6 = 1L << (this.frameData[this.frameIndex].length - 5 >> 2) - 1;
        }
        int i = 5;
        while (i < this.frameData[this.frameIndex].length) {
            // Parts whose data starts at byte 251 or later (part 62 onward) ignore the mask and
            // are always drawn.
            if (this.frameMask != -1L && i < 251 && (this.frameMask & n6) == 0x0L) {
                i += 4;
                if (this.reversedBits) {
                    n6 >>= 1;
                }
                else {
                    n6 <<= 1;
                }
            }
            else {
                if (this.reversedBits) {
                    n6 >>= 1;
                }
                else {
                    n6 <<= 1;
                }
                int n7 = this.frameData[this.frameIndex][i++];
                int n8 = this.frameData[this.frameIndex][i++];
                final int n9 = (short)(((short)(this.frameData[this.frameIndex][i++] & 0xFF) << 8) | (short)(this.frameData[this.frameIndex][i++] & 0xFF));
                final int n10 = n9 * 5;
                final int n12 = Sprite.frameTable[n10] & 0xFF;
                final int n13 = Sprite.frameTable[n10 + 1] & 0xFF;
                final byte b = Sprite.frameTable[n10 + 2];
                final byte b2 = Sprite.frameTable[n10 + 3];
                final int n14 = Sprite.frameTable[n10 + 4] & 0xFF;
                final short n15 = (short)Sprite.imageSpans[n14];
                // Chooses a variant slot. With a variant count of 3, imageOffset 2 draws slot
                // n14+2, while imageOffset 3 draws the base slot n14.
                final int n17 = n14 + ((this.imageOffset < (n15 & 0x7F)) ? this.imageOffset : 0);
                final Image image = Sprite.images[n17];
                if (this.frameData[this.frameIndex][0] == 2 || this.frameData[this.frameIndex][0] == 3 || this.frameData[this.frameIndex][0] == 4 || this.frameData[this.frameIndex][0] == 8) {
                    switch (this.direction) {
                        case 1: {
                            if (this.frameData[this.frameIndex][0] == 4) {
                                // The quarter turn clockwise about the sprite origin takes (x, y) to
                                // (-y, x), so the turned part's top-left corner is (-y-height, x).
                                final int n16 = n7;
                                n7 = -n8 - b2;
                                n8 = n16;
                            }
                            break;
                        }
                        case 2: {
                            // Mirrors the part around the sprite origin. A part at y=3 with height
                            // 10 is drawn from -13 to -3. Case 3 does the same on x. The half turn
                            // of mode 4 mirrors both.
                            n8 = -n8 - b2;
                            if (this.frameData[this.frameIndex][0] == 4) {
                                n7 = -n7 - b;
                            }
                            break;
                        }
                        case 3: {
                            if (this.frameData[this.frameIndex][0] == 4) {
                                // The counter-clockwise quarter turn takes (x, y) to (y, -x).
                                final int n16 = n8;
                                n8 = -n7 - b;
                                n7 = n16;
                                break;
                            }
                            n7 = -n7 - b;
                            break;
                        }
                    }
                }
                final int n18 = n7 + n3;
                final int n19 = n8 + n4;
                // An unloaded image ends the whole paint, so parts after it are not drawn either.
                if (image == null) {
                    return false;
                }
                if (b <= image.getWidth() && n12 <= image.getWidth()) {
                    image.getWidth();
                }
                if (b2 <= image.getHeight() && n13 <= image.getHeight()) {
                    image.getHeight();
                }
                try {
                    // Anchor 20 is TOP|LEFT. Exceptions from drawRegion, such as a region outside
                    // the image, are caught so the next part still draws.
                    graphics.drawRegion(image, n12, n13, b, b2, n5, n18, n19, 20);
                }
                catch (Exception ex) {}
            }
        }
        return false;
    }

    /**
     * Direction codes follow velocity sign: 0 for negative Y, 1 for positive X, 2 for positive Y
     * and 3 for negative X. Mode 2 frames use only X, mode 3 frames only Y, and mode 4 frames the
     * larger axis. Other modes keep the current direction.
     */
    public final int resolveDirection() {
        if (this.forcedDirection >= 0) {
            this.direction = this.forcedDirection;
            return this.forcedDirection;
        }
        int n = this.direction;
        // Mode 2 at rest keeps 1 or 3 and otherwise falls back to 3. Mode 3 at rest likewise keeps
        // 0 or 2 and otherwise falls back to 0.
        switch (this.frameData[this.frameIndex][0]) {
            case 2: {
                if (this.velocityX != 0) {
                    if (this.velocityX < 0) {
                        n = 3;
                        break;
                    }
                    n = 1;
                    break;
                }
                else {
                    if (n != 1 && n != 3) {
                        n = 3;
                        break;
                    }
                    break;
                }
            }
            case 4: {
                // Ties go to the Y axis. For example, velocity (-2, 3) gives 2, and (4, -4) gives
                // 0.
                if (Math.abs(this.velocityY) >= Math.abs(this.velocityX)) {
                    if (this.velocityY != 0) {
                        if (this.velocityY < 0) {
                            n = 0;
                            break;
                        }
                        n = 2;
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    if (this.velocityX != 0) {
                        if (this.velocityX < 0) {
                            n = 3;
                            break;
                        }
                        n = 1;
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            case 3: {
                if (this.velocityY != 0) {
                    if (this.velocityY < 0) {
                        n = 0;
                        break;
                    }
                    n = 2;
                    break;
                }
                else {
                    if (n != 2 && n != 0) {
                        n = 0;
                        break;
                    }
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Runs once per game tick. While a sequence is unfinished or held, the sprite animates and
     * moves. Once it is complete, update either starts the queued sequence or returns at once, in
     * which case position and elapsedFrames stay unchanged.
     */
    public final void update() {
        if (false == this.holdFrame) {
            if (this.isTickComplete()) {
                if (!this.hasPending) {
                    return;
                }
                this.startSequence(this.pendingSequence, this.pendingLoop);
            }
        }
        // Animation and movement can change the frame, so the cached bounds are marked stale.
        this.boundsWidth = -1;
        this.boundsHeight = -1;
        if (!this.playing) {
            return;
        }
        this.advanceFrames();
        this.sequenceTick += 1;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        ++this.elapsedFrames;
        // With maxFrames 10, the sprite is disabled on the 11th counted tick.
        if (this.maxFrames > 0 && this.elapsedFrames > this.maxFrames) {
            this.active = false;
            this.stop();
        }
    }

    /**
     * Out-of-range ids are ignored and leave the running sequence as it was. frameTicksLeft 0
     * makes the next advanceFrames read the first step at once.
     */
    private void setSequence(final int sequenceId) {
        if (sequenceId < 0 || sequenceId >= this.animations.length) {
            return;
        }
        this.currentSequence = this.animations[sequenceId];
        this.sequencePos = 6;
        this.loopCount = 0;
        this.frameTicksLeft = 0;
        this.sequenceId = sequenceId;
        this.sequenceTick = 0;
    }

    /**
     * Returns the step count only for sequences that name frames (type 4 or bit 0x10), and 0
     * otherwise. Type 4 with 3 steps has length 12, giving 1 + 5/2 = 3; a 0x10 type with 3 steps
     * has length 18, giving 1 + 9/4 = 3.
     */
    public final int getSequenceTicks(final int n) {
        final short[] array = this.animations[n];
        if ((array[1] & 0x10) > 0 || array[1] == 4) {
            final int length = array.length;
            if (array[1] != 4) {
                return 1 + (length - 6 - 3) / 4;
            }
            return 1 + (length - 6 - 1) / 2;
        }
        else {
            return 0;
        }
    }

    /**
     * Reads steps of the current sequence. Each step sets the hold time and, depending on type, a
     * frame and a velocity or path target. A step holding t ticks lasts t+1 calls; steps with 0
     * ticks chain within the same call.
     */
    public final void advanceFrames() {
        final short[] sequence = this.currentSequence;
        if (sequence == null || this.sequencePos <= 0) {
            return;
        }
        // Loops only while the counter was 0 before the decrement. For example, reading a step
        // with 2 ticks leaves the counter at 2, so the next two calls only count down to 0.
        while (--this.frameTicksLeft == -1) {
            if (this.sequencePos == this.currentSequence.length) {
                ++this.loopCount;
                // A loop count of 3 ends the sequence after the third pass. The local sequence
                // array keeps its flags readable after currentSequence is cleared.
                if (this.loopCount >= this.currentSequence[0] && this.currentSequence[0] > 0) {
                    this.sequencePos = 0;
                    this.currentSequence = null;
                    this.sequenceId = -1;
                    if ((sequence[2] & 0x2) > 0) {
                        this.active = false;
                    }
                    if ((sequence[2] & 0x4) > 0) {
                        this.stop();
                    }
                    return;
                }
                this.sequencePos = 6;
                // Setting 0 makes the loop read the first step again right away. Path types 2 and
                // 3 leave the counter at -1 instead.
                if (this.currentSequence[1] != 2 && this.currentSequence[1] != 3) {
                    this.frameTicksLeft = 0;
                }
            }
            else {
                this.frameTicksLeft = this.currentSequence[this.sequencePos++];
                int n = 0;
                int n2 = 0;
                if (this.currentSequence[1] != 4) {
                    n = this.currentSequence[this.sequencePos++];
                    n2 = this.currentSequence[this.sequencePos++];
                }
                if ((this.currentSequence[1] & 0x10) > 0 || this.currentSequence[1] == 4) {
                    this.frameIndex = this.currentSequence[this.sequencePos++];
                }
                // Mode 2 frames facing left negate the horizontal step value, so one sequence
                // serves both facings.
                if (this.frameData[this.frameIndex][0] == 2 && this.resolveDirection() == 3) {
                    n = -n;
                }
                // The low nibble picks the motion: 0 sets velocity, 1 adds to it, and 2 or 3
                // steers along a path of points. Type 2 also places the sprite at the step's
                // absolute position first.
                switch (this.currentSequence[1] & 0xF) {
                    case 0: {
                        this.velocityX = n;
                        this.velocityY = n2;
                        continue;
                    }
                    case 1: {
                        this.velocityX += n;
                        this.velocityY += n2;
                        continue;
                    }
                    case 2:
                    case 3: {
                        if (this.currentSequence[1] == 2) {
                            this.posX = this.currentSequence[this.sequencePos++];
                            this.posY = this.currentSequence[this.sequencePos++];
                        }
                        // Finds where the next point's data begins, wrapping to 6 or ending the
                        // path with zero velocity once the loop count is reached.
                        int sequencePos = this.sequencePos + 3;
                        if ((this.currentSequence[1] & 0x10) > 0) {
                            ++sequencePos;
                        }
                        if (sequencePos == this.currentSequence.length) {
                            ++this.loopCount;
                            if (this.loopCount >= this.currentSequence[0] && this.currentSequence[0] > 0) {
                                this.velocityX = 0;
                                this.velocityY = 0;
                                sequencePos = -1;
                            }
                            else {
                                sequencePos = 6;
                            }
                        }
                        if (sequencePos >= 0) {
                            int n3 = this.currentSequence[this.sequencePos++];
                            int n4 = this.currentSequence[this.sequencePos++];
                            if (this.currentSequence[1] == 2) {
                                n3 = this.currentSequence[sequencePos + 1] - n3;
                                n4 = this.currentSequence[sequencePos + 2] - n4;
                            }
                            this.setVelocity(n3, n4);
                            if (this.velocityX != 0) {
                                // Stores the step's time to the next point as distance divided by
                                // speed. The write goes into the animation array shared with the
                                // template and with every copy of it.
                                this.currentSequence[sequencePos] = (short)(this.currentSequence[this.sequencePos] + n3 / this.velocityX);
                                continue;
                            }
                            this.currentSequence[sequencePos] = (short)(this.currentSequence[this.sequencePos] + n4 / this.velocityY);
                            continue;
                        }
                        else {
                            continue;
                        }
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * X is clamped to ±maxVelocityX, while Y is clamped to 0..maxVelocityY. With maxVelocityY 5,
     * -3 becomes 0 and 8 becomes 5.
     */
    public final void setVelocity(final int velocityX, final int velocityY) {
        this.velocityX = velocityX;
        if (this.velocityX > this.maxVelocityX) {
            this.velocityX = this.maxVelocityX;
        }
        else if (this.velocityX < -this.maxVelocityX) {
            this.velocityX = -this.maxVelocityX;
        }
        this.velocityY = velocityY;
        if (this.velocityY > this.maxVelocityY) {
            this.velocityY = this.maxVelocityY;
        }
        else if (this.velocityY < 0) {
            this.velocityY = 0;
        }
    }

    /**
     * Facing 3 returns the negated header byte 3 in place of byte 1. With bytes 2 and 10, it
     * returns 2 normally and -10 when facing left; getFrameExtentY mirrors the pair the same way.
     */
    public final int getFrameOffsetX() {
        final int n = (this.forcedDirection != -1) ? this.forcedDirection : this.direction;
        if (n == 3) {
            return -this.frameData[this.frameIndex][3];
        }
        return this.frameData[this.frameIndex][1];
    }

    public final int getFrameOffsetY() {
        return this.frameData[this.frameIndex][2];
    }

    public final int getFrameExtentY() {
        final int n = (this.forcedDirection != -1) ? this.forcedDirection : this.direction;
        if (n == 3) {
            return -this.frameData[this.frameIndex][1];
        }
        return this.frameData[this.frameIndex][3];
    }

    /**
     * Header byte 4 minus one.
     */
    public final int getFrameLastIndex() {
        return this.frameData[this.frameIndex][4] - 1;
    }

    /**
     * Resets every template slot and every reference count.
     */
    public static final void allocateSprites(final int n) {
        Sprite.sprites = new Sprite[n];
        Sprite.spriteRefs = new int[n];
    }

    /**
     * Needs allocateSprites to have run and source.index to name an existing template, or it
     * throws IllegalArgumentException. Frame and animation arrays are shared, not copied.
     */
    public final void copyFrom(final Sprite source) {
        this.index = source.index;
        if (this.index < 0 || this.index >= Sprite.sprites.length) {
            throw new IllegalArgumentException();
        }
        this.imageOffset = source.imageOffset;
        this.frameData = source.frameData;
        this.active = source.active;
        this.posX = source.posX;
        this.posY = source.posY;
        this.velocityX = source.velocityX;
        this.velocityY = source.velocityY;
        this.anchorX = source.anchorX;
        this.anchorY = source.anchorY;
        this.attrA = source.attrA;
        this.attrB = source.attrB;
        this.maxVelocityX = source.maxVelocityX;
        this.maxVelocityY = source.maxVelocityY;
        this.priority = source.priority;
        this.maxFrames = source.maxFrames;
        // Increments the template's counter in place, and the copy stores the new value.
        this.useCount = ++Sprite.sprites[this.index].useCount;
        this.animations = source.animations;
    }

    /**
     * Does nothing when the template is already counted, so repeated acquires add image references
     * only once.
     */
    public static final void addReference(final int n) {
        if (Sprite.spriteRefs[n] == 0) {
            ++Sprite.spriteRefs[n];
            Sprite.sprites[n].adjustRefs(1);
        }
    }

    /**
     * Counts the template's images, loads any that are now referenced, and asks for a garbage
     * collection.
     */
    public static final void acquireSprite(final int n) {
        addReference(n);
        refreshImages();
        System.gc();
    }

    public final void release() {
        releaseSprite(this.spriteIndex);
    }

    /**
     * One release returns the count to 0 and removes the template's image references, regardless
     * of how many copies are alive.
     */
    public static final void releaseSprite(final int n) {
        if (Sprite.spriteRefs[n] > 0) {
            --Sprite.spriteRefs[n];
            Sprite.sprites[n].adjustRefs(-1);
        }
    }

    private void adjustRefs(final int n) {
        for (int i = 0; i < this.frameData.length; ++i) {
            this.adjustFrameRefs(i, n);
        }
    }

    /**
     * Adds n2 to the base image count of each part, skipping the 2 position bytes. A part listed
     * twice counts twice, and release subtracts the same amounts.
     */
    private void adjustFrameRefs(final int n, final int n2) {
        final byte[] array = this.frameData[n];
        int i = 5;
        while (i < array.length) {
            i += 2;
            final int n3 = (short)(((short)(array[i++] & 0xFF) << 8) | (short)(array[i++] & 0xFF));
            final int n4 = Sprite.frameTable[5 * n3 + 4] & 0xFF;
            Sprite.imageRefs[n4] += n2;
        }
    }

    /**
     * Frees before it loads, so memory from dropped images can be reclaimed before new ones are
     * decoded. A failed load leaves its slot null, and paint then stops at that part.
     */
    public static final void refreshImages() {
        final int length = Sprite.imageRefs.length;
        // Drop images that are no longer referenced
        for (int i = 0; i < length; ++i) {
            if (Sprite.imageUsed[i] && Sprite.imageRefs[i] == 0 && Sprite.images[i] != null) {
                final int n = i;
                Sprite.images[n] = null;
                // Clears the base slot and the following variant slots, as many as the span's
                // count.
                final int n2 = Sprite.imageSpans[n] & 0x7F;
                Sprite.imageSpans[n] = 0;
                for (int j = 0; j < n2; ++j) {
                    Sprite.images[n + j] = null;
                }
            }
        }
        // Load images that are referenced but not yet present
        for (int k = 0; k < length; ++k) {
            if (Sprite.imageUsed[k]) {
                if (Sprite.imageRefs[k] > 0) {
                    if (Sprite.images[k] == null) {
                        try {
                            final Class class1 = Sprite.instance.getClass();
                            // Builds a path such as /c/s7 for image index 7.
                            final String string = "/s" + k;
                            String string2;
                            if (string.startsWith("/")) {
                                string2 = "/c";
                            }
                            else {
                                string2 = "/c/";
                            }
                            final InputStream resourceAsStream = class1.getResourceAsStream(string2 + string);
                            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                            // Variant -1 decodes every variant into consecutive slots from k.
                            readImageSet(dataInputStream, Sprite.images, Sprite.imageSpans, k, -1, true);
                            dataInputStream.close();
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
    }

    /**
     * Layout: a flags byte, a short byte length, the base image bytes, a short variant count when
     * flags bit 0x2 is set, then one patch list per variant after the first. Each patch list is a
     * count byte (0 means a short count follows) and 3 bytes per patch: a short offset and a byte
     * value. A negative variant decodes all variants; otherwise only the chosen one is decoded,
     * into startIndex+variant or startIndex depending on useOffset. Either way the stream ends
     * after the whole set.
     */
    public static final void readImageSet(final DataInputStream stream, final Image[] imageArray, final byte[] spans, final int startIndex, int variant, final boolean useOffset) throws IOException {
        short flags = 0;
        Image image = null;
        final byte readByte = stream.readByte();
        final short readShort = stream.readShort();
        boolean single = false;
        if ((readByte & 0x2) == 0x0) {
            single = true;
            variant = 0;
        }
        // An empty set returns before spans is written.
        if (readShort == 0) {
            return;
        }
        final byte[] array = new byte[readShort];
        stream.readFully(array);
        short variantCount = 1;
        if (!single) {
            variantCount = stream.readShort();
        }
        if (variant < 0) {
            // Every variant after the first is the base image with some bytes patched
            int slot = startIndex;
            final byte[] array2 = new byte[readShort];
            for (int i = 0; i < variantCount; ++i) {
                flags |= 1 << 8 + i;
                System.arraycopy(array, 0, array2, 0, array.length);
                if (i > 0) {
                    // Patches apply to a fresh copy of the base, so each variant is the base plus
                    // only its own list.
                    int patchCount = stream.readByte() & 0xFF;
                    if (patchCount == 0) {
                        patchCount = stream.readShort();
                    }
                    for (int j = 0; j < patchCount; ++j) {
                        array2[stream.readShort()] = stream.readByte();
                    }
                }
                // Filled slots are kept and not decoded again.
                if (imageArray[slot] == null) {
                    try {
                        imageArray[slot] = Image.createImage(array2, 0, array2.length);
                    }
                    catch (Exception ex) {}
                }
                ++slot;
            }
        }
        else {
            int n = 0;
            if (variant > 0) {
                // For variant 2 of 4, this skips list 1, applies list 2 and skips list 3.
                while (++n < variant) {
                    int skipCount = stream.readByte() & 0xFF;
                    if (skipCount == 0) {
                        skipCount = stream.readShort();
                    }
                    stream.skipBytes(skipCount * 3);
                }
                int patchCount = stream.readByte() & 0xFF;
                if (patchCount == 0) {
                    patchCount = stream.readShort();
                }
                for (int k = 0; k < patchCount; ++k) {
                    array[stream.readShort()] = stream.readByte();
                }
            }
            flags = (short)(0 | 1 << 8 + variant);
            if (useOffset && imageArray[startIndex + variant] == null || !useOffset && imageArray[startIndex] == null) {
                try {
                    // With a template set, images get the template palette. While paletteSkipCount
                    // is nonzero, images are created as stored and the counter drops by one per
                    // image, and a failed palette swap falls back to the stored bytes.
                    if (null != Sprite.templateBytes) {
                        if (0 == Settings.paletteSkipCount) {
                            image = createImageWithChecksum(array, Sprite.templateBytes);
                        }
                        else {
                            image = Image.createImage(array, 0, array.length);
                            --Settings.paletteSkipCount;
                        }
                        if (null == image) {
                            image = Image.createImage(array, 0, array.length);
                            System.out.println("startCacheIndex " + startIndex);
                        }
                    }
                    else {
                        image = Image.createImage(array, 0, array.length);
                    }
                }
                catch (Exception ex2) {}
                if (useOffset) {
                    imageArray[startIndex + variant] = image;
                }
                else {
                    imageArray[startIndex] = image;
                }
            }
            while (++n < variantCount) {
                int skipCount = stream.readByte() & 0xFF;
                if (skipCount == 0) {
                    skipCount = stream.readShort();
                }
                stream.skipBytes(skipCount * 3);
            }
        }
        // Only the low byte of the combined value is stored.
        spans[startIndex] = (byte)variantCount;
        spans[startIndex] |= flags;
        if ((readByte & 0x4) != 0x0) {
            spans[startIndex] |= 0x80;
        }
    }

    /**
     * All four arrays are indexed by image index.
     */
    public static final void initImageCache(final int n) {
        Sprite.images = new Image[n];
        Sprite.imageUsed = new boolean[n];
        Sprite.imageRefs = new int[n];
        Sprite.imageSpans = new byte[n];
    }

    /**
     * Reads /c/spr: an unsigned image count, the frame table, a short template count, then each
     * template. Any failure stops reading and leaves later template slots null.
     */
    public static final void loadAllSprites() {
        DataInputStream dataInputStream = null;
        try {
            final Class class1 = Sprite.instance.getClass();
            final String s = "/spr";
            String string;
            if (s.startsWith("/")) {
                string = "/c";
            }
            else {
                string = "/c/";
            }
            final InputStream resourceAsStream = class1.getResourceAsStream(string + s);
            dataInputStream = new DataInputStream(resourceAsStream);
            initImageCache(dataInputStream.readByte() & 0xFF);
            readFrameTable(dataInputStream);
            final short short1 = dataInputStream.readShort();
            allocateSprites(short1);
            for (int i = 0; i < short1; ++i) {
                final Sprite sprite;
                (sprite = new Sprite()).index = i;
                sprite.readSprite(dataInputStream);
                Sprite.sprites[i] = sprite;
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                // A failed open leaves the stream null; the resulting exception is caught here
                // too.
                dataInputStream.close();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Takes a template index and a sequence id (negative for none). It returns a playing, active
     * copy with the template's images counted and loaded. The first advanceFrames applies step one
     * right away, so the first frame and velocity are in place before the first paint.
     */
    public static final Sprite spawn(final int n, final int n2) {
        acquireSprite(n);
        final Sprite sprite = new Sprite(Sprite.sprites[n]);
        sprite.spriteIndex = n;
        sprite.play();
        sprite.active = true;
        if (n2 >= 0) {
            sprite.setSequence(n2);
        }
        sprite.advanceFrames();
        return sprite;
    }

    /**
     * Values are cast to byte, so only -128..127 are kept; 200 becomes -56.
     */
    public final void setOffset(final int n, final int n2) {
        this.offsetX = (byte)n;
        this.offsetY = (byte)n2;
    }

    public final boolean isTickComplete() {
        // With no sequence, before the first or after a finite one ends (sequenceId -1), the
        // sprite counts as complete. sequenceTick is a byte and wraps after 127.
        if (this.sequenceId < 0 || this.sequenceTick == this.getSequenceTicks(this.sequenceId)) {
            return true;
        }
        return false;
    }

    /**
     * holdFrame true keeps this sequence running past completion. Any queued sequence is dropped.
     */
    public final void startSequence(final int n, final boolean holdFrame) {
        this.holdFrame = holdFrame;
        this.setSequence(n);
        this.hasPending = false;
    }

    /**
     * Replaces any earlier queued sequence; update starts it once the current one is complete.
     */
    public final void queueSequence(final int pendingSequence, final boolean pendingLoop) {
        this.pendingSequence = pendingSequence;
        this.pendingLoop = pendingLoop;
        this.hasPending = true;
    }

    // Overwrites the PLTE chunk data of a PNG with the template palette and rewrites the chunk CRC.
    public static final Image createImageWithChecksum(final byte[] array, final byte[] array2) {
        int n = 0;
        try {
            // The match ends at i, so the search starts far enough in for the four-byte type, and
            // the data begins right after it. If no PLTE is found, the offset stays 0, array[-6]
            // throws, and null is returned.
            int i = 16;
            while (i < array.length) {
                if (array[i - 3] == 80 && array[i - 2] == 76 && array[i - 1] == 84 && array[i - 0] == 69) {
                    n = i + 1;
                    break;
                }
                ++i;
            }
            final byte[] array3 = array;
            final int n2 = n;
            // Takes the low 16 bits of the four-byte chunk length just before the type. A 3-colour
            // palette gives length 9.
            final int n3 = (0xFF & array[n2 - 6]) << 8 | (0xFF & array[n2 - 5]);
            // Overwrites the data in the caller's array, up to the chunk length.
            System.arraycopy(array2, 0, array3, n2, Math.min(n3, array2.length));
            // PNG chunk CRCs cover type plus data, so 4 + 9 = 13 bytes for a 3-colour palette.
            final int crc32 = ~crc32(array3, n2 - 4, n3 + 4);
            final int n4 = n2 + n3;
            array3[n4] = (byte)(crc32 >> 24);
            array3[n4 + 1] = (byte)(crc32 >> 16);
            array3[n4 + 2] = (byte)(crc32 >> 8);
            array3[n4 + 3] = (byte)crc32;
            return Image.createImage(array3, 0, array3.length);
        }
        catch (Exception ex) {
            return null;
        }
    }

    // CRC-32 without the final inversion; callers complement the result.
    private static int crc32(final byte[] array, int n, int n2) {
        // Built once, on first use, with the reflected CRC-32 polynomial.
        if (Sprite.crcTable == null) {
            Sprite.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int j = i;
                int n3 = 8;
                while (n3 > 0) {
                    if ((j & 0x1) == 0x1) {
                        j = (j >>> 1 ^ 0xEDB88320);
                    }
                    else {
                        j >>>= 1;
                    }
                    --n3;
                }
                Sprite.crcTable[i] = j;
            }
        }
        // Starts from all ones, as CRC-32 requires.
        int n4 = -1;
        while (true) {
            final int n5 = n2--;
            if (n5 == 0) {
                break;
            }
            n4 = (n4 >>> 8 ^ Sprite.crcTable[(n4 ^ array[n++]) & 0xFF]);
        }
        return n4;
    }

    /**
     * Sets the palette data that readImageSet patches into images it decodes after this call.
     */
    public static final void setTemplate(final byte[] templateBytes) {
        Sprite.templateBytes = templateBytes;
    }
}
