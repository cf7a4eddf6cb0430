/*
 * Exercises the safe-zone list, the Google and Neshan zone editors, the map-choice dialog and the
 * manual routing screen under Robolectric against the test backend. openList signs in, registers a
 * fresh device with a fix, credit and optionally one zone, and posts a "safe" DeviceEvent. It then
 * waits until the list fragment is in content_frame with the expected row count. Tests drive the
 * UI while waitFor and run advance the main looper, and they check results by reading the zone
 * back from the server with fence(). Some tests swap ApiClient's private singleton or its api
 * field by reflection and restore it in finally, so later tests get the live client. field() reads
 * private state of fragments, shapes and maps.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.model.FenceModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.MapDialog;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.project.xenotictracker.widget.dialog.SafeZoneDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.neshan.mapsdk.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import api.ApiService;
import event.DeviceEvent;
import com.project.xenotictracker.R;
import standin.MapCanvas;
import testsupport.Backend;
import util.AppSettings;

/** Safe zones (J55-J58, both map editors), the map choice (J74) and manual routing (J49) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SafeZonesTest {
    /**
     * controller, main and device are set by openList. Tests that host their own FragmentActivity
     * leave them null.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DeviceInformation device;

    /** Signs in, adds a connected paid-up device (with a zone of that radius, if any) and opens its zone list from the device row event. */
    private RecyclerView openList(Integer radius) throws Exception {
        Backend.signIn(app);
        String imei = String.valueOf(System.nanoTime());
        ApiClient.getInstance().addDevice(AppSettings.getUserId(app), "Car", "car", imei, "09120000000", "ff2196f3", "", "", "", "").execute();
        Backend.call("/test/fix", "imei", imei, "latitude", "35.7", "longitude", "51.4");
        Backend.call("/test/credit", "imei", imei, "until", "2099-01-01");
        // The controller is kept so that close can take the activity down after the test.
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Polls until the device list holds exactly this one device, loaded asynchronously.
        waitFor(() -> DeviceInformation.getAll(main).size() == 1);
        device = DeviceInformation.getAll(main).get(0);
        // The zone needs the device's pkId, which is known only once the list has loaded. It is
        // centred on the device's fix, with mode IN and name "Home".
        if (radius != null) ApiClient.getInstance().addFence("35.7", "51.4", device.getPkId(), 0, radius, "IN", "Home").execute();
        EventBus.getDefault().post(new DeviceEvent(device, "safe"));
        run(600);
        // Waits for the loading popup to go, the list fragment to be shown and the rows to be laid
        // out: 0 rows without a radius, 1 with one.
        waitFor(() -> find(PopupMessageDialog.class) == null && shown() instanceof ListOfSafeZoneFragment
                && ((RecyclerView) list(R.id.recyclerview)).getChildCount() == (radius == null ? 0 : 1));
        return (RecyclerView) list(R.id.recyclerview);
    }

    @Before
    public void grant() {
        // Granted before every test, so code that checks fine location finds the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void close() {
        // Null when the test never called openList; the full pause, stop and destroy chain ends
        // the activity's lifecycle.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void listShowsTheZoneAndItsSwitchTurnsItOff() throws Exception {
        RecyclerView rows = openList(3000);
        assertEquals("Home", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // With one zone present, the add button is gone from the list.
        assertEquals(View.GONE, list(R.id.add).getVisibility());
        ((com.rey.material.widget.Switch) rows.getChildAt(0).findViewById(R.id.activeSw)).setChecked(false);
        String off = app.getString(R.string.specified_safe_zone_has_been_disabled);
        // The toast follows the server's answer, so it is polled rather than read at once.
        waitFor(() -> off.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, fence().getActive());
    }

    /** A switch the server refuses (expired session), then one it never gets (server unreachable): the wait dialog closes. */
    @Test
    public void failedSwitchClosesItsWaitDialog() throws Exception {
        com.rey.material.widget.Switch active = openList(3000).getChildAt(0).findViewById(R.id.activeSw);
        AppSettings.setToken(main, "expired");
        // Toggle only requires the wait dialog to close, whether the server accepts or refuses.
        toggle(active, false);
        // The private static instance is swapped for one built through ApiClient's private String
        // constructor with an address the server can't be reached at.
        Field client = ApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        Object live = client.get(null);
        Constructor<ApiClient> offline = ApiClient.class.getDeclaredConstructor(String.class);
        offline.setAccessible(true);
        client.set(null, offline.newInstance("http://127.0.0.1:1/"));
        try {
            toggle(active, true);
            assertEquals(app.getString(R.string.problem_with_server), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the live client even if the assertion fails, since every later call goes
            // through this singleton.
            client.set(null, live);
        }
    }

    /** A status change answered with another text than "OK": the list is read again, and the row shows the zone still on. */
    @Test
    public void refusedSwitchShowsTheKeptStatusAgain() throws Exception {
        RecyclerView rows = openList(3000);
        Field api = ApiClient.class.getDeclaredField("api");
        api.setAccessible(true);
        ApiService live = (ApiService) api.get(ApiClient.getInstance());
        // The proxy forwards every call to the live service except setFenceStatus, which is
        // answered with getAppMode's call, so the reply is not "OK".
        api.set(ApiClient.getInstance(), Proxy.newProxyInstance(ApiService.class.getClassLoader(), new Class<?>[]{ApiService.class},
                (proxy, method, args) -> method.getName().equals("setFenceStatus") ? live.getAppMode("android", "2.2.25") : method.invoke(live, args)));
        try {
            toggle(rows.getChildAt(0).findViewById(R.id.activeSw), false);
            // After the refusal the list is read again, and the switch flips back to checked.
            waitFor(() -> ((com.rey.material.widget.Switch) rows.getChildAt(0).findViewById(R.id.activeSw)).isChecked());
        } finally {
            api.set(ApiClient.getInstance(), live);
        }
        // The server still keeps the zone active.
        assertEquals(1, fence().getActive());
    }

    /** Leaving the Google editor for another screen before its zone dialog is due: the dialog does not come up there. */
    @Test
    public void googleEditorLeftEarlyOpensNoZoneDialogLater() throws Exception {
        openList(null);
        list(R.id.add).performClick();
        // 100 ms after add, a blank fragment replaces the editor. Running 4500 ms more covers the
        // time the zone dialog would otherwise appear.
        run(100);
        main.showFragment(false, new Fragment(), null, true, 1, "next");
        run(4500);
        assertNull(find(SafeZoneDialog.class));
    }

    /** Send, then the background during the slide-out: the zone dialog hands its choice back once. */
    @Test
    public void zoneDialogHandsItsChoiceBackOnce() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An array holds the counter because the lambda can only capture effectively final
        // variables.
        int[] calls = {0};
        DialogFragment zone = DialogUtils.showSafeZoneDialog(host.getSupportFragmentManager(), (type, mode, name) -> calls[0]++, 1, "IN", "Home");
        run(100);
        zone.getView().findViewById(R.id.send).performClick();
        // Tapping the parent right after send hits the dialog during its slide-out. run(500) lets
        // that finish, and the count must stay at 1.
        zone.getView().findViewById(R.id.parent).performClick();
        run(500);
        assertEquals(1, calls[0]);
    }

    /** Add on the Google map: the map is moved, the radius slider pushed past its 100 km cap. */
    @Test
    public void googleEditorAddsTheZoneWhereTheMapIsWithRadiusCapped() throws Exception {
        openList(null);
        list(R.id.add).performClick();
        // fill picks spinner position 2, sets the name "Work" and chooses OUT.
        fill("Work", true);
        View editor = ((SafeZoneFragment) shown()).getView();
        MapCanvas map = editor.findViewById(R.id.map);
        map.move(36.1, 52.2, 9);
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(101);
        assertEquals("100 Km", ((TextView) editor.findViewById(R.id.tv_radius)).getText().toString());
        assertCircle(map, 100000);
        send(editor);
        Fence zone = fence();
        assertEquals(100000, (int) zone.getRadius());
        assertEquals(36.1, Double.parseDouble(zone.getLatitude()), 1e-6);
        // OUT came from the dialog's out button, and spinner position 2 is saved as alarm type 1.
        assertEquals("OUT", zone.getMode());
        assertEquals("Work", zone.getFenceName());
        assertEquals(1, (int) zone.getAlarmType());
    }

    /** Neshan chosen in the map dialog: the add button opens the Neshan editor, in the dark style the setting asks for. */
    @Test
    public void neshanChosenInMapDialogEditorAddsTheZone() throws Exception {
        openList(null);
        // Dark mode is set before the editor opens, so its map starts with the NIGHT background.
        AppSettings.setDarkMode(main, true);
        DialogUtils.showMapDialog(main.getSupportFragmentManager());
        View choice = await(MapDialog.class).getView();
        choice.findViewById(R.id.neshan).performClick();
        choice.findViewById(R.id.send).performClick();
        // The map choice is saved asynchronously after send, so it is polled.
        waitFor(() -> !AppSettings.isGoogleMapEnabled(main));
        list(R.id.add).performClick();
        fill("Work", false);
        View editor = ((SafeZoneFragment2) shown()).getView();
        MapCanvas map = editor.findViewById(R.id.map);
        assertEquals(MapCanvas.NIGHT, map.background);
        // A new zone starts at 1000 m. Progress 5 then gives 5 × 1000 = 5000 m.
        assertCircle(map, 1000);
        map.move(36.1, 52.2, 9);
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(5);
        assertCircle(map, 5000);
        send(editor);
        Fence zone = fence();
        assertEquals(5000, (int) zone.getRadius());
        assertEquals(52.2, Double.parseDouble(zone.getLongitude()), 1e-6);
        // IN, because fill was not asked for OUT.
        assertEquals("IN", zone.getMode());
    }

    @Test
    public void googleEditorOpensOnTheZoneAndSavesTheNewRadius() throws Exception {
        // Tapping the row opens the Google editor on that zone; fill(null, false) keeps its name
        // and mode.
        openList(3000).getChildAt(0).performClick();
        fill(null, false);
        SafeZoneFragment google = (SafeZoneFragment) shown();
        // onMapReady is called again with the fragment's own map so that its set-up can be timed
        // by quick.
        GoogleMap ready = (GoogleMap) field(google, "map");
        quick(() -> google.onMapReady(ready));
        View editor = google.getView();
        MapCanvas map = editor.findViewById(R.id.map);
        // The 3000 m zone opens at zoom 11.5, centred on its 35.7 latitude with a 3000 m circle.
        assertEquals(11.5, map.zoom, 0.01);
        assertCircle(map, 3000);
        assertEquals(35.7, map.lat, 1e-6);
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(7);
        send(editor);
        assertEquals(7000, (int) fence().getRadius());
    }

    /** A 67 km zone opens at the zoom of its band (7.3), not the fallback. */
    @Test
    public void neshanEditorOpensOnTheZoneAndSavesTheNewName() throws Exception {
        RecyclerView rows = openList(67000);
        // Turning Google maps off before the tap makes the row open the Neshan editor.
        AppSettings.setGoogleMapEnabled(main, false);
        rows.getChildAt(0).performClick();
        fill("Office", false);
        SafeZoneFragment2 neshan = (SafeZoneFragment2) shown();
        View editor = neshan.getView();
        MapCanvas map = editor.findViewById(R.id.map);
        quick(() -> neshan.initMap((MapView) map));
        assertEquals(7.3, map.zoom, 0.01);
        // The slider reads 67 for 67000 m, and sending unchanged keeps that radius while saving
        // the new name.
        assertEquals(67, ((SeekBar) editor.findViewById(R.id.seekBar)).getProgress());
        send(editor);
        Fence zone = fence();
        assertEquals("Office", zone.getFenceName());
        assertEquals(67000, (int) zone.getRadius());
    }

    @Test
    public void manualRoutingPutsTheParkMarkerOnTheTypedPoint() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ManualRoutingFragment routing = new ManualRoutingFragment();
        // commitNow runs the transaction at once, so getView() is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, routing).commitNow();
        View view = routing.getView();
        ((EditText) view.findViewById(R.id.lat)).setText("35.75");
        ((EditText) view.findViewById(R.id.lng)).setText("51.41");
        view.findViewById(R.id.directionBtn).performClick(); // taps before the map is ready do nothing
        view.findViewById(R.id.btn_changeType).performClick();
        // After the first type change, the camera sits at the screen's starting point rather than
        // the typed one.
        run(100);
        MapCanvas map = view.findViewById(R.id.map);
        assertEquals(35.6961, map.lat, 1e-6);
        ((EditText) view.findViewById(R.id.lat)).setText("-");
        view.findViewById(R.id.directionBtn).performClick(); // not a number: nothing placed
        ((EditText) view.findViewById(R.id.lat)).setText("35.75");
        // With a valid latitude again, the tap zooms to 17 and puts a marker at the typed point as
        // the first shape.
        view.findViewById(R.id.directionBtn).performClick();
        assertEquals(17, map.zoom, 0.01);
        Object marker = ((List<?>) field(map, "shapes")).get(0);
        assertEquals(35.75, (double) field(field(marker, "position"), "latitude"), 1e-6);
        // A second type change switches the map to the satellite background.
        view.findViewById(R.id.btn_changeType).performClick();
        assertEquals(MapCanvas.SATELLITE, map.background);
    }

    /** Waits for the editor's zone dialog, picks site+SMS, sets the name (if any) and OUT (if asked) and sends it. */
    private void fill(String name, boolean out) {
        View dialog = await(SafeZoneDialog.class).getView();
        ((Spinner) dialog.findViewById(R.id.spinnerTypeSafe)).setSelection(2);
        // A null name keeps whatever the dialog already holds.
        if (name != null) ((EditText) dialog.findViewById(R.id.name)).setText(name);
        if (out) dialog.findViewById(R.id.out).performClick();
        // Lets the selection and the OUT choice settle on the looper before send reads them.
        run(200);
        dialog.findViewById(R.id.send).performClick();
        // The dialog is gone once the editor has taken the choice.
        waitFor(() -> find(SafeZoneDialog.class) == null);
    }

    /** The editor's map set-up, run as it opens, does not hold the main thread for seconds. */
    private static void quick(Runnable mapSetUp) {
        long start = System.nanoTime();
        mapSetUp.run();
        // 3_000_000_000 ns is three seconds of wall time for the set-up call.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }

    /** Flips the switch; the wait dialog the status change opens must close. */
    private void toggle(com.rey.material.widget.Switch active, boolean on) throws Exception {
        active.setChecked(on);
        run(200);
        // The wait dialog is read from the list fragment's private progressDialog field after 200
        // ms, which gives it time to be opened.
        DialogFragment wait = (DialogFragment) field(shown(), "progressDialog");
        // Not added means the dialog has been dismissed from the fragment manager.
        waitFor(() -> !wait.isAdded());
    }

    private void send(View editor) {
        editor.findViewById(R.id.send).performClick();
        // The editor hands back to the list once the zone is saved.
        waitFor(() -> shown() instanceof ListOfSafeZoneFragment);
    }

    private View list(int id) {
        return shown().getView().findViewById(id);
    }

    private Fragment shown() {
        // content_frame holds whichever main screen is current: the list, an editor or the blank
        // fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private <T extends Fragment> T find(Class<T> type) {
        // Returns the first fragment of that type in the manager's order, or null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private <T extends Fragment> T await(Class<T> type) {
        waitFor(() -> find(type) != null && find(type).getView() != null);
        return find(type);
    }

    /** This device's first zone as the server keeps it. */
    private Fence fence() throws Exception {
        // The fences come back as a raw JSON string body, which is parsed into FenceModels. Only
        // this device's entry is used, and its first fence is returned; null if the device has
        // none.
        String body = (String) ApiClient.getInstance().getDeviceFences().execute().body();
        for (FenceModel m : new Gson().<List<FenceModel>>fromJson(body, new TypeToken<List<FenceModel>>() {}.getType()))
            if (m.getDeviceId() == device.getPkId()) return m.getFence().get(0);
        return null;
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Each poll runs the looper 100 ms before testing, so delayed UI work keeps moving between
        // checks.
        Backend.waitFor(() -> {
            run(100);
            return condition.getAsBoolean();
        });
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The map keeps a circle of that radius around the camera target. */
    private static void assertCircle(MapCanvas map, double metres) throws Exception {
        for (Object shape : (List<?>) field(map, "shapes"))
            if (shape.getClass().getSimpleName().equals("Circle") && (double) field(shape, "radius") == metres) {
                // The circle must be centred at the camera's latitude, so moving the map moves the
                // zone.
                assertEquals(map.lat, (double) field(field(shape, "center"), "latitude"), 1e-6);
                return;
            }
        fail("no circle of " + metres + " m");
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks up the class chain to find fields declared in superclasses. At the top class the
        // NoSuchFieldException is rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
    }
}
