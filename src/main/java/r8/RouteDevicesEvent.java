/*
 * Immutable event holding a single device, a list and an action string. Receivers switch on the
 * action to decide whether device or devices applies.
 */
package r8;

import com.project.xenotictracker.model.DeviceInformation;

import java.util.List;

/** Devices handed to the routing screens: action "main" seeds the list, "drawer" adds, "remove" drops. */
public class RouteDevicesEvent {

    public final DeviceInformation device;
    public final List<DeviceInformation> devices;
    public final String action;

    public RouteDevicesEvent(DeviceInformation device, List<DeviceInformation> devices, String action) {
        this.device = device;
        this.devices = devices;
        this.action = action;
    }
}
