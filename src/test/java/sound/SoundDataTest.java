/*
 * Builds byte streams for the image reader and the sound loader and checks what lands in the
 * arrays they fill. The animated record is rebuilt from the shipped file with chosen flags and
 * count encodings, and a 99 marker is appended, so each test can show the reader stopped exactly
 * at the record's end. Sound entries are written by hand so the expected event map and loop counts
 * can be worked out from them.
 */
package sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import harness.Suite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * GMIDlet.readImageFrame on the shipped image records and SoundManager.load.
 */
public class SoundDataTest {

    /** The animated record of /b/images.bin (3 frames, 7 patches each) followed by a marker. */
    private static DataInputStream animated(int flags, boolean shortCounts) throws Exception {
        InputStream in = SoundDataTest.class.getResourceAsStream("/b/images.bin");
        DataInputStream dis = new DataInputStream(in);
        // The file's leading int and original flags byte are dropped, so the rebuilt record starts
        // with the flags argument.
        dis.readInt();
        dis.readByte();
        byte[] png = new byte[dis.readShort()];
        dis.readFully(png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(flags);
        out.writeShort(png.length);
        out.write(png);
        // The short after the image is copied unchanged.
        out.writeShort(dis.readShort());
        // Frame 0 is the image itself, so only frames 1 and 2 carry patch lists.
        for (int f = 1; f < 3; f++) {
            int n = dis.readUnsignedByte();
            // With shortCounts a 0 byte comes before a two-byte count, so 7 patches are written as
            // 00 00 07 instead of 07, and the reader must accept both encodings.
            if (shortCounts) {
                out.writeByte(0);
                out.writeShort(n);
            } else {
                out.writeByte(n);
            }
            // Each patch is three bytes, so a count of 7 means 21 bytes follow.
            byte[] patches = new byte[n * 3];
            dis.readFully(patches);
            out.write(patches);
        }
        out.writeByte(99);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Reads only the top-left pixel and masks off the alpha byte, so it compares with the 24-bit
     * colour constants.
     */
    private static int colour(Image image) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xffffff;
    }

    @Test
    public void allFramesArePatchedFromTheBaseAndFilledSlotsKept() throws Exception {
        Suite.start();
        Image[] frames = new Image[5];
        byte[] headers = new byte[5];
        Image kept = Image.createImage(1, 1);
        // The slot is filled before the call, to check that the reader leaves an occupied slot
        // alone while frames 0 to 2 go to slots 1 to 3.
        frames[2] = kept;
        DataInputStream in = animated(6, true);
        GMIDlet.readImageFrame(in, frames, headers, 1, -1);
        assertEquals(SoundGameTest.RED, colour(frames[1]));
        assertSame(kept, frames[2]);
        assertEquals(SoundGameTest.BLUE, colour(frames[3]));
        // Flags 6 give 0x80 | 3 = 0x83: the frame count in the low bits, with flag 4 moved to bit
        // 7; in the next test flags 2 leave only the 3.
        assertEquals("3 frames, flag 4 in bit 7", (byte) 0x83, headers[1]);
        assertEquals("the stream ends after the record", 99, in.readByte());
    }

    @Test
    public void oneRequestedFrameSkipsTheOtherPatchLists() throws Exception {
        Suite.start();
        // r == 2 also switches to short counts, so skipping the unrequested list is tried with
        // both encodings.
        for (int r = 1; r < 3; r++) {
            Image[] frames = new Image[4];
            byte[] headers = new byte[4];
            DataInputStream in = animated(2, r == 2);
            // Base slot 0 and requested frame r put that frame in slot r.
            GMIDlet.readImageFrame(in, frames, headers, 0, r);
            assertEquals(r == 1 ? SoundGameTest.GREEN : SoundGameTest.BLUE, colour(frames[r]));
            // When a single frame is asked for, the base frame is not stored.
            assertNull(frames[0]);
            assertEquals(3, headers[0]);
            assertEquals(99, in.readByte());
        }
    }

    @Test
    public void aSingleFrameRecordGivesFrameZeroWhateverIsAsked() throws Exception {
        Suite.start();
        // The raw file is read: its leading int, the animated record, a single-frame record and
        // then end of file.
        DataInputStream in = new DataInputStream(SoundDataTest.class.getResourceAsStream("/b/images.bin"));
        Image[] frames = new Image[6];
        byte[] headers = new byte[6];
        in.readInt();
        GMIDlet.readImageFrame(in, frames, headers, 0, -1);
        // Asking for frame 2 of the single-frame record still fills slot 3 with its only frame and
        // leaves slot 5 (3 + 2) empty.
        GMIDlet.readImageFrame(in, frames, headers, 3, 2);
        assertEquals(3, headers[0]);
        assertEquals(SoundGameTest.GREEN, colour(frames[1]));
        assertEquals(1, headers[3]);
        assertEquals(0x808080, colour(frames[3]));
        assertNull(frames[5]);
        // The two records use up the whole file.
        assertEquals(-1, in.read());
    }

    /**
     * One sound entry: fixed leading bytes, four data bytes ending with the mime argument, the
     * event ids as a short count then one byte each, and a trailing zero short.
     */
    private static void sound(DataOutputStream out, int mime, int... events) throws Exception {
        out.writeByte(4);
        out.writeShort(3);
        out.write(new byte[] { 1, 2, 3, (byte) mime });
        out.writeShort(events.length);
        for (int e : events) {
            out.writeByte(e);
        }
        out.writeShort(0);
    }

    /**
     * Reads a private static field of SoundManager, hence the null receiver.
     */
    private static Object field(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void loadMapsEventsAndTheLastEventDecidesLooping() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        sound(out, 1, 6, 2);
        sound(out, 0, 1, 7);
        sound(out, 1);
        sound(out, 1, 0, 3);
        out.writeByte(99);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        SoundManager.load(in);

        // eventMap[e] holds sound index + 1, with 0 for no sound: events 6 and 2 give 1, events 1
        // and 7 give 2, events 0 and 3 give 4, and 4 and 5 stay 0.
        assertArrayEquals(new int[] { 4, 2, 1, 4, 0, 0, 1, 2 }, (int[]) field("eventMap"));
        // loopCounts uses the same +1 index: sound 0 ends on event 2, so it loops (-1) although
        // event 6 comes first; sound 1 ends on 7, so it plays once (1); sound 2 has no events and
        // gets 1; slot 0 stays 0.
        assertArrayEquals(new int[] { 0, -1, 1, 1, -1 }, (int[]) field("loopCounts"));
        // Slot 2 is the second sound, the one written with mime 0.
        assertArrayEquals(new byte[] { 1, 2, 3, 0 }, (byte[]) ((Object[]) field("soundData"))[2]);
        assertEquals("the stream ends after the last sound", 99, in.readByte());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void loadRejectsAnEventIdPastSeven() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        // The event map has eight slots, so event id 8 indexes past its end.
        sound(out, 1, 8);
        SoundManager.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
}
