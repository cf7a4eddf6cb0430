// Stand-in for Google Play services fused location (not available on this host): result of a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
