// Stand-in for Google Play services Maps (not available on this host): camera changes; bounds are fitted in
// Web Mercator into the map's size (or the given one) less the padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(m -> m.move(target.latitude, target.longitude, m.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(m -> m.move(target.latitude, target.longitude, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, 0, 0, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(m -> {
            LatLng c = bounds.getCenter(), sw = bounds.southwest, ne = bounds.northeast;
            m.move(c.latitude, c.longitude, m.fit(sw.latitude, sw.longitude, ne.latitude, ne.longitude,
                    (width > 0 ? width : m.getWidth()) - 2 * padding, (height > 0 ? height : m.getHeight()) - 2 * padding));
        });
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(m -> m.move(m.lat, m.lng, m.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(m -> m.move(m.lat, m.lng, m.zoom - 1));
    }
}
