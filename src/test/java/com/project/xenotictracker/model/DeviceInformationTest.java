/*
 * Stores devices through DeviceInformation's static helpers on the Robolectric application context
 * and reads them back through its filtered queries: all devices, online, offline, selected, and
 * lookup by IMEI.
 */
package com.project.xenotictracker.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Devices stored through the app's DatabaseHelper come back by state and selection. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    /**
     * Every constructor argument is fixed except the key, the name and the connected flag; the
     * sixth argument is "35" plus the key, so key 7 gives "357" and each device differs there too.
     */
    private static DeviceInformation device(int pkId, String name, int connected) {
        return new DeviceInformation(pkId, 1, name, "GT06", "car", "35" + pkId, "09120000000", "", "", "", "",
                "ff2196f3", "2027-01-01", "", "", connected, 0, "35.7", "51.4", false, "0", "", "", "", "", false,
                "GT06", "0");
    }

    @Test
    public void storedDevicesAreReadBackByStateAndSelection() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInformation.insert(context, device(7, "Car", 1));
        DeviceInformation.insert(context, device(8, "Bus", 0));
        // Only device 8 is flagged selected, so the selected query is expected to return it at the
        // head.
        DeviceInformation.updateSelected(context, true, 8);

        assertEquals(2, DeviceInformation.getAll(context).size());
        // Car was built with connected 1 and Bus with 0, so the online and offline queries each
        // see one of them first.
        assertEquals("Car", DeviceInformation.getAllOnlineDevice(context).get(0).getDeviceName());
        assertEquals("Bus", DeviceInformation.getAllOfflineDevice(context).get(0).getDeviceName());
        assertEquals(8, DeviceInformation.getAllSelectedDevice(context).get(0).getPkId());

        DeviceInformation tracker = device(9, "Van", 0);
        // The IMEI is replaced after construction, so the serial-number lookup has to match the
        // full string as set.
        tracker.setDeviceImei("035209000012345"); // a real fifteen-digit IMEI, leading zero kept
        DeviceInformation.insert(context, tracker);
        assertEquals("Van", DeviceInformation.getDeviceWithSerialNumber(context, "035209000012345").getDeviceName());
    }
}
