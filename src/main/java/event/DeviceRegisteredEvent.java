/*
 * Immutable event carrying one flag that receivers read as the registration outcome.
 */
package event;

/** Posted when a device has been registered. */
public class DeviceRegisteredEvent {

    public final boolean registered;

    public DeviceRegisteredEvent(boolean registered) {
        this.registered = registered;
    }
}
