// Stand-in for Google Play services Maps (not available on this host): a live handle on a kept circle.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import standin.MapCanvas;
import standin.Shape;

public final class Circle extends Shape {
    private LatLng center;
    private double radius;
    /**
     * Fixed at construction; Google Maps' Circle can also change these later through setters.
     */
    private final int strokeColor, fillColor;
    private final float strokeWidth;

    public Circle(CircleOptions options) {
        super(false);
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        changed();
    }

    public void setRadius(double metres) {
        radius = metres;
        changed();
    }

    @Override
    protected void draw(Canvas c, MapCanvas m) {
        m.circle(c, center.latitude, center.longitude, radius, fillColor, strokeColor, strokeWidth);
    }
}
