/*
 * Pairs a device id with its alarms; the constructor keeps the given list reference as is, without
 * copying.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** A device id with its alarms, as gathered before the alarm request. */
public class AlarmViewModel {

    private Integer deviceId;
    private List<Alarm> alarms;

    public AlarmViewModel(Integer deviceId, List<Alarm> alarms) {
        this.deviceId = deviceId;
        this.alarms = alarms;
    }
}
