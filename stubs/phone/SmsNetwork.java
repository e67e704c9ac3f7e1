// Stand-in for the phone's SMS network and push registry (the competition's server is not rebuilt).
// Plugged into MicroEmulator through its own extension point: --impl phone.SmsNetwork puts
// PushRegistryStandIn in place of the emulator's push registry and serves Connector.open("sms://:<port>").
// Waiting messages are files in the folder that the system property sms.inbox names: a file
// "<port>.<anything>" (e.g. 51233.txt) is one message for that port, its bytes the payload.
package phone;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, new PushRegistryStandIn());
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(port(name));
    }

    static String port(String connection) {
        return connection.substring(connection.lastIndexOf(':') + 1);
    }

    static File inbox() {
        String folder = System.getProperty("sms.inbox");
        return folder == null ? null : new File(folder);
    }

    /** The oldest waiting message for the port (names sort in arrival order), or null. */
    static File waiting(String port) {
        File inbox = inbox();
        String[] names = inbox == null ? null : inbox.list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(port + ".")) {
                return new File(inbox, names[i]);
            }
        }
        return null;
    }
}
