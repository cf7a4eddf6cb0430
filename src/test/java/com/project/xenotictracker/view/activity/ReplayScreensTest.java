/*
 * Robolectric tests of route replay, each run on ReplayActivity and ReplayNeshanActivity with the
 * language set to "fa" and to "en". Under "fa" the screens show Persian date and time dialogs,
 * which date() and time() find by fragment tag and operate through their views; otherwise they
 * drive the system DatePickerDialog and TimePickerDialog. open() must come first: it signs in,
 * stores a device with fixes at known minutes and speeds on the server, pauses frames, and sets
 * the fields a and map that everything else reads. request() works out the average speed and
 * distance the screen should show and waits for them. Time moves only through clock(), and the
 * map's markers and line are read by reflection from MapCanvas.
 */
package com.project.xenotictracker.view.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.project.xenotictracker.model.DeviceInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import persian.PersianCalendar;
import com.project.xenotictracker.R;
import standin.MapCanvas;
import testsupport.Backend;
import util.AppSettings;
import util.NetworkUtils;

/**
 * Replay jobs J50-J54 on both screens, with the Persian ("fa") and the system pickers, against the back-end stand-in
 * (fixes yesterday from 12:00, one a minute, with a 9-minute stop after the third) and the map stand-ins.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReplayScreensTest {

    /**
     * Four runs: each replay class with each language, named by class and language.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{ReplayActivity.class, "fa"}, {ReplayActivity.class, "en"},
                {ReplayNeshanActivity.class, "fa"}, {ReplayNeshanActivity.class, "en"}});
    }

    /**
     * The milliseconds of clock given after opening a screen, tapping a label or confirming a
     * picker, so the posted work and the next frame run before the test goes on.
     */
    private static final int FRAME = 20;
    private final Class<? extends Activity> screen;
    private final String lang;
    private final boolean google;
    /** Google's moving marker stands one point behind the progress bar, Neshan's on it. */
    private final int off;
    private Activity a;
    private MapCanvas map;
    /**
     * The colour the device is opened with. A test may set it before calling open().
     */
    private String color = "ff2196f3";

    public ReplayScreensTest(Class<? extends Activity> screen, String lang) {
        this.screen = screen;
        this.lang = lang;
        // Only ReplayActivity counts as the Google screen; ReplayNeshanActivity takes the other
        // branch everywhere.
        google = screen == ReplayActivity.class;
        off = google ? 1 : 0;
    }

    @Test
    public void opensOnTheDevice() throws Exception {
        color = "f"; // too short even for the fallback that drops two characters
        open(10, 20);
        assertEquals(String.format(a.getString(R.string.device_names), "Car1"), text(R.id.nameDevice));
        // The map centres on the device's stored position (35.6, 51.3), not on its fixes, which
        // start at 35.70, 51.40.
        assertEquals(35.6, map.lat, 1e-9);
        assertEquals(51.3, map.lng, 1e-9);
    }

    @Test
    public void picksRangeRefusingEndBeforeStartAndTooLongSpans() throws Exception {
        open(10, 20);
        a.findViewById(R.id.startDate).performClick();
        if (!lang.equals("fa")) // the system picker reaches back no further than the (31-day) months allowed
            assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate()
                    > midnight(-1 - 31 * AppSettings.getPlayBackMonthCount(a)));
        // Label 0 means no tap: the start picker opened above is still showing, so this only picks
        // today at 10:00.
        pick(0, 0, 10, 0);
        // The label writes the hour and the minute as plain numbers, so 10:00 shows as "10:0:00".
        assertTrue(text(R.id.startDate).endsWith("-10:0:00"));
        // An end of today 9:00 falls before the 10:00 start. The screen refuses it with a toast
        // and puts the end label back.
        pick(R.id.endDate, 0, 9, 0);
        assertEquals(a.getString(R.string.end_tim_must), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.end_date), text(R.id.endDate));
        date(0); // the end picker is open again
        time(11, 30);
        assertTrue(text(R.id.endDate).endsWith("-11:30:00"));

        // The start is now ten days ago at 0:00.
        pick(R.id.startDate, -10, 0, 0);
        int toasts = ShadowToast.shownToastCount();
        pick(R.id.endDate, 0, -1, -1); // 10 days, over the 7 of playBackMaxWeek: refused, no time picker
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.end_date), text(R.id.endDate));
        // An end three days ago is seven days after the start, so the date is taken and the time
        // picker follows.
        pick(0, -3, 23, 59); // within the span now
        assertTrue(text(R.id.endDate).endsWith("-23:59:00"));
    }

    @Test
    public void loadsRouteMarkersAndStats() throws Exception {
        // With five fixes, the stats cover the first four speeds: (10+20+30+40)/4 gives an average
        // of 25.00.
        load(10, 20, 30, 40, 50); // waits for the average speed and distance
        List<String> markers = markers();
        // The start marker sits on fix 0 and the stop marker on fix 2, the one before the 9-minute
        // gap. Fix 1 has no marker of its own.
        assertTrue(markers.contains(fix(0)) && markers.contains(fix(2)) && !markers.contains(fix(1)));
        assertEquals(google, markers.contains(fix(4))); // the finish marker: Google only
        assertEquals(fix(0), mover());
        // The new range starts yesterday at 12:05, so only fixes 3 and 4 (12:11 and 12:12) are
        // loaded. The stats then use speed 40 alone: one speed, averaged over 5-1-3 = 1, gives
        // 40.00.
        request(12, 5, 3, 10, 20, 30, 40, 50); // a second tap loads the new range afresh: the fixes from 12:11
        assertEquals(fix(3), mover());
        // The markers from the first load are gone, so the second load replaced the route rather
        // than adding to it.
        assertTrue(!markers().contains(fix(0)));
    }

    @Test
    public void playsFasterPausesSeeksAndReplays() throws Exception {
        load(10, 20, 30, 40, 50, 60, 70, 80, 90);
        SeekBar progress = a.findViewById(R.id.seekBar_move);
        SeekBar speed = a.findViewById(R.id.seekBar);
        drag(speed, speed.getMax()); // fastest
        clock(google ? 2700 : 320); // auto play; the normal speed takes one step in that time
        int at = progress.getProgress();
        assertTrue(at >= 2);
        // The moving marker and the drawn line both end at the same fix, and the line holds every
        // fix from 0 up to it.
        assertEquals(fix(at - off), mover());
        assertEquals(fixes(at - off), line());

        // The stop button pauses, and its label changes to the continue text, whose resource name
        // differs between the two screens.
        a.findViewById(R.id.stop).performClick();
        assertEquals(a.getString(google ? R.string.continues : R.string.Continues), text(R.id.stop));
        clock(3000);
        // The progress does not move during three seconds of paused clock.
        assertEquals(at, progress.getProgress());
        a.findViewById(R.id.stop).performClick();
        clock(70);
        assertTrue(progress.getProgress() > at);

        drag(progress, 5);
        // A drag moves the marker and cuts the line straight to the dragged point, whatever had
        // been played before.
        assertEquals(fix(5 - off), mover());
        assertEquals(fixes(5 - off), line());
        if (google) a.findViewById(R.id.stop).performClick(); // Google stays paused after a drag
        clock(3000);
        // At the fastest speed, three seconds reach the last fix, and the button then offers a
        // replay.
        assertEquals(a.getString(R.string.replay), text(R.id.stop));
        a.findViewById(R.id.stop).performClick();
        clock(google ? 2300 : 70);
        // A replay starts over from the beginning, so after a short run the progress is small
        // again but at least 1.
        assertTrue(progress.getProgress() >= 1);
        assertEquals(fix(progress.getProgress() - off), mover());
    }

    @Test
    public void fabsChangeLayerStyleZoomAndShowMyLocation() throws Exception {
        open(10, 20);
        a.findViewById(R.id.btn_changeType).performClick();
        // btn_changeType switches between satellite and day, one step per tap.
        assertEquals(MapCanvas.SATELLITE, map.background);
        a.findViewById(R.id.btn_changeType).performClick();
        assertEquals(MapCanvas.DAY, map.background);
        a.findViewById(R.id.btn_swStyle).performClick();
        if (!google) assertEquals(MapCanvas.NIGHT, map.background); // Google's two styles are alike here
        float zoom = map.zoom;
        a.findViewById(R.id.btn_zoom_in).performClick();
        // Each zoom button changes the map's zoom by exactly one level.
        assertEquals(zoom + 1, map.zoom, 1e-3);
        a.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(zoom, map.zoom, 1e-3);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.8);
        here.setLongitude(51.5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // One second of clock lets the simulated GPS fix reach the screen before the tap.
        clock(1000);
        a.findViewById(R.id.btn_location_me).performClick();
        assertEquals(35.8, map.lat, 1e-9);
        assertEquals(51.5, map.lng, 1e-9);
    }

    @Test
    public void fewerThanTwoPointsIsNoRoute() throws Exception {
        // A single fix cannot form a route: the screen shows its path_playback message and draws
        // no markers.
        open(10);
        pick(R.id.startDate, -1, 0, 0);
        pick(R.id.endDate, 0, 23, 59);
        a.findViewById(R.id.directionBtn).performClick();
        until(() -> a.getString(R.string.path_playback).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, markers().size());
    }

    @After
    public void close() {
        // Finishes the screen, so its work does not run on into the next test.
        if (a != null) a.finish();
    }

    /** Signs in, adds a car with a fix a minute yesterday from 12:00 at these speeds, and opens the screen on it. */
    private void open(int... speeds) throws Exception {
        ShadowChoreographer.setPaused(true); // frames wait for the clock: only clock() moves a replay
        Context c = RuntimeEnvironment.getApplication();
        Backend.signIn(c);
        // The language is stored before the screen is built, so the screen shows the matching
        // pickers.
        AppSettings.setLanguage(c, lang);
        shadowOf((Application) c).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        String imei = String.valueOf(System.nanoTime());
        String reply = (String) ApiClient.getInstance().addDevice(AppSettings.getUserId(c), "Car1", "car", imei,
                "09120000000", "ff2196f3", "12A345", "Ali", "", "").execute().body();
        Backend.call("/test/credit", "imei", imei, "until", "2099-01-01");
        // Noon yesterday in local time.
        long noon = midnight(-1) + 12 * 3600000L;
        for (int i = 0; i < speeds.length; i++)
            Backend.call("/test/fix", "imei", imei, "latitude", "" + lat(i), "longitude", "" + lng(i), "speed", "" + speeds[i],
                    "time", Instant.ofEpochMilli(noon + (i > 2 ? i + 8 : i) * 60000L).toString());
        // The device reaches the screen as the "item" extra, built here with the server's id. Its
        // stored position is deliberately away from the fixes.
        DeviceInformation device = new DeviceInformation();
        device.setPkId(JsonParser.parseString(reply).getAsJsonObject().get("id").getAsInt());
        device.setDeviceName("Car1");
        device.setDeviceImei(imei);
        device.setDeviceType("car");
        device.setColor(color);
        device.setLat("35.6");
        device.setLng("51.3");
        a = Robolectric.buildActivity(screen, new Intent(c, screen).putExtra("item", device)).setup().get();
        clock(FRAME);
        // On ReplayActivity the map is the view of the fragment with id map; on
        // ReplayNeshanActivity it is the view with that id itself.
        map = (MapCanvas) (google ? ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map).getView()
                : a.findViewById(R.id.map));
    }

    /** Opens the screen, picks yesterday 0:00 to today 23:59 and loads the route. */
    private void load(int... speeds) throws Exception {
        open(speeds);
        request(0, 0, 0, speeds);
    }

    /** Picks yesterday from that time to today 23:59, taps the direction button and waits for the stats from fix first on. */
    private void request(int hour, int minute, int first, int... speeds) {
        pick(R.id.startDate, -1, hour, minute);
        pick(R.id.endDate, 0, 23, 59);
        a.findViewById(R.id.directionBtn).performClick();
        float sum = 0;
        // The average leaves out the last fix's speed: it covers speeds[first] through
        // speeds[length-2], divided by their count, length-1-first.
        for (int i = first; i < speeds.length - 1; i++) sum += speeds[i];
        double km = 0;
        // The distance adds the legs between each pair of consecutive fixes, from fix first to the
        // last one, using the app's own NetworkUtils.distanceBetween.
        for (int i = first; i < speeds.length - 1; i++) km += NetworkUtils.distanceBetween(lat(i), lng(i), lat(i + 1), lng(i + 1));
        String speed = String.format(a.getString(R.string.average_speed), String.format("%.2f", sum / (speeds.length - 1 - first)));
        String distance = String.format(a.getString(R.string.distanceskm), String.format("%.2f", km));
        until(() -> speed.equals(text(R.id.speed)) && distance.equals(text(R.id.distance)));
    }

    /** Taps the label (none for 0), then picks that day (from today) and time (none for -1) in the open pickers. */
    private void pick(int label, int day, int hour, int minute) {
        if (label != 0) a.findViewById(label).performClick();
        // Gives the opened picker a frame to appear before it is read.
        clock(FRAME);
        date(day);
        // A negative hour stops after the date. This is used where the date itself is expected to
        // be refused, so no time picker opens.
        if (hour >= 0) time(hour, minute);
    }

    private void date(int day) {
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(midnight(day));
        if (lang.equals("fa")) {
            // The Persian date dialog is found by this tag for the end date too, since both labels
            // open it under the same tag.
            Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("DatepickerdialogStart")).getDialog();
            PersianCalendar now = new PersianCalendar(), p = new PersianCalendar(when.getTimeInMillis());
            // The number of "<" taps is the month difference between now and the target in the
            // Persian calendar. For example, now in month 2 of year Y and a target in month 12 of
            // year Y-1 gives 12 + 2 - 12 = 2 taps.
            for (int m = (now.getPersianYear() - p.getPersianYear()) * 12 + now.getPersianMonth() - p.getPersianMonth(); m > 0; m--)
                withText(d, "<").performClick();
            // Taps the first view whose text is the target day's number.
            withText(d, "" + p.getPersianDay()).performClick();
            ok(d);
        } else {
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar.MONTH is zero-based, which matches what updateDate expects.
            d.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
            ok(d);
        }
    }

    private void time(int hour, int minute) {
        if (lang.equals("fa")) {
            Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("TimepickerdialogStart")).getDialog();
            // The Persian time dialog's number pickers are taken in view-tree order: the first
            // sets the hour, the second the minute.
            List<View> pickers = views(d.getWindow().getDecorView(), v -> v instanceof NumberPicker);
            ((NumberPicker) pickers.get(0)).setValue(hour);
            ((NumberPicker) pickers.get(1)).setValue(minute);
            ok(d);
        } else {
            TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
            d.updateTime(hour, minute);
            ok(d);
        }
    }

    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clock(FRAME);
    }

    private void drag(SeekBar bar, int to) {
        // Calls the bar's own listener around setProgress, so the screen gets the same
        // start-tracking and stop-tracking callbacks that a finger drag gives.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to);
        l.onStopTrackingTouch(bar);
    }

    /** Runs the clock in 10 ms steps, so that each frame (and the messages it holds back) runs in time. */
    private static void clock(long ms) {
        // The last step takes whatever remains. For example, 25 ms runs as 10, 10 and 5.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /** Lets the clock run a millisecond at a time while the app waits for the back end, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        Backend.waitFor(() -> {
            // Each check moves the clock by only 1 ms, so the screen's replies from the back end
            // are handled as soon as they arrive.
            clock(1);
            return condition.getAsBoolean();
        });
    }

    private static long midnight(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_MONTH rolls across month and year ends, so midnight(-40) is still
        // midnight 40 days ago.
        c.add(Calendar.DAY_OF_MONTH, day);
        return c.getTimeInMillis();
    }

    private static double lat(int i) {
        // Point i moves 0.01 degree north (and, in lng, east) per step from 35.70, 51.40.
        return 35.70 + i * 0.01;
    }

    private static double lng(int i) {
        return 51.40 + i * 0.01;
    }

    private static String fix(int i) {
        // The expected point is built with the same double arithmetic and string form that at()
        // applies to the map's values, so equal points give equal strings.
        return lat(i) + "," + lng(i);
    }

    private static List<String> fixes(int last) {
        List<String> l = new ArrayList<>();
        // Fix 0 through fix last, both included.
        for (int i = 0; i <= last; i++) l.add(fix(i));
        return l;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View withText(Dialog d, String text) {
        // The first view in the dialog whose text matches exactly. A missing text fails with an
        // index error.
        return views(d.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).get(0);
    }

    private static List<View> views(View v, java.util.function.Predicate<View> p) {
        List<View> l = new ArrayList<>();
        if (p.test(v)) l.add(v);
        // Depth first, with the given view itself tested before its children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(views(((ViewGroup) v).getChildAt(i), p));
        return l;
    }

    /** What the map stand-in holds: shapes of that kind (Marker or Polyline). */
    private List<Object> shapes(String kind) {
        List<Object> l = new ArrayList<>();
        // Reads MapCanvas's private list of shapes and keeps those whose class simple name
        // matches.
        for (Object s : (List<?>) get(map, "shapes")) if (s.getClass().getSimpleName().equals(kind)) l.add(s);
        return l;
    }

    private List<String> markers() {
        List<String> l = new ArrayList<>();
        // Google markers keep their point in the field "position"; the other map's markers keep it
        // in "latLng".
        for (Object m : shapes("Marker")) l.add(at(get(m, google ? "position" : "latLng")));
        return l;
    }

    /** The moving marker: the one without a start or stop title. */
    private String mover() {
        List<String> titles = Arrays.asList(a.getString(R.string.start), a.getString(R.string.stop));
        // The start and stop markers carry those titles. The first marker with any other title is
        // taken as the moving one, and null means there is none.
        for (Object m : shapes("Marker")) if (!titles.contains(get(m, "title"))) return at(get(m, google ? "position" : "latLng"));
        return null;
    }

    private List<String> line() {
        List<String> l = new ArrayList<>();
        // Only the first Polyline is read, which is the replayed line.
        for (Object p : (List<?>) get(shapes("Polyline").get(0), "points")) l.add(at(p));
        return l;
    }

    private static String at(Object latLng) {
        return get(latLng, "latitude") + "," + get(latLng, "longitude");
    }

    /**
     * Reads a field by name, private ones included, from the object's own class first and then
     * from each superclass in turn.
     */
    private static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
    }
}
