// Stand-in for Google Play services base (not available on this host): the stand-ins in stubs/ are the services
// present, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // No device check is made, unlike the library, which reports services that are missing or
        // out of date.
        return ConnectionResult.SUCCESS;
    }
}
