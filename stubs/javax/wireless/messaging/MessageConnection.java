// Stand-in for the phone's javax.wireless.messaging API (WMA), which no registry serves:
// only the members the game calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message receive() throws IOException;
}
