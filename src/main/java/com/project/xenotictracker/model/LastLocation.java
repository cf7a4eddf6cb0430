/*
 * Read-only track point. Coordinates, speed and course arrive as strings, and the two timestamps
 * are read from the created_at and updated_at keys through @SerializedName.
 */
package com.project.xenotictracker.model;

import com.google.gson.annotations.SerializedName;

/** One track point of a device; its id is the cursor sent back as lastLocationId. */
public class LastLocation {

    private Integer id;
    private String latitude;
    private String longitude;
    private String speed;
    private String gpsInformation;
    private String course;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * The id of the newest point received is the value that goes back as lastLocationId.
     */
    public Integer getId() { return id; }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    public String getSpeed() { return speed; }

    public String getGpsInformation() { return gpsInformation; }

    public String getCourse() { return course; }

    public String getCreatedAt() { return createdAt; }

    public String getUpdatedAt() { return updatedAt; }
}
