/*
 * Pairs a device id with its list of zones, both returned as stored.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** One device's entry in the deviceFences reply. */
public class FenceModel {

    private Integer deviceId;
    private List<Fence> fence;

    public Integer getDeviceId() { return deviceId; }

    public List<Fence> getFence() { return fence; }
}
