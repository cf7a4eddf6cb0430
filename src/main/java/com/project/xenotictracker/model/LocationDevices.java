/*
 * Immutable pair fixed in the constructor: a device and the id of the last track point already
 * received for it.
 */
package com.project.xenotictracker.model;

/** Polling cursor of a device, sent as JSON in the "data" field of userDeviceTracks. */
public class LocationDevices {

    private Integer deviceId;
    private Integer lastLocationId;

    public LocationDevices(Integer deviceId, Integer lastLocationId) {
        this.deviceId = deviceId;
        this.lastLocationId = lastLocationId;
    }

    public Integer getDeviceId() { return deviceId; }

    public Integer getLastLocationId() { return lastLocationId; }
}
