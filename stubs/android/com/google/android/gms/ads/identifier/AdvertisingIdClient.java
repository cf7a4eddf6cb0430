// Stand-in for the Google Play services advertising id (an ad service, not rebuilt): answers that no id is
// available.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            // This is always null here; the Play services client returns the device's advertising
            // id.
            return null;
        }
    }
}
