/*
 * Read-only point of a replay track. The primitive id and coordinates read 0 when unset, and each
 * point carries two separate date strings.
 */
package com.project.xenotictracker.model;

/** A point of the devicePlayBack reply; its id is sent back as lastLocationId. */
public class ReplayModel {

    private int id;
    private double latitude;
    private double longitude;
    /**
     * Boxed, unlike the coordinates, so a point without a speed reads null rather than 0.
     */
    private Integer speed;
    private String englishDate;
    private String persianDate;

    public int getId() { return id; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public Integer getSpeed() { return speed; }

    public String getEnglishDate() { return englishDate; }

    public String getPersianDate() { return persianDate; }
}
