/*
 * Keeps SoundManager's option across runs in the record store "b_op": init reads the first byte of
 * record 1 into SoundManager.setOption, and save writes the current option back. Any exception is
 * caught and ignored, which leaves the option as it was, and close runs afterwards either way.
 */
package sound;

import javax.microedition.rms.RecordStore;

/**
 * The saved sound option, one byte in record 1 of the store "b_op".
 */
public class Settings {

    public static void init() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("b_op", false);
            SoundManager.setOption(rs.getRecord(1)[0]);
        } catch (Exception e) {
        }
        close(rs);
    }

    public static void save() {
        byte[] data = { (byte) SoundManager.getOption() };
        RecordStore rs = null;
        try {
            // The first save adds the record, which is record id 1 in a new store, so init and
            // later saves can address it as 1.
            if ((rs = RecordStore.openRecordStore("b_op", true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
