// Stand-in for Google Play services base (not available on this host): a failure the user can resolve through
// the given activity intent (status 6, RESOLUTION_REQUIRED).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(Intent resolution) {
        super(6, "RESOLUTION_REQUIRED");
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // This starts a plain intent as an activity, where the library sends the Status's
        // PendingIntent through startIntentSenderForResult.
        activity.startActivityForResult(resolution, requestCode);
    }
}
