/*
 * The newest point in getLocation() carries the id to send back as lastLocationId for this
 * deviceId.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** One device's entry in the userDeviceTracks reply: its new points, oldest first. */
public class GetLocationResponse {

    private int deviceId;
    private List<LastLocation> location;

    public int getDeviceId() { return deviceId; }

    public List<LastLocation> getLocation() { return location; }
}
