/*
 * Holds one alarm type with its id and display name; the id and name can only be read, while the
 * notification switch can also be changed through setSetting.
 */
package com.project.xenotictracker.model;

/** An alarm type of a device and its notification switch (1 = on). */
public class NotificationTypeModel {

    private Integer alarmId;
    private String alarm;
    private int setting;

    public Integer getAlarmId() { return alarmId; }

    public String getAlarm() { return alarm; }

    public int getSetting() { return setting; }

    public void setSetting(int setting) { this.setting = setting; }
}
