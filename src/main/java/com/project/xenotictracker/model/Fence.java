/*
 * A circular zone with string coordinates and wrapper fields that can be null when a reply omits
 * them. It is Serializable, so a whole zone can travel as an Intent or Bundle extra.
 */
package com.project.xenotictracker.model;

import java.io.Serializable;

/** A safe zone: a circle (radius in metres) that alarms when the device is IN or OUT of it. */
public class Fence implements Serializable {

    private Integer id;
    private String latitude;
    private String longitude;
    private Integer radius;
    private Integer alarmType;
    private String mode;
    private String fenceName;
    private int active;

    public Integer getId() { return id; }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    public Integer getRadius() { return radius; }

    public Integer getAlarmType() { return alarmType; }

    public String getMode() { return mode; }

    public String getFenceName() { return fenceName; }

    /**
     * active is a primitive, so a missing value reads as 0.
     */
    public int getActive() { return active; }
}
