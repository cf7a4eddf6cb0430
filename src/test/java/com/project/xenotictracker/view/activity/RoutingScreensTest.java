/*
 * Robolectric tests of live routing, each run on RoutingActivity and RoutingNeshanActivity. add()
 * creates a car on the server with credit and a fix, stores it locally and marks it selected.
 * open() then starts the screen either with a sticky RouteDevicesEvent, as the main screen does,
 * or from the stored selection, as the splash does. The screens poll on java.util.Timer threads in
 * real time, so tests post new fixes and wait with Backend.waitFor. clock() only moves main-looper
 * work such as delayed timer starts. Markers, icons, trails and rows are read back by reflection
 * from MapCanvas and by laying out the RecyclerViews. The @After method destroys the screen and
 * clears sticky events, so nothing carries over to the next run.
 */
package com.project.xenotictracker.view.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.widget.dialog.RemoteControlDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import api.ApiClient;
import api.ErrorMessages;
import r8.RouteDevicesEvent;
import com.project.xenotictracker.R;
import standin.MapCanvas;
import testsupport.Backend;
import util.AppSettings;

/**
 * Live routing jobs J41-J48 on the Google and the Neshan screen, against the back-end stand-in (fixes through its
 * side door) and the map stand-ins. The screens poll on java.util.Timer threads, so polls come in real time (5 s).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RoutingScreensTest {

    /**
     * Two runs per test, named by the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{RoutingActivity.class}, {RoutingNeshanActivity.class}});
    }

    private final Class<? extends Activity> screen;
    private final boolean google;
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the screen, and so leave() can destroy it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity a;
    private MapCanvas map;

    public RoutingScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
        google = screen == RoutingActivity.class;
    }

    @Before
    public void signIn() {
        Backend.signIn(c);
        // Location permission is granted before any screen starts, so the screens can use the
        // simulated GPS fixes of locate().
        shadowOf((Application) c).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @After
    public void leave() {
        // A screen that already finished itself, as in the close test, is not taken through the
        // lifecycle again.
        if (a != null && !a.isFinishing()) controller.pause().stop().destroy();
        // A leftover sticky event would hand its devices to the next test's screen.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void opensOnTheSelectedDevicesAndAPendingAlarm() throws Exception {
        // Car1 is stored online and Car2 offline. The two icons below come from these stored
        // flags, not from the server.
        DeviceInformation one = add("Car1", -6000, 1, "0"), two = add("Car2", -5990, 0, "0"); // south and west
        // With a pending alarm set, the screen opens the notification detail screen that belongs
        // to its map as soon as it starts.
        AppSettings.setPendingAlarm(c, true);
        open(false, one, two);
        assertEquals(new HashSet<>(Arrays.asList(at(-6000), at(-5990))), new HashSet<>(markers()));
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.car, R.drawable.car_offline)), new HashSet<>(icons()));
        assertEquals(Arrays.asList("Car1", "Car2"), texts(R.id.recycler_deviceinfo, R.id.name));
        // The map centres on the midpoint of the two cars. lat(-6000) = -24.30 and lat(-5990) =
        // -24.20 give -24.25.
        assertEquals((lat(-6000) + lat(-5990)) / 2, map.lat, 1e-6);
        assertEquals((lng(-6000) + lng(-5990)) / 2, map.lng, 1e-6);
        assertEquals((google ? NotificationDetailActivity.class : NotificationDetailNeshanActivity.class).getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollsMoveTheMarkerDrawItsTrailAndFillItsRow() throws Exception {
        DeviceInformation car = add("Car1", 0, 1, "0");
        // No sticky event is posted on this path, so the screen takes the devices add() stored as
        // selected.
        open(true, car); // from the splash: the stored selection
        fix(car, 1, 20);
        // Lets the delayed start of the poll timer pass on the main looper. From then on, polls
        // run on the timer's own thread.
        clock(400);
        Backend.waitFor(() -> markers().equals(Arrays.asList(at(1))));
        fix(car, 2, 30);
        fix(car, 3, 40);
        // Two fixes can land between polls, so only the latest one, at point 3, is awaited.
        Backend.waitFor(() -> markers().equals(Arrays.asList(at(3))));
        fix(car, 4, 40);
        Backend.waitFor(() -> markers().equals(Arrays.asList(at(4))));
        // The Google screen's trail holds points 2 to 4. The other screen's trail also keeps point
        // 1.
        assertEquals(google ? Arrays.asList(at(2), at(3), at(4)) : Arrays.asList(at(1), at(2), at(3), at(4)), trails().get(0));
        assertEquals(lat(4), map.lat, 1e-9);
        String speed = a.getString(R.string.speed, "40");
        Backend.waitFor(() -> texts(R.id.recycler_deviceinfo, R.id.speed).equals(Arrays.asList(speed)));
        // Every fix posted by fix() has ACC on, so the row reads ACC on.
        assertEquals("ACC: " + a.getString(R.string.on), texts(R.id.recycler_deviceinfo, R.id.acc).get(0));
        // Each poll also writes the latest position into the device's stored row.
        assertEquals(String.valueOf(lat(4)), DeviceInformation.getDeviceWithId(c, car.getPkId()).getLat());
    }

    @Test
    public void pauseHoldsTheTimersAndResumeRestartsThem() throws Exception {
        DeviceInformation car = add("Car1", 0, 1, "0");
        open(false, car);
        controller.pause();
        clock(10000); // the delayed timer starts fall due while paused
        // While paused, the screen holds no poll timer and no sync timer. The poll timer's field
        // is refreshTimer on RoutingActivity and pollTimer on the other screen.
        assertEquals(null, get(a, google ? "refreshTimer" : "pollTimer"));
        assertEquals(null, get(a, "syncTimer"));
        controller.resume();
        fix(car, 1, 20);
        // After resume, polling restarts and picks up the new fix.
        Backend.waitFor(() -> markers().equals(Arrays.asList(at(1))));
    }

    @Test
    public void pollRefusedShowsTheError() throws Exception {
        open(false, add("Car1", 0, 1, "0"));
        // The next poll is sent with a token the server refuses, and the screen shows the error as
        // a toast.
        AppSettings.setToken(c, "expired");
        clock(400);
        String error = ErrorMessages.describeError("", a);
        Backend.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void syncSwitchesMarkerIconsToTheServersState() throws Exception {
        // Stored as offline, while add() has just given the car a fresh fix, so the server reports
        // it as connected.
        DeviceInformation car = add("Car1", 0, 0, "0"); // stored offline, reporting now
        open(false, car);
        assertEquals(Arrays.asList(R.drawable.car_offline), icons());
        clock(10000); // the sync timer starts 10 s after the map, first sync 15 s later
        // The sync runs on a Timer thread in real time. The test therefore sleeps instead of
        // moving the looper clock, and the wait below covers the rest.
        Thread.sleep(13000);
        Backend.waitFor(() -> icons().equals(Arrays.asList(R.drawable.car)));
        // The sync also writes the server's state into the stored row.
        assertEquals(1, DeviceInformation.getDeviceWithId(c, car.getPkId()).getIsConnected().intValue());
    }

    @Test
    public void drawerSearchesAddsAndRemovesDevices() throws Exception {
        DeviceInformation one = add("Car1", 0, 1, "0"), two = add("Car2", 10, 1, "0"), three = add("Car3", 20, 1, "0");
        // Car3 is created like the others but then unselected, so the screen opens on Car1 and
        // Car2 only.
        DeviceInformation.updateSelected(c, false, three.getPkId());
        open(false, one, two);
        a.findViewById(R.id.toolbar_main_right_icon).performClick();
        clock(1000);
        assertEquals(View.GONE, a.findViewById(R.id.recycler_deviceinfo).getVisibility()); // the drawer folds the rows away
        ((EditText) a.findViewById(R.id.search)).setText("3");
        Backend.waitFor(() -> drawer().size() == 1);
        // Ticking Car3 adds its marker and its row and stores it as selected, making three
        // selected devices.
        drawer().get(0).performClick();
        assertEquals(new HashSet<>(Arrays.asList(at(0), at(10), at(20))), new HashSet<>(markers()));
        assertTrue(texts(R.id.recycler_deviceinfo, R.id.name).contains("Car3"));
        assertEquals(3, DeviceInformation.getAllSelectedDevice(c).size());
        ((EditText) a.findViewById(R.id.search)).setText("");
        Backend.waitFor(() -> drawer().size() == 3);

        fix(one, 1, 10);
        fix(two, 11, 10);
        clock(400);
        Backend.waitFor(() -> markers().contains(at(11)));
        fix(one, 2, 10);
        fix(two, 12, 10);
        // Each car now has two polled fixes, so both have a trail.
        Backend.waitFor(() -> markers().contains(at(12)) && trails().size() == 2);
        // drawer() sorts rows by name, so index 0 is Car1. Unticking removes its marker, its row
        // and its trail.
        drawer().get(0).performClick(); // untick Car1
        // Car2 stands at its latest fix, point 12, and Car3 at its stored point 20.
        assertEquals(new HashSet<>(Arrays.asList(at(12), at(20))), new HashSet<>(markers()));
        assertEquals(Arrays.asList("Car2", "Car3"), texts(R.id.recycler_deviceinfo, R.id.name));
        assertEquals(1, trails().size());
        fix(two, 13, 10);
        clock(400);
        Backend.waitFor(() -> markers().contains(at(13)));
        assertEquals(2, markers().size());
        assertEquals(1, trails().size());
        // Polling goes on for Car2 alone, and its trail ends at the new point 13.
        assertEquals(at(13), trails().get(0).get(trails().get(0).size() - 1));
        // Forty frames 50 ms apart give the drawer two seconds of drawing to settle open.
        for (int i = 0; i < 40; i++, clock(50)) // frames, so that the drawer settles open
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        a.onBackPressed();
        assertTrue(!a.isFinishing()); // back closes the open drawer first
    }

    @Test
    public void rowAndMarkerTapsFollowTheDeviceAndOpenItsRemote() throws Exception {
        // Both cars carry hasDev "1". Car2 is stored offline, and the two cars are 10 degrees
        // apart.
        DeviceInformation one = add("Car1", 0, 1, "1"), two = add("Car2", 1000, 0, "1"); // far apart: distinct at any zoom
        open(false, one, two);
        // A row tap moves that device to the top of the list and centres the map on it.
        rows(R.id.recycler_deviceinfo).get(1).performClick();
        assertEquals(Arrays.asList("Car2", "Car1"), texts(R.id.recycler_deviceinfo, R.id.name));
        assertEquals(lat(1000), map.lat, 1e-9);

        // A tap on the online Car1's marker puts its row back on top, shows the direction panel
        // and opens a RemoteControlDialog.
        tap(at(0));
        assertEquals(Arrays.asList("Car1", "Car2"), texts(R.id.recycler_deviceinfo, R.id.name));
        assertTrue(directionShown());
        ((AppCompatActivity) a).getSupportFragmentManager().executePendingTransactions();
        assertTrue(((AppCompatActivity) a).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RemoteControlDialog));
        tap(at(1000));
        // The offline Car2 gets the connected_server toast instead of a remote.
        assertEquals(a.getString(R.string.connected_server), ShadowToast.getTextOfLatestToast());
        tap(null); // the map itself closes the panel
        assertTrue(!directionShown());
    }

    @Test
    public void directionPanelOpensMapsFromMyFixToTheMarker() throws Exception {
        open(false, add("Car1", 0, 1, "0"));
        tap(at(0));
        a.findViewById(R.id.relative_direction).performClick();
        clock(500);
        // Without a fix of the user's own, tapping the panel only closes it.
        assertTrue(!directionShown()); // no fix of mine yet

        locate(35.8, 51.5);
        tap(at(0));
        a.findViewById(R.id.relative_direction).performClick();
        // With no Google Maps package installed, the screen says so instead of starting anything.
        assertEquals(a.getString(R.string.map_is_not_install_or_update), ShadowToast.getTextOfLatestToast());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Registers a package by that name with the shadow package manager, which is all the
        // screen checks for.
        shadowOf(c.getPackageManager()).installPackage(maps);
        tap(at(0));
        a.findViewById(R.id.relative_direction).performClick();
        Intent directions = shadowOf(a).getNextStartedActivity();
        // The intent's data runs from the user's fix, 35.8,51.5, to the marker at point 0.
        assertEquals("http://maps.google.com/maps?f=d&hl=es&saddr=35.8,51.5&daddr=" + lat(0) + "," + lng(0), directions.getDataString());
        // The intent is aimed at the maps package itself.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
    }

    @Test
    public void fabsAndArrowChangeTheMapAndThePanel() throws Exception {
        open(false, add("Car1", 0, 1, "0"), add("Car2", 10, 1, "0"));
        a.findViewById(R.id.btn_changeType).performClick();
        assertEquals(MapCanvas.SATELLITE, map.background);
        a.findViewById(R.id.btn_changeType).performClick();
        assertEquals(MapCanvas.DAY, map.background);
        a.findViewById(R.id.btn_swStyle).performClick();
        // The style button is recorded as dark mode in AppSettings. Only the other screen's
        // MapCanvas also shows a night background.
        assertTrue(AppSettings.isDarkMode(c));
        if (!google) assertEquals(MapCanvas.NIGHT, map.background);
        a.findViewById(R.id.btn_traffic).performClick();
        // Traffic is read through isTrafficEnabled on the activity's googleMap field for the
        // Google screen, and on MapCanvas itself for the other.
        Object traffic = google ? get(a, "googleMap") : map;
        assertTrue((Boolean) traffic.getClass().getMethod("isTrafficEnabled").invoke(traffic));

        // The first tap centres the map on Car2 and the next tap back on Car1.
        a.findViewById(R.id.btn_location_devices).performClick();
        assertEquals(lat(10), map.lat, 1e-9);
        a.findViewById(R.id.btn_location_devices).performClick();
        assertEquals(lat(0), map.lat, 1e-9);
        float zoom = map.zoom;
        a.findViewById(R.id.btn_zoom_in).performClick();
        assertEquals(zoom + 1, map.zoom, 1e-3);
        a.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(zoom, map.zoom, 1e-3);
        locate(35.8, 51.5);
        a.findViewById(R.id.btn_location_me).performClick();
        assertEquals(35.8, map.lat, 1e-9);
        // Centring on the user's own fix also sets zoom 18.
        assertEquals(18, map.zoom, 1e-3);

        View rows = a.findViewById(R.id.recycler_deviceinfo);
        a.findViewById(R.id.btn_arrow).performClick();
        assertEquals(View.GONE, rows.getVisibility());
        // Lets the hiding finish before the arrow is tapped again.
        clock(600);
        a.findViewById(R.id.btn_arrow).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
    }

    @Test
    public void closeLeavesForTheDeviceList() throws Exception {
        open(false, add("Car1", 0, 1, "0"));
        a.findViewById(R.id.toolbar_main_close_icon).performClick();
        clock(1000);
        // Closing starts MainActivity, finishes this screen and unregisters it from EventBus.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(!EventBus.getDefault().isRegistered(a));
    }

    /** A car of the signed-in account on the stand-in, reporting now at point i, stored and selected as the app keeps it. */
    private DeviceInformation add(String name, int i, int storedOnline, String hasDev) throws Exception {
        String imei = String.valueOf(System.nanoTime());
        // The reply body is JSON whose "id" becomes the local pkId, so local and server rows refer
        // to the same device.
        String reply = (String) ApiClient.getInstance().addDevice(AppSettings.getUserId(c), name, "car", imei,
                "09120000000", "ff2196f3", "12A345", "Ali", "", "").execute().body();
        Backend.call("/test/credit", "imei", imei, "until", "2030-01-01");
        // The local row carries the given stored online flag, the position of point i and the
        // hasDev value. The other constructor arguments hold fixed values.
        DeviceInformation d = new DeviceInformation(JsonParser.parseString(reply).getAsJsonObject().get("id").getAsInt(),
                AppSettings.getUserId(c), name, "", "car", imei, "", "", "", "", "", "ff2196f3", "2030-01-01", "", "",
                storedOnline, 0, "" + lat(i), "" + lng(i), false, "0", "", "3", "off", "", false, "", hasDev);
        // Sends a fix at point i now and keeps its id as the device's location id.
        d.setLocationId(fix(d, i, 0));
        DeviceInformation.insert(c, d);
        // Marks the device selected, which the splash path reads and which the drawer's tick boxes
        // reflect.
        DeviceInformation.updateSelected(c, true, d.getPkId());
        return d;
    }

    /** A fix of the device at point i now, ACC on; returns its id. */
    private static int fix(DeviceInformation d, int i, int speed) {
        // The fix's id comes from the JSON that the back end call returns.
        return JsonParser.parseString(Backend.call("/test/fix", "imei", d.getDeviceImei(), "latitude", "" + lat(i),
                "longitude", "" + lng(i), "speed", "" + speed, "course", "1100")).getAsJsonObject().get("id").getAsInt();
    }

    /** Opens the screen the way MainActivity does (sticky "main" event) or the splash does (stored selection). */
    private void open(boolean fromSplash, DeviceInformation... devices) {
        // The sticky event is what the screen reads on the main-screen path. leave() removes it
        // afterwards.
        if (!fromSplash) EventBus.getDefault().postSticky(new RouteDevicesEvent(null, Arrays.asList(devices), "main"));
        controller = Robolectric.buildActivity(screen, new Intent(c, screen).putExtra("isFromSplash", fromSplash)).setup();
        a = controller.get();
        // Runs only the main-looper work already due, without moving time.
        clock(0);
        map = (MapCanvas) (google ? ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.map).getView()
                : a.findViewById(R.id.map));
    }

    private static void clock(long ms) {
        // A single idle of the whole span. Unlike in the replay tests, frames are not paused here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void locate(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // One second lets the simulated fix reach the screen.
        clock(1000);
    }

    private static double lat(int i) {
        return 35.70 + i * 0.01;
    }

    private static double lng(int i) {
        return 51.40 + i * 0.01;
    }

    private static String at(int i) {
        return lat(i) + "," + lng(i);
    }

    private boolean directionShown() {
        clock(500);
        View panel = a.findViewById(R.id.relative_direction);
        // Google's panel is shown or hidden. The other screen slides its panel and counts it as
        // shown once its x is no longer negative.
        return google ? panel.getVisibility() == View.VISIBLE : panel.getX() >= 0; // Neshan slides it
    }

    /** Taps the marker standing at that point (null: the map away from markers). */
    private void tap(String point) {
        // Drawing the map once gives every marker its bounds on screen.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // With no marker found, the tap lands at 1.5, 1.5, near the corner and away from the
        // markers.
        RectF r = new RectF(1, 1, 2, 2);
        for (Object m : shapes("Marker")) if (at(get(m, google ? "position" : "latLng")).equals(point)) r = (RectF) get(m, "bounds");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
        clock(0);
    }

    /** What the map stand-in holds: shapes of that kind (Marker or Polyline). */
    private List<Object> shapes(String kind) {
        List<Object> l = new ArrayList<>();
        // Iterates over a copy, so changes to the map's list while it is being read do not reach
        // the loop.
        for (Object s : new ArrayList<>((List<?>) get(map, "shapes"))) if (s.getClass().getSimpleName().equals(kind)) l.add(s);
        return l;
    }

    private List<String> markers() {
        List<String> l = new ArrayList<>();
        for (Object m : shapes("Marker")) l.add(at(get(m, google ? "position" : "latLng")));
        return l;
    }

    /** The drawable each marker shows. */
    private List<Integer> icons() {
        List<Integer> l = new ArrayList<>();
        for (Object m : shapes("Marker")) {
            // Google markers keep their drawable id in the icon's "resource". The other map's
            // markers are matched by comparing their bitmap with the decoded car and car_offline
            // drawables, and a marker matching neither adds nothing.
            if (google) l.add((Integer) get(get(m, "icon"), "resource"));
            else for (int icon : new int[]{R.drawable.car, R.drawable.car_offline})
                if (BitmapFactory.decodeResource(c.getResources(), icon).sameAs((Bitmap) get(get(m, "style"), "bitmap"))) l.add(icon);
        }
        return l;
    }

    private List<List<String>> trails() {
        List<List<String>> l = new ArrayList<>();
        for (Object p : shapes("Polyline")) {
            List<String> points = new ArrayList<>();
            // One list of points per polyline, in drawing order.
            for (Object q : (List<?>) get(p, "points")) points.add(at(q));
            l.add(points);
        }
        return l;
    }

    private static String at(Object latLng) {
        return get(latLng, "latitude") + "," + get(latLng, "longitude");
    }

    /** The laid-out rows of a list. */
    private List<View> rows(int list) {
        RecyclerView r = a.findViewById(list);
        // Lays the list out at 1000 by 5000 pixels, so the RecyclerView creates views for its rows
        // without a real window. Rows beyond that height would not be returned.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 5000);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) l.add(r.getChildAt(i));
        return l;
    }

    private List<String> texts(int list, int id) {
        List<String> l = new ArrayList<>();
        // The text of the given view in each laid-out row, in list order.
        for (View row : rows(list)) l.add(((TextView) row.findViewById(id)).getText().toString());
        return l;
    }

    /** The drawer's check boxes, by name. */
    private List<CheckBox> drawer() {
        List<CheckBox> l = new ArrayList<>();
        // Each drawer row is a CheckBox itself. Sorting by its label makes indexes follow the
        // device names rather than the adapter's order.
        for (View row : rows(R.id.list)) l.add((CheckBox) row);
        l.sort((x, y) -> x.getText().toString().compareTo(y.getText().toString()));
        return l;
    }

    /**
     * Reads a field by name, private ones included, from the object's own class first and then
     * from each superclass in turn.
     */
    private static Object get(Object o, String name) {
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
    }
}
