/*
 * Event with one constructor per kind of message. Each constructor sets only its own fields and
 * leaves the others null, so receivers tell the kinds apart by which field is non-null.
 */
package event;

import com.project.xenotictracker.model.DeviceInformation;

import java.util.List;

/** A device-row action (tag "setting", "replay", "control", "safe"), a new selection, or a picked date. */
public class DeviceEvent {

    public final DeviceInformation device;
    public final List<DeviceInformation> devices;
    public final String tag;
    public final String date;

    /**
     * Row action: the device and one of the action tags. devices and date stay null.
     */
    public DeviceEvent(DeviceInformation device, String tag) {
        this.device = device;
        this.devices = null;
        this.tag = tag;
        this.date = null;
    }

    /**
     * Selection change: the focused device and the whole selected list. tag stays null.
     */
    public DeviceEvent(DeviceInformation device, List<DeviceInformation> devices) {
        this.device = device;
        this.devices = devices;
        this.tag = null;
        this.date = null;
    }

    public DeviceEvent(String date) {
        this.device = null;
        this.devices = null;
        this.tag = null;
        this.date = date;
    }
}
