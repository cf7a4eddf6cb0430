package r8;

/** A device has been added. */
public class DeviceAddedEvent {
}
