// Stand-in for Google Play services Maps (not available on this host): a live handle on a kept line.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import standin.MapCanvas;
import standin.Shape;

public final class Polyline extends Shape {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options) {
        super(false);
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    @Override
    protected void draw(Canvas c, MapCanvas m) {
        m.line(c, color, width, points, p -> p.latitude, p -> p.longitude);
    }
}
