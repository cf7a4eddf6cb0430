// Stand-in for Google Play services base (not available on this host): connection status codes.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
