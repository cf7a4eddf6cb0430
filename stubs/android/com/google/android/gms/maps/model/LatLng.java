// Stand-in for Google Play services Maps (not available on this host): a point, latitude clamped to [-90, 90]
// and longitude wrapped to [-180, 180).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;

    /**
     * No equals or hashCode is defined, so two points with the same coordinates are unequal here,
     * unlike the library.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
