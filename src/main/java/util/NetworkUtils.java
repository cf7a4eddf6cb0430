/*
 * Stateless static helpers for connectivity and VPN checks, a prompt to the location settings,
 * keyboard hiding, and reading and writing server and replay dates. They also give a Jalali
 * display with Persian digits, haversine distance, input validation and a store link. No method
 * keeps state between calls, and each date method builds its own formatter.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import network.ResponseErrorHandler;

/** Connectivity, location-settings, keyboard, date and validation helpers. */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        // Connected means a default network exists and reports isConnected; it does not prove the
        // internet is reachable.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the default network's transports are checked, and null capabilities count as no
        // VPN.
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** Opens the location settings when neither GPS nor network location is on. */
    public static void checkLocationEnabled(Activity activity) {
        if (activity == null) return;
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The settings screen opens only when both providers are off; either one alone is enough
        // to skip it.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) return;
        // Without an explicit view, the focused view supplies the window token; if nothing has
        // focus, nothing is hidden.
        if (view == null) view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Server date text, ISO-8601 in UTC ("2025-02-24T17:52:20.000000Z") or local "yyyy-MM-dd[ HH:mm:ss]"; null if unreadable. */
    public static Date parseDate(String text) {
        if (text == null) return null;
        // Drops the first fractional-seconds part and the T separator, so
        // "2025-02-24T17:52:20.000000Z" becomes "2025-02-24 17:52:20Z".
        String t = text.trim().replaceFirst("\\.\\d+", "").replace('T', ' ');
        boolean utc = t.endsWith("Z");
        // The trailing Z is cut off so the pattern can match, and the flag set above then selects
        // UTC.
        if (utc) t = t.substring(0, t.length() - 1);
        // More than 10 characters means a time part is present; "2025-02-24" has exactly 10 and is
        // parsed with the date-only pattern as midnight, in local time unless it ended in Z.
        SimpleDateFormat format = new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects impossible fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        try {
            return format.parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(long millis) {
        // Formats in the device's default time zone, using a new formatter on each call.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(millis));
    }

    /** Jalali date and time with Persian digits. */
    public static String formatPersianDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar months are 0-based, hence the +1 before conversion; all parts come from the
        // default time zone.
        String date = new DateConverter(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).getFormattedDate();
        // The time comes from the same instant and is appended after the Jalali date, for example
        // "1403/07/01 14:05", before every digit is replaced.
        return ResponseErrorHandler.toPersianDigits(date + new SimpleDateFormat(" HH:mm", Locale.US).format(c.getTime()));
    }

    /** Great-circle distance in km. */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine on a sphere of radius 6371 km: a is the squared half-chord and 2·atan2 gives
        // the central angle. Points one degree of latitude apart give about 111.2 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Minutes from one replay "englishDate" ("yyyy-M-d HH:mm:ss") to the next; 0 if either is unreadable. */
    public static long timeBetween(String from, String to) {
        // The single-letter M and d accept both "2024-3-5" and zero-padded values.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);
        try {
            // Integer division truncates toward zero: 90 seconds apart gives 1, and a "to" earlier
            // than "from" gives a negative count.
            return (format.parse(to).getTime() - format.parse(from).getTime()) / 60000;
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static boolean isPlayServicesOutdated(Context context) {
        // Any result other than SUCCESS returns true, so missing, disabled or invalid Play
        // services count as well as an outdated one.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
    }

    public static boolean isValidEmail(String email) {
        // Null is invalid, and matches() requires the whole string to fit the platform e-mail
        // pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** An Iranian mobile number: 11 digits starting with 0. */
    public static boolean isValidMobileNumber(String number) {
        // For example, "09121234567" passes, while "+989121234567" and ten-digit numbers fail.
        return number != null && number.matches("^0\\d{10}$");
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Opens this app's store page, or its web page when no store app is installed. */
    public static void openStore(Activity activity) {
        // The same details?id= path is used for both the market: scheme and the web address.
        String id = "details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + id)));
        }
    }
}
