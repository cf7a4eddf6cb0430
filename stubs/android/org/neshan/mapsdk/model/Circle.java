// Stand-in for the Neshan map SDK (not served here): a circle of a radius in metres.
package org.neshan.mapsdk.model;

import android.graphics.Canvas;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;

import org.neshan.common.model.LatLng;

import standin.MapCanvas;
import standin.Shape;

public class Circle extends Shape {
    private final LatLng center;
    private final double radius;
    private final Color fill;
    private final LineStyle border;

    public Circle(LatLng center, double radiusMetres, Color fill, LineStyle border) {
        super(false);
        this.center = center;
        radius = radiusMetres;
        this.fill = fill;
        this.border = border;
    }

    @Override
    protected void draw(Canvas c, MapCanvas m) {
        m.circle(c, center.getLatitude(), center.getLongitude(), radius, fill.argb, border.color.argb, border.width * m.dp);
    }
}
