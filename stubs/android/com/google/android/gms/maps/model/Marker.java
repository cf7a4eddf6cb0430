// Stand-in for Google Play services Maps (not available on this host): a live handle on a kept marker;
// changes redraw the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import standin.MapCanvas;
import standin.Shape;

public final class Marker extends Shape {
    private LatLng position;
    private BitmapDescriptor icon;
    private String title, snippet;
    private float rotation;

    public Marker(MarkerOptions options) {
        super(true);
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    public void showInfoWindow() {
        if (map != null) map.show(this);
    }

    public void hideInfoWindow() {
        if (shown()) map.show(null);
    }

    public boolean isInfoWindowShown() {
        return shown();
    }

    @Override
    protected void draw(Canvas c, MapCanvas m) {
        // A null icon is drawn here as a small red dot, where Google Maps shows its default red
        // marker pin.
        bounds = m.icon(c, icon == null ? null : icon.get(m.getResources()), 0, position.latitude, position.longitude, rotation);
    }
}
