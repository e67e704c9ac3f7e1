// Stand-in for the phone's SMS network: a server connection "sms://:<port>" that hands out the
// messages waiting for its port in the sms.inbox folder (see SmsNetwork) as binary messages.
package phone;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

class SmsConnection implements MessageConnection {
    private final String port;
    private volatile boolean closed;

    SmsConnection(String port) {
        this.port = port;
    }

    /** Blocks until a message waits for the port; the message is taken out of the folder. */
    public Message receive() throws IOException {
        File file;
        while (null == (file = SmsNetwork.waiting(port))) {
            if (closed) {
                throw new InterruptedIOException("connection closed");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        final byte[] payload = Files.readAllBytes(file.toPath());
        file.delete();
        return new BinaryMessage() {
            public byte[] getPayloadData() {
                return payload;
            }
        };
    }

    public void close() {
        closed = true;
    }
}
