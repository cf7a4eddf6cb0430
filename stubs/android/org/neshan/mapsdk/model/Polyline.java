// Stand-in for the Neshan map SDK (not served here): a line of points in a style.
package org.neshan.mapsdk.model;

import android.graphics.Canvas;

import com.carto.styles.LineStyle;

import org.neshan.common.model.LatLng;

import java.util.ArrayList;

import standin.MapCanvas;
import standin.Shape;

public class Polyline extends Shape {
    private final ArrayList<LatLng> points;
    private final LineStyle style;

    public Polyline(ArrayList<LatLng> points, LineStyle style) {
        super(false);
        this.points = new ArrayList<>(points);
        this.style = style;
    }

    @Override
    protected void draw(Canvas c, MapCanvas m) {
        m.line(c, style.color.argb, style.width * m.dp, points, LatLng::getLatitude, LatLng::getLongitude);
    }
}
