package r8;

/** A device has been removed. */
public class DeviceRemovedEvent {
}
