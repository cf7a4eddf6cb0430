// Stand-in for the Neshan map SDK (not served here): a map view's control flags.
package org.neshan.mapsdk;

public class MapSettings {
    private boolean myLocationButton, mapRotation = true, zoomControls, markerClustering;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapRotationEnabled(boolean enabled) {
        mapRotation = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMarkerClusteringEnabled(boolean enabled) {
        markerClustering = enabled;
    }
}
