/*
 * Runs the menu and profile layer of the game. It saves settings, up to five profiles and a
 * history of received messages in a record store, and loads localized texts and language-dependent
 * URLs from bundled text files. It also loads sprites, fonts and a packed image file, and draws
 * the title, list, message and data-entry panels. Input arrives through the GameScreen core's key
 * methods. Each screen pairs a setter (such as setLines, showMessage or resetNameInput) with a
 * draw method and an input method, and these share the selection, scroll and entry fields.
 * initialize must run before the others, because it restores the save, settles the language and
 * takes in any pending SMS. Language, texts, session code values and the clip backup are static,
 * so every instance shares them.
 */
package app.game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import wrapper.WrapperMIDlet;

public class GameScreen2 implements GameData, IdTables {

    /**
     * Asks the core to repaint so the splash progress bar shows the latest loadProgress. The
     * loaders call it after each change to loadProgress.
     */
    public final void pushProgress() {
        this.gameCore.requestRepaint();
    }

    /**
     * listConnections(true) returns only the connections that have input waiting, so a true result
     * means a message is pending on SMS port 51233. initialize calls receiveSms only in that case.
     */
    private static final boolean hasAutoSmsConnection() {
        String[] connections = PushRegistry.listConnections(true);
        boolean found = false;
        if (connections != null) {
            // The loop does not stop at the first match; the result only tells whether any entry
            // equals the port string.
            for (int idx = 0; idx < connections.length; ++idx) {
                if (connections[idx].equals("sms://:51233")) {
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Opens the SMS server connection and blocks in receive() until a message arrives. A binary
     * payload becomes a String in the platform default encoding. A text message, or any failure to
     * open or receive, yields null. The finally block closes the connection whether or not the
     * receive succeeded.
     */
    private final String receiveSms() {
        String text = null;
        MessageConnection connection = null;

        try {
            connection = (MessageConnection) Connector.open("sms://:51233");
            Message message = connection.receive();
            if (message instanceof BinaryMessage) {
                BinaryMessage binary = (BinaryMessage) message;
                text = new String(binary.getPayloadData());
            }
        } catch (Exception e) {
            text = null;
        } finally {
            // Errors while closing are ignored so that they cannot replace the already decided
            // result.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }

        return text;
    }

    /**
     * Adds or removes the push registration for port 51233, so an incoming message can start this
     * MIDlet. The early returns make repeated calls with the same flag do nothing. If registration
     * fails, the exception is swallowed and the port simply stays unregistered.
     */
    public final void setSmsListening(boolean enable) {
        if (enable) {
            if (isSmsRegistered()) {
                return;
            }

            try {
                // PushRegistry registration needs the class name of the MIDlet to launch, so the
                // name is read from the running instance. smsFilter "*" accepts any sender.
                midletClassName = GameScreen.getMidlet().getClass().getName();
                PushRegistry.registerConnection("sms://:51233", midletClassName, smsFilter);
            } catch (Exception e) {
            }
        } else {
            if (!isSmsRegistered()) {
                return;
            }

            PushRegistry.unregisterConnection("sms://:51233");
        }

        isSmsRegistered();
    }

    /**
     * listConnections(false) lists every registered connection of the suite, whether or not input
     * is waiting. That makes this the "is registered" test, while hasAutoSmsConnection is the "has
     * a message" test.
     */
    private static final boolean isSmsRegistered() {
        String[] connections = PushRegistry.listConnections(false);
        boolean found = false;
        if (connections != null) {
            for (int idx = 0; idx < connections.length; ++idx) {
                if (connections[idx].equals("sms://:51233")) {
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Splits "a|b|c" into three fields and resolves field 1 to a player name. At least two
     * separators and an integer field 0 are required. Otherwise, or with a null text, the defaults
     * are returned, whose empty name field callers treat as "not for this install". A trailing
     * "a|b|" gives an empty third field.
     */
    public final String[] parseRecord(String text) {
        // Holds the three fields. If any step throws, the catch replaces all three, so callers
        // never see a half-filled array.
        String[] fields = new String[3];
        try {
            int next = 0;

            // fields are separated by '|'
            for (int i = 0; i < 3; ++i) {
                // 124 is the character code of '|'. Worked example: for "5|-1111|x", field 0 is
                // "5" (next 2), field 1 is "-1111" (next 8), and field 2 runs to the end as "x".
                int pos = text.indexOf(124, next);
                if (pos < 0) {
                    pos = text.length();
                }

                fields[i] = text.substring(next, pos);
                // Moves past the field and its separator. With only one separator, as in "5|a",
                // the third pass starts at 4, beyond the length 3, so substring throws and the
                // defaults apply.
                next += fields[i].length() + 1;
            }

            // The parse result is discarded. The call only makes a non-integer field 0 throw
            // NumberFormatException, which routes the text to the defaults.
            Integer.parseInt(fields[0]);
            // Replaces the sender's code with a local player name, or with "" when no profile
            // matches. A null code throws here and also ends in the defaults.
            fields[1] = resolveProfileName(fields[1]);
        } catch (Exception e) {
            e.printStackTrace();
            fields[0] = "0";
            fields[1] = "";
            fields[2] = "ID.date";
        }

        return fields;
    }

    /**
     * Compares the code with the 32-hex-digit code of each profile. Each profile's code is built
     * from its own startTime plus the shared codeSeed and codeKey, and the first match wins. The
     * literal codes "-1111" and "-2222" then select profile 0 or profile 1, but only if that
     * profile exists. Anything else yields "".
     */
    public final String resolveProfileName(String code) {
        int idx = 0;

        SaveData profile;
        while (idx < profiles.size()) {
            profile = getProfile(idx);
            if (0 == code.compareTo(this.formatCode(profile.startTime))) {
                return profile.playerName;
            }

            ++idx;
        }

        if (0 == code.compareTo("-1111") && 0 < profiles.size()) {
            profile = getProfile(0);
            return profile.playerName;
        } else if (0 == code.compareTo("-2222") && 1 < profiles.size()) {
            profile = getProfile(1);
            return profile.playerName;
        } else {
            return "";
        }
    }

    /**
     * Builds 32 lowercase hex digits: 16 for the time, then 8 each for codeSeed and codeKey. The
     * layout is the same as formatSessionId, but it takes the time as an argument so that each
     * profile's code can be built. Only the low 32 bits of the ints reach the output, so codeSeed
     * -1 becomes "ffffffff".
     */
    private String formatCode(long time) {
        char[] buf = new char[32];
        writeHex(buf, 0, 16, time);
        writeHex(buf, 16, 8, codeSeed);
        writeHex(buf, 24, 8, codeKey);
        return new String(buf);
    }

    /**
     * Vibrates for 300 ms, but only when the vibration option is on. Platform errors are printed
     * and otherwise ignored.
     */
    public final void vibrate2() {
        if (this.vibrationOn) {
            try {
                GameScreen.getDisplay().vibrate(300);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Clears the core's key state, so keys pressed before a screen change are not seen by the next
     * screen.
     */
    public final void stopCore() {
        this.gameCore.clearKeys();
    }

    public final int getCoreLevel() {
        return this.gameCore.keyLatch;
    }

    /**
     * Reports a key as long as it is held. The smooth text scrolling uses this, so that holding a
     * key keeps scrolling.
     */
    public final boolean isCoreFlagSet(int key) {
        return this.gameCore.isKeyHeld(key);
    }

    /**
     * Uses the core's consumeKey. List selection, grid entry and confirm checks go through this
     * one, so each press moves or acts once.
     */
    public final boolean isCoreItemSet(int key) {
        return this.gameCore.consumeKey(key);
    }

    /**
     * Maps both "menu.bin" and "/menu.bin" to "/c/menu.bin". It then skips a leading 4-byte
     * header, so the caller starts at the first length-prefixed blob. If the resource is missing,
     * getResourceAsStream gives null and readInt throws, and the exception goes to the caller.
     */
    public final DataInputStream openResourceStream(String path) throws Exception {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path.startsWith("/") ? "/c" + path : "/c/" + path));
        input.readInt();
        return input;
    }

    /**
     * Reads a big-endian int length and then exactly that many bytes, so blobs must be read in
     * file order. decodeImage decides from the index whether the bytes get the profile's colour
     * template.
     */
    public final Image readImage(DataInputStream input, int index) throws Exception {
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        Image image = this.decodeImage(index, data);
        return image;
    }

    /**
     * Always decodes through the current profile's template, so it needs a selected profile.
     */
    public final Image readScaledImage(DataInputStream input, int index) throws Exception {
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        Image image = this.decodeImageAlt(index, data);
        return image;
    }

    public final void closeStream(DataInputStream input) throws Exception {
        if (null != input) {
            input.close();
        }

    }

    /**
     * Stores the clip in one set of static fields. A second call overwrites the first, so
     * save/restore pairs must not be nested.
     */
    public static final void saveClip(Graphics g) {
        GameScreen2.clipX = g.getClipX();
        GameScreen2.clipY = g.getClipY();
        GameScreen2.clipWidth = g.getClipWidth();
        GameScreen2.clipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Intersects the given rectangle with the saved clip and makes the result the new clip. Worked
     * example: clip (0,0,176,208) and rect (170,10,20,20) give left 170, top 10, right 176, bottom
     * 30, so the clip becomes (170,10,6,20). A zero width or height still counts as overlap; only
     * a negative size returns false, and then the clip is left unchanged.
     */
    private static final boolean intersectClip(Graphics g, int x, int y, int width, int height) {
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipWidth);
        int bottom = Math.min(y + height, clipY + clipHeight);
        int newWidth = right - left;
        int newHeight = bottom - top;
        if (newWidth >= 0 && newHeight >= 0) {
            g.setClip(left, top, newWidth, newHeight);
            return true;
        } else {
            return false;
        }
    }

    public static final void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Cuts one cell out of a sheet image. Each row of frames is used as {srcX, srcY, width,
     * height}. The clip is limited to width by height at (x,y), and the whole layer image is drawn
     * shifted by (-srcX,-srcY), so only that cell shows. Anchor 20 is TOP|LEFT. The saved clip is
     * restored afterwards.
     */
    public final void drawFrame(Graphics g, int layer, int x, int y, int[][] frames, int frame) {
        GameScreen2.saveClip(g);
        if (GameScreen2.intersectClip(g, x, y, frames[frame][2], frames[frame][3])) {
            GameScreen2.drawImage(g, this.images[layer], x - frames[frame][0], y - frames[frame][1], 20);
        }

        GameScreen2.restoreClip(g);
    }

    /**
     * Writes all persistent state into record 1 of store "c_" + recordName. The field order must
     * match loadGame exactly, or every later read shifts. Errors are printed and otherwise
     * ignored, so a failed save leaves the old record in place.
     */
    public final void saveGame() {
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore("c_" + this.recordName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] data = null;

            try {
                // The order is: langIndex, startTime, codeSeed, codeKey, sound, vibration, volume,
                // SMS results flag, playCount, currentProfile, the profile count followed by each
                // SaveData, and the history count followed by UTF strings.
                dos.writeInt(langIndex);
                dos.writeLong(startTime);
                dos.writeInt(codeSeed);
                dos.writeInt(codeKey);
                dos.writeBoolean(soundOn);
                dos.writeBoolean(vibrationOn);
                dos.writeInt(volume);
                dos.writeBoolean(smsResultsOn);
                dos.writeInt(playCount);
                dos.writeInt(currentProfile);
                dos.writeInt(profiles.size());

                for (int idx = 0; idx < profiles.size(); ++idx) {
                    SaveData profile = (SaveData) profiles.elementAt(idx);
                    profile.write(dos);
                }

                dos.writeInt(smsHistory.size());

                for (int idx = 0; idx < smsHistory.size(); ++idx) {
                    dos.writeUTF((String) smsHistory.elementAt(idx));
                }

                dos.flush();
                data = baos.toByteArray();
                // In a store that has no record yet, setRecord throws InvalidRecordIDException.
                // The catch then adds the bytes as the store's first record, which RMS numbers 1,
                // so later saves overwrite it. data is already set by then, because the exception
                // comes from setRecord itself.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            } finally {
                // The store is closed on every path, including when addRecord itself fails.
                store.closeRecordStore();
            }

            dos.close();
            baos.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restores the state that saveGame wrote, and returns true in every case. If record 1 is
     * missing or empty, it reads from 1024 zero bytes instead. The first readInt then gives
     * langIndex 0, which selectLanguage treats as "no language chosen yet". If a record is cut
     * short, the fields read before the failure keep their new values and the rest keep their old
     * ones.
     */
    public final boolean loadGame() {
        try {
            DataInputStream input = null;
            boolean fresh = false;
            byte[] data = null;

            try {
                // Opened with create=true, so on a first run an empty store exists afterwards and
                // getRecord(1) throws, which selects the fresh path.
                RecordStore store = RecordStore.openRecordStore("c_" + this.recordName, true);

                try {
                    data = store.getRecord(1);
                    if (data == null || data.length == 0) {
                        throw new IllegalStateException();
                    }
                } catch (Exception e) {
                    data = new byte[1024];
                    fresh = true;
                }

                store.closeRecordStore();
                System.gc();
            } catch (Exception e) {
            }

            try {
                input = new DataInputStream(new ByteArrayInputStream(data));
                langIndex = input.readInt();
                if (fresh) {
                    soundOn = true;
                    vibrationOn = true;
                    volume = 3;
                    // The session values are generated only while startTime is still 0, so a
                    // second fresh load in the same run keeps the values already made. codeSeed is
                    // the low 32 bits of the clock plus 0..9999 plus 12345, and the sum wraps on
                    // overflow.
                    if (startTime == 0L) {
                        startTime = System.currentTimeMillis();
                        Random generator = new Random(System.currentTimeMillis());
                        codeKey = generator.nextInt();
                        codeSeed = (int) System.currentTimeMillis() + Math.abs(generator.nextInt() % 10000) + 12345;
                    }
                } else {
                    startTime = input.readLong();
                    codeSeed = input.readInt();
                    codeKey = input.readInt();
                    soundOn = input.readBoolean();
                    vibrationOn = input.readBoolean();
                    volume = input.readInt();
                    smsResultsOn = input.readBoolean();
                    playCount = input.readInt();
                    currentProfile = input.readInt();
                    int count = input.readInt();
                    // Profiles are cleared before reading, but history entries below are appended
                    // to whatever smsHistory already holds.
                    profiles.removeAllElements();

                    int idx;
                    for (idx = 0; idx < count; ++idx) {
                        SaveData profile = new SaveData();
                        profile.read(input);
                        profiles.addElement(profile);
                    }

                    count = input.readInt();

                    for (idx = 0; idx < count; ++idx) {
                        String entry = input.readUTF();
                        smsHistory.addElement(entry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != input) {
                    input.close();
                }

                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Builds the community request URL. The session id comes from the static startTime, codeSeed
     * and codeKey. xorKey is first re-derived from that id and the GID number in communityUrl,
     * then used by the checksum. It needs communityUrl to be non-null and langIndex to be at least
     * 1, because the language code is read at langIndex - 1.
     */
    public static final String buildRequestUrl(int value) {
        String sessionId = formatSessionId();
        xorKey = seededRandom(sessionId, parseGroupId(communityUrl));
        String checksum = buildChecksum(value);
        String url = communityUrl + "=" + sessionId + "&l=" + langCodes[langIndex - 1] + "&s=" + checksum;
        return url;
    }

    public static final String buildBaseUrl() {
        String sessionId = formatSessionId();
        String url = communityUrl + "=" + sessionId + "&l=" + langCodes[langIndex - 1];
        return url;
    }

    /**
     * XORs value with xorKey and sums its four bytes modulo 256. check is (256 - sum) & 255, so
     * check plus the byte sum is 0 mod 256. Worked example: for an XORed value 0x105, the bytes
     * sum to 6, check is 250 ("fa"), and the result is "fa105". A check below 16 gets one leading
     * '0'. The XORed value is printed without padding, and a negative one prints 8 digits.
     */
    public static final String buildChecksum(int value) {
        int check = 256 - (((value ^= xorKey) & 255) + (value >> 8 & 255) + (value >> 16 & 255) + (value >> 24 & 255) & 255) & 255;
        StringBuffer buffer = new StringBuffer();
        String hex = Integer.toHexString(check);
        if (hex.length() != 2) {
            buffer.append('0');
        }

        buffer.append(hex);
        buffer.append(Integer.toHexString(value));
        return buffer.toString();
    }

    /**
     * Uses the same 32-digit layout as formatCode, taken from the static startTime.
     * loadMenuSprites copies the selected profile's startTime there, so the id follows that
     * profile.
     */
    public static final String formatSessionId() {
        char[] buf = new char[32];
        writeHex(buf, 0, 16, startTime);
        writeHex(buf, 16, 8, codeSeed);
        writeHex(buf, 24, 8, codeKey);
        return new String(buf);
    }

    /**
     * Writes count hex digits of the low 4*count bits, most significant first, starting at offset.
     * Worked example: count 8 with 0x1A2B writes "00001a2b".
     */
    private static void writeHex(char[] buf, int offset, int count, long value) {
        for (int idx = count - 1; idx >= 0; --idx) {
            buf[offset++] = "0123456789abcdef".charAt((int) (value >>> 4 * idx) & 15);
        }

    }

    /**
     * Reads at most 16 characters. A character that is not in the table gives indexOf -1, and the
     * 15L mask turns that into 15. The shift runs after every digit, so "1a" yields 0x1a0.
     */
    private static long parseHex(String hex) {
        long result = 0L;

        for (int idx = 0; idx < hex.length() && idx < 16; ++idx) {
            result |= 15L & (long) "0123456789abcdef".indexOf(hex.charAt(idx));
            result <<= 4;
        }

        return result;
    }

    /**
     * Seeds the generator from the parsed session id, advances it steps-1 times and returns the
     * next output, so it yields output number steps. A steps value of 0 or 1 (0 when there is no
     * GID) yields the first output. The same id and GID always give the same result.
     */
    public static final int seededRandom(String sessionId, int steps) {
        long seed = parseHex(sessionId);

        for (seedRandom(seed); steps-- > 1; nextRandom()) {
        }

        return nextRandom();
    }

    /**
     * Only the low 32 bits of the seed are used, plus a fixed offset. A state of 0 is replaced by
     * that offset, so the state never starts at zero. The multiplier and increment are derived
     * from the starting state with int wraparound.
     */
    private static void seedRandom(long seed) {
        rngState = (int) seed + 19760418;
        if (0 == rngState) {
            rngState = 19760418;
        }

        rngMultiplier = rngState * rngState * 3 + rngState;
        rngIncrement = rngState * rngState * 7 + rngState;
    }

    /**
     * Each step computes state*multiplier + increment with int wraparound, then shifts right
     * arithmetically by 4, so the sign is kept.
     */
    private static int nextRandom() {
        rngState *= rngMultiplier;
        rngState += rngIncrement;
        rngState >>= 4;
        return rngState;
    }

    /**
     * Returns the decimal digits after "GID=", up to the next '&' or the end of the URL, for
     * example 42 from "...GID=42&x". If the marker is absent, it returns 0. Non-numeric text
     * throws NumberFormatException to the caller.
     */
    private static int parseGroupId(String url) {
        int start = url.indexOf("GID=");
        int groupId = 0;
        if (start < 0) {
            return 0;
        } else {
            start += 4;
            int end = url.indexOf("&", start);
            if (end < 0) {
                end = url.length();
            }

            groupId = Integer.parseInt(url.substring(start, end));
            return groupId;
        }
    }

    /**
     * Waits 100 ms, hands the URL to the platform through the wrapper, and then quits the
     * application. The quit happens even when the URL is null or the request failed.
     */
    public final void openUrl(String url) {
        try {
            if (null != url) {
                Thread.sleep(100L);
                GameScreen.getMidlet();
                WrapperMIDlet.getInstance().handlePlatformRequest(url);
            }
        } catch (Exception e) {
        }

        GameScreen.quitApp();
    }

    public static final String getText(int key) {
        if (262140 == key) {
            return "OK";
        } else {
            try {
                return texts[key / '\uffff'][key % '\uffff'];
            } catch (Exception e) {
                return "NO TEXT";
            }
        }
    }

    public final void loadTexts() {
        try {
            String code = langCodes[langIndex - 1];

            try {
                // The old table is dropped and collected before the new file is parsed, so two
                // full tables never have to be in memory at once.
                texts = null;
                System.gc();
                textFile = new TextFile("/text__" + code + ".txt");
                // The array index of each section is the section part of a getText key, so the
                // order of these lines fixes the meaning of every key. If the file cannot be read,
                // texts stays null (or partly filled), and every getText returns "NO TEXT".
                texts = new String[14][];
                texts[0] = textFile.getValues("menu");
                texts[1] = textFile.getValues("profiles");
                texts[2] = textFile.getValues("options");
                texts[3] = textFile.getValues("messages");
                texts[4] = textFile.getValues("softkeys");
                texts[5] = textFile.getValues("about");
                texts[6] = textFile.getValues("help");
                texts[7] = textFile.getValues("quotations");
                texts[8] = textFile.getValues("trophys");
                texts[9] = textFile.getValues("free_training");
                texts[10] = textFile.getValues("daily_exercises");
                texts[11] = textFile.getValues("multiplayer");
                texts[12] = textFile.getValues("weekly_competition");
                texts[13] = textFile.getValues("game_messages");
                textFile = null;
                System.gc();
            } catch (Exception e) {
                System.out.println("loadStrings " + e);
            }

            // Reloads the demo settings and URLs for the new language. The title sprite is then
            // restarted, because its sequence depends on both the language and the demo flag. If
            // menuSprites is not yet loaded, the exception is caught and printed.
            loadLanguageTexts(langIndex - 1);
            menuSprites[0].startSequence(this.getLanguageSpriteIndex(false, hasDemoMessage), false);
        } catch (Exception e) {
            System.out.println("loadStrings " + e);
        }

    }

    /**
     * Reads /lang.txt. "demo" entries that contain "msg__<code>" set demoMessage, and a non-empty
     * message sets hasDemoMessage. Entries that contain "url__<code>" set demoUrl. "urls" entries
     * that start with "portal=" or "community=" set those URLs. If the file cannot be opened, the
     * method returns before touching anything. hasDemoMessage is set to true here but is not
     * cleared in this method.
     */
    public final static void loadLanguageTexts(int lang) {
        try {
            textFile = new TextFile("/lang.txt");
        } catch (Exception e) {
            return;
        }
        demoUrl = null;

        try {
            String[] urls = textFile.getValues("demo");

            for (int idx = 0; idx < urls.length; ++idx) {
                if (urls[idx].indexOf("msg__" + langCodes[lang]) != -1) {
                    demoMessage = valueAfterEquals(urls[idx]);
                    if (demoMessage.length() > 0) {
                        hasDemoMessage = true;
                    }
                }

                if (urls[idx].indexOf("url__" + langCodes[lang]) != -1) {
                    demoUrl = resolveJadUrl(valueAfterEquals(urls[idx]));
                }
            }
        } catch (Exception e) {
            // The fallback message is used only when reading the demo entries throws and no
            // message was set earlier.
            if (demoMessage == null) {
                demoMessage = "Demo is over";
            }
        }

        portalUrl = null;
        communityUrl = null;

        try {
            String[] urls;
            if ((urls = textFile.getValues("urls")) != null) {
                for (int idx = 0; idx < urls.length; ++idx) {
                    if (urls[idx].indexOf("portal=") == 0) {
                        portalUrl = resolveJadUrl(valueAfterEquals(urls[idx]));
                    }

                    if (urls[idx].indexOf("community=") == 0) {
                        communityUrl = resolveJadUrl(valueAfterEquals(urls[idx]));
                    }
                }
            }
        } catch (Exception e) {
        }

        releaseTextFile();

        try {
            // These lookups read section 6 of the texts, so they give "NO TEXT" unless loadTexts
            // has already filled the table.
            infoText = getText(393254);
            linkText = getText(393252);
        } catch (Exception e) {
            return;
        }


        releaseTextFile();
    }

    /**
     * Empties and drops the shared static TextFile. Any method that later needs lang.txt must open
     * it again.
     */
    public final static void releaseTextFile() {
        if (textFile != null) {
            textFile.entries.clear();
            textFile = null;
            System.gc();
        }
    }

    /**
     * A value of the form "jad:<property>|<url>" is replaced by the URL, with "&url=" plus the
     * application property appended. If the result would exceed 128 characters, the property value
     * alone is returned. If the property is absent, the plain URL is returned. A value without
     * "jad:" at position 0 comes back unchanged. A "jad:" value without '|' throws from substring.
     */
    public final static String resolveJadUrl(String value) {
        int prefix;
        if ((prefix = value.indexOf("jad:")) != 0) {
            return value;
        } else {
            int separator = value.indexOf((char) 124);
            String property = value.substring(prefix + "jad:".length(), separator);
            String url = value.substring(separator + 1);
            GameScreen.getMidlet();
            property = WrapperMIDlet.getInstance().handleGetAppProperty(property);
            if (property == null) {
                return url;
            } else {
                url = url + "&url=" + property;
                if (url.length() > 128) {
                    url = property;
                }

                return url;
            }
        }
    }

    /**
     * Returns the text after the first '='. A line without '=' gives indexOf -1, so the whole line
     * comes back.
     */
    public final static String valueAfterEquals(String line) {
        return line.substring(line.indexOf("=") + 1, line.length());
    }

    /**
     * Returns true when the language is settled. With one available language or none, it forces
     * index 1. A non-zero saved index is kept. An index of 0 triggers locale detection and returns
     * false, which initialize records in langFallback.
     */
    public final boolean selectLanguage() {
        this.loadLanguageList();
        if (langCount <= 1) {
            langIndex = 1;
            return true;
        } else if (langIndex == 0) {
            this.detectLocale();
            return false;
        } else {
            return true;
        }
    }

    public final void loadLanguageList() {
        try {
            TextFile langFile = null;

            try {
                langFile = new TextFile("/lang.txt");
            } catch (Exception e) {
                System.out.println("file lang.txt not found");
            }

            // Each "lang" entry is "code,name". A missing file leaves langFile null, and an entry
            // without a comma makes substring throw. Either way the outer catch ends the method
            // before langCount is updated.
            String[] entries = langFile.getValues("lang");
            langCodes = new String[entries.length];
            langNames = new String[entries.length];
            int found = 0;
            Vector available = new Vector();

            int idx;
            for (idx = 0; idx < entries.length; ++idx) {
                int comma = entries[idx].indexOf(",");
                // found counts only languages whose text file exists, so the list is compacted in
                // place. Worked example: for "en,English" and "xx,Foo" with only text__en present,
                // langCodes[0] is "en", slot 1 is written and then skipped, and found stays 1.
                langCodes[found] = entries[idx].substring(0, comma);
                langNames[found] = entries[idx].substring(comma + 1, entries[idx].length());

                try {
                    String path = "/text__" + langCodes[found] + ".txt";
                    // This is the same "/c" mapping as openResourceStream. For a missing file the
                    // stream wraps null and close() throws, which marks the language as
                    // unavailable.
                    DataInputStream probe = new DataInputStream(this.getClass().getResourceAsStream(path.startsWith("/") ? "/c" + path : "/c/" + path));
                    probe.close();
                } catch (Exception e) {
                    System.out.println("/text__" + langCodes[found] + ".txt NOT FOUND");
                    continue;
                }

                available.addElement(langNames[found]);
                ++found;
            }

            // langNames is rebuilt at the available length, so it lines up with
            // langCodes[0..langCount-1]. langCodes keeps its original length, with leftover
            // entries past langCount.
            langCount = found;
            langNames = new String[langCount];
            idx = 0;

            for (Enumeration names = available.elements(); names.hasMoreElements(); ++idx) {
                langNames[idx] = (String) names.nextElement();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Picks the first available language whose code starts the platform locale, as a 1-based
     * index. Worked example: locale "pt-BR" with codes [en, pt] gives 2. A null locale or no match
     * gives 1.
     */
    public final void detectLocale() {
        String locale;
        if ((locale = System.getProperty("microedition.locale")) == null) {
            langIndex = 1;
        } else {
            langIndex = 1;

            while (langIndex <= langCount && !locale.startsWith(langCodes[langIndex - 1])) {
                ++langIndex;
            }

            if (langIndex >= langCount + 1) {
                langIndex = 1;
            }

        }
    }

    /**
     * Order matters: loadGame restores langIndex before selectLanguage inspects it. Texts are
     * loaded only when a language is settled, by GameFlowScreen.initResources after the menu
     * sprites. langFallback marks a language guessed from the locale.
     */
    public void initialize(GameScreen core, int width, int height) {
        this.gameCore = core;
        this.screenWidth = width;
        this.screenHeight = height;
        // Screens 180 px tall or less use the compact layout. menuOffset becomes height - 200 (for
        // example -24 at 176 px), which moves every menu panel up, because getMenuLayout adds this
        // offset.
        if (this.screenHeight <= 180) {
            this.menuOffset = height - 200;
            this.compactLayout = true;
        }

        langFallback = false;
        this.loadGame();
        if (!this.selectLanguage()) {
            langFallback = true;
            if (langIndex == 0) {
                langIndex = 1;
            }
        }

        loadProgress = 0;
        this.panelReady = true;
        this.transitionTicks = 0;
        // Even though loadGame restored a saved profile index, no profile is current until
        // selectProfile runs. Until then getCurrentProfile returns null and sprites load without a
        // template.
        this.currentProfile = -1;
        incomingSms = null;
        this.hasIncomingSms = false;

        try {
            if (hasAutoSmsConnection()) {
                incomingSms = receiveSms();
                if (null != incomingSms) {
                    String[] fields;
                    // A message joins the history only when field 1 resolves to a local player
                    // name, that is, when its code matches one of this install's profiles or one
                    // of the special codes.
                    if (null != (fields = parseRecord(incomingSms)) && 0 < fields[1].length()) {
                        smsHistory.addElement(incomingSms);
                        this.hasIncomingSms = true;
                    }
                }

                // Each start adds at most one entry and removes the oldest when there are more
                // than 20. Worked example: 20 entries plus 1 new gives 21, then 20 again. The trim
                // runs only when a message was waiting.
                if (20 < smsHistory.size()) {
                    smsHistory.removeElementAt(0);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Counts a play and saves at once, but only in demo mode. Other builds leave playCount
     * unchanged.
     */
    public final void recordPlay() {
        if (hasDemoMessage) {
            ++this.playCount;
            this.saveGame();
        }
    }

    /**
     * Stores the text keys of the soft-key icons. The value -1 hides that side. drawHighlights
     * reads these fields on every frame.
     */
    public final void setHighlights(int left, int right) {
        if (this.leftHighlight != left || this.rightHighlight != right) {
            this.leftHighlight = left;
            this.rightHighlight = right;
        }
    }

    /**
     * Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, so the icons sit 3 px in from the
     * bottom corners.
     */
    public final void drawHighlights(Graphics g) {
        if (-1 != this.leftHighlight) {
            this.drawIcon(g, this.leftHighlight, 3, this.screenHeight - 3, 36);
        }

        if (-1 != this.rightHighlight) {
            this.drawIcon(g, this.rightHighlight, this.screenWidth - 3, this.screenHeight - 3, 40);
        }

    }

    /**
     * Maps a soft-key text key (262140..262153 are section-4 keys, that is 4*65535 + 0..13) to a
     * frame of menuSprites[13]. Unknown keys show frame 0. Sprite.paint places by top-left corner,
     * so the RIGHT (8) and BOTTOM (32) anchor bits are applied here by subtracting the frame size.
     */
    private void drawIcon(Graphics g, int key, int x, int y, int anchor) {
        int frame = 0;
        switch (key) {
            case 262140:
                frame = 3;
                break;
            case 262141:
                frame = 7;
                break;
            case 262142:
                frame = 4;
                break;
            case 262143:
                frame = 9;
                break;
            case 262144:
                frame = 3;
                break;
            case 262145:
                frame = 4;
                break;
            case 262146:
                frame = 3;
                break;
            case 262147:
                frame = 10;
                break;
            case 262148:
                frame = 2;
                break;
            case 262149:
                frame = 2;
                break;
            case 262150:
                frame = 5;
                break;
            case 262151:
                frame = 0;
                break;
            case 262152:
                frame = 1;
                break;
            case 262153:
                frame = 11;
                break;
            default:
                break;
        }

        this.menuSprites[13].startSequence(frame, false);
        this.menuSprites[13].advanceFrames();
        int width = this.menuSprites[13].getFrameExtentY() - this.menuSprites[13].getFrameOffsetX();
        int height = this.menuSprites[13].getFrameLastIndex() - this.menuSprites[13].getFrameOffsetY();
        if (0 != (8 & anchor)) {
            x -= width;
        }

        if (0 != (32 & anchor)) {
            y -= height;
        }

        this.menuSprites[13].paint(g, x, y);
    }

    /**
     * Releases, stops and nulls each sprite, but keeps the array and its length, so the loaders
     * can fill the same slots again. A null array or null slots are skipped.
     */
    private void disposeSprites(Sprite[] sprites) {
        if (null == sprites) {
            return;
        }

        for (int idx = 0; idx < sprites.length; ++idx) {
            if (null != sprites[idx]) {
                sprites[idx].release();
                sprites[idx].stop();
                sprites[idx] = null;
            }
        }

    }

    public final void createButtons() {
        // Button 0 shows the volume level as its sequence number. Buttons 1 and 2 show sequence 13
        // for on and 14 for off, for vibration and SMS results.
        this.buttonSprites[0] = this.createSprite(12, this.volume);
        this.buttonSprites[0].startSequence(this.volume, false);
        this.buttonSprites[1] = this.createSprite(12, this.vibrationOn ? 13 : 14);
        this.buttonSprites[2] = this.createSprite(12, this.smsResultsOn ? 13 : 14);
        this.buttonSprites[1].startSequence(this.vibrationOn ? 13 : 14, false);
        this.buttonSprites[2].startSequence(this.smsResultsOn ? 13 : 14, false);
    }

    /**
     * Empties every sprite array before Sprite.refreshImages and a GC. selectProfile relies on
     * this so that reloading can recreate sprites with the new profile's template.
     */
    public final void disposeAll() {
        this.disposeSprites(this.menuSprites);
        this.disposeSprites(this.sideSprites);
        this.disposeSprites(this.backgroundSprites);
        this.disposeSprites(this.buttonSprites);
        this.disposeSprites(this.ratingSprites);
        this.disposeSprites(this.listSprites);
        Sprite.refreshImages();
        System.gc();
    }

    /**
     * prepareSpriteType must run first, because Sprite.spawn uses the shared template set there.
     */
    public final Sprite createSprite(int type, int sequence) {
        this.prepareSpriteType(type);
        return Sprite.spawn(type, sequence);
    }

    /**
     * Sprite types 5, 14, 15, 16 and 27 get no template. Every other type gets the current
     * profile's icon template. When no profile is selected, the template is left as it was. None
     * of the callers in this class use the returned flag.
     */
    private boolean prepareSpriteType(int type) {
        if (type != 5 && type != 15 && type != 16 && type != 27 && type != 14) {
            SaveData profile;
            if (null != (profile = this.getCurrentProfile())) {
                Sprite.setTemplate(imageTemplates[profile.icon]);
            }

            return true;
        } else {
            Sprite.setTemplate(null);
            return false;
        }
    }

    /**
     * Of the 22 images in menu.bin, only indices 4, 6, 17, 19, 20 and 21 are rebuilt with the
     * profile's template, and only when a profile is selected. All other images, and all images
     * when no profile is selected, are decoded as-is.
     */
    private Image decodeImage(int index, byte[] data) throws Exception {
        SaveData profile = this.getCurrentProfile();
        Image image;
        if (null != profile && index != 0 && index != 1 && index != 2 && index != 3 && index != 5 && index != 7 && index != 8 && index != 9 && index != 10 && index != 11 && index != 12 && index != 13 && index != 14 && index != 15 && index != 16 && index != 18) {
            image = BitmapFont.buildPageImage(data, imageTemplates[profile.icon]);
        } else {
            image = Image.createImage(data, 0, data.length);
        }

        return image;
    }

    private Image decodeImageAlt(int index, byte[] data) throws Exception {
        SaveData profile = this.getCurrentProfile();
        Image image = BitmapFont.buildPageImage(data, imageTemplates[profile.icon]);
        return image;
    }

    /**
     * Frees sprite types 0, 2 and 14, which loadIntroSprites creates, and then refreshes the
     * shared images.
     */
    public final void unloadTitleSprites() {
        Sprite.releaseSprite(0);
        Sprite.releaseSprite(2);
        Sprite.releaseSprite(14);
        Sprite.refreshImages();
        System.gc();
    }

    /**
     * Loads the sprites needed before the full menu: title type 0, bottom sprite type 2 and the 15
     * icon sprites. Each group adds 20 to loadProgress, capped at 100. menuSprites must already be
     * allocated; otherwise the failure is logged.
     */
    public final void loadIntroSprites() {
        try {
            loadStage = 1;
            this.prepareSpriteType(2);
            this.menuSprites[2] = this.createSprite(2, 0);
            this.menuSprites[2].setOffset(-14, -74);
            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
            loadStage = 0;
            this.prepareSpriteType(0);
            this.menuSprites[0] = this.createSprite(0, this.getLanguageSpriteIndex(false, hasDemoMessage));
            this.menuSprites[0].setOffset(0, this.menuSprites[0].getFrameOffsetY());
            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
            loadStage = 0;
            this.iconSprites = new Sprite[15];
            for (int idx = 0; idx < this.iconSprites.length; ++idx) {
                this.iconSprites[idx] = this.createSprite(14, idx);
                this.iconSprites[idx].startSequence(idx, true);
            }

            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
        } catch (Exception e) {
            this.logError(e);
        }

    }

    /**
     * Builds all menu graphics in this order: the sprite table if missing, 16 menu sprites (slot
     * index equals sprite type), two side sprites of type 3, and 15 looping icon sprites. Then
     * come the profile-dependent sprites when a profile is selected, and finally the 22 images of
     * menu.bin. Each stage adds 20 to loadProgress. Any exception is logged and leaves the later
     * parts unloaded.
     */
    public final void loadMenuSprites() {
        try {
            SaveData profile = null;
            DataInputStream input = null;
            loadStage = 0;
            profile = this.getCurrentProfile();
            if (Sprite.sprites == null) {
                Sprite.loadAllSprites();
            }

            int idx = 0;
            this.menuSprites = new Sprite[16];

            for (idx = 0; idx < 16; ++idx) {
                // loadStage is 0 for types 0 and 1 and 1 from type 2 onward; it is set before each
                // prepareSpriteType.
                if (2 == idx) {
                    loadStage = 1;
                }

                this.prepareSpriteType(idx);
                this.menuSprites[idx] = this.createSprite(idx, 0);
                if (idx == 3) {
                    this.sideSprites = new Sprite[2];
                    this.sideSprites[0] = this.createSprite(idx, 0);
                    this.sideSprites[1] = this.createSprite(idx, 0);
                    this.sideSprites[0].setOffset(-9, -90);
                    this.sideSprites[1].setOffset(-9, -90);
                }

                if (0 == idx) {
                    this.menuSprites[0].startSequence(this.getLanguageSpriteIndex(false, hasDemoMessage), false);
                    this.menuSprites[0].setOffset(0, this.menuSprites[0].getFrameOffsetY());
                }
            }

            this.iconSprites = new Sprite[15];
            for (idx = 0; idx < this.iconSprites.length; ++idx) {
                this.iconSprites[idx] = this.createSprite(14, idx);
                this.iconSprites[idx].startSequence(idx, true);
            }

            this.menuSprites[1].setOffset(-81, -125);
            this.menuSprites[2].setOffset(-14, -74);
            this.menuSprites[6].setOffset(-70, -85);
            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
            if (null != profile) {
                largeFont.loadPage(imageTemplates[profile.icon], 0);
                // Copying the profile's startTime into the static field makes formatSessionId, and
                // the next saveGame, use this profile's value.
                startTime = profile.startTime;
                // Theme 0 is the colour set used when no profile is selected, so each profile icon
                // maps to theme icon + 1.
                this.themeIndex = profile.icon + 1;

                for (idx = 0; idx < this.backgroundSprites.length; ++idx) {
                    this.backgroundSprites[idx] = this.createSprite(colorSpriteTypes[profile.color], idx);
                }

                // The offsets match where drawBackground paints each corner: sprite 2 top-left,
                // sprite 3 top-right, sprite 0 bottom-left and sprite 1 bottom-right.
                this.backgroundSprites[2].setOffset(0, this.backgroundSprites[2].getFrameOffsetY());
                this.backgroundSprites[3].setOffset(this.backgroundSprites[3].getFrameExtentY(), this.backgroundSprites[3].getFrameOffsetY());
                this.backgroundSprites[0].setOffset(0, 0);
                this.backgroundSprites[1].setOffset(this.backgroundSprites[3].getFrameExtentY(), 0);

                for (idx = 0; idx < this.ratingSprites.length; ++idx) {
                    this.ratingSprites[idx] = this.createSprite(5, 0);
                }

                for (idx = 0; idx < this.listSprites.length; ++idx) {
                    this.listSprites[idx] = this.createSprite(15, 0);
                }
            }

            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
            this.images = new Image[22];
            // The images are read in file order, because each blob is found by reading the length
            // of the one before it.
            input = this.openResourceStream("/menu.bin");

            for (idx = 0; idx < 22; ++idx) {
                this.images[idx] = this.readImage(input, idx);
            }

            this.closeStream(input);
            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Loads sounds, both fonts, the sprite table and then the menu graphics, raising loadProgress
     * after each step. The final 100 is held for 100 ms so the full bar can be seen. loadProgress
     * then returns to 0, which hides the bar. It returns true even when a step failed; the failure
     * is only logged.
     */
    public boolean initResources() {
        try {
            loadProgress = Math.min(loadProgress + 10, 100);
            this.pushProgress();
            this.soundPlayer = new SoundPlayer();
            this.soundPlayer.loadSources(soundSources);
            loadProgress = Math.min(loadProgress + 10, 100);
            this.pushProgress();
            this.smallFont = new BitmapFont(fontPath);
            this.largeFont = new BitmapFont();
            this.smallFont.loadFont("/sfont");
            this.largeFont.loadFont("/mfont");
            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
            if (Sprite.sprites == null) {
                Sprite.loadAllSprites();
            }

            loadProgress = Math.min(loadProgress + 20, 100);
            this.pushProgress();
            this.loadMenuSprites();
            loadProgress = 100;
            this.pushProgress();
            Thread.sleep(100L);
            loadProgress = 0;
        } catch (Exception e) {
            this.logError(e);
        }

        return true;
    }

    /**
     * The theme colour fills the screen first. The four corner sprites are painted only when all
     * of them exist, so before a profile is chosen only the flat colour shows.
     */
    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(backgroundColors[this.themeIndex]);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (null != this.backgroundSprites && null != this.backgroundSprites[0] && null != this.backgroundSprites[1] && null != this.backgroundSprites[2] && null != this.backgroundSprites[3]) {
            this.backgroundSprites[2].paint(g, 0, 0);
            this.backgroundSprites[3].paint(g, this.screenWidth, 0);
            this.backgroundSprites[0].paint(g, 0, this.screenHeight);
            this.backgroundSprites[1].paint(g, this.screenWidth, this.screenHeight);
        }
    }

    public final int getThemeColor() {
        return backgroundColors[this.themeIndex];
    }

    public final void drawScrollingBackground(Graphics g, int scroll) {
        // Java's % keeps the sign, so curScroll lies between -height and height. Two copies of the
        // corner set, one screen height apart, cover the gap. Worked example: scroll 250 on a 208
        // px screen gives 42, so the copies start at -166 and 42.
        int curScroll = 0 + scroll % this.screenHeight;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(backgroundColors[this.themeIndex]);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (null != this.backgroundSprites[0]) {
            this.backgroundSprites[2].paint(g, 0, curScroll - this.screenHeight);
            this.backgroundSprites[3].paint(g, this.screenWidth, curScroll - this.screenHeight);
            this.backgroundSprites[0].paint(g, 0, this.screenHeight + curScroll - this.screenHeight);
            this.backgroundSprites[1].paint(g, this.screenWidth, this.screenHeight + curScroll - this.screenHeight);
            this.backgroundSprites[2].paint(g, 0, curScroll);
            this.backgroundSprites[3].paint(g, this.screenWidth, curScroll);
            this.backgroundSprites[0].paint(g, 0, this.screenHeight + curScroll);
            this.backgroundSprites[1].paint(g, this.screenWidth, this.screenHeight + curScroll);
        }
    }

    /**
     * Counts down the transition that resetTitle starts. When the count reaches 0, the panel
     * becomes ready, the soft keys appear and the bottom sprite switches to sequence 1. In the
     * compact layout the title is drawn only until the panel is ready; in the normal layout it is
     * drawn on every call.
     */
    public final void drawTitleScreen(Graphics g) {
        int cx = this.screenWidth / 2;
        if (this.compactLayout) {
            if (null != this.menuSprites && null != this.menuSprites[0]) {
                if (0 < this.transitionTicks) {
                    --this.transitionTicks;
                    if (0 == this.transitionTicks) {
                        this.panelReady = true;
                        this.setHighlights(262140, 262145);
                        if (null != this.menuSprites[2]) {
                            this.menuSprites[2].startSequence(1, false);
                        }
                    }
                }

                if (false == this.panelReady) {
                    this.menuSprites[0].update();

                    this.menuSprites[0].paint(g, cx, 2);
                    return;
                }
            }
        } else if (null != this.menuSprites && null != this.menuSprites[0]) {
            this.menuSprites[0].update();

            this.menuSprites[0].paint(g, cx, 2);
            if (0 < this.transitionTicks) {
                --this.transitionTicks;
                if (0 == this.transitionTicks) {
                    this.panelReady = true;
                    this.setHighlights(262140, 262145);
                    if (null != this.menuSprites[2]) {
                        this.menuSprites[2].startSequence(1, false);
                    }
                }
            }
        }

    }

    /**
     * Chooses the title sequence from the language code and the demo flag. The alternate flag
     * matters only for the default languages, where it gives 2 instead of 0. Math.max keeps index
     * 0 in range while langIndex is still 0.
     */
    private int getLanguageSpriteIndex(boolean alternate, boolean demo) {
        String code = langCodes[Math.max(0, langIndex - 1)];
        if (0 == "es".compareTo(code)) {
            if (demo) {
                return 4;
            }

            return 3;
        } else if (0 == "pt".compareTo(code)) {
            if (demo) {
                return 6;
            }

            return 5;
        } else if (0 == "it".compareTo(code)) {
            if (demo) {
                return 8;
            }

            return 7;
        } else if (0 == "pl".compareTo(code)) {
            if (demo) {
                return 10;
            }

            return 9;
        } else if (demo) {
            return 1;
        } else {
            return alternate ? 2 : 0;
        }
    }

    /**
     * Plays the alternate title sequence, then queues the normal one. panelReady false and 30
     * ticks make drawTitleScreen hold back the panel until the count ends.
     */
    public final void resetTitle() {
        this.menuSprites[0].startSequence(this.getLanguageSpriteIndex(true, hasDemoMessage), false);
        this.menuSprites[0].queueSequence(this.getLanguageSpriteIndex(false, hasDemoMessage), false);
        if (this.compactLayout) {
            this.menuSprites[1].startSequence(0, false);
            this.menuSprites[0].update();
        } else {
            this.menuSprites[1].startSequence(1, false);
            this.menuSprites[1].queueSequence(0, true);
        }

        this.menuSprites[2].startSequence(4, true);
        this.panelReady = false;
        this.transitionTicks = 30;
    }

    public final void drawSplash(Graphics g) {
        this.drawBackground(g);
        this.drawProgressBar(g, this.screenHeight - 50, loadProgress, progressMax);
    }

    /**
     * The bar is hidden while loadProgress is 0 or less; this tests the field, not the progress
     * argument. If the menu images are not loaded yet, only image 0 is read here, so the splash
     * can show the bar before loadMenuSprites. Worked example: an image 100 px wide gives a 96 px
     * track, and progress 50 of 100 fills 48 px.
     */
    public final void drawProgressBar(Graphics g, int y, int progress, int max) {
        if (loadProgress <= 0) {
            return;
        }
        if (null == this.images || null == this.images[0]) {
            try {
                DataInputStream dis = null;
                this.images = new Image[22];
                dis = this.openResourceStream("/menu.bin");
                this.images[0] = this.readImage(dis, 0);
                this.closeStream(dis);
            } catch (Exception e) {

            }
        }
        int barWidth = this.images[0].getWidth() - 4;
        int fillWidth = barWidth * progress / max;
        int x = (this.screenWidth - barWidth) / 2;
        drawImage(g, this.images[0], x, y, 20);
        g.setColor(accentColors[this.themeIndex]);
        g.fillRect(x + 2, y + 2, fillWidth, 2);
    }

    public final void setThemeAccent(Graphics g) {
        g.setColor(accentColors[this.themeIndex]);
    }

    /**
     * Resets all scroll state and wraps the body to 92 px lines for drawMessageScreen and
     * scrollMessage. countdown 10 makes the bottom sprite replay sequence 1 ten times before it
     * switches to random sequences.
     */
    public final void showMessage(String heading, String body) {
        this.scrollIndex = 0;
        this.title = heading;
        this.stepIndex = 0;
        this.offsetAccum = 0;
        this.accumulator = 0;
        this.lastTick = System.currentTimeMillis();
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.countdown = 10;
        if (null != body) {
            this.lines = this.smallFont.wrapText(body, 92);
        } else {
            this.lines = null;
        }

        this.menuSprites[2].startSequence(1, false);
    }

    public final void showMessageKeys(int headingKey, int bodyKey) {
        this.showMessage(getText(headingKey), getText(bodyKey));
    }

    /**
     * Works like showMessage, but uses fixed texts: key 4 (section 0, index 4) as the heading and
     * key 65554 (section 1, index 19) wrapped at 115 px.
     */
    public final void showDefaultMessage() {
        this.scrollIndex = 0;
        this.title = getText(4);
        this.stepIndex = 0;
        this.offsetAccum = 0;
        this.accumulator = 0;
        this.lastTick = System.currentTimeMillis();
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.countdown = 10;
        if (null != getText(65554)) {
            this.lines = this.smallFont.wrapText(getText(65554), 115);
        } else {
            this.lines = null;
        }

        this.menuSprites[2].startSequence(1, false);
    }

    /**
     * When animating, the bottom sprite picks a new random sequence each time its current one
     * completes. From a roll of 0..99: 0..30 gives sequence 0, 31..70 gives 1, 71..80 gives 2 and
     * 81..99 gives 3. While transitionTicks counts down, the sprite sits 3 px per tick further
     * right, so it slides in.
     */
    public final void drawMainPanel(Graphics g, int x, int y, boolean animate) {
        this.menuSprites[6].update();

        this.menuSprites[6].paint(g, x, y);
        if (animate) {
            this.menuSprites[2].update();

            if (this.menuSprites[2].isTickComplete()) {
                int roll = Math.abs(this.random.nextInt() % 100);
                int sequence = 0;
                if (roll <= 30) {
                    sequence = 0;
                } else if (roll <= 70) {
                    sequence = 1;
                } else if (roll <= 80) {
                    sequence = 2;
                } else if (roll <= 100) {
                    sequence = 3;
                }

                this.menuSprites[2].startSequence(sequence, false);
            }

            this.menuSprites[2].paint(g, x + 110 + this.transitionTicks * 3, y + 48);
        }

    }

    /**
     * In the compact layout the panel stays hidden until it is ready, so it does not cover the
     * title. The frame is 111 px wide when the arrow is drawn and 127 px without it.
     */
    public final void drawPanel(Graphics g, int x, int y, boolean withFrame, boolean withArrow) {
        if (false == this.panelReady && this.compactLayout) {
            return;
        }

        this.menuSprites[1].update();

        this.menuSprites[1].paint(g, x, y);
        if (this.panelReady && withFrame) {
            if (withArrow) {
                this.drawFrameWithArrow(g, x + 17, y + 24, 111, 86, true);
            } else {
                this.drawFrameWithArrow(g, x + 17, y + 24, 127, 86, false);
            }
        }

    }

    public final void drawBottomBar(Graphics g, int x, int y) {
        this.menuSprites[2].update();
        this.menuSprites[2].paint(g, x + 123 + this.transitionTicks * 3, y + 48);
    }

    /**
     * Draws the wrapped text in a 130 by 80 clip. The lines start at scrollIndex, and
     * getScrollOffset shifts them so the scroll moves a few pixels per frame. Drawing stops once a
     * line's top passes textTop + 87. lines must be non-null for the scrollbar call.
     */
    public final void drawMessageScreen(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        int lineHeight = this.smallFont.getLineHeight();
        if (0 < this.countdown && this.panelReady && this.menuSprites[2].isTickComplete()) {
            this.menuSprites[2].startSequence(1, false);
            --this.countdown;
        }

        if (0 == this.countdown && this.panelReady && this.menuSprites[2].isTickComplete()) {
            int roll = Math.abs(this.random.nextInt() % 100);
            int sequence = 0;
            if (roll <= 30) {
                sequence = 0;
            } else if (roll <= 70) {
                sequence = 1;
            } else if (roll <= 80) {
                sequence = 2;
            } else if (roll <= 100) {
                sequence = 3;
            }

            this.menuSprites[2].startSequence(sequence, false);
        }

        this.drawPanel(g, panelX, panelY, true, true);
        if (null != this.lines && this.panelReady) {
            this.largeFont.drawString(g, this.title, this.screenWidth / 2, panelY + 9, 3);
            int textX = panelX + 23;
            int textTop = panelY + 26;
            int lineY = textTop - lineHeight * this.scrollIndex;
            g.setClip(textX, textTop, 130, 80);
            this.smallFont.setPageIndex(1);
            int idx = 0;

            while (idx < this.lines.length && this.lines.length > idx && textTop + 87 >= lineY + this.getScrollOffset(lineHeight)) {
                this.smallFont.drawString(g, this.lines[idx], textX, lineY + this.getScrollOffset(lineHeight), 20);
                lineY += lineHeight;
                ++idx;
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        this.drawScrollbar(g, this.getMenuLayout(0), this.getMenuLayout(1), 89, this.scrollIndex * lineHeight - this.getScrollOffset(lineHeight), this.lines.length * lineHeight, lineHeight, false);
        this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
    }

    /**
     * Scrolls by held keys through updateScrollPosition, with an 87 px window and no wrap-around.
     */
    public final void scrollMessage() {
        this.scrollIndex = this.updateScrollPosition(this.scrollIndex, this.isCoreFlagSet(1028), this.isCoreFlagSet(65552), this.lines.length, this.smallFont.getLineHeight(), 87, false);
    }

    /**
     * Idle auto-scroll counts in thirds: the accumulator grows by 1 per idle call, so the text
     * moves one pixel every three calls.
     */
    private int getScrollSteps() {
        return this.accumulator / 3;
    }

    /**
     * Shows at most 5 rows of 17 px. Past row 5 the window follows the selection, so the selection
     * stays on the bottom row. Worked example: with 8 items and selection 6, rows 2..6 are drawn.
     * Without animation the full background is painted first.
     */
    public final void drawChoices(Graphics g, boolean animate) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        if (animate) {
            int sequence = 0;
            if (this.menuSprites[2].isTickComplete() && this.menuSprites[2].isTickComplete()) {
                int roll = Math.abs(this.random.nextInt() % 100);
                sequence = 0;
                if (roll <= 30) {
                    sequence = 0;
                } else if (roll <= 70) {
                    sequence = 1;
                } else if (roll <= 80) {
                    sequence = 2;
                } else if (roll <= 100) {
                    sequence = 3;
                }

                this.menuSprites[2].startSequence(sequence, false);
            }
        }

        if (false == animate) {
            this.drawBackground(g);
        }

        this.drawPanel(g, panelX, panelY, false, animate);
        if (null != this.items && this.panelReady) {
            if (null != this.headerText) {
                this.largeFont.drawString(g, this.headerText, this.screenWidth / 2, panelY + 9, 3);
            }

            int visible = Math.min(this.items.length, 5);
            int first = Math.max(0, this.selectedIndex - (visible - 1));
            int rowX = panelX + 19;
            int rowY = panelY + 26;
            g.setClip(rowX, rowY, 130, 80);

            for (int idx = 0; idx < visible; ++idx) {
                if (idx + first == this.selectedIndex) {
                    this.drawTopBar(g, rowX, rowY, 110);
                    this.smallFont.setPageIndex(1);
                } else {
                    this.smallFont.setPageIndex(0);
                }

                this.smallFont.drawString(g, this.items[idx + first], rowX + 16, rowY + 1, 20);
                rowY += 17;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawScrollbar(g, this.getMenuLayout(0), this.getMenuLayout(1), 89, this.selectedIndex * 17, this.items.length * 17, 17, true);
        if (animate) {
            this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
        }

    }

    public final void drawChoicesFull(Graphics g) {
        this.drawChoices(g, true);
    }

    /**
     * A bar made of images 4, 5 and 6 as left cap, tile and right cap. The height passed is the
     * screen height, but only a top row is drawn, because the lower slots are null.
     */
    public final void drawTopBar(Graphics g, int x, int y, int width) {
        this.drawNineSlice(g, x, y, width, this.screenHeight, this.images[4], this.images[5], this.images[6], null, null, null, null, null, null);
    }

    public final void drawImageAt(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage(this.images[index], x, y, anchor);
    }

    /**
     * A framed box from images 7..15. When requested, arrow image 16 is drawn at the right edge,
     * half the top-right image's height below the top.
     */
    public final void drawFrameWithArrow(Graphics g, int x, int y, int width, int height, boolean withArrow) {
        this.drawNineSlice(g, x, y, width, height, this.images[9], this.images[12], this.images[15], this.images[8], this.images[11], this.images[14], this.images[7], this.images[10], this.images[13]);
        if (withArrow) {
            int arrowX = x + width - 1;
            int arrowY = y + this.images[15].getHeight() / 2;
            g.drawImage(this.images[16], arrowX, arrowY, 20);
        }

    }

    private void drawHorizontalBar(Graphics g, int x, int y, int width) {
        this.drawNineSlice(g, x, y, width, this.screenHeight, this.images[1], this.images[2], this.images[3], null, null, null, null, null, null);
    }

    /**
     * Tiles the top edge between the two caps. It then draws the right cap at the right edge
     * (anchor 24, TOP|RIGHT) and one more tile right-aligned against it, which covers any gap left
     * by whole tiles. Worked example: width 124 with 4 px caps and 8 px tiles gives tiles at
     * 4..108, then 116..120, then the cap at 120..124. Middle rows repeat down to the bottom row's
     * height, and the bottom edge is anchored at y + height. The clip ends as the full screen, not
     * as the clip in force before the call.
     */
    private void drawNineSlice(Graphics g, int x, int y, int width, int height, Image topLeft, Image top, Image topRight, Image left, Image center, Image right, Image bottomLeft, Image bottom, Image bottomRight) {
        g.setClip(x, y, width, height);
        int limit = x + width - (topLeft.getWidth() + topRight.getWidth());
        int pos = x + topLeft.getWidth();

        while (pos < limit) {
            drawImage(g, top, pos, y, 20);
            pos += top.getWidth();
        }

        drawImage(g, topLeft, x, y, 20);
        drawImage(g, topRight, x + width, y, 24);
        drawImage(g, top, x + width - topRight.getWidth(), y, 24);
        int extra;
        if (null != left) {
            extra = null != bottomLeft ? bottomLeft.getHeight() : 0;
            limit = x + width - (left.getWidth() + right.getWidth());
            pos = y + topLeft.getHeight();

            while (pos < y + height - extra) {
                drawImage(g, left, x, pos, 20);

                for (int cellX = x + topLeft.getWidth(); cellX < limit; cellX += center.getWidth()) {
                    drawImage(g, center, cellX, pos, 20);
                }

                drawImage(g, right, x + width, pos, 24);
                drawImage(g, center, x + width - right.getWidth(), pos, 24);
                pos += center.getHeight();
            }
        }

        if (null != bottomLeft) {
            extra = x + width - (bottomLeft.getWidth() + bottomRight.getWidth());
            pos = x + bottomLeft.getWidth();

            while (pos < extra) {
                drawImage(g, bottom, pos, y + height, 36);
                pos += bottom.getWidth();
            }

            drawImage(g, bottomLeft, x, y + height, 36);
            drawImage(g, bottomRight, x + width, y + height, 40);
            drawImage(g, bottom, x + width - bottomRight.getWidth(), y + height, 40);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Two visible two-line entries of 34 px. The selected one gets a frame and arrow image 19 at
     * both sides (6 is VCENTER|LEFT, 10 is VCENTER|RIGHT) and uses font page 1.
     */
    public final void drawPairList(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        this.drawPanel(g, panelX, panelY, false, false);
        if (null != this.pairs && this.panelReady) {
            this.largeFont.drawString(g, this.headerText, this.screenWidth / 2, panelY + 9, 3);
            int visible = Math.min(this.pairs.length, 2);
            int first = Math.max(0, this.selectedIndex - (visible - 1));
            int rowX = panelX + 19;
            int rowY = panelY + 26;
            g.setClip(rowX, rowY, 130, 80);

            for (int idx = 0; idx < visible; ++idx) {
                if (idx + first == this.selectedIndex) {
                    this.drawFrameWithArrow(g, rowX, rowY, 124, 34, false);
                    g.drawImage(this.images[19], rowX + 3, rowY + 17, 6);
                    g.drawImage(this.images[19], rowX + 121, rowY + 17, 10);
                    this.smallFont.setPageIndex(1);
                } else {
                    this.smallFont.setPageIndex(0);
                }

                this.smallFont.drawString(g, this.pairs[idx + first][0], rowX + 16, rowY + 1, 20);
                rowY += 17;
                this.smallFont.drawString(g, this.pairs[idx + first][1], rowX + 16, rowY + 1, 20);
                rowY += 17;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawScrollbar(g, this.getMenuLayout(0), this.getMenuLayout(1), 89, this.selectedIndex * 17 * 2, this.pairs.length * 17 * 2, 34, true);
    }

    /**
     * Draws the profile list. While fewer than 5 profiles exist, the last item is the single 17 px
     * "new profile" row; every other entry is two lines with a star rating and a text-72 label
     * plus the score. The scrollbar counts every entry as 34 px.
     */
    public final void drawItemList(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        this.drawPanel(g, panelX, panelY, false, false);
        if (null != this.items && this.panelReady) {
            this.largeFont.drawString(g, this.headerText, this.screenWidth / 2, panelY + 9, 3);
            int visible = Math.min(this.items.length, 2);
            int first = Math.max(0, this.selectedIndex - (visible - 1));
            int rowX = panelX + 19;
            int rowY = panelY + 26;
            g.setClip(rowX, rowY, 130, 80);

            for (int idx = 0; idx < visible; ++idx) {
                // the last entry is the single-line "new profile" item while there is room
                if (this.items.length - 1 == first + idx && profiles.size() < 5) {
                    if (idx + first == this.selectedIndex) {
                        this.drawTopBar(g, rowX, rowY, 124);
                        this.smallFont.setPageIndex(1);
                    } else {
                        this.smallFont.setPageIndex(0);
                    }

                    this.smallFont.drawString(g, this.items[idx + first], rowX + 16, rowY + 1, 20);
                    rowY += 17;
                } else {
                    if (idx + first == this.selectedIndex) {
                        this.drawFrameWithArrow(g, rowX, rowY, 124, 34, false);
                        g.drawImage(this.images[19], rowX + 3, rowY + 17, 6);
                        g.drawImage(this.images[19], rowX + 121, rowY + 17, 10);
                        this.smallFont.setPageIndex(1);
                    } else {
                        this.smallFont.setPageIndex(0);
                    }

                    this.drawStars(g, idx, this.itemValues[idx + first], rowX + 66, rowY + 1 + 8);
                    this.smallFont.drawString(g, this.items[idx + first], rowX + 16, rowY + 1, 20);
                    rowY += 17;
                    this.smallFont.drawString(g, getText(72) + " " + this.itemValues[idx + first], rowX + 16, rowY + 1, 20);
                    rowY += 17;
                }
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawScrollbar(g, this.getMenuLayout(0), this.getMenuLayout(1), 89, this.selectedIndex * 17 * 2, this.items.length * 17 * 2, 34, true);
    }

    /**
     * Like drawItemList but without a "new" row. Each entry shows its own rating sprite (drawn
     * only for values of 300 or more) and a text-67 label with the value.
     */
    public final void drawValueList(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        this.drawPanel(g, panelX, panelY, false, false);
        if (null != this.items && this.panelReady) {
            this.largeFont.drawString(g, this.headerText, this.screenWidth / 2, panelY + 9, 3);
            int visible = Math.min(this.items.length, 2);
            int first = Math.max(0, this.selectedIndex - (visible - 1));
            int rowX = panelX + 19;
            int rowY = panelY + 26;
            g.setClip(rowX, rowY, 130, 80);

            for (int idx = 0; idx < visible; ++idx) {
                if (idx + first == this.selectedIndex) {
                    this.drawFrameWithArrow(g, rowX, rowY, 124, 34, false);
                    g.drawImage(this.images[19], rowX + 3, rowY + 17, 6);
                    g.drawImage(this.images[19], rowX + 121, rowY + 17, 10);
                    this.smallFont.setPageIndex(1);
                } else {
                    this.smallFont.setPageIndex(0);
                }

                this.drawSmallStar(g, idx + first, this.itemValues[idx + first], rowX + 68, rowY + 1 + 8);
                this.smallFont.drawString(g, this.items[idx + first], rowX + 16, rowY + 1, 20);
                rowY += 17;
                this.smallFont.drawString(g, getText(67) + " " + this.itemValues[idx + first], rowX + 16, rowY + 1, 20);
                rowY += 17;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawScrollbar(g, this.getMenuLayout(0), this.getMenuLayout(1), 89, this.selectedIndex * 17 * 2, this.items.length * 17 * 2, 34, true);
    }

    /**
     * Values below 300 show no sprite. setRatedItems chooses the sequence for values from 300 up.
     */
    private void drawSmallStar(Graphics g, int index, int value, int x, int y) {
        if (300 <= value) {
            this.ratingSprites[index].update();
            this.ratingSprites[index].paint(g, x, y);
        }
    }

    /**
     * Lists the history newest first, with one list sprite per entry, so the history must not
     * outgrow listSprites (21). parseRecord gives an integer field 0; its sequence is capped at
     * 2.
     */
    public final void setSmsHistory(String heading, int selected) {
        this.selectedIndex = selected;
        this.headerText = heading;
        this.pairs = new String[this.smsHistory.size()][2];
        this.itemValues = new int[this.smsHistory.size()];

        for (int idx = 0; idx < this.smsHistory.size(); ++idx) {
            // Index 0 is the newest message, because the history is read from its end.
            String[] fields = this.parseRecord((String) this.smsHistory.elementAt(this.smsHistory.size() - 1 - idx));
            this.pairs[idx][0] = fields[1];
            this.pairs[idx][1] = fields[2];
            // parseRecord guarantees an integer string ("0" in the defaults), so this parse does
            // not throw.
            this.itemValues[idx] = Integer.valueOf(fields[0]);
            this.listSprites[idx].startSequence(Math.min(this.itemValues[idx], 2), true);
        }

        // The panel is marked ready here because this screen is entered without the title
        // transition.
        this.panelReady = true;
    }

    /**
     * Works like drawPairList, plus the list sprite of each entry. The text is drawn even while
     * panelReady is false, and nothing is drawn while pairs is null.
     */
    public final void drawHistory(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        this.drawPanel(g, panelX, panelY, false, false);
        if (null != this.pairs) {
            this.largeFont.drawString(g, this.headerText, this.screenWidth / 2, panelY + 9, 3);
            int visible = Math.min(this.pairs.length, 2);
            int first = Math.max(0, this.selectedIndex - (visible - 1));
            int rowX = panelX + 19;
            int rowY = panelY + 26;
            g.setClip(rowX, rowY, 130, 80);

            for (int idx = 0; idx < visible; ++idx) {
                if (idx + first == this.selectedIndex) {
                    this.drawFrameWithArrow(g, rowX, rowY, 124, 34, false);
                    g.drawImage(this.images[19], rowX + 3, rowY + 17, 6);
                    g.drawImage(this.images[19], rowX + 121, rowY + 17, 10);
                    this.smallFont.setPageIndex(1);
                } else {
                    this.smallFont.setPageIndex(0);
                }

                this.drawListSprite(g, idx + first, this.itemValues[idx + first], rowX + 74, rowY + 1 + 5);
                this.smallFont.drawString(g, this.pairs[idx + first][0], rowX + 16, rowY + 1, 20);
                rowY += 17;
                this.smallFont.drawString(g, this.pairs[idx + first][1], rowX + 16, rowY + 1, 20);
                rowY += 17;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (null != this.pairs) {
            this.drawScrollbar(g, this.getMenuLayout(0), this.getMenuLayout(1), 89, this.selectedIndex * 17 * 2, this.pairs.length * 17 * 2, 34, true);
        }

    }

    public final int moveHistorySelection() {
        if (null == this.pairs) {
            return 0;
        } else {
            // Moves by one per key press and wraps at both ends. Unlike movePairSelection, a null
            // pairs list is tolerated and gives 0.
            this.selectedIndex = this.clampIndex(this.selectedIndex, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.pairs.length, true);
            return this.selectedIndex;
        }
    }

    public final int movePairSelection() {
        this.selectedIndex = this.clampIndex(this.selectedIndex, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.pairs.length, true);
        return this.selectedIndex;
    }

    /**
     * The value is not used; the sprite sequence was already chosen in setSmsHistory.
     */
    private void drawListSprite(Graphics g, int index, int value, int x, int y) {
        this.listSprites[index].update();
        this.listSprites[index].paint(g, x, y);
    }

    /**
     * Restarts the bottom sprite at sequence 0 along with the new list.
     */
    public final void setLines(String heading, String[] entries, int selected) {
        this.selectedIndex = selected;
        this.headerText = heading;
        this.items = entries;
        this.menuSprites[2].startSequence(0, false);
    }

    /**
     * Only the first key of each row is used. Each text is shortened to 80 px by the small font.
     */
    public final void setRatedLines(String heading, int[][] keys, int selected) {
        String[] entries = new String[keys.length];

        for (int idx = 0; idx < entries.length; ++idx) {
            entries[idx] = this.smallFont.ellipsize(getText(keys[idx][0]), 80);
        }

        this.setLines(heading, entries, selected);
    }

    public final void setLinesByKey(int headingKey, int[][] keys, int selected) {
        String[] entries = new String[keys.length];

        for (int idx = 0; idx < entries.length; ++idx) {
            entries[idx] = this.smallFont.ellipsize(getText(keys[idx][0]), 80);
        }

        this.setLines(getText(headingKey), entries, selected);
    }

    public final void setItems(String heading, String[] entries, int[] values, int selected) {
        this.selectedIndex = selected;
        this.headerText = heading;
        this.items = entries;
        this.itemValues = values;
    }

    public final int moveSelectionDown() {
        this.selectedIndex = this.clampIndex(this.selectedIndex, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.items.length, true);
        return this.selectedIndex;
    }

    /**
     * Rating sequence by value: 800 or more gives 0, 500..799 gives 1, 300..499 gives 2, and below
     * 300 stays 0 but is hidden by drawSmallStar. Worked example: 650 gives 1. ratingSprites has 5
     * slots, so at most 5 entries fit.
     */
    public final void setRatedItems(int headingKey, int[][] keys, int[] values, int selected) {
        String[] entries = new String[keys.length];

        for (int idx = 0; idx < entries.length; ++idx) {
            entries[idx] = this.smallFont.ellipsize(getText(keys[idx][0]), 80);
            int rating = 0;
            if (800 <= values[idx]) {
                rating = 0;
            } else if (500 <= values[idx]) {
                rating = 1;
            } else if (300 <= values[idx]) {
                rating = 2;
            }

            this.ratingSprites[idx].startSequence(rating, true);
        }

        this.setItemsWithValues(getText(headingKey), entries, values, selected);
    }

    public final void setItemsWithValues(String heading, String[] entries, int[] values, int selected) {
        this.selectedIndex = selected;
        this.headerText = heading;
        this.items = entries;
        this.itemValues = values;
    }

    public final int moveSelectionAlt() {
        this.selectedIndex = this.clampIndex(this.selectedIndex, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.items.length, true);
        return this.selectedIndex;
    }

    public final void setPairs(String heading, String[][] entries, int selected) {
        this.selectedIndex = selected;
        this.headerText = heading;
        this.pairs = entries;
    }

    /**
     * Works like showMessage, but wraps at 125 px for the wider box that drawNoticeBox draws.
     */
    public final void showNotice(String heading, String body) {
        this.scrollIndex = 0;
        this.title = heading;
        this.stepIndex = 0;
        this.offsetAccum = 0;
        this.accumulator = 0;
        this.lastTick = System.currentTimeMillis();
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.countdown = 10;
        if (null != body) {
            this.lines = this.smallFont.wrapText(body, 125);
        } else {
            this.lines = null;
        }

        this.menuSprites[2].startSequence(1, false);
    }

    public final void scrollNotice() {
        this.scrollIndex = this.updateScrollPosition(this.scrollIndex, this.isCoreFlagSet(1028), this.isCoreFlagSet(65552), this.lines.length, this.smallFont.getLineHeight(), 87, false);
    }

    /**
     * A centred 150 by 100 frame. It has no scrolling: lines are drawn from the first one, and
     * drawing stops at the first line whose top passes textTop + 87.
     */
    public final void drawNoticeBox(Graphics g) {
        int boxX = (this.screenWidth - 150) / 2;
        int boxY = (this.screenHeight - 100) / 2;
        this.drawFrameWithArrow(g, boxX, boxY, 150, 100, false);
        if (null != this.lines && this.panelReady) {
            int titleY = boxY + 18;
            this.largeFont.drawString(g, this.title, this.screenWidth / 2, titleY + 9, 3);
            int textX = boxX + 15;
            int textTop = titleY + 26;
            int lineHeight = this.smallFont.getLineHeight();
            int lineY = textTop;
            this.smallFont.setPageIndex(1);

            for (int idx = 0; idx < this.lines.length && this.lines.length > idx; ++idx) {
                if (textTop + 87 < lineY) {
                    return;
                }

                this.smallFont.drawString(g, this.lines[idx], textX, lineY, 20);
                lineY += lineHeight;
            }
        }
    }

    /**
     * Draws the scrollable text in 17 px steps. Below it is a fixed box with the profile's name,
     * its stars and its latest score from peekHistory. profileIndex must name an existing profile.
     */
    public final void drawDetail(Graphics g, int profileIndex) {
        int textX = this.getMenuLayout(0);
        int textTop = this.getMenuLayout(1);
        this.drawPanel(g, textX, textTop, false, false);
        this.largeFont.drawString(g, this.title, this.screenWidth / 2, textTop + 9, 3);
        textX += 20;
        textTop += 24;
        int lineY = textTop - 17 * this.scrollIndex;
        g.setClip(textX, textTop, 130, 80);
        this.smallFont.setPageIndex(0);

        for (int idx = 0; idx < this.lines.length && this.lines.length > idx && textTop + 87 >= lineY + this.getScrollOffset(17); ++idx) {
            this.smallFont.drawString(g, this.lines[idx], textX, lineY + this.getScrollOffset(17), 20);
            lineY += this.smallFont.getLineHeight();
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int boxX = this.getMenuLayout(0) + 19;
        int boxY = this.getMenuLayout(1) + 126 - 49;
        int score = this.getProfile(profileIndex).peekHistory();
        this.drawFrameWithArrow(g, boxX, boxY, 124, 34, false);
        g.drawImage(this.images[19], boxX + 3, boxY + 17, 6);
        g.drawImage(this.images[19], boxX + 121, boxY + 17, 10);
        this.smallFont.setPageIndex(1);
        this.drawStars(g, 0, score, boxX + 66, boxY + 1 + 8);
        this.smallFont.drawString(g, this.getProfile(profileIndex).playerName, boxX + 16, boxY + 1, 20);
        this.smallFont.drawString(g, getText(72) + score, boxX + 16, boxY + 17 + 1, 20);
    }

    /**
     * Star frame = (score - 1)*10/4000. Worked example: scores 1..400 give 0, 2500 gives 6 and
     * 4000 gives 9. A score of 0 or less shows frame 10. The index argument is not used.
     */
    public final void drawStars(Graphics g, int index, int score, int x, int y) {
        if (0 < score) {
            int frame = (score - 1) * 10 / 4000;
            this.menuSprites[4].startSequence(frame, false);
            this.menuSprites[4].advanceFrames();
            this.menuSprites[4].paint(g, x, y);
        } else {
            this.menuSprites[4].startSequence(10, false);
            this.menuSprites[4].advanceFrames();
            this.menuSprites[4].paint(g, x, y);
        }

    }

    public final int moveSelectionFourth() {
        this.selectedIndex = this.clampIndex(this.selectedIndex, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.items.length, true);
        return this.selectedIndex;
    }

    private int updateScrollPosition(int position, boolean up, boolean down, int count, int step, int visible, boolean wrap) {

        // maxScroll is the number of lines beyond the window. Worked example: 12 lines of 12 px in
        // an 87 px window fit 7, so maxScroll is 5.
        this.maxScroll = Math.max(0, count - visible / step);
        int repeat = 0;
        // Up input is ignored while a downward scroll is running. A new press (not held on the
        // previous call) starts a two-line eased scroll if position > 0. Holding past ease step 4
        // sets repeat.
        if (false == this.scrollingDown) {
            if (this.scrollUpHeld == up && true == up) {
                if (4 < this.stepIndex) {
                    repeat = 1;
                }
            } else if (!this.scrollingUp || true != up) {
                if (this.scrollUpHeld != up && true == up) {
                    if (0 < position) {
                        this.stepSize = 2;
                        this.totalSteps = this.stepSize * step;
                        this.stepCount = 0;
                        this.scrollingUp = true;
                        this.stepIndex = 0;
                        this.offsetAccum = 0;
                    }
                } else if (this.scrollUpHeld != up && false == up) {
                    this.stepIndex = 0;
                }
            }
        }

        this.scrollUpHeld = up;
        // The down key follows the same rules while no upward scroll runs, but it starts only when
        // there is room (maxScroll > 0).
        if (false == this.scrollingUp) {
            if (this.scrollDownHeld == down && true == down) {
                if (4 < this.stepIndex) {
                    repeat = 1;
                }
            } else if (!this.scrollingDown || true != down || 0 != repeat) {
                if (this.scrollDownHeld != down && true == down) {
                    if (0 < this.maxScroll) {
                        this.stepSize = 2;
                        this.totalSteps = this.stepSize * step;
                        this.stepCount = 0;
                        this.scrollingDown = true;
                        this.stepIndex = 0;
                        this.offsetAccum = 0;
                    }
                } else if (this.scrollDownHeld != down && false == down) {
                    this.stepIndex = 0;
                }
            }
        }

        this.scrollDownHeld = down;
        int steps;
        if (!up && !down) {
            if (0 < this.maxScroll) {
                // idle auto-scroll after a pause
                if (2500L < System.currentTimeMillis() - this.lastTick) {
                    // The time is measured from the last key activity, which resets lastTick.
                    ++this.accumulator;
                }

                // Each step*3 units of accumulator moves the text one line down and takes those
                // units back. At the bottom the accumulator is cleared, so idle scrolling stops
                // there.
                steps = this.getScrollSteps() / step;

                for (int idx = 0; idx < steps; ++idx) {
                    position = this.clampIndex(position, false, true, count, wrap);
                    this.accumulator -= step * 3;
                }

                if (this.maxScroll <= position) {
                    this.accumulator = 0;
                }
            }
        } else {
            steps = this.getScrollSteps() / step;

            for (int idx = 0; idx < steps; ++idx) {
                position = this.clampIndex(position, false, true, count, wrap);
                this.accumulator -= step * 3;
            }

            if (this.scrollingUp) {
                this.offsetAccum -= this.getScrollSteps() % step;
            }

            if (this.scrollingDown) {
                this.offsetAccum += this.getScrollSteps() % step;
            }

            // Any key activity restarts the idle timer and drops the auto-scroll progress.
            this.lastTick = System.currentTimeMillis();
            this.accumulator = 0;
        }

        // While a key is held, each call adds a whole totalSteps of pixels, so scrolling continues
        // at a steady speed instead of easing.
        if (repeat != 0) {
            this.offsetAccum += this.totalSteps;
            this.stepCount = this.offsetAccum / step;
        } else if (this.scrollingUp || this.scrollingDown) {
            // Each step adds totalSteps*weight/10000 pixels, and at least 1. Worked example:
            // totalSteps 24 (2 lines of 12) gives 1, 1, 1, 3, 16 and 3, reaching 25. Then
            // stepCount is 25/12 = 2, so the position moves 2 lines and the scroll ends.
            this.offsetAccum += Math.max(1, this.totalSteps * easeTable[this.stepIndex++] / 10000);
            this.stepCount = this.offsetAccum / step;
            if (easeTable.length <= this.stepIndex || this.totalSteps <= this.offsetAccum) {
                this.stepIndex = 0;
                this.offsetAccum = 0;

                for (int idx = 0; idx < this.stepCount; ++idx) {
                    position = this.clampIndex(position, this.scrollingUp, this.scrollingDown, count, wrap);
                }

                this.scrollingUp = false;
                this.scrollingDown = false;
            }
        }

        // A downward scroll that would pass the bottom is cut short. Worked example: at position 4
        // with maxScroll 5, stepCount 1 moves to 5 at once and stops.
        if (this.scrollingDown && this.maxScroll <= position + this.stepCount) {
            this.stepCount = this.maxScroll - position;
            this.stepIndex = 0;
            this.offsetAccum = 0;

            for (int idx = 0; idx < this.stepCount; ++idx) {
                position = this.clampIndex(position, this.scrollingUp, this.scrollingDown, count, wrap);
            }

            this.scrollingUp = false;
            this.scrollingDown = false;
        }

        if (this.scrollingUp && position - this.stepCount <= 0) {
            this.stepCount = position;
            this.stepIndex = 0;
            this.offsetAccum = 0;

            for (int idx = 0; idx < this.stepCount; ++idx) {
                position = this.clampIndex(position, this.scrollingUp, this.scrollingDown, count, wrap);
            }

            this.scrollingUp = false;
            this.scrollingDown = false;
        }

        return position;
    }

    /**
     * Returns the pixel shift added to each line's y. It is positive while scrolling up, negative
     * while scrolling down, and -accumulator/3 while idle. It is 0 once scrollIndex is past
     * maxScroll.
     */
    private int getScrollOffset(int lineHeight) {
        if (this.scrollingUp) {
            return this.offsetAccum;
        } else if (this.scrollingDown) {
            if (Math.max(0, this.maxScroll) * lineHeight < this.scrollIndex * lineHeight) {
                return 0;
            } else {
                return -this.offsetAccum;
            }
        } else if (Math.max(0, this.maxScroll) * lineHeight < this.scrollIndex * lineHeight) {
            return 0;
        } else {
            return -this.getScrollSteps();
        }
    }

    public final SaveData getCurrentProfile() {
        // Returns null while currentProfile is -1 or out of range. Many loaders and decoders test
        // for this to skip the profile-dependent work.
        return null != this.profiles && this.profiles.size() > this.currentProfile && this.currentProfile >= 0 ? (SaveData) this.profiles.elementAt(this.currentProfile) : null;
    }

    public final SaveData getProfile(int index) {
        return null != this.profiles && this.profiles.size() > index && index >= 0 ? (SaveData) this.profiles.elementAt(index) : null;
    }

    /**
     * Switching profile discards every sprite and reloads the menu graphics, so templates, theme
     * and background match the new profile. loadProgress goes up by 20 twice, then by 20 three
     * more times inside loadMenuSprites, then to 100, then back to 0 to hide the bar.
     */
    public final void selectProfile(int index) {
        this.currentProfile = index;
        loadProgress = Math.min(loadProgress + 20, 100);
        this.pushProgress();
        this.disposeAll();
        loadProgress = Math.min(loadProgress + 20, 100);
        this.pushProgress();
        this.loadMenuSprites();
        loadProgress = 100;
        this.pushProgress();
        loadProgress = 0;
    }

    public final void resetNameInput() {
        this.letterIndex = 0;
        this.digitIndex = 0;
        this.digitCursor = 0;
        enteredName = "";
        // Eight underscores, one per digit slot. drawCodeEntry draws an underscore slot as an
        // empty line, and inputCode writes over the slots at digitCursor.
        enteredCode = "________";
        this.optionIndex = 0;
        this.iconIndex = 0;
        this.colorIndex = 0;
    }

    /**
     * Copies the stored profile into the entry fields so the edit screens start from its current
     * values. The cursors still start at 0.
     */
    public final void loadProfileInput(int index) {
        SaveData profile = (SaveData) this.profiles.elementAt(index);
        this.letterIndex = 0;
        this.digitIndex = 0;
        this.digitCursor = 0;
        enteredName = new String(profile.playerName);
        enteredCode = new String(profile.birthDate);
        this.optionIndex = profile.gender;
        this.iconIndex = profile.icon;
        this.colorIndex = profile.color;
    }

    // Locates the flat index in a grid with the given row lengths, moves it one cell and returns the new flat index.
    private int cycleIndex(int index, int[] rows, boolean up, boolean down, boolean left, boolean right) {
        if (!up && !down && !left && !right) {
            return index;
        } else {
            int counter = 0;
            int column = 0;
            int row = 0;

            // Walks the cells row by row until counter reaches index, which gives the row and
            // column of the current cell.
            scan:
            while (row < rows.length) {
                column = 0;

                while (true) {
                    if (column >= rows[row]) {
                        ++row;
                        continue scan;
                    }

                    if (counter == index) {
                        // Up wraps to the last row and skips rows too short to have this column,
                        // trying each row at most once. Worked example: for rows {7,7,3}, index 12
                        // (row 1, column 5) goes up to 5; going down, row 2 is too short, so it
                        // wraps to row 0 and also gives 5.
                        if (up) {
                            if (--row < 0) {
                                row = rows.length - 1;
                            }

                            for (int tries = 0; tries < rows.length && column >= rows[row]; ++tries) {
                                if (--row < 0) {
                                    row = rows.length - 1;
                                }
                            }

                            break;
                        }

                        if (down) {
                            ++row;
                            if (rows.length <= row) {
                                row = 0;
                            }

                            for (int tries = 0; tries < rows.length && column >= rows[row]; ++tries) {
                                ++row;
                                if (rows.length <= row) {
                                    row = 0;
                                }
                            }

                            break;
                        }

                        // Left and right wrap within the row. Only one direction is applied per
                        // call, in the order up, down, left, right.
                        if (left) {
                            if (--column < 0) {
                                column = rows[row] - 1;
                            }

                            break;
                        }

                        if (right) {
                            ++column;
                            if (rows[row] <= column) {
                                column = 0;
                            }
                        }

                        break;
                    }

                    ++counter;
                    ++column;
                }

                break;
            }

            // Converts back to a flat index: the lengths of all earlier rows plus the column.
            // Worked example: row 2, column 0 of {7,7,3} gives 14.
            int result = 0;

            for (int idx = 0; idx < row; ++idx) {
                result += rows[idx];
            }

            return result + column;
        }
    }

    public final String inputName() {
        // The four key codes fill cycleIndex's up, down, left and right roles. The selection moves
        // through letterRows over the 40-character table.
        this.letterIndex = this.cycleIndex(this.letterIndex, letterRows, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.isCoreItemSet(4098), this.isCoreItemSet(16392));
        if (this.isCoreItemSet(8224)) {
            // Confirming the '<' cell deletes the last character. Any other cell appends, up to 6
            // characters. Once the name is non-empty the left soft key is shown, and it is hidden
            // again when the last character is deleted.
            if ('<' == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(this.letterIndex)) {
                if (0 < enteredName.length()) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                    if (enteredName.length() <= 0) {
                        this.setHighlights(-1, 262153);
                    }
                }
            } else if (enteredName.length() < 6) {
                enteredName = enteredName + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(this.letterIndex);
                this.setHighlights(262140, 262153);
            }
        }

        return enteredName;
    }

    /**
     * back subtracts one and forward adds one, so both together cancel out. With wrap, stepping
     * past either end jumps to the other end; without wrap, the index is clamped. Worked example:
     * with count 5, forward from 4 gives 0 with wrap and 4 without.
     */
    private int clampIndex(int index, boolean back, boolean forward, int count, boolean wrap) {
        if (back) {
            --index;
        }

        if (forward) {
            ++index;
        }

        if (index < 0) {
            if (wrap) {
                index = count - 1;
            } else {
                index = 0;
            }
        }

        if (count <= index) {
            if (wrap) {
                index = 0;
            } else {
                index = count - 1;
            }
        }

        return index;
    }

    /**
     * Counts cells in the same order as cycleIndex, so charIndex matches letterIndex. Cells are 10
     * px wide and rows 12 px apart, and image 18 is centred on the selected cell (anchor 3).
     */
    public final void drawNameEntry(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        int selected = this.letterIndex;
        this.drawPanel(g, panelX, panelY, false, true);
        this.largeFont.drawString(g, getText(65535), this.screenWidth / 2, panelY + 9, 3);
        panelX += 12;
        panelY += 27;

        int charIndex = 0;

        for (int row = 0; row < letterRows.length; ++row) {
            int cellY = panelY + 6 + row * 12;

            for (int col = 0; col < letterRows[row]; ++col) {
                int cellX = panelX + 14 + col * 10;
                if (charIndex == selected) {
                    g.drawImage(this.images[18], cellX, cellY - 1, 3);
                    this.smallFont.setPageIndex(1);
                } else {
                    this.smallFont.setPageIndex(0);
                }

                this.smallFont.drawString(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(charIndex)), cellX, cellY, 3);
                ++charIndex;
            }
        }

        this.drawHorizontalBar(g, this.getMenuLayout(0) + 20, this.getMenuLayout(1) + 52 + 35, 92);
        this.smallFont.setPageIndex(1);
        this.smallFont.drawString(g, enteredName, this.getMenuLayout(0) + 20 + 10, this.getMenuLayout(1) + 52 + 35 + 14, 5);
        this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
    }

    /**
     * Draws the digit pad as a grid of 20 px cells, with icon 13 behind every cell and icon 14
     * over the selected one. The entered code is drawn below it, one 6 px slot per character.
     */
    public final void drawCodeEntry(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        int selected = this.digitIndex;
        this.drawPanel(g, panelX, panelY, false, true);
        this.largeFont.drawString(g, getText(65536), this.screenWidth / 2, panelY + 9, 3);
        panelX += 12;
        panelY += 27;
        int charIndex = 0;
        this.smallFont.setPageIndex(1);

        for (int row = 0; row < digitRows.length; ++row) {
            int cellY = panelY + 9 + row * 20;

            for (int col = 0; col < digitRows[row]; ++col) {
                int cellX = panelX + 24 + col * 20;
                this.iconSprites[13].update();
                this.iconSprites[13].paint(g, cellX - 9, cellY - 9);
                if (charIndex == selected) {
                    this.iconSprites[14].update();
                    this.iconSprites[14].paint(g, cellX - 9, cellY - 9);
                }

                this.smallFont.setPageIndex(0);
                this.smallFont.drawString(g, String.valueOf("1234560789<".charAt(charIndex)), cellX, cellY, 3);
                ++charIndex;
            }
        }

        this.smallFont.setPageIndex(1);
        this.drawHorizontalBar(g, this.getMenuLayout(0) + 20, this.getMenuLayout(1) + 52 + 35, 92);
        int offsetX = 0;

        for (int pos = 0; pos < enteredCode.length(); ++pos) {
            if ('_' == enteredCode.charAt(pos)) {
                g.setColor(16777215);
                g.fillRect(this.getMenuLayout(0) + 20 + offsetX + 8, this.getMenuLayout(1) + 52 + 35 + 13, 5, 1);
            } else {
                this.smallFont.drawString(g, String.valueOf(enteredCode.charAt(pos)), this.getMenuLayout(0) + 20 + offsetX + 10, this.getMenuLayout(1) + 52 + 35 + 14, 9);
            }

            // The cursor slot gets a second underline 2 px below the empty-slot mark.
            if (pos == this.digitCursor) {
                g.setColor(16737792);
                g.fillRect(this.getMenuLayout(0) + 20 + offsetX + 8, this.getMenuLayout(1) + 52 + 35 + 15, 5, 1);
            }

            offsetX += 6;
            // extra gaps after the day and month digits
            if (1 == pos) {
                offsetX += 6;
            }

            if (3 == pos) {
                offsetX += 6;
            }
        }

        this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
    }

    public final String inputCode() {
        this.digitIndex = this.cycleIndex(this.digitIndex, digitRows, this.isCoreItemSet(4), this.isCoreItemSet(16), this.isCoreItemSet(2), this.isCoreItemSet(8));
        if (this.isCoreItemSet(32)) {
            // '<' moves the cursor back and puts '_' in that slot. Any other pad cell writes its
            // digit at the cursor, as long as fewer than 8 are filled. The left soft key appears
            // only while SaveData.isValidDate accepts the code.
            if ('<' == "1234560789<".charAt(this.digitIndex)) {
                if (0 < this.digitCursor) {
                    --this.digitCursor;
                    enteredCode = enteredCode.substring(0, this.digitCursor) + "_" + enteredCode.substring(this.digitCursor + 1, enteredCode.length());
                    this.setHighlights(-1, 262153);
                }
            } else if (this.digitCursor < 8) {
                enteredCode = enteredCode.substring(0, this.digitCursor) + "1234560789<".charAt(this.digitIndex) + enteredCode.substring(this.digitCursor + 1, enteredCode.length());
                ++this.digitCursor;
                if (SaveData.isValidDate(enteredCode)) {
                    this.setHighlights(262140, 262153);
                } else {
                    this.setHighlights(-1, 262153);
                }
            }
        }

        // Number keys type directly, and also move the pad selection to that digit.
        int digit = this.pressedDigit();
        if (0 <= digit && this.digitCursor < 8) {
            // Finds the digit's cell in the pad string. Worked example: digit 0 is cell 6 and
            // digit 7 is cell 7.
            this.digitIndex = "1234560789<".indexOf(String.valueOf(digit));
            enteredCode = enteredCode.substring(0, this.digitCursor) + "1234560789<".charAt(this.digitIndex) + enteredCode.substring(this.digitCursor + 1, enteredCode.length());
            ++this.digitCursor;
            if (SaveData.isValidDate(enteredCode)) {
                this.setHighlights(262140, 262153);
            } else {
                this.setHighlights(-1, 262153);
            }
        }

        return enteredCode;
    }

    /**
     * Returns 0..9 for the first key bit the core reports in this order, or -1 if none. The checks
     * stop at the first digit found.
     */
    public final int pressedDigit() {
        int digit = -1;
        if (this.isCoreItemSet(256)) {
            digit = 0;
        } else if (this.isCoreItemSet(512)) {
            digit = 1;
        } else if (this.isCoreItemSet(1024)) {
            digit = 2;
        } else if (this.isCoreItemSet(2048)) {
            digit = 3;
        } else if (this.isCoreItemSet(4096)) {
            digit = 4;
        } else if (this.isCoreItemSet(8192)) {
            digit = 5;
        } else if (this.isCoreItemSet(16384)) {
            digit = 6;
        } else if (this.isCoreItemSet(32768)) {
            digit = 7;
        } else if (this.isCoreItemSet(65536)) {
            digit = 8;
        } else if (this.isCoreItemSet(131072)) {
            digit = 9;
        }

        return digit;
    }

    /**
     * Two choice icons 27 px apart. Icon 12 frames the selected one at selected % 3 * 27, and the
     * choice's name from genderNames is shown below.
     */
    public final void drawOptionEntry(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        int selected = this.optionIndex;
        this.drawPanel(g, panelX, panelY, false, true);
        this.largeFont.drawString(g, getText(65537), this.screenWidth / 2, panelY + 9, 3);
        panelX += 35;
        panelY += 46;
        this.iconSprites[10].update();
        this.iconSprites[10].paint(g, panelX, panelY);
        this.iconSprites[11].update();
        this.iconSprites[11].paint(g, panelX + 27, panelY);
        this.iconSprites[12].update();
        this.iconSprites[12].paint(g, panelX + selected % 3 * 27, panelY);
        this.drawHorizontalBar(g, this.getMenuLayout(0) + 20, this.getMenuLayout(1) + 52 + 35, 92);
        this.smallFont.setPageIndex(1);
        this.smallFont.drawString(g, getText(genderNames[selected]), this.getMenuLayout(0) + 20 + 10, this.getMenuLayout(1) + 52 + 35 + 14, 5);
        this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
    }

    public final int selectOption() {
        // With a count of 2 and wrap, every left, right, up or down press toggles between the two
        // options. Each for-loop runs once.
        this.optionIndex = this.clampIndex(this.optionIndex, this.isCoreItemSet(4098), this.isCoreItemSet(16392), 2, true);
        int idx;
        if (this.isCoreItemSet(1028)) {
            for (idx = 0; idx < 1; ++idx) {
                this.optionIndex = this.clampIndex(this.optionIndex, true, false, 2, true);
            }
        } else if (this.isCoreItemSet(65552)) {
            for (idx = 0; idx < 1; ++idx) {
                this.optionIndex = this.clampIndex(this.optionIndex, false, true, 2, true);
            }
        }

        this.optionChoice = this.optionIndex;
        return this.optionChoice;
    }

    /**
     * Walks iconRows in the same order as selectIcon's cycleIndex. iconIndices maps each cell to
     * its icon sprite, and sprite 12 frames the selection. Cells are 27 px apart.
     */
    public final void drawIconEntry(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        int selected = this.iconIndex;
        this.drawPanel(g, panelX, panelY, false, true);
        this.largeFont.drawString(g, getText(65538), this.screenWidth / 2, panelY + 9, 3);
        panelX += 26;
        panelY += 30;
        int cellIndex = 0;
        this.smallFont.setPageIndex(1);

        for (int row = 0; row < iconRows.length; ++row) {
            int cellY = panelY + row * 27;

            for (int col = 0; col < iconRows[row]; ++col) {
                int cellX = panelX + col * 27;
                this.iconSprites[iconIndices[cellIndex]].update();
                this.iconSprites[iconIndices[cellIndex]].paint(g, cellX, cellY);
                if (cellIndex == selected) {
                    this.iconSprites[12].update();
                    this.iconSprites[12].paint(g, cellX, cellY);
                }

                ++cellIndex;
            }
        }

        this.drawHorizontalBar(g, this.getMenuLayout(0) + 20, this.getMenuLayout(1) + 52 + 35, 92);
        this.smallFont.setPageIndex(1);
        this.smallFont.drawString(g, getText(iconNames[selected]), this.getMenuLayout(0) + 20 + 10, this.getMenuLayout(1) + 52 + 35 + 14, 5);
        this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
    }

    public final int selectIcon() {
        this.iconIndex = this.cycleIndex(this.iconIndex, iconRows, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.isCoreItemSet(4098), this.isCoreItemSet(16392));
        this.iconChoice = this.iconIndex;
        return this.iconChoice;
    }

    /**
     * Works like drawIconEntry, with colorRows and colorIndices for the cells and colorNames for
     * the label.
     */
    public final void drawColorEntry(Graphics g) {
        int panelX = this.getMenuLayout(0);
        int panelY = this.getMenuLayout(1);
        int selected = this.colorIndex;
        this.drawPanel(g, panelX, panelY, false, true);
        this.largeFont.drawString(g, getText(65539), this.screenWidth / 2, panelY + 9, 3);
        panelX += 26;
        panelY += 30;
        int cellIndex = 0;
        this.smallFont.setPageIndex(1);

        for (int row = 0; row < colorRows.length; ++row) {
            int cellY = panelY + row * 27;

            for (int col = 0; col < colorRows[row]; ++col) {
                int cellX = panelX + col * 27;
                this.iconSprites[colorIndices[cellIndex]].update();
                this.iconSprites[colorIndices[cellIndex]].paint(g, cellX, cellY);
                if (cellIndex == selected) {
                    this.iconSprites[12].update();
                    this.iconSprites[12].paint(g, cellX, cellY);
                }

                ++cellIndex;
            }
        }

        this.drawHorizontalBar(g, this.getMenuLayout(0) + 20, this.getMenuLayout(1) + 52 + 35, 92);
        this.smallFont.setPageIndex(1);
        this.smallFont.drawString(g, getText(colorNames[selected]), this.getMenuLayout(0) + 20 + 10, this.getMenuLayout(1) + 52 + 35 + 14, 5);
        this.drawBottomBar(g, this.getMenuLayout(0), this.getMenuLayout(1));
    }

    public final int selectColor() {
        this.colorIndex = this.cycleIndex(this.colorIndex, colorRows, this.isCoreItemSet(1028), this.isCoreItemSet(65552), this.isCoreItemSet(4098), this.isCoreItemSet(16392));
        this.colorChoice = this.colorIndex;
        return this.colorChoice;
    }

    /**
     * Returns the profile names followed by the "new profile" text 5 when fewer than 5 profiles
     * exist. Worked example: 2 profiles give 3 entries, and 5 profiles give the 5 names only.
     */
    public final String[] getProfileNames() {
        String[] names = new String[Math.min(5, this.profiles.size() + 1)];

        for (int idx = 0; idx < this.profiles.size(); ++idx) {
            names[idx] = ((SaveData) this.profiles.elementAt(idx)).playerName;
        }

        if (this.profiles.size() < 5) {
            names[this.profiles.size()] = this.smallFont.ellipsize(getText(5), 80);
        }

        return names;
    }

    /**
     * Adds one extra slot left at 0 for the "new" row, even when the list is full.
     */
    public final int[] getProfileScores() {
        int[] scores = new int[this.profiles.size() + 1];

        for (int idx = 0; idx < this.profiles.size(); ++idx) {
            scores[idx] = ((SaveData) this.profiles.elementAt(idx)).peekHistory();
        }

        return scores;
    }

    /**
     * Returns row group of the current profile's grid. Worked example: group 2 gives grid[10..14].
     * A profile must be selected.
     */
    public final int[] getProfileValues(int group) {
        int[] values = new int[5];
        short[] grid = this.getCurrentProfile().grid;

        for (int idx = 0; idx < values.length; ++idx) {
            values[idx] = grid[group * 5 + idx];
        }

        return values;
    }

    /**
     * True when index points at the "new profile" slot, that is, index equals the profile count
     * and there are fewer than 5 profiles.
     */
    public final boolean isListFull(int index) {
        return this.profiles.size() == index && this.profiles.size() < 5;
    }

    public final void logError(Exception x) {
        x.printStackTrace();
    }

    /**
     * The 153 px menu panel is centred horizontally. Worked example: a 176 px wide screen gives x
     * 11. Its top is 68 + menuOffset, so the compact layout moves it up.
     */
    public final int getMenuLayout(int part) {
        switch (part) {
            case 0:
                return (this.screenWidth - 153) / 2;
            case 1:
                return 68 + this.menuOffset;
            case 2:
                return 92;
            case 3:
                return 52;
            default:
                return 0;
        }
    }

    /**
     * The 141 px main panel is centred. The compact layout adds 7 px to its top on top of the
     * negative offset.
     */
    public final int getMainPanelLayout(int part) {
        switch (part) {
            case 0:
                return (this.screenWidth - 141) / 2;
            case 1:
                if (this.compactLayout) {
                    return 32 + this.menuOffset + 7;
                }

                return 32 + this.menuOffset;
            case 2:
                return 141;
            case 3:
                return 165;
            default:
                return 0;
        }
    }

    /**
     * Seeds a new Random from seed, the day number since the epoch (UTC) and 419, so the same seed
     * gives the same 0..4 index for the whole day. The new generator also replaces the one used by
     * the panel animations.
     */
    public final int randomIndex(int seed) {
        int day = (int) (System.currentTimeMillis() / 86400000L);
        this.random = new Random(seed + day + 419);
        return Math.abs(this.random.nextInt()) % 5;
    }

    /**
     * SMS stays enabled unless an "urls" entry starts with "sms=" and its value equals the literal
     * compared below. If there are several such entries, the last one wins. A missing file or a
     * read error leaves SMS enabled.
     */
    public final void loadSmsSettings() {
        try {
            this.smsEnabled = true;
            TextFile langFile = new TextFile("/lang.txt");
            String[] urls;
            if ((urls = langFile.getValues("urls")) != null) {
                for (int idx = 0; idx < urls.length; ++idx) {
                    if (urls[idx].indexOf("sms=") == 0) {
                        String line;
                        if (0 == (line = urls[idx]).substring(line.indexOf("=") + 1, line.length()).compareTo("http://no-sms")) {
                            this.smsEnabled = false;
                        } else {
                            this.smsEnabled = true;
                        }
                    }
                }
            }

            langFile.clear();
        } catch (Exception e) {
            this.smsEnabled = true;
        }

    }

    /**
     * Returns 0 and draws nothing when the content fits. In paged mode that means total is below
     * the track height; otherwise total is below 87. Otherwise the thumb y is
     * trackHeight*offset/range, and the state is 1 at the top, 2 further down and 3 when clamped
     * past the track. Worked example: total 119, page 17 and offset 51 give range 102 and thumb
     * 44.
     */
    private int drawScrollbar(Graphics g, int x, int y, int trackHeight, int offset, int total, int page, boolean paged) {
        int range;
        if (paged) {
            range = Math.max(0, total - page);
            if (total < trackHeight) {
                return 0;
            }
        } else {
            range = Math.max(0, total - 87);
            if (total < 87) {
                return 0;
            }
        }

        byte state;
        if (0 == offset) {
            state = 1;
        } else {
            state = 2;
        }

        int thumb = 0;
        if (0 < offset && 0 < range) {
            thumb = trackHeight * offset / range;
        }

        if (trackHeight < thumb) {
            thumb = trackHeight + 1;
            state = 3;
        }

        g.drawImage(this.images[21], x + 5, y + thumb + 20, 20);
        return state;
    }

    public GameScreen2() {
        // The SMS setting is read at construction; everything else waits for initialize.
        this.loadSmsSettings();
        this.random = new Random();
    }

    public boolean dailyReplayAllowed = false;
    public boolean weeklyReplayAllowed = false;
    public int flowState = 0;
    /**
     * saveGame and loadGame use the store named "c_" plus this value.
     */
    private String recordName = "EBG_1";
    public boolean smsEnabled = false;
    public boolean keyHeld = false;
    public GameScreen gameCore = null;
    public BitmapFont smallFont = null;
    public BitmapFont largeFont = null;
    public SoundPlayer soundPlayer = null;
    /**
     * Holds SaveData entries. The list screens stop offering a new profile at 5.
     */
    public Vector profiles = new Vector();
    /**
     * An index into profiles. initialize sets it to -1 (no profile) until selectProfile runs.
     */
    public int currentProfile;
    public Sprite[] menuSprites = null;
    public Sprite[] ratingSprites = new Sprite[5];
    public Sprite[] sideSprites = null;
    private Sprite[] backgroundSprites = new Sprite[4];
    public Sprite[] buttonSprites = new Sprite[3];
    /**
     * One sprite per history entry. setSmsHistory indexes this array by entry, so the history must
     * stay at 21 or fewer.
     */
    public Sprite[] listSprites = new Sprite[21];
    public Image[] images = null;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public boolean vibrationOn = true;
    public boolean soundOn = true;
    public int lastSelection = -1;
    public int volume = 3;
    public boolean smsResultsOn = false;
    private int leftHighlight;
    private int rightHighlight;
    private String title;
    private String[] lines;
    private int scrollIndex;
    private String enteredName;
    private int letterIndex;
    private int selectedIndex;
    private String headerText;
    private String[] items;
    private String[][] pairs;
    private int[] itemValues;
    private boolean scrollUpHeld;
    private boolean scrollDownHeld;
    private boolean scrollingUp;
    private boolean scrollingDown;
    private int stepIndex;
    /**
     * The pixels moved so far in the current eased scroll. getScrollOffset turns this into the
     * drawing shift.
     */
    private int offsetAccum;
    private int totalSteps;
    private int stepSize;
    private int stepCount;
    private int maxScroll;
    /**
     * Idle auto-scroll units. getScrollSteps divides them by 3 to get pixels.
     */
    private int accumulator;
    private long lastTick;
    /**
     * Weights in ten-thousandths of totalSteps for each frame of an eased scroll. They sum to
     * 10001, so a full run covers about totalSteps, with most of the motion in the middle frames.
     */
    private static final int[] easeTable = new int[]{1, 13, 214, 1359, 6826, 1359, 214, 13, 1, 1};
    /**
     * While false, the panels leave out their contents (and the compact layout hides the panel),
     * until the title transition or a list setter sets it.
     */
    public boolean panelReady;
    /**
     * Frames left in the title transition. The bottom sprite is drawn 3 px to the right for each
     * remaining tick.
     */
    private int transitionTicks;
    private int digitIndex;
    private String enteredCode;
    private int digitCursor;
    private int optionIndex;
    private int optionChoice;
    private int iconIndex;
    private int iconChoice;
    private int colorIndex;
    private int colorChoice;
    public int playCount;
    public boolean paused;
    /**
     * How many more times the message screen replays bottom sequence 1 before it switches to
     * random sequences.
     */
    private int countdown;
    /**
     * Index into the theme colour tables. 0 is used with no profile, and profile themes start at
     * 1.
     */
    private int themeIndex = 0;
    public Random random;
    public Vector smsHistory = new Vector();
    /**
     * A value of 0 or less hides the progress bar. The loaders add to it, capped at 100.
     */
    public int loadProgress;
    public int progressMax = 100;
    public Sprite[] iconSprites;
    public int menuOffset = 0;
    public boolean compactLayout = false;
    /**
     * The session values are static and saved with the game. They feed the profile codes, the
     * session id and the codes that resolveProfileName matches against.
     */
    public static long startTime = 0L;
    public static int codeSeed = 0;
    public static int codeKey = 0;
    /**
     * buildRequestUrl replaces this before each checksum. A direct buildChecksum call uses
     * whatever value is current.
     */
    private static int xorKey = 1086498103;
    public static String communityUrl = null;
    public static String linkText;
    private static int rngState = 0;
    private static int rngIncrement = 0;
    private static int rngMultiplier = 0;
    public static String demoUrl;
    public static boolean hasDemoMessage = false;
    public static String demoMessage;
    public static String portalUrl;
    public static String infoText;
    public static String[][] texts = null;
    public static TextFile textFile = null;
    /**
     * A 1-based index into langCodes. 0 means no language has been chosen yet.
     */
    public static int langIndex = 0;
    public static int langCount;
    public static String[] langCodes = null;
    public static String[] langNames = null;
    public static boolean langFallback = false;
    public static int loadStage = 0;
    /**
     * The single saved clip used by saveClip and restoreClip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * The push filter "*" lets a message from any sender start the MIDlet.
     */
    private static String smsFilter = "*";
    /**
     * The last message received at start-up, or null. It is kept even when it was not added to the
     * history.
     */
    public static String incomingSms = null;
    public boolean hasIncomingSms = false;
    private static String midletClassName;
}
