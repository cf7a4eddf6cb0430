package event;

/** Posted when a device has been registered. */
public class ConnectionEvent {

    public final boolean connected;

    public ConnectionEvent(boolean connected) {
        this.connected = connected;
    }
}
