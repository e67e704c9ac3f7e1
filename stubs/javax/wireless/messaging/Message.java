// Stand-in for the phone's javax.wireless.messaging API (WMA), which no registry serves:
// only the members the game calls.
package javax.wireless.messaging;

public interface Message {
}
