// Stand-in for Google Play services Maps (not available on this host): the map's control flags.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These flags are only stored and nothing reads them, so controls and gestures stay as they
     * are, unlike the library.
     */
    private boolean mapToolbar = true, myLocationButton = true, rotateGestures = true, zoomControls, zoomGestures = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
