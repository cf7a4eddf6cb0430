// Stand-in for the Google Play services SMS retriever (not available on this host): entry point.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
