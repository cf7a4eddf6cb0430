// Stand-in for Google Play services base (not available on this host): thrown when the services are missing.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
