// Stand-in for the Neshan map SDK (not served here): a box of points.
package org.neshan.common.model;

public class LatLngBounds {
    public final LatLng southWest, northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }
}
