// Stand-in for the Neshan map SDK (not served here): a plain map view that keeps its markers, lines,
// circles, camera, style and flags, draws them in Web Mercator and calls its listeners. Durations are not animated.
package org.neshan.mapsdk;

import android.content.Context;
import android.util.AttributeSet;

import com.carto.core.ScreenBounds;

import org.neshan.common.model.LatLng;
import org.neshan.common.model.LatLngBounds;
import org.neshan.mapsdk.model.Circle;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import standin.MapCanvas;
import standin.Shape;

public class MapView extends MapCanvas {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        void OnMarkerClicked(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final MapSettings settings = new MapSettings();
    private boolean traffic;
    private OnMapClickListener mapClick;
    private OnMarkerClickListener markerClick;
    private OnCameraIdleListener cameraIdle;
    private OnCameraMoveListener cameraMove;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapSettings getSettings() {
        return settings;
    }

    /** 1 = day, 2 = night, 4 = satellite. */
    public void setMapStyle(int style) {
        background = style == 2 ? NIGHT : style == 4 ? SATELLITE : DAY;
        invalidate();
    }

    public void addMarker(Marker marker) {
        add(marker);
    }

    public void removeMarker(Marker marker) {
        remove(marker);
    }

    public void clearMarkers() {
        clear(Marker.class);
    }

    public void addPolyline(Polyline polyline) {
        add(polyline);
    }

    public void removePolyline(Polyline polyline) {
        remove(polyline);
    }

    public void addCircle(Circle circle) {
        add(circle);
    }

    public void removeCircle(Circle circle) {
        remove(circle);
    }

    public void moveCamera(LatLng target, float durationSeconds) {
        move(target.getLatitude(), target.getLongitude(), zoom);
    }

    public void setZoom(float zoom, float durationSeconds) {
        move(lat, lng, zoom);
    }

    public float getZoom() {
        return zoom;
    }

    public LatLng getCameraTargetPosition() {
        return new LatLng(lat, lng);
    }

    public void moveToCameraBounds(LatLngBounds bounds, ScreenBounds screen, boolean integerZoom, float durationSeconds) {
        LatLng sw = bounds.southWest, ne = bounds.northEast;
        float z = fit(sw.getLatitude(), sw.getLongitude(), ne.getLatitude(), ne.getLongitude(),
                screen.max.x - screen.min.x, screen.max.y - screen.min.y);
        move((sw.getLatitude() + ne.getLatitude()) / 2, (sw.getLongitude() + ne.getLongitude()) / 2,
                integerZoom ? (float) Math.floor(z) : z);
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean enabled) {
        // The flag is only kept and no traffic layer is drawn, where the SDK overlays live
        // traffic.
        traffic = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClick = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdle = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMove = listener;
    }

    @Override
    protected void moved() {
        if (cameraMove != null) cameraMove.onCameraMove();
        // Idle is reported right after every move, even after each drag step, where a map SDK
        // reports idle only once the camera stops.
        if (cameraIdle != null) cameraIdle.onCameraIdle();
    }

    @Override
    protected void tapped(Shape marker, double lat, double lng) {
        if (marker != null) {
            if (markerClick != null) markerClick.OnMarkerClicked((Marker) marker);
        } else if (mapClick != null) {
            mapClick.onMapClick(new LatLng(lat, lng));
        }
    }
}
