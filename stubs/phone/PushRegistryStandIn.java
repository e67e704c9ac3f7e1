// Stand-in for the phone's push registry: keeps the connections the suite registers (in the file
// push.txt of the sms.inbox folder, so they outlast a restart; in memory when no folder is set) and
// lists a connection as having input when a message waits for its port (see SmsNetwork).
package phone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushRegistryStandIn implements PushRegistryDelegate, Implementation {
    /** connection -> {midlet, filter} */
    private final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

    PushRegistryStandIn() {
        File file = file();
        if (file != null && file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t", -1);
                    if (f.length == 3) {
                        entries.put(f[0], new String[] { f[1], f[2] });
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static File file() {
        File inbox = SmsNetwork.inbox();
        return inbox == null ? null : new File(inbox, "push.txt");
    }

    private void save() throws IOException {
        File file = file();
        if (file != null) {
            List<String> lines = new ArrayList<String>();
            for (Iterator<Map.Entry<String, String[]>> it = entries.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String[]> e = it.next();
                lines.add(e.getKey() + "\t" + e.getValue()[0] + "\t" + e.getValue()[1]);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        }
    }

    /**
     * Unlike MIDP's PushRegistry, which rejects a malformed connection string with
     * IllegalArgumentException, this accepts any string and checks neither the MIDlet nor the
     * filter; registering a connection again replaces its entry.
     */
    public synchronized void registerConnection(String connection, String midlet, String filter) throws IOException {
        entries.put(connection, new String[] { midlet, filter });
        save();
    }

    public synchronized boolean unregisterConnection(String connection) {
        boolean had = null != entries.remove(connection);
        try {
            save();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return had;
    }

    public synchronized String[] listConnections(boolean available) {
        List<String> list = new ArrayList<String>();
        for (String connection : entries.keySet()) {
            if (!available || null != SmsNetwork.waiting(SmsNetwork.port(connection))) {
                list.add(connection);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public synchronized String getMIDlet(String connection) {
        String[] e = entries.get(connection);
        return e == null ? null : e[0];
    }

    public synchronized String getFilter(String connection) {
        String[] e = entries.get(connection);
        return e == null ? null : e[1];
    }

    /**
     * MIDP allows ConnectionNotFoundException only where alarm launch is unsupported; here it is
     * thrown on every call, so no alarm is ever set.
     */
    public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException("no alarms in this stand-in");
    }
}
