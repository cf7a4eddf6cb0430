// Stand-in for Google Play services fused location (not available on this host): receives location results.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * There is no onLocationAvailability here, which the library's callback also offers.
     */
    public void onLocationResult(LocationResult result) {
    }
}
