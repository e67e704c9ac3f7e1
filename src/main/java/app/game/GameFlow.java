/*
 * Plays game sounds through the MMAPI, one sampled sound on a single Player at a time, plus short
 * tones. load reads a sound table from a stream into sounds and fills soundMap, which maps a game
 * sound id to a table entry. play needs load to have run first, since it returns while soundMap is
 * null. Byte entries become a realized Player whose MIME subtype comes from the entry's last byte,
 * and tone entries go to Manager.playTone. The static fields currentPlayer, playingId and
 * volumeLevel are shared by play, stop, setVolume and the listener callback.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameFlow implements PlayerListener {
    /**
     * Indexed by game sound id; -1 marks an id with no sound, which play ignores.
     */
    private static int[] soundMap = null;
    public static boolean needsVolumeFix = false; // W910 volume level setting issue
    public static boolean isZ750i = false;
    public static boolean isNokia6288 = false;
    /**
     * Indexed by setVolume level minus one.
     */
    public static byte[] volumeLevels = { 33, 66, 100 };
    /**
     * -1 means no level has been chosen yet, so startPlayer leaves the player's own volume alone.
     */
    private static int volumeLevel = -1;
    public static Object[] sounds;
    private static final String[] mimeSubtypes;
    private static Player currentPlayer;
    /**
     * Id of the sound on currentPlayer, or -1 when none; play and releasePlayer reset it.
     */
    public static volatile int playingId = -1;
    /**
     * Created during class initialisation after the volumeLevels initializer, so the tables the
     * constructor picks survive; declared above it, the default would overwrite them. It is also
     * the listener added to every player.
     */
    private static final GameFlow instance = new GameFlow();

    static {
        // Indexed by the trailing byte of each byte sound entry, so the order must match the data.
        byte b = 9;
        String[] arrayname = new String[b];
        arrayname[0] = new String("midi");
        arrayname[1] = new String("x-wav");
        arrayname[2] = new String("mpeg");
        arrayname[3] = new String("basic");
        arrayname[4] = new String("x-tone-seq");
        arrayname[5] = new String("x-mid");
        arrayname[6] = new String("x-smaf");
        arrayname[7] = new String("amr");
        arrayname[8] = new String("amr-wb");
        mimeSubtypes = arrayname;

        currentPlayer = null;
    }

    /**
     * Sets the device flags by prefix match on the platform string and swaps in a matching volume
     * table; an exception is swallowed and leaves any flags set so far.
     */
    public GameFlow() {
        try {
            String str;
            // Without a str string all flags stay false and the default table is kept.
            if ((str = System.getProperty("microedition.platform")) == null) {
                return;
            }
            boolean isK770 = str.toUpperCase().startsWith("SONYERICSSONK770");
            boolean isK850I = str.toUpperCase().startsWith("SONYERICSSONK850I");
            needsVolumeFix = str.toUpperCase().startsWith("SONYERICSSONW910I");
            isZ750i = str.toUpperCase().startsWith("SONYERICSSONZ750I");
            isNokia6288 = str.toUpperCase().startsWith("NOKIA6288");

            if ((needsVolumeFix || isZ750i) == true) {
                volumeLevels = new byte[] { 55, 75, 99 };
            }

            if ((isNokia6288) == true)
            {
                volumeLevels = new byte[] { 5, 55, 100 };
            }

        } catch (Exception exception) {}
    }

    /**
     * Expects level 1 to 3; with the default table, level 2 gives 66. The value is applied at once
     * only to a player in the STARTED state (400); otherwise startPlayer applies it on the next
     * start.
     */
    public static final void setVolume(int level) {
        volumeLevel = volumeLevels[level - 1];
        if ((currentPlayer != null) && (currentPlayer.getState() == 400)) {
            VolumeControl ctrl = null;
            if ((ctrl = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null) {
                ctrl.setLevel(volumeLevel);
            }
        }
    }

    // Ids up to 1 loop forever, higher ones play once
    private static final void setLoop(Player player, int id) throws Exception {
        player.setLoopCount(id > 1 ? 1 : -1);
    }

    public static final void stop() {
        releasePlayer();
    }

    /**
     * Each step has its own try, so a failing stop still lets deallocate and close run, and the
     * fields are always cleared.
     */
    private static final void releasePlayer() {
        if (currentPlayer != null) try {currentPlayer.stop();}catch (java.lang.Exception exception) {}
        try { if (currentPlayer != null) currentPlayer.deallocate(); } catch (java.lang.Exception exception) {}
        try { if (currentPlayer != null) currentPlayer.close(); } catch (java.lang.Exception exception) {}
        currentPlayer = null;
        playingId = -1;
    }

    /**
     * Returns silently for an unmapped id or when GameCanvas setting 0 is 0.
     */
    public static final void play(int id) {
        int soundIndex; if ((soundMap == null) || (id < 0) || (id >= soundMap.length) || (soundMap[id] < 0))
            return;
        if (GameCanvas.getSetting(0) == 0) {
            return;
        }

        boolean playsOnce = id > 1;

        soundIndex = soundMap[id];
        try {
            // Worked cases with id 0 looping: play(0) returns, play(1) releases it and starts id
            // 1, play(3) returns and keeps the loop.
            if (playingId >= 0) {
                if (currentPlayer != null && currentPlayer.getState() == 400) {
                    // A started player keeps running when this id is above 1 or equals
                    // playingId; otherwise it is released first.
                    if ((id == playingId) || playsOnce)
                    {
                        return;
                    }
                    releasePlayer();
                }
                playingId = -1;
            }

            // Releases a player that is still held but not started, such as a finished one-shot.
            if (currentPlayer != null == true)
            {
                releasePlayer();
            }

            if (sounds[soundIndex] instanceof byte[]) {
                currentPlayer =  createPlayerForSound(soundIndex);

                if (currentPlayer != null == true)
                {
                    setLoop(currentPlayer, id);
                }

                // On failure startPlayer has already closed the player, so only the listener and
                // reference are dropped here.
                if (startPlayer(currentPlayer)) {
                    playingId = id;
                } else {
                    playingId = -1;
                    currentPlayer.removePlayerListener(instance);
                    currentPlayer = null;
                }
            }
            else {
                // Tone entries hold note, duration and volume in that order, as Manager.playTone
                // takes them; currentPlayer and playingId are left as they are.
                short[] tone = (short[])sounds[soundIndex];
                try {
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (java.lang.Exception exception) {}
            }

        } catch (java.lang.Exception exception) {}
    }

    /**
     * Prefetches, sets the stored volume, then starts, so the sound begins at the chosen level;
     * returns true only if start succeeded, and otherwise removes the listener and closes the
     * player.
     */
    private static boolean startPlayer(Player player) {
        boolean result = false;
        if (player != null) {
            try {
                player.prefetch();
                VolumeControl ctrl = null;
                if (volumeLevel >= 0 && (ctrl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                    ctrl.setLevel(volumeLevel);
                }

                player.start();

                result = true;
            } catch (java.lang.Exception exception) {
                result = false;
            }
        }

        if (result == false) {
            try { if (player != null) player.removePlayerListener(instance); } catch (java.lang.Exception exception) {}
            try { if (player != null) player.close(); } catch (java.lang.Exception exception) {}
        }
        return result;
    }

    private static final Player createPlayerForSound(int i)
    {
        byte[] sound = (byte[])sounds[i];

        return createPlayer(sound);
    }

    // The last byte of the sound data selects the MIME subtype
    private static final Player createPlayer(byte[] sound)
    {
        Player player = null;

        // The stream stops one byte short, because the last byte is the MIME index and not audio;
        // an entry ending in 2 plays as "audio/mpeg".
        ByteArrayInputStream bais = new ByteArrayInputStream(sound, 0, sound.length - 1);

        try
        {
            player = Manager.createPlayer(bais, new StringBuffer().append("audio/").append(mimeSubtypes[sound[(sound.length - 1)]]).toString());
            // Any failure here or in createPlayer ends with a null result, which play treats as
            // not started.
            player.realize();
            player.addPlayerListener(instance);
        } catch (java.lang.Exception ex) {
            try { player.close(); } catch (java.lang.Exception exception) {}
            player = null;
        } finally {
            try {
                bais.close();
            } catch (java.io.IOException e) {}
        }
        return player;
    }

    /**
     * Stream layout: a short entry count, then per entry a type byte, its data, a short id count,
     * that many id bytes and one more short.
     */
    public static final void load(DataInputStream dis) throws java.io.IOException {
        byte[] sound = null;
        int count = dis.readShort();
        sounds = new Object[count];
        soundMap = new int[14];
        int i;
        java.lang.Object obj;
        int l; for (i = 0; i < soundMap.length; i++) {
            soundMap[i] = -1;
        }
        for (i = 0; i < count; i++) {

            try {
                int type = dis.readByte();
                obj = null;
                switch (type) {
                case 4:
                    int len = dis.readShort();
                    // One byte beyond len is read so the MIME index sits at the end of the array.
                    sound = new byte[len + 1];
                    dis.readFully(sound);

                    obj = sound;
                    break;

                case 5:
                    // Note and volume are single bytes and the duration is a short.
                    short[] tone = new short[3];
                    tone[0] = (short)dis.readByte();
                    tone[1] = dis.readShort();
                    tone[2] = (short)dis.readByte();

                    obj = tone;
                    break;

                // An unknown type ends the load; later entries stay null and their ids stay -1
                // unless already mapped.
                default:
                    return;
                }
                l = dis.readShort();
                sounds[i] = obj;
                // An id claimed by a later entry overwrites the earlier mapping.
                while (l-- > 0) {
                    int id = dis.readByte();
                    soundMap[id] = i;
                }

                // Consumes the trailing short so the next entry starts at its type byte.
                int nextOffset = dis.readShort();
            } catch (java.lang.Exception exception) {}
        }
    }

    /**
     * For flagged platforms only, a volumeChanged event resets the level to volumeLevel + 1 when
     * it differs; with volumeLevel 75 the player is forced to 76. Other events are ignored.
     */
    public final void playerUpdate(Player src, String event, Object data) {
        VolumeControl ctrl;
        int vol;
        if (((needsVolumeFix || isZ750i) == true) &&
            event.equals("volumeChanged")) {
            if ((ctrl = (VolumeControl)src.getControl("VolumeControl")) != null) {

                if ((vol = ctrl.getLevel()) != volumeLevel + 1) {
                    ctrl.setLevel(volumeLevel + 1);
                }
            }
        }
    }
}
