// Stand-in for the Neshan map SDK (not served here): a point.
package org.neshan.common.model;

public class LatLng {
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng{" + latitude + ", " + longitude + "}";
    }
}
