/*
 * Keeps one LocationManager, taken from the application context, behind a lazily built singleton.
 * It reads only the cached last-known fixes of the GPS and network providers and returns the more
 * recent one. Nothing is requested from the providers, so the result may be stale or null.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Last known position of this phone from the system's location providers. */
public class LocationHelper {

    private static LocationHelper instance;
    private final LocationManager manager;

    private LocationHelper(Context context) {
        // Only the manager is stored, taken through the application context, so the singleton
        // never holds the caller's context.
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) instance = new LocationHelper(context);
        return instance;
    }

    /** The newest fix of the GPS and network providers; null when there is none or no permission. */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // A strictly later timestamp wins, so on a tie the GPS fix, read first, is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return best;
    }
}
