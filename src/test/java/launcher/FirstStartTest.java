package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Locale;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import harness.Suite;

/** Launcher jobs 1, 2 and 8: start, splash, language choice. */
public class FirstStartTest {

    @Before
    public void firstStart() {
        Locale.setDefault(Locale.ENGLISH);
        Suite.deleteRecordStores();
    }

    /** Jobs 1 and 8: loading, a white splash for 3 s (lang.txt has a [demo] section), then the menu. */
    @Test
    public void splashThenMenu() {
        Suite s = Suite.start();
        s.sleep(1500);
        assertEquals(0xffffff, s.pixel(120, 160));
        assertTrue(s.texts().isEmpty());
        assertFalse(s.waitForText("English", 1000));
        assertTrue(s.waitForText("English", 3000));
        s.menu();
        assertTrue(s.shows("Game A"));
    }

    /** Job 2: the language screen offers both languages; the choice changes the texts and is saved. */
    @Test
    public void languageChoiceIsSavedAndNotAskedAgain() throws Exception {
        Suite s = Suite.start();
        assertTrue(s.waitForText("Deutsch", 6000));
        assertTrue(s.shows("English"));
        s.key(Suite.DOWN).key(Suite.FIRE);
        assertTrue(s.waitForText("Spiel A", 2000));

        String[] stores = RecordStore.listRecordStores();
        assertEquals(1, stores.length);
        RecordStore rs = RecordStore.openRecordStore(stores[0], false);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
        rs.closeRecordStore();

        s.restart();
        assertTrue(s.waitForText("Spiel A", 6000));
        assertTrue(s.inMenu());
    }

    /** On a first start the cursor starts on the language of the phone's locale. */
    @Test
    public void languageScreenPreselectsLocale() {
        Locale.setDefault(Locale.GERMAN);
        Suite s = Suite.start();
        assertTrue(s.waitForText("Deutsch", 6000));
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("Spiel A", 2000));
    }
}
