// Stand-in for Google Play services Maps (not available on this host): keeps its shapes, camera, type, style
// and listeners, draws them on a plain view and calls the listeners as the map changes or is tapped.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import standin.MapCanvas;
import standin.Shape;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    final MapCanvas view;
    private final UiSettings uiSettings = new UiSettings();
    private boolean traffic, drawn;
    private String style;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChange;
    private OnCameraIdleListener cameraIdle;
    private OnCameraMoveListener cameraMove;
    private OnMapClickListener mapClick;
    private OnMapLoadedCallback mapLoaded;
    private OnMarkerClickListener markerClick;
    private OnMyLocationButtonClickListener myLocationButtonClick;
    private OnMyLocationChangeListener myLocationChange;

    GoogleMap(Context context) {
        view = new MapCanvas(context, null) {
            @Override
            protected void onDraw(Canvas c) {
                super.onDraw(c);
                drawn = true;
                loaded();
            }

            @Override
            protected void moved() {
                if (cameraMove != null) cameraMove.onCameraMove();
                if (cameraChange != null) cameraChange.onCameraChange(getCameraPosition());
                if (cameraIdle != null) cameraIdle.onCameraIdle();
            }

            @Override
            protected void tapped(Shape marker, double lat, double lng) {
                // A marker tap only opens the info window. The library's default also moves the
                // camera to centre the marker.
                if (marker == null) {
                    show(null);
                    if (mapClick != null) mapClick.onMapClick(new LatLng(lat, lng));
                } else if (markerClick == null || !markerClick.onMarkerClick((Marker) marker)) {
                    ((Marker) marker).showInfoWindow();
                }
            }

            @Override
            protected void located(Location location) {
                if (myLocationChange != null) myLocationChange.onMyLocationChange(location);
            }

            @Override
            protected View infoView(Shape shape) {
                Marker marker = (Marker) shape;
                View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
                if (v == null && infoWindowAdapter != null) v = infoWindowAdapter.getInfoContents(marker);
                if (v == null && marker.getTitle() != null) {
                    TextView text = new TextView(getContext());
                    text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                    text.setBackgroundColor(0xFFFFFFFF);
                    text.setTextColor(0xFF202020);
                    text.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
                    v = text;
                }
                return v;
            }
        };
    }

    private void loaded() {
        OnMapLoadedCallback callback = mapLoaded;
        if (drawn && callback != null) {
            mapLoaded = null;
            view.post(callback::onMapLoaded);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        view.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        view.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        view.add(circle);
        return circle;
    }

    public void clear() {
        view.clear(Shape.class);
    }

    public void moveCamera(CameraUpdate update) {
        update.apply.accept(view);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is dropped and the camera jumps at once.
        animateCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        // onFinish always follows the jump and onCancel is never called, since nothing animates
        // that could be cancelled.
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onFinish);
    }

    public CameraPosition getCameraPosition() {
        // Tilt and bearing are always reported as 0 here.
        return new CameraPosition(new LatLng(view.lat, view.lng), view.zoom, 0, 0);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean enabled) {
        // The flag is only stored; no traffic layer is drawn, unlike the library.
        traffic = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public boolean setMapStyle(MapStyleOptions options) {
        try {
            // Only the JSON syntax is checked. The text is kept but never read back in this class,
            // so drawing does not follow the style.
            new JSONArray(options.json);
            style = options.json;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setMapType(int type) {
        // Every type other than normal, including hybrid, shows the same satellite background,
        // where the library draws each type differently.
        view.background = type == MAP_TYPE_NORMAL ? MapCanvas.DAY : MapCanvas.SATELLITE;
        view.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        view.setMyLocationEnabled(enabled);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChange = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdle = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMove = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClick = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoaded = callback;
        loaded();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClick = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // This listener is stored but never called here, while the library calls it when the
        // my-location button is tapped.
        myLocationButtonClick = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChange = listener;
    }
}
