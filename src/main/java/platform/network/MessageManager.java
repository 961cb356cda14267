package platform.network;

/** Hears what GameSocket gets from the SDK server. */
public interface MessageManager {
    /** A reply of a message type: its code and its data (a String, or the init message's values). */
    void receiveMessage(int type, int code, Object data);

    /** The connection to the SDK server closed. */
    void socketClosed();
}
