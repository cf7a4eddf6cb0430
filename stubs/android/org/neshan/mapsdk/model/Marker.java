// Stand-in for the Neshan map SDK (not served here): a marker; changes redraw the map holding it.
package org.neshan.mapsdk.model;

import android.graphics.Canvas;

import com.carto.styles.MarkerStyle;

import org.neshan.common.model.LatLng;

import standin.MapCanvas;
import standin.Shape;

public class Marker extends Shape {
    private LatLng latLng;
    private MarkerStyle style;
    private String title, description;

    public Marker(LatLng latLng, MarkerStyle style) {
        super(true);
        this.latLng = latLng;
        this.style = style;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        changed();
    }

    public void setStyle(MarkerStyle style) {
        this.style = style;
        changed();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected void draw(Canvas c, MapCanvas m) {
        bounds = m.icon(c, style.bitmap, style.size * m.dp, latLng.getLatitude(), latLng.getLongitude(), 0);
    }
}
