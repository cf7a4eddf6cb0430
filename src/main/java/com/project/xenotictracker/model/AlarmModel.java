/*
 * Read-only holder of one device's alarms; total is kept apart from the list's size, because the
 * list carries only the newest alarms.
 */
package com.project.xenotictracker.model;

import java.util.List;

/** One device's entry in the getDeviceAlarms reply: its newest alarms and its total count. */
public class AlarmModel {

    private List<Alarm> alarm;
    private int total;
    private Integer deviceId;

    public List<Alarm> getAlarm() { return alarm; }

    public int getTotal() { return total; }

    public Integer getDeviceId() { return deviceId; }
}
