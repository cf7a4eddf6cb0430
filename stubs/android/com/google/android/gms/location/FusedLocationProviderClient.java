// Stand-in for Google Play services fused location (not available on this host): hands requests on to
// android.location.LocationManager, one listener per callback.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(List.of(location)));
        listeners.put(callback, listener);
        LocationManager manager = context.getSystemService(LocationManager.class);
        // Only the interval reaches LocationManager. The request's fastest interval is never read,
        // whereas the fused provider may deliver updates as often as that.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, looper);
        if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0, listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) context.getSystemService(LocationManager.class).removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
