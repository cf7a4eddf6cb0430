// Stand-in for Google Play services Maps (not available on this host): what a new line shows.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /**
     * The flag is ignored, so lines are always drawn straight on the projection, where Google Maps
     * draws geodesic segments along great circles.
     */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
