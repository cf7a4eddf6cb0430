// Stand-in for Google Play services fused location (not available on this host): answers from the
// LocationManager's provider states; a missing provider is resolved in the system location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    public SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        boolean gps = false;
        for (LocationRequest r : request.requests) gps |= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        // This is decided on the spot from provider states, so the task is already complete, where
        // Play services checks asynchronously.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !gps && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ResolvableApiException(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
