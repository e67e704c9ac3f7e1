/*
 * Plays sounds loaded from one data stream, stopping any other sound before starting a new one.
 * load fills parallel arrays indexed by sound number from 1 up and maps event ids to sounds, so it
 * must run before any other call. play looks an event up at eventMap[soundBase + eventId], then
 * builds or reuses a cached Player and starts it. A sound that fails to be created or started has
 * its data cleared, so it is never tried again. getOption and setOption convert between a menu
 * option (0 off, 1 to 3 for LEVELS) and the enabled flag and volume.
 */
package sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    /**
     * Volumes for options 1, 2 and 3. getOption returns the first level at or above the current
     * volume, so a volume of 50 gives option 2.
     */
    public static final byte[] LEVELS = { 33, 66, 100 };
    
    /**
     * Indexed by the last byte of each sound and prefixed with audio/.
     */
    private static final String[] mimeTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
    
    private static int volume = 100;
    public static boolean enabled = true;
    /**
     * Added to every event id before the lookup, and the sum must stay below 8, the size of
     * eventMap.
     */
    public static int soundBase;
    /**
     * Unmapped events hold 0, and soundData[0] is never set, so those events play nothing.
     */
    private static int[] eventMap;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    /**
     * Last level applied to each player, with -1 meaning none. It lets setVolume skip repeated
     * calls.
     */
    private static int[] volumes;
    private static int playingIndex = -1;
    
    public static final int getOption() {
        if (!enabled) {
            return 0;
        }
        for (int i = 0; i < SoundManager.LEVELS.length; ++i) {
            if (SoundManager.volume <= SoundManager.LEVELS[i]) {
                return i + 1;
            }
        }
        return 0;
    }
    
    /**
     * option must be 0 to 3, because other values index past LEVELS. A new level is applied at
     * once to the sound that is playing.
     */
    public static final void setOption(final int option) {
        if (option == 0) {
            if (SoundManager.enabled) {
                SoundManager.enabled = false;
                stopAll();
            }
        }
        else {
            SoundManager.enabled = true;
            SoundManager.volume = SoundManager.LEVELS[option - 1];
            if (SoundManager.playingIndex >= 0) {
                setVolume(SoundManager.playingIndex, SoundManager.volume);
            }
        }
    }
    
    /**
     * playingIndex is cleared only by stopAll, so a sound that ended by itself still counts as
     * playing.
     */
    public static final boolean isEventPlaying(final int eventId) {
        final int idx = SoundManager.eventMap[SoundManager.soundBase + eventId];
        if (SoundManager.playingIndex >= 0 && idx == SoundManager.playingIndex) {
            return true;
        }
        return false;
    }
    
    public static final void play(final int eventId) {
        if (!SoundManager.enabled) {
            return;
        }
        final int idx = SoundManager.eventMap[SoundManager.soundBase + eventId];
        final Object data = SoundManager.soundData[idx];
        if (data == null) {
            return;
        }
        // Only a different sound is stopped; replaying the current one reuses its cached player.
        if (SoundManager.playingIndex >= 0 && idx != SoundManager.playingIndex) {
            stopAll();
        }
        Player pl = createPlayer(idx);
        if (pl == null) {
            // Clearing the data makes every later play of this sound return early.
            SoundManager.soundData[idx] = null;
            return;
        }
        setVolume(idx, SoundManager.volume);
        try {
            // A failed prefetch is ignored and start is still tried.
            pl.prefetch();
        }
        catch (Exception ex) {}
        try {
            pl.start();
        }
        catch (Exception e) {
            releasePlayer(idx);
            SoundManager.soundData[idx] = null;
            return;
        }
        SoundManager.playingIndex = idx;
    }
    
    /**
     * Keeps one realized Player per sound index and returns null when creation fails.
     */
    private static Player createPlayer(final int idx) {
        if (SoundManager.players[idx] != null) {
            return SoundManager.players[idx];
        }
        Player pl = null;
        final byte[] data = (byte[])SoundManager.soundData[idx];
        try {
            // the last byte of each sound holds its mime type index
            pl = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length - 1), "audio/" + SoundManager.mimeTypes[data[data.length - 1]]);
            pl.realize();
            pl.setLoopCount(SoundManager.loopCounts[idx]);
            SoundManager.players[idx] = pl;
            setVolume(idx, SoundManager.volume);
        }
        catch (Exception e) {
            if (pl != null) {
                try {
                    pl.close();
                }
                catch (Exception ex) {}
                pl = null;
            }
        }
        return pl;
    }
    
    public static final void stopAll() {
        if (SoundManager.playingIndex >= 0) {
            releasePlayer(SoundManager.playingIndex);
            SoundManager.playingIndex = -1;
        }
    }
    
    /**
     * Each step is guarded separately so one failure doesn't skip the rest. volumes is reset to -1
     * so the next player gets the volume applied again.
     */
    private static void releasePlayer(final int idx) {
        final Player pl;
        if ((pl = SoundManager.players[idx]) == null) {
            return;
        }
        try {
            pl.stop();
        }
        catch (Exception ex) {}
        try {
            pl.deallocate();
        }
        catch (Exception ex) {}
        try {
            pl.close();
        }
        catch (Exception ex) {}
        SoundManager.players[idx] = null;
        SoundManager.volumes[idx] = -1;
    }
    
    /**
     * players[idx] must be non-null here.
     */
    private static void setVolume(final int idx, final int level) {
        if (SoundManager.volumes[idx] != level) {
            SoundManager.volumes[idx] = level;
            VolumeControl control;
            if ((control = (VolumeControl)SoundManager.players[idx].getControl("VolumeControl")) != null) {
                control.setLevel(level);
            }
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
    }
    
    /**
     * Each sound in the stream has one skipped byte, then a short length, then length+1 data bytes
     * whose last byte is the mime index. After those come a short usage count, one event-id byte
     * per usage, and a trailing short that is skipped. Index 0 stays empty.
     */
    public static final void load(final DataInputStream dis) throws IOException {
        SoundManager.eventMap = new int[8];
        final int numSounds = dis.readShort();
        SoundManager.soundData = new Object[numSounds + 1];
        SoundManager.loopCounts = new int[numSounds + 1];
        SoundManager.volumes = new int[numSounds + 1];
        SoundManager.players = new Player[numSounds + 1];
        for (int sndIndex = 1; sndIndex <= numSounds; ++sndIndex) {
            dis.readByte();
            final byte[] data = new byte[dis.readShort() + 1];
            dis.readFully(data);
            SoundManager.soundData[sndIndex] = data;
            SoundManager.loopCounts[sndIndex] = 1;
            SoundManager.volumes[sndIndex] = -1;
            final int numUsages = dis.readShort();
            for (int j = 0; j < numUsages; ++j) {
                final byte id = dis.readByte();
                SoundManager.eventMap[id] = sndIndex;
                // events 0..5 loop endlessly, all others play once
                SoundManager.loopCounts[sndIndex] = (id >= 0 && id <= 5) ? -1 : 1;
            }
            dis.readShort();
        }
    }
}
