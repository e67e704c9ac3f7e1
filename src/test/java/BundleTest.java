import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The launcher's [section] reader: Menu relies on null for a missing section and on a throw for a missing file. */
public class BundleTest {

    @Test
    public void sectionsMissingSectionAndMissingFile() throws IOException {
        Bundle b = new Bundle("/lang.txt");
        assertArrayEquals(new String[] { "en,English", "de,Deutsch" }, b.getArray("lang"));
        assertNull(b.getArray("nothing"));
        try {
            new Bundle("/portal__xx.txt");
            fail();
        } catch (IOException e) {
        }
    }
}
