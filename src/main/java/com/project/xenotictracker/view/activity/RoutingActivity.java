/*
 * Shows the selected tracking devices on a map, keeps their markers and trails current by polling
 * the server, and lists them in a bottom recycler and a searchable drawer. Devices arrive through
 * a sticky RouteDevicesEvent or, on a launch from splash or a notification, from the stored
 * selection; setupMap places their markers once onMapReady has run and then starts two timers. The
 * poll timer sends devicesJson, a cursor pairing each followed device with the id of its newest
 * known point, and the response extends each device's polyline options, moves its marker and
 * advances lastLocationIds, from which buildDevicesJson rebuilds the cursor. The sync timer
 * refreshes device records and swaps marker icons between online and offline drawables. Several
 * HashMaps keyed by device pkId (markerMap, markerOptionsMap, polylineMap, polylineOptionsMap,
 * lastLocationIds, deviceColors) hold the map state and must be added to and removed from
 * together.
 */
package com.project.xenotictracker.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import locale.LocaleHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.location.LocationCallback;
import com.google.gson.Gson;
import org.greenrobot.eventbus.EventBus;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.model.DeviceInfo;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceType;
import com.project.xenotictracker.model.GetLocationResponse;
import com.project.xenotictracker.model.LastLocation;
import com.project.xenotictracker.model.LocationDevices;
import com.project.xenotictracker.model.UpdateModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.sync.DeviceSync;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.ResultCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import api.ApiClient;
import api.ErrorMessages;

import adapter.DeviceFilterAdapter;
import adapter.DeviceInfoAdapter;

import com.project.xenotictracker.R;
import com.google.android.gms.maps.CameraUpdate;
import com.project.xenotictracker.view.activity.DirectionPanel;

import r8.RouteDevicesEvent;

import network.ResponseErrorHandler;

import util.AppSettings;
import util.NetworkUtils;
import util.ViewAnimationUtils;

import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own listener for the drawer filter list, the device rows, the map callbacks,
 * platform location updates and dialog results, so adapters, the map and dialogs call straight
 * back into this instance and share its fields.
 */
public class RoutingActivity extends BaseActivity implements DeviceFilterAdapter.Listener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, DeviceInfoAdapter.Listener, LocationListener, ResultCallback {
    /**
     * Static, so it outlives this instance; focusNextDevice steps it downward through
     * deviceInfoList, a "main" event resets it to the event's device count, and "drawer" and
     * "remove" events add or subtract one.
     */
    private static int selectedIndex;
    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    /**
     * Rows shown in the bottom recycler, as DeviceInfo objects. selectDevice swaps the chosen row
     * to index 0, and the poll writes speed, GPS, date and ACC into these same objects in place
     * before the adapter is rebuilt or refreshed.
     */
    private List deviceInfoList;
    int counter;
    private DeviceFilterAdapter filterAdapter;
    private DeviceInfoAdapter deviceAdapter;
    private RecyclerView.LayoutManager linearLayoutManager;
    /**
     * Row count of the last adapter built or refreshed; while no device is selected,
     * updateDeviceLocations moves the camera to incoming points only when this is 0 or 1.
     */
    private static int itemCount;
    /**
     * Zoom used whenever the camera is centred on a device. The camera-idle listener overwrites it
     * with the map's current zoom, so following a device keeps the zoom the user last settled on.
     */
    private float zoomLevel = 16.0F;
    private Parcelable layoutState;
    /**
     * A non-null refreshTimer or syncTimer is the guard that stops startLocationTimer or
     * startSyncTimer from scheduling a second timer; stopTimers nulls them so the next start can
     * schedule again.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private Timer syncTimer;
    private TimerTask syncTask;
    private LocationCallback locationCallback;
    private Location lastLocation;
    private GoogleMap googleMap;
    private CameraUpdate cameraUpdate;
    private final int maxTrailPoints = 120;
    private final int mapPaddingTop = 350;
    /**
     * Delays in milliseconds that setupMap waits before posting startLocationTimer (400) and
     * startSyncTimer (10000) on the main handler.
     */
    private final int initialRouteDelay = 400;
    private final int fullRefreshDelay = 10000;

    private int markerPaddingStart = 70;
    private int markerPaddingEnd = 60;
    private FloatingActionMenu fabMenu;
    private TextView toolbarCloseIcon;
    private int focusedMarkerIndex = 0;
    /**
     * selectedDeviceId is the device the camera follows on each poll, 0 meaning none; lastDeviceId
     * is the device focusNextDevice picked last, used to avoid picking it twice in a row.
     */
    private int selectedDeviceId = 0;
    private int lastDeviceId = 0;
    /**
     * Owner id handed to DeviceSync; when null or not positive, syncDeviceInfo loads it from the
     * first stored UserInfoModel before syncing.
     */
    private Integer userPkId = 0;
    private int currentSpeed;
    /**
     * Bottom panel holding the device rows; it is toggled with the current row count, and
     * collapsed when the drawer opens or back is pressed.
     */
    DirectionPanel directionPanel;

    private LinearLayout bottomLayout;
    private RelativeLayout directionLayout;
    private ImageButton arrowButton;
    /**
     * Kept equal to itemCount by refreshDeviceAdapter and replaceAdapterData; focusNextDevice
     * treats 0 as no device selected, and the panel toggles use it as the row count.
     */
    int deviceCount;
    private FloatingActionButton mapStyleButton, layerButton, locationDevicesButton, zoomInButton, zoomOutButton
            , myLocationButton, trafficButton;
    private boolean isLightStyle;
    private boolean isSatelliteLayer = false;
    /**
     * True until the first non-empty poll response is handled; that response only seeds marker
     * positions and lastLocationIds instead of drawing trails. It is saved and restored across
     * recreation through the instance state bundle.
     */
    private boolean isFirstTime = true;
    private boolean isDirectionVisible = false;
    /**
     * deviceName through currentPkId are scratch fields filled for one device just before a
     * DeviceInfo row is built from them. devicesJson is the poll cursor sent with every tracks
     * request; updateUrl holds the download link returned by the update check.
     */
    private String deviceName, accState, gpsInfo, dateUpdate, timeOffline, devicesJson, updateUrl, updateDirectory
            = "/Android/data/com.project.xenotictracker/update/", updatePrefix = "", apkExtension = ".apk";
    private int currentPkId;
    private UserInfoModel userInfo;
    /**
     * markers and markerList both receive every marker setupMap creates; markerList supplies the
     * points for the bounds fit. selectedDevices holds the DeviceInformation records chosen for
     * this screen, allDevices every stored device for the drawer, connectedDevices those whose
     * isConnected is 1.
     */
    private List markers = new ArrayList<>();
    private List selectedDevices = new ArrayList<>();
    private List allSelectedDevices = new ArrayList<>();
    private List allDevices = new ArrayList<>();
    private List markerList = new ArrayList<>();
    private List connectedDevices = new ArrayList<>();
    /**
     * Maps a device pkId to the color string for its trail. updateDeviceLocations prefixes it with
     * "#CC" (trailColor), as six hex digits or as eight with alpha.
     */
    private HashMap deviceColors = new HashMap<>();
    /**
     * markerOptionsMap keeps the options each marker was built with so the marker can be re-added
     * after googleMap.clear(). polylineOptionsMap holds each device's accumulated trail points,
     * and polylineMap the Polyline currently drawn from them, which is removed and replaced on
     * each update.
     */
    private HashMap markerOptionsMap = new HashMap<>();
    private HashMap polylineOptionsMap = new HashMap<>();
    /**
     * Maps pkId to the id of the newest location known for that device; buildDevicesJson turns it
     * into the cursor, so the next poll asks only for points after these ids.
     */
    private HashMap lastLocationIds = new HashMap<>();
    private HashMap polylineMap = new HashMap<>(), markerMap = new HashMap<>();
    private EditText searchInput;
    private ImageView toolbarRightIcon;
    DrawerLayout drawerLayout;
    private RecyclerView drawerDeviceList, deviceInfoRecycler;
    private Gson jsonParser = new Gson();
    /**
     * Created on the main thread, so its delayed posts run there; onPause clears every pending
     * post, including the delayed timer starts from setupMap.
     */
    private Handler handler = new Handler();
    /**
     * Destination for external directions, taken from the last tapped marker; null until a marker
     * has been tapped.
     */
    private Double destLatitude = null;
    private Double destLongitude = null;
    private int markerIcon;
    private int deviceIconType;
    /**
     * The most recent tracks request, kept so "drawer" and "remove" events can cancel an in-flight
     * poll before rewriting devicesJson.
     */
    private Call locationCall;
    /**
     * Static, so it is shared by every MarkerInfoWindowAdapter instance and keeps the marker
     * reference after this activity goes away.
     */
    private static Marker lastInfoMarker;
    /**
     * Set in onCreate from the launch intent's "isFromSplash" extra as part of the preload check.
     */
    private boolean isFromSplash = false;
    private MapStyleOptions mapStyle;

    String sampleLocationResponses[] = {"[{\"deviceId\":27115,\"location\":[{\"deviceId\":27115,\"longitude\":\"51.456764\",\"latitude\":\"35.718753\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
            "}\n" +
            "]\n" +
            "}\n" +
            "]",
            "[{\"deviceId\":27115,\"location\":[\n" +
                    "{\"deviceId\":27115,\"longitude\":\"51.450764\",\"latitude\":\"35.720082\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "},\n" +
                    "{\"deviceId\":27115,\"longitude\":\"51.450569\",\"latitude\":\"35.720153\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "}\n" +
                    "]\n" +
                    "}\n" +
                    "]",
            "[{\"deviceId\":27115,\"location\":[,{\"deviceId\":27115,\"longitude\":\"51.450156\",\"latitude\":\"35.720402\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "}\n" +
                    "]\n" +
                    "}\n" +
                    "]",
            "[{\"deviceId\":27115,\"location\":[{\"deviceId\":27115,\"longitude\":\"51.450373\",\"latitude\":\"35.720887\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "},\n" +
                    "{\"deviceId\":27115,\"longitude\":\"51.450618\",\"latitude\":\"35.721413\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "}\n" +
                    "]\n" +
                    "}\n" +
                    "]",
            "[{\"deviceId\":27115,\"location\":[{\"deviceId\":27115,\"longitude\":\"51.450884\",\"latitude\":\"35.72184\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "},\n" +
                    "{\"deviceId\":27115,\"longitude\":\"51.451373\",\"latitude\":\"35.722049\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "}\n" +
                    "]\n" +
                    "}\n" +
                    "]",
            "[{\"deviceId\":27115,\"location\":[{\"deviceId\":27115,\"longitude\":\"51.451164\",\"latitude\":\"35.722107\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "},\n" +
                    "{\"deviceId\":27115,\"longitude\":\"51.450662\",\"latitude\":\"35.72208\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n" +
                    "}\n" +
                    "]\n" +
                    "}\n" +
                    "]"};

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status opens the Play Services
     * update dialog and returns false.
     */
    private boolean isPlayServicesAvailable() {
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            showPlayServicesDialog();
            return false;
        }
        return true;
    }


    /**
     * Applies a poll response after the first one. A device with no new points keeps its known
     * last id; otherwise every point is appended to its trail and written into its DeviceInfo row,
     * and the newest point moves its marker and becomes its last id in memory and in storage. The
     * cursor is rebuilt from lastLocationIds at the end, so the local locations list serves only
     * as the gate for the marker step.
     */
    private void updateDeviceLocations(List responseList) {
        List locations = new ArrayList<LocationDevices>();
        for (GetLocationResponse response : (List<GetLocationResponse>) responseList) {
            // No new points for this device: its previous last id goes into the local list, which
            // only affects the size check further down.
            if (response.getLocation().size() == 0) {
                if (lastLocationIds.containsKey(Integer.valueOf(response.getDeviceId()))) {
                    locations.add(new LocationDevices(Integer.valueOf(response.getDeviceId()), (Integer) lastLocationIds.get(Integer.valueOf(response.getDeviceId()))));
                }
            } else {
                List pointsSync = new ArrayList<LatLng>();
                for (LastLocation location : response.getLocation()) {
                    // The camera follows each point in turn and ends on the newest: with a
                    // selected device, only that device's points move it; with none selected, any
                    // device's points move it while the bottom list holds at most one row.
                    if (selectedDeviceId > 0) {
                        if (Integer.valueOf(response.getDeviceId()) == selectedDeviceId) {
                            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())), zoomLevel);
                            cameraUpdate = update;
                            googleMap.moveCamera(update);
                        }
                    } else {
                        if (itemCount <= 1) {
                            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())), zoomLevel);
                            cameraUpdate = update;
                            googleMap.moveCamera(update);
                        }
                    }
                    pointsSync.add(new LatLng(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())));
                    // Row fields come from the point being walked, so after the loop each matching
                    // row shows the values of the device's newest point.
                    for (DeviceInfo info : (List<DeviceInfo>) deviceInfoList) {
                        if (info.getDeviceId() == (Integer.valueOf(response.getDeviceId()))) {
                            info.setSpeed(Integer.valueOf(location.getSpeed()));
                            info.setTimeOffline(info.getTimeOffline());
                            info.setGps(location.getGpsInformation());
                            info.setDeviceAcc(getString(R.string.off));
                            // ACC reads on only when the first two characters of course are both
                            // "1": "11…" gives on, "10…" or "01…" gives off. A course shorter than
                            // two characters or with a non-digit there throws, which the catch in
                            // fetchLocations' callback prints, abandoning the rest of that
                            // response.
                            if (Integer.valueOf(location.getCourse().substring(0, 1)) == 1 && Integer.valueOf(location.getCourse().substring(1, 2)) == 1) {
                                info.setDeviceAcc(getString(R.string.on));
                            }
                            info.setDateUpdate(location.getCreatedAt());
                        }
                    }
                }
                // Nothing here trims the accumulated points: existing options get the new points
                // appended, and the whole Polyline is removed and re-added from them. Points are
                // dropped only when a "remove" event deletes the device's entry.
                if (pointsSync.size() != 0) {
                    PolylineOptions polyOpt;
                    if (polylineOptionsMap.containsKey(Integer.valueOf(response.getDeviceId()))) {
                        polyOpt = (PolylineOptions) polylineOptionsMap.get(Integer.valueOf(response.getDeviceId()));
                        polyOpt.addAll(pointsSync);
                    } else {
                        // CC is the alpha byte, 204 of 255, so a stored color "FF0000" (or ARGB "ffFF0000") becomes
                        // "#CCFF0000".
                        polyOpt = createPolylineOptions(RoutingActivity.this, (ArrayList) pointsSync, 6, trailColor((String) deviceColors.get(Integer.valueOf(response.getDeviceId()))));
                    }
                    polylineOptionsMap.put(Integer.valueOf(response.getDeviceId()), polyOpt);
                    Polyline oldPolyline = (Polyline) polylineMap.get(Integer.valueOf(response.getDeviceId()));
                    if (oldPolyline != null) {
                        oldPolyline.remove();
                    }

                    Polyline polyline  = googleMap.addPolyline(polyOpt);
                    polylineMap.put(Integer.valueOf(response.getDeviceId()), polyline);

                    // The newest point's id is added to the local list, which opens the marker
                    // step below for this and any later device in the response.
                    locations.add(new LocationDevices(Integer.valueOf(response.getDeviceId()), response.getLocation().get(response.getLocation().size() - 1).getId()));
                }
            }
            if (locations.size() != 0) {

                // Moves the device's marker to its newest point and records that point's id in
                // lastLocationIds and in storage. A device without a marker keeps its old id in
                // lastLocationIds, so the next poll asks again from the same point.
                Marker marker  = (Marker) markerMap.get(Integer.valueOf(response.getDeviceId()));
                if (marker != null && response.getLocation().size() != 0) {
                    marker.setPosition(new LatLng(Double.parseDouble(response.getLocation().get(response.getLocation().size() -1).getLatitude()), Double.parseDouble(response.getLocation().get(response.getLocation().size() -1).getLongitude())));

                    markerMap.put(Integer.valueOf(response.getDeviceId()), marker);
                    lastLocationIds.put(Integer.valueOf(response.getDeviceId()), response.getLocation().get(response.getLocation().size() - 1).getId());
                    DeviceInformation.updateLocationId(this, response.getLocation().get(response.getLocation().size() - 1).getId(), Integer.valueOf(response.getDeviceId()), response.getLocation().get(response.getLocation().size() - 1).getLatitude(), response.getLocation().get(response.getLocation().size() - 1).getLongitude());
                }
            }
        }
        // Rebuilt once per response, after every device has been handled, so the next poll uses
        // all updated ids.
        buildDevicesJson();
    }

    /** The poll cursor: each followed device with the id of its newest known point. */
    private void buildDevicesJson() {
        List cursor = new ArrayList<LocationDevices>();
        // Entries come out in HashMap iteration order, not the order devices were added; a device
        // appears at most once because the map holds one id per pkId.
        for (Map.Entry entry : (Set<Map.Entry>) lastLocationIds.entrySet()) {
            cursor.add(new LocationDevices((Integer) entry.getKey(), (Integer) entry.getValue()));
        }
        devicesJson = jsonParser.toJson(cursor);
    }

    /** Trail colour: alpha CC on the device colour, stored as RRGGBB or as AARRGGBB. */
    private static int trailColor(String color) {
        // Takes the last six characters of an eight-character ARGB value and passes any other
        // length through unchanged; e.g. "1E88E5" gives "#CC1E88E5". A null color throws from
        // length(), and a form Color.parseColor does not accept throws IllegalArgumentException.
        return Color.parseColor("#CC" + (color.length() == 8 ? color.substring(2) : color));
    }

    /**
     * Geodesic lines follow the earth's curve between points; the width in dp is converted with
     * dpToPixels, and the points are copied into the options one by one.
     */
    private PolylineOptions createPolylineOptions(Context context, ArrayList<LatLng> points, int widthDp, int color) {
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(dpToPixels(context, widthDp))
                .color(color)
                .geodesic(true);
        for (LatLng point : points) {
            polylineOptions.add(point);
        }
        return polylineOptions;
    }

    /**
     * Called from the sync timer's thread. It resolves the owner id if needed, starts a DeviceSync
     * and, when the sync reports completion, recolors markers through updateDeviceIcons. An
     * exception anywhere, including get(0) on an empty user list, is printed and that round is
     * skipped; the timer keeps running.
     */
    private void syncDeviceInfo() {
        try {
            if (userPkId == null || userPkId <= 0) {
                UserInfoModel userInfo = UserInfoModel.getAll(App.getAppContext()).get(0);
                this.userPkId = userInfo.getPkId();
            }
            final DeviceSync deviceSync = new DeviceSync(this, this.userPkId);
            deviceSync.sync();
            deviceSync.setSyncListener(new DeviceSync.SyncListener() {
                @Override
                public void onSyncComplete() {
                    try {
                        List deviceList = deviceSync.getDevices();
                        updateDeviceIcons(deviceList);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a route from the user's last known position to the tapped marker to the Google Maps
     * app. Without a known position it asks the user to enable location; a missing or disabled
     * Maps app or a missing destination shows a toast. Each of these cases hides the direction
     * panel, while the Play Services failure shows its dialog and leaves the panel visible.
     */
    private void openDirections() {
        if (lastLocation != null) {
            Double myLatitude = lastLocation.getLatitude();
            Double myLongitude = lastLocation.getLongitude();
            if (!isPlayServicesAvailable()) {
                showPlayServicesDialog();
            } else if (isGoogleMapsInstalled()) {
                if (isGoogleMapsEnabled().booleanValue()) {
                    if (myLatitude == null || myLongitude == null) {
                        ToastUtils.showToast(this, R.string.start_location_is_null, Toast.LENGTH_LONG);
                        hideDirectionPanel();
                    } else if (destLatitude == null || destLongitude == null) {
                        ToastUtils.showToast(this, R.string.end_location_is_null, Toast.LENGTH_LONG);
                        hideDirectionPanel();
                    } else {
                        // The directions query carries saddr and daddr as "lat,lng" pairs;
                        // setClassName pins the intent to the Maps app's activity, so
                        // startActivity opens that app directly instead of showing a chooser.
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse("http://maps.google.com/maps?f=d&hl=es&saddr="
                                        + myLatitude + ","
                                        + myLongitude + "&daddr="
                                        + destLatitude + ","
                                        + destLongitude));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }
                } else {
                    ToastUtils.showToast(this, R.string.map_is_disable, Toast.LENGTH_LONG);
                    hideDirectionPanel();
                }
            } else {
                ToastUtils.showToast(this, R.string.map_is_not_install_or_update, Toast.LENGTH_LONG);
                hideDirectionPanel();
            }
        } else {
            NetworkUtils.checkLocationEnabled(this);
            hideDirectionPanel();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }


    /**
     * Returns false both when the Maps package is absent, whose NameNotFoundException is
     * swallowed, and when it is installed but disabled.
     */
    private Boolean isGoogleMapsEnabled() {
        boolean enabled = false;
        try {
            enabled = getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return enabled;
    }

    /**
     * Installed means the package manager knows the package; enabled state is checked separately
     * by isGoogleMapsEnabled.
     */
    private boolean isGoogleMapsInstalled() {
        try {
            getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    private void openUrl(String url) {
        // Opens the url with whatever app handles ACTION_VIEW for it.
        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    /** Answers for the update dialog's callback once the system has recreated the dialog. */
    @Override
    public void onResult(String result) {
        // Uses updateUrl rather than the result string, which is why updateUrl is saved in
        // onSaveInstanceState and restored in onCreate.
        openUrl(updateUrl);
    }


    private int dpToPixels(Context context, int size) {
        // Scales by the screen's horizontal physical dpi over 160, not by the density bucket:
        // width 6 on a screen with xdpi 320 gives round(6 × 2.0) = 12 px.
        return Math.round(size * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // One of the writers of lastLocation, alongside the map's my-location listener set in
        // onMapReady; whichever reports last wins.
        lastLocation = location;
    }


    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // While fabMenu.isOpened() is true, close(true) runs first and the drawer step is posted 500 ms
            // later through DrawerOpenRunnable, which repeats the else branch below.
            if (fabMenu.isOpened()) {
                fabMenu.close(true);
                new Handler().postDelayed(new DrawerOpenRunnable(this), 500);
            } else {
                drawerLayout.openDrawer(Gravity.START);
                // Opening the drawer also collapses the bottom panel if it is expanded, passing
                // the current row count.
                if(directionPanel.isExpanded()){
                    directionPanel.toggle(deviceCount);
                }
            }
        }
    }

    private void onBackClick(View view) {
        // The back action runs after the close icon's click animation, through
        // ViewAnimationUtils.animateClick.
        ViewAnimationUtils.animateClick(toolbarCloseIcon, () -> onBackPressed());
    }

    private void hideDirectionPanel() {
        // isDirectionVisible mirrors the panel's visibility; onMarkerClick and the map-click
        // listener read it to decide whether to show or hide the panel.
        isDirectionVisible = false;
        directionLayout.setVisibility(View.GONE);
    }

    private void showDirectionPanel() {
        isDirectionVisible = true;
        directionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the row for id. In "marker" mode a row whose hasDev is "1" opens the device dialog
     * when connected, otherwise a toast. A matching row not already at index 0 becomes the
     * followed device and is swapped to the top, and the adapter is rebuilt: rows [A,B,C] with C's
     * id become [C,B,A]. A row already first leaves selectedDeviceId unchanged, and an id with no
     * row changes nothing.
     */
    private void selectDevice(int id, String mode) {
        for (int i = 0; i < deviceInfoList.size(); i++) {
            if (((DeviceInfo) deviceInfoList.get(i)).getDeviceId() == id) {
                if (mode.equals("marker") && (((DeviceInfo) deviceInfoList.get(i)).getHasDev()).equals("1")) {
                    if (((DeviceInfo) deviceInfoList.get(i)).getConnect() == 1) {
                        DialogUtils.showDeviceDialog(getSupportFragmentManager(), this, ((DeviceInfo) deviceInfoList.get(i)).getDeviceInformation());
                    } else {
                        ToastUtils.showToast(this, getString(R.string.connected_server));
                    }
                }
                if (i != 0) {
                    int indexToSwap = deviceInfoList.indexOf(deviceInfoList.get(i));
                    selectedDeviceId = ((DeviceInfo) deviceInfoList.get(i)).getDeviceId();
                    Collections.swap(deviceInfoList, 0, indexToSwap);
                    refreshDeviceAdapter(deviceInfoList, " on marker click");
                }
            }
        }
    }

    /**
     * Finds the device id by comparing the string form of marker.getPosition() with each stored marker. If
     * two markers give the same string, the last one in iteration order wins; no match leaves id
     * 0.
     */
    private void onMarkerSelected(Marker marker) {
        if (deviceInfoList.size() > 0) {
            int deviceId = 0;
            for (Object entry : markerMap.entrySet()) {
                if (marker.getPosition().toString().equals(((Marker) ((Map.Entry) entry).getValue()).getPosition().toString())) {
                    deviceId = (int) ((Map.Entry) entry).getKey();
                }
            }
            selectDevice(deviceId, "marker");
        }

    }

    /**
     * Receives selection changes on the main thread, including a sticky event replayed at
     * registration. "main" seeds the selection, rows, colors and cursor; "drawer" adds one device
     * to the cursor and map; "remove" drops one device's marker, trail and cursor entry. All
     * sticky events are cleared at the end, so a later registration does not replay the same
     * change.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRouteDevices(RouteDevicesEvent event) {
        if (event.action.equals("main")) {
            // The event's devices are taken only when onCreate did not already preload a
            // selection; the stored selection is appended to allSelectedDevices on each "main"
            // event.
            if (selectedDevices.size() <= 0) {
                selectedDevices.addAll(event.devices);
            }
            allSelectedDevices.addAll(DeviceInformation.getAllSelectedDevice(this));
            if (!AppSettings.isMultiSelect(this) || AppSettings.isShowAll(this)) {
                deviceInfoList.removeAll(selectedDevices);
            }
            // Keyed by pkId, so a device listed twice seeds lastLocationIds and deviceColors once,
            // from its last occurrence.
            HashMap uniqueHashMap = new HashMap();
            for (Iterator it = selectedDevices.iterator(); it.hasNext();) {
                DeviceInformation device = (DeviceInformation) it.next();
                uniqueHashMap.put(device.getPkId(), device);
                if (device.getIsConnected() == 1) {
                    connectedDevices.add(device);
                }
                // In multi-select without show-all, no rows are built here; setupMap builds them
                // when it places each marker. In the other modes rows are built now from each
                // selected device with speed 0.
                if (AppSettings.isMultiSelect(this) && !AppSettings.isShowAll(this)) {
                    continue;
                }
                deviceName = device.getDeviceName();
                currentSpeed = 0;
                accState = device.getAcc();
                gpsInfo = device.getGps();
                dateUpdate = device.getDateUpdate();

                timeOffline = device.getTimeOffline();
                currentPkId = device.getPkId();
                DeviceInfo deviceInfo = new DeviceInfo(currentPkId, deviceName, accState, dateUpdate, timeOffline, gpsInfo, currentSpeed,
                        device.getColor(), device.getDeviceModel(), device.getIsConnected(), device, device.getModelName(), device.getHasDev());
                deviceInfoList.add(deviceInfo);
            }
            Iterator iterator = uniqueHashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                java.util.Map.Entry pair = (java.util.Map.Entry) iterator.next();
                lastLocationIds.put(((DeviceInformation) pair.getValue()).getPkId(), ((DeviceInformation) pair.getValue()).getLocationId());
                deviceColors.put(((DeviceInformation) pair.getValue()).getPkId(), ((DeviceInformation) pair.getValue()).getColor());
            }
            buildDevicesJson();
            AppSettings.setDevicesLoaded(this, false);
            // In multi-select the recycler is left for setupMap, which rebuilds the adapter after
            // placing markers.
            if (!AppSettings.isMultiSelect(this)) {
                refreshDeviceAdapter(deviceInfoList, " onRouteDevices");
            }
            // With n devices in the event, the first press of the locate button picks row n - 1,
            // since focusNextDevice decrements before reading.
            selectedIndex = event.devices.size();
            setupDeviceList(selectedDevices, "isFrom");
        } else {
            if (event.action.equals("drawer")) {
                selectedIndex += 1;
                List oldLocationDevices = new ArrayList<>();
                // Polling is stopped and the in-flight request cancelled before the cursor is
                // rewritten, so the request sent with the old cursor is abandoned.
                stopTimers();
                if (locationCall != null) {
                    locationCall.cancel();
                }
                // The current cursor is parsed back to objects, the new device appended with its
                // stored location id, and the list re-serialised. lastLocationIds gains only ids
                // it lacks, so a device already there keeps its newer in-memory id, while
                // devicesJson may carry two entries for it until the next buildDevicesJson.
                if (!TextUtils.isEmpty(devicesJson)) {
                    Gson jsonParser = new Gson();
                    Type type = new TypeToken<List<LocationDevices>>() {
                    }.getType();
                    oldLocationDevices = (List) jsonParser.fromJson(devicesJson, type);
                }
                oldLocationDevices.add(new LocationDevices(event.device.getPkId(), event.device.getLocationId()));
                devicesJson = jsonParser.toJson(oldLocationDevices);
                for (LocationDevices locationDevice : (List<LocationDevices>) oldLocationDevices) {
                    if (!lastLocationIds.containsKey(locationDevice.getDeviceId())) {
                        lastLocationIds.put(locationDevice.getDeviceId(), locationDevice.getLastLocationId());
                    }
                }
                // setupMap places only devices not yet in markerMap and then restarts both timers
                // after its delays.
                setupMap(event.devices, "drawer");
            } else if (event.action.equals("remove")) {
                selectedIndex -= 1;
                stopTimers();
                if (locationCall != null) {
                    locationCall.cancel();
                }
                if (lastLocationIds.containsKey(event.device.getPkId())) {
                    lastLocationIds.remove(event.device.getPkId());
                }
                Gson jsonParser = new Gson();
                Type listType = new TypeToken<List<LocationDevices>>() {
                }.getType();
                // The removed device is appended and then filtered out together with every other
                // entry carrying its pkId, so the re-serialised cursor holds no entry for it
                // whether or not it was there before.
                List oldLocationDevices = (List) jsonParser.fromJson(devicesJson, listType);
                oldLocationDevices.add(new LocationDevices(event.device.getPkId(), event.device.getLocationId()));
                List<LocationDevices> removedLocationDevices = new ArrayList<>();
                for (LocationDevices locationDevice : (List<LocationDevices>) oldLocationDevices) {
                    if (locationDevice.getDeviceId() == event.device.getPkId()) {
                        removedLocationDevices.add(locationDevice);
                    }
                }
                oldLocationDevices.removeAll(removedLocationDevices);
                devicesJson = jsonParser.toJson(oldLocationDevices);
                // The marker is removed for any device that has one; the clear-and-redraw below
                // runs only when the device also had a trail.
                if (markerMap.containsKey(event.device.getPkId())) {
                    ((Marker) markerMap.get(event.device.getPkId())).remove();
                    markerMap.remove(event.device.getPkId());
                }
                if (polylineMap.containsKey(event.device.getPkId())) {
                    ((Polyline) polylineMap.get(event.device.getPkId())).remove();
                    polylineMap.remove(event.device.getPkId());
                    polylineOptionsMap.remove(event.device.getPkId());
                    markerOptionsMap.remove(event.device.getPkId());
                    // After removing a device with a trail, the map is redrawn from stored state:
                    // googleMap.clear() first, then every remaining trail from polylineOptionsMap and every
                    // remaining marker from markerOptionsMap at its stored marker's current
                    // position. Each key in markerMap needs an entry in markerOptionsMap here;
                    // setupMap always adds both together.
                    googleMap.clear();
                    Iterator polylineIterator = polylineOptionsMap.entrySet().iterator();
                    while (polylineIterator.hasNext()) {
                        Map.Entry pairPolyline = (Map.Entry) polylineIterator.next();
                        polylineMap.put(pairPolyline.getKey(), googleMap.addPolyline((PolylineOptions) pairPolyline.getValue()));
                    }
                    Iterator markerIterator = markerMap.entrySet().iterator();
                    while (markerIterator.hasNext()) {
                        Map.Entry pairMarker = (Map.Entry) markerIterator.next();
                        MarkerOptions options = (MarkerOptions) markerOptionsMap.get(pairMarker.getKey());
                        options.position(new LatLng(((Marker) pairMarker.getValue()).getPosition().latitude, ((Marker) pairMarker.getValue()).getPosition().longitude));
                        // setValue swaps in the re-added marker without a structural change to
                        // markerMap, so the iteration stays valid.
                        pairMarker.setValue(googleMap.addMarker(options));
                    }
                }
                // Only the poll timer is restarted here; the sync timer stays stopped until
                // onResume or a later setupMap starts it.
                startLocationTimer();
            }
        }
        // Clearing sticky events after handling means a new instance registering later does not
        // receive this same selection again.
        EventBus.getDefault().removeAllStickyEvents();
        RouteDevicesEvent stickyEvent = EventBus.getDefault().getStickyEvent(RouteDevicesEvent.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    /**
     * Needs googleMap and does nothing before the map is ready. It adds a marker and a row for
     * each device not already in markerMap, fits the camera, then schedules the polling and sync
     * timers. It only picks mapStyle and the button icon; googleMap.setMapStyle is called by onMapReady() and by the
     * style button.
     */
    private void setupMap(List deviceList, String from) {
        if (googleMap != null) {
            // The dark-mode setting picks the raw style and sets the style button to the icon of
            // the other mode.
            if (!AppSettings.isDarkMode(this)) {
                mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.light);
                mapStyleButton.setImageResource(R.drawable.ic_moon);
                isLightStyle = true;
            } else {
                mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.dark);
                mapStyleButton.setImageResource(R.drawable.ic_sun);
                isLightStyle = false;
            }
            try {
                // setMyLocationEnabled throws SecurityException without location permission; the
                // catch below then prints it, and no markers are placed and no timers posted for
                // this call.
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
                // 4 and 1 are the two layer values also used by the layer button in onCreate and
                // by onMapReady(). Keep the three places in step.
                if (isSatelliteLayer) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    layerButton.setImageResource(R.drawable.ic_layer_group_fill);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    layerButton.setImageResource(R.drawable.ic_layer_group);
                }
                boolean newDevice = true;
                Iterator it = deviceList.iterator();
                while (it.hasNext()) {
                    DeviceInformation device = (DeviceInformation) it.next();
                    // The icon is resolved for every device, but only devices placed in this call
                    // use it.
                    markerIcon = resolveDeviceIcon(device.getIsConnected(), device.getDeviceType());
                    // Devices already in markerMap are skipped entirely, so calling setupMap again
                    // with a full list adds only newcomers.
                    if (!markerMap.containsKey(device.getPkId())) {
                        newDevice = true;
                        System.out.println("DEVICETYPE-----: " +device.getDeviceType());
                        // Position comes from the device's stored lat and lng strings;
                        // Double.valueOf throws on null or non-numeric text, ending placement for
                        // the remaining devices in the catch below.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(Double.valueOf(device.getLat()), Double.valueOf(device.getLng())))
                                .icon(BitmapDescriptorFactory.fromResource( markerIcon)).title(device.getDeviceName());

                        Marker marker = googleMap.addMarker(markerOptions);
                        markers.add(marker);
                        markerList.add(marker);

                        markerMap.put(device.getPkId(), marker);
                        markerOptionsMap.put(device.getPkId(), markerOptions);
                        deviceName = device.getDeviceName();
                        currentSpeed = Integer.valueOf(device.getSpeed());
                        accState = device.getAcc();
                        gpsInfo = device.getGps();
                        dateUpdate = device.getDateUpdate();
                        timeOffline = device.getTimeOffline();
                        currentPkId = device.getPkId();
                        DeviceInfo deviceRow = new DeviceInfo(currentPkId, deviceName, accState, dateUpdate, timeOffline, gpsInfo,
                                currentSpeed, device.getColor(), device.getDeviceModel(), device.getIsConnected(),
                                device, device.getModelName(), device.getHasDev());
                        // A row for this pkId may already exist from onRouteDevices; then the new
                        // DeviceInfo is dropped, so placing a marker does not add a second row for
                        // the device.
                        java.util.Iterator deviceItr = deviceInfoList.iterator();
                        while (deviceItr.hasNext()) {
                            DeviceInfo deviceInfo = (DeviceInfo) deviceItr.next();
                            if (deviceInfo.getDeviceId() == device.getPkId()) {
                                newDevice = false;
                            }
                        }
                        if (newDevice)
                            deviceInfoList.add(deviceRow);
                    }
                }


                refreshDeviceAdapter(deviceInfoList, " initMap ");
                // The map is marked loaded when the row count equals the size of the list passed
                // in.
                if (deviceInfoList.size() == deviceList.size()) {
                    AppSettings.setMapLoaded(this, true);
                }
                if (deviceList.size() == 1) { //zoom in one marker case
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(((DeviceInformation) deviceList.get(0)).getLat()), Double.valueOf(((DeviceInformation) deviceList.get(0)).getLng())), 12.0f));

                } else { //zoom in all markers case
                    // Bounds cover every marker in markerList, sized as 25 × 25 px with 5 px
                    // padding. build() throws IllegalStateException when markerList is empty; the
                    // catch prints it and the timer posts below are skipped.
                    CameraUpdate cameraUpdate;
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    for (Marker placedMarker : (List<Marker>) markerList) {
                        boundsBuilder.include(placedMarker.getPosition());
                    }
                    LatLngBounds bounds = boundsBuilder.build();
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 25, 25, 5);
                    googleMap.animateCamera(cameraUpdate);
                    // Animated twice: the second animateCamera cuts the first short, and its
                    // callback then moves to the centre at zoom 11.
                    googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFinish() {
                            // The onFinish() callback replaces the fitted view with zoom 11 on the centre
                            // of the bounds.
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.getCenter().latitude, bounds.getCenter().longitude), 11f);
                            googleMap.moveCamera(cameraUpdate);

                        }
                    });

                }

                // Polling starts after 400 ms and first fetches 5 s later, about 5.4 s after
                // setupMap; syncing starts after 10 s and first runs 15 s later, about 25 s after
                // setupMap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLocationTimer();
                    }
                }, initialRouteDelay);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSyncTimer();
                    }
                }, fullRefreshDelay);
            } catch (NullPointerException e) {
                e.printStackTrace();
                // A NullPointerException is treated as a possible Play Services problem: the
                // availability check reopens the update dialog when the status is not SUCCESS.
                isPlayServicesAvailable();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Enqueued from the poll timer's thread; Retrofit delivers onResponse on the main thread on
     * Android, where the map and marker calls inside must run. The call is stored in locationCall
     * so route events can cancel it.
     */
    private void fetchLocations(String deviceListJson) {
        Call call = ApiClient.getInstance().getUserDeviceTracks(deviceListJson);
        locationCall = call;
        call.enqueue(new Callback() {
            public void onResponse(Call call2, Response response) {
                try {
                    if (response.code() == 200) {
                        Type type = new TypeToken<List<GetLocationResponse>>() {
                        }.getType();
                        List responseList = (List) jsonParser.fromJson((String) response.body(), type);
                        // The body is parsed twice: one copy drives this response, the other stays
                        // in lastResponses for updateDeviceStatus on the next timer tick.
                        lastResponses = (List) jsonParser.fromJson((String) response.body(), type);
                        if (responseList.size() != 0) {
                            // The first non-empty response only seeds state: it moves markers,
                            // records each device's newest id and centres on the last device that
                            // had both points and a marker, without drawing trails. If devicesJson
                            // is empty at that point, it just clears isFirstTime. Later responses
                            // go through updateDeviceLocations.
                            if (!isFirstTime) {
                                updateDeviceLocations(responseList);
                            } else {
                                isFirstTime = false;
                                if (!TextUtils.isEmpty(devicesJson)) {
                                    for (GetLocationResponse deviceResponse : (List<GetLocationResponse>) responseList) {
                                        Marker foundMarker = (Marker) markerMap.get(Integer.valueOf(deviceResponse.getDeviceId()));
                                        if (deviceResponse.getLocation().size() != 0) {
                                            lastLocationIds.put(Integer.valueOf(deviceResponse.getDeviceId()), deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getId());
                                        }
                                        if (foundMarker != null) {
                                            if (deviceResponse.getLocation().size() != 0) {
                                                foundMarker.setPosition(new LatLng(Double.parseDouble(deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getLatitude()), Double.parseDouble(deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getLongitude())));

                                                markerMap.put(Integer.valueOf(deviceResponse.getDeviceId()), foundMarker);
                                                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getLatitude()), Double.parseDouble(deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getLongitude())), zoomLevel);
                                                DeviceInformation.updateLocationId(RoutingActivity.this, deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getId(), Integer.valueOf(deviceResponse.getDeviceId()), deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getLatitude(), deviceResponse.getLocation().get(deviceResponse.getLocation().size() - 1).getLongitude());
                                            }
                                        }
                                    }
                                    // The cursor is rebuilt as buildDevicesJson does, except that
                                    // it is left unchanged when lastLocationIds is empty.
                                    List lastLocationDevices = new ArrayList<LocationDevices>();
                                    for (Map.Entry entry : (Set<Map.Entry>) lastLocationIds.entrySet()) {
                                        lastLocationDevices.add(new LocationDevices((Integer) entry.getKey(), (Integer) entry.getValue()));
                                    }
                                    if (lastLocationDevices.size() != 0) {
                                        devicesJson = jsonParser.toJson(lastLocationDevices);
                                    }
                                    if (cameraUpdate != null) {
                                        googleMap.moveCamera(cameraUpdate);
                                    }
                                }
                            }
                        }
                    } else if (response.code() == 400) {
                        // Status 400 goes to ResponseErrorHandler and other non-200 codes show a
                        // generic message; onFailure does nothing, so a network failure just waits
                        // for the next tick.
                        ResponseErrorHandler.handleError(response, RoutingActivity.this);
                    } else {
                        ToastUtils.showToast(RoutingActivity.this, ErrorMessages.describeError("", RoutingActivity.this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(Call call2, Throwable th) {
            }
        });
    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tapped marker becomes the directions destination before the panel is shown.
        destLatitude = marker.getPosition().latitude;
        destLongitude = marker.getPosition().longitude;
        if (!isDirectionVisible) {
            showDirectionPanel();
        }
        onMarkerSelected(marker);
        // Returning true consumes the click, so the map neither centres on the marker nor opens
        // its info window by default.
        return true;
    }

    /**
     * Maps a type string to the online drawable when status is 1 and to the offline drawable
     * otherwise. An unknown type matches no case and returns deviceIconType as left by the
     * previous call, 0 before any match; a null type throws NullPointerException from the string
     * switch.
     */
    private int resolveDeviceIcon(int connectedStatus, String deviceType) {
        if (connectedStatus == 1) {
            switch (deviceType) {
                case "car":
                    deviceIconType = R.drawable.car;
                    break;
                case "truck":
                    deviceIconType = R.drawable.truck;
                    break;
                case "bus":
                    deviceIconType = R.drawable.bus;
                    break;
                case "motor":
                    deviceIconType = R.drawable.motor;
                    break;
                case "taxi":
                    deviceIconType = R.drawable.taxi;
                    break;
                case "other":
                    deviceIconType = R.drawable.other;
                    break;
                default:
                    break;
            }


        } else {
            switch (deviceType) {

                case "car":
                    deviceIconType = R.drawable.car_offline;
                    break;
                case "truck":
                    deviceIconType = R.drawable.truck_offline;
                    break;
                case "bus":
                    deviceIconType = R.drawable.bus_offline;
                    break;
                case "motor":
                    deviceIconType = R.drawable.motor_offline;
                    break;
                case "taxi":
                    deviceIconType = R.drawable.taxi_offline;
                    break;
                case "other":
                    deviceIconType = R.drawable.other_offline;
                    break;
                default:
                    break;
            }

        }
        return deviceIconType;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before setupMap runs; until this point setupMap, including the call from a
        // "drawer" event, returns without doing anything.
        this.googleMap = googleMap;
        // Places the selection preloaded in onCreate; with nothing preloaded the list is empty,
        // and the bounds fit throws into setupMap's catch.
        setupMap(selectedDevices, "");



        if (googleMap.isTrafficEnabled()) trafficButton.setImageResource(R.drawable.ic_traffic_light_fill2);
        else trafficButton.setImageResource(R.drawable.ic_traffic_light);

        if (isSatelliteLayer){
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            layerButton.setImageResource(R.drawable.ic_layer_group_fill);
        }
        else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            layerButton.setImageResource(R.drawable.ic_layer_group);
        }

        // Writes the dark-mode setting back unchanged; unlike setupMap, this path also applies
        // mapStyle to the map.
        if (!AppSettings.isDarkMode(this)) {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.light);
            mapStyleButton.setImageResource(R.drawable.ic_moon);
            AppSettings.setDarkMode(this, false);
            isLightStyle = true;
        } else {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.dark);
            mapStyleButton.setImageResource(R.drawable.ic_sun);
            AppSettings.setDarkMode(this, true);
            isLightStyle = false;
        }
        googleMap.setMapStyle(mapStyle);
        mapStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between light and dark, saves the choice, swaps the icon and applies the
                // new style to the map at once.
                if (!isLightStyle) {
                    isLightStyle = true;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.light);
                    AppSettings.setDarkMode(RoutingActivity.this, false);
                    mapStyleButton.setImageResource(R.drawable.ic_moon);
                } else {
                    isLightStyle = false;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.dark);
                    AppSettings.setDarkMode(RoutingActivity.this, true);
                    mapStyleButton.setImageResource(R.drawable.ic_sun);
                }
                googleMap.setMapStyle(mapStyle);
            }
        });

        googleMap.setOnMarkerClickListener(this);


        // The map's my-location updates feed lastLocation, which the my-location button and
        // openDirections read; until one arrives it stays null.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                lastLocation = location;
            }
        });
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Keeps zoomLevel equal to the map's zoom after every camera move, including the
                // ones this class makes.
                zoomLevel = googleMap.getCameraPosition().zoom;
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map hides the direction panel; tapping a marker goes to
                // onMarkerClick instead.
                if (isDirectionVisible) {
                    hideDirectionPanel();
                }
            }
        });
    }

    /**
     * Builds the drawer list from all stored devices plus the selection list, and wires the
     * toolbar icon and search box. Each call adds one more TextWatcher; every watcher reads the
     * filterAdapter field when text changes, so all of them filter the newest adapter.
     */
    private void setupDeviceList(List deviceList, String from) {
        drawerDeviceList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        drawerDeviceList.setLayoutManager(layoutManager);
        drawerDeviceList.setItemAnimator(new DefaultItemAnimator());
        filterAdapter = new DeviceFilterAdapter((ArrayList) allDevices, this, deviceList);
        drawerDeviceList.setAdapter(filterAdapter);
        // The toolbar's right icon opens or closes the drawer through onMenuClick.
        toolbarRightIcon.setOnClickListener(view -> onMenuClick(view));
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                filterAdapter.getFilter().filter(editable.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    private void onMenuClick(View view) {
        ViewAnimationUtils.animateClick(toolbarRightIcon, () -> toggleDrawer());
    }

    @Override
    public void onDeviceUnchecked(int id) {
        // Removes the row whose id matches and rebuilds the adapter; markers, trails and the poll
        // cursor are not touched here.
        for (int i = 0; i < deviceInfoList.size(); i++) {
            if (((DeviceInfo) deviceInfoList.get(i)).getDeviceId() == id) {
                deviceInfoList.remove(i);
            }
        }
        refreshDeviceAdapter(deviceInfoList, " uncheck");
    }

    /**
     * Given DeviceType records from a sync, sets each existing marker's icon to the online or
     * offline drawable for its type; ids without a marker are ignored. Does nothing before the map
     * is ready.
     */
    private void updateDeviceIcons(List deviceTypes) {
        if (googleMap != null)
            try {
                for (int i = 0; i < deviceTypes.size(); i++) {
                    markerIcon = resolveDeviceIcon(((DeviceType) deviceTypes.get(i)).getIsConnected(), ((DeviceType) deviceTypes.get(i)).getType());

                    if (markerMap.containsKey(((DeviceType) deviceTypes.get(i)).getId())) {

                        Marker foundMarker = (Marker) markerMap.get(((DeviceType) deviceTypes.get(i)).getId());

                        if (foundMarker != null) {
                            foundMarker.setIcon(BitmapDescriptorFactory.fromResource( markerIcon));
                            // Putting the same marker back under its id leaves markerMap's
                            // contents unchanged.
                            markerMap.put(((DeviceType) deviceTypes.get(i)).getId(), foundMarker);
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                isPlayServicesAvailable();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onDeviceSelected(int id) {
        // A row tap acts only when the device has a marker: it becomes the followed device, the
        // camera centres on it at the current zoom, and its row moves to the top.
        for (Object entry : markerMap.entrySet()) {
            if (((java.util.Map.Entry) entry).getKey().equals(id)) {
                selectedDeviceId = id;
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(((Marker) ((java.util.Map.Entry) entry).getValue()).getPosition().latitude, ((Marker) ((java.util.Map.Entry) entry).getValue()).getPosition().longitude), zoomLevel);
                googleMap.moveCamera(cameraUpdate);
                selectDevice(id, "recycler");

            }
        }
    }

    /**
     * Parsed body of the latest successful poll, written by fetchLocations' callback and read by
     * updateDeviceStatus on the timer thread; null before the first response.
     */
    private List lastResponses;

    /**
     * Creates and attaches a new DeviceInfoAdapter over list on each call, and copies its count
     * into itemCount and deviceCount. The from argument is not read.
     */
    private void refreshDeviceAdapter(List list, String from) {
        DeviceInfoAdapter adapter = new DeviceInfoAdapter(this, list);
        deviceAdapter = adapter;
        itemCount = adapter.getItemCount();
        deviceCount = deviceAdapter.getItemCount();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RoutingActivity.this) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate,
                               boolean focusedChildVisible) {
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
            }
        };

        // The field is set in this block and not cleared elsewhere, so the setup runs on the first
        // call only. setLayoutManager receives the local anonymous manager, because the local name
        // shadows the field; the field serves only as the first-call marker.
        if (this.linearLayoutManager == null) {
            this.linearLayoutManager = new LinearLayoutManager(this);
            deviceInfoRecycler.setLayoutManager(linearLayoutManager);
            layoutState = deviceInfoRecycler.getLayoutManager().onSaveInstanceState();
            deviceInfoRecycler.getLayoutManager().onRestoreInstanceState(layoutState);
            deviceInfoRecycler.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
            deviceInfoRecycler.setItemAnimator(new DefaultItemAnimator());
            deviceInfoRecycler.setNestedScrollingEnabled(false);
            deviceInfoRecycler.stopScroll();
            deviceInfoRecycler.stopScroll();
            deviceInfoRecycler.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
        }
        deviceInfoRecycler.setAdapter(deviceAdapter);
    }

    /**
     * Needs refreshDeviceAdapter to have run first, since deviceAdapter is null until then. It
     * re-attaches the adapter and reports a full data change.
     */
    private void replaceAdapterData(List data) {
        deviceAdapter.setItems(data);
        itemCount = deviceAdapter.getItemCount();
        deviceCount = deviceAdapter.getItemCount();
        deviceInfoRecycler.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();

    }

    /**
     * getInfoWindow returns null, so the map draws its default frame around the view that
     * getInfoContents fills with the marker's title and snippet.
     */
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once and reused for every marker, so getInfoContents() overwrites the previous marker's text.
         * Title and snippet fall back to empty text when null.
         */
        private View infoView = getLayoutInflater().inflate(R.layout.custom_info_window, null);

        public MarkerInfoWindowAdapter() {
        }

        public View getInfoContents(Marker marker) {
            // Kept in a static field so getInfoWindow() can reach the marker most recently passed to getInfoContents().
            lastInfoMarker = marker;
            String title = marker.getTitle();
            TextView titleTextView = infoView.findViewById(R.id.title);
            if (title != null) {
                titleTextView.setText(title);
            } else {
                titleTextView.setText("");
            }
            String snippet = marker.getSnippet();
            TextView snippetTextView = infoView.findViewById(R.id.snippet);
            if (snippet != null) {
                snippetTextView.setText(snippet);
            } else {
                snippetTextView.setText("");
            }
            return infoView;
        }

        /**
         * Hides and reshows the window of the marker last passed to getInfoContents when that
         * window is still open; returning null keeps the default frame.
         */
        public View getInfoWindow(Marker marker) {
            Marker shownMarker = lastInfoMarker;
            if (shownMarker != null && shownMarker.isInfoWindowShown()) {
                lastInfoMarker.hideInfoWindow();
                lastInfoMarker.showInfoWindow();
            }
            return null;
        }
    }

    /**
     * Runs on the poll timer's thread with the previous tick's response. It keeps the last point
     * per device, then walks deviceInfoList by position, setting ACC and speed on rows that have a
     * point. Only the first locationMap.size() rows qualify: with three rows and points for one
     * device, only row 1 can change, and only if it is that device.
     */
    private void updateDeviceStatus(List location) {

        HashMap locationMap = new HashMap<Integer, LastLocation>();

        if (location != null) {
            for (GetLocationResponse response : (List<GetLocationResponse>) location) {
                for (LastLocation point : response.getLocation()) {
                    // A later point overwrites an earlier one, leaving the newest point for each
                    // device.
                    locationMap.put(Integer.valueOf(response.getDeviceId()), point);
                }
            }
            String status = getResources().getString(R.string.off);
            int index = 1;
            int j = 0;
            for (DeviceInfo info : (List<DeviceInfo>) deviceInfoList) {
                LastLocation deviceLocation = (LastLocation) locationMap.get(((DeviceInfo) deviceInfoList.get(j)).getDeviceId());
                if (deviceLocation != null && index <= locationMap.size()) {
                    status = getResources().getString(R.string.off);
                    // Same ACC rule as updateDeviceLocations: on only when the first two
                    // characters of course are both "1"; status is reset to off for each
                    // qualifying row first.
                    if (Integer.parseInt(deviceLocation.getCourse().substring(0, 1)) == 1 && Integer.parseInt(deviceLocation.getCourse().substring(1, 2)) == 1) {
                        status = getResources().getString(R.string.on);
                    }
                    ((DeviceInfo) deviceInfoList.get(j)).setDeviceAcc(status);
                    ((DeviceInfo) deviceInfoList.get(j)).setSpeed(Integer.valueOf(deviceLocation.getSpeed()));
                }
                index++;
                j++;
            }
            // Adapter and recycler calls have to run on the main thread, so the refresh is posted
            // there from the timer thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    replaceAdapterData(deviceInfoList);
                    if (deviceAdapter != null) {
                        deviceAdapter.setItems(deviceInfoList);
                    }
                }
            });
        }
    }

    /**
     * Does nothing while a poll timer exists. Otherwise each tick, first at 5 s and then every 5 s
     * on the Timer's own thread, enqueues a fetch with the current cursor and applies the previous
     * response's status to the rows.
     */
    public void startLocationTimer() {
        if (refreshTimer != null) {
            return;
        }
        TimerTask timerTask = new TimerTask() {
            public void run() {
                System.out.println("---ooo PERIOD");
                fetchLocations(devicesJson);
                updateDeviceStatus(lastResponses);
            }
        };
        refreshTask = timerTask;
        Timer timer = new Timer();
        refreshTimer = timer;
        timer.scheduleAtFixedRate(refreshTask, 5000, 5000);
    }

    /**
     * Does nothing while a sync timer exists; otherwise syncDeviceInfo runs first at 15 s and then
     * every 5 s on the Timer's own thread.
     */
    public void startSyncTimer() {
        if (syncTimer != null) {
            return;
        }
        TimerTask syncTimerTask = new TimerTask() {
            public void run() {
                syncDeviceInfo();
            }
        };
        syncTask = syncTimerTask;
        Timer timer = new Timer();
        syncTimer = timer;
        timer.scheduleAtFixedRate(syncTask, 15000, 5000);
    }

    /**
     * Cancels both timers and clears their fields so the start methods can schedule again. A null
     * refreshTimer or syncTask throws at that call; the exception is printed and the later steps
     * in the block are not reached.
     */
    private void stopTimers() {
        try {
            refreshTimer.cancel();
            refreshTimer = null;
            syncTask.cancel();
            syncTimer.cancel();
            syncTask = null;
            syncTimer = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The store page is opened from onConfirmed; onClosed and onRejected do nothing. Without a
     * store app, a toast is shown instead.
     */
    private void showPlayServicesDialog() {
        DialogUtils.showSimpleDialog(getSupportFragmentManager(), R.string.update_play_services_title, R.string.update_play_services_desc, R.string.ok, R.string.cancel, false, false, new DialogActionListener() {
            public void onClosed() {
            }

            public void onRejected() {
            }

            public void onShown() {
            }

            public void onConfirmed() {
                try {
                    // Opens the Play Services listing through the market scheme; without an app
                    // that handles it, the catch shows a toast.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException anfe) {
                    ToastUtils.showToast(RoutingActivity.this, R.string.no_market_installed, Toast.LENGTH_LONG);
                    anfe.printStackTrace();
                }
            }
        });
    }

    /**
     * Skipped when no user was stored. The server answers whether a newer build exists; status
     * "100" opens the update dialog, whose confirm opens the returned url. The url is also kept in
     * updateUrl for the permission results and for onResult after recreation. Failures and
     * unparsable bodies are ignored.
     */
    private void checkForUpdate() {
        Integer appId = 123;
        if (userInfo != null) {
            ApiClient.getInstance().checkUpdate("android", "2.2.25", appId, this.userInfo.getPkId(), true, "Xenotic").enqueue(new Callback() {
                public void onResponse(Call call2, Response response) {
                    try {
                        UpdateModel update = (UpdateModel) new Gson().fromJson((String) response.body(), UpdateModel.class);
                        updateUrl = update.getUrl();
                        // compareTo with 0 is plain string equality here; a null status throws and
                        // is caught below.
                        if (update.getStatus().compareTo("100") == 0) {
                            DialogUtils.showUpdateDialog(getSupportFragmentManager(), update.getWhatsNew(), new ResultCallback() {
                                public void onResult(String result) {
                                    openUrl(update.getUrl());
                                }
                            }, Boolean.valueOf(false));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onFailure(Call call2, Throwable t) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up locale, views and listeners, preloads the stored selection on a splash or
        // notification launch, then requests the map; markers appear only after onMapReady runs.
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        // Sets the JVM default locale from the saved language code, so later default-locale
        // formatting in this process uses it.
        Locale locale = new Locale(AppSettings.getLanguage(this));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        Locale.setDefault(new Locale(locale.getLanguage()));
        configuration.setLocale(locale);
        createConfigurationContext(configuration);
        onConfigurationChanged(configuration);
        // Created before EventBus registration below, because a sticky RouteDevicesEvent can be
        // delivered during register() and writes to this list.
        deviceInfoList = new ArrayList<>();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
        setContentView(R.layout.activity_routation);
        TextView toolbarTitle = findViewById(R.id.toolbar_main_title);
        // The custom font is loaded from assets only when the saved language is "en".
        if (AppSettings.getLanguage(App.getAppContext()).equals("en")) {
            toolbarTitle.setTypeface(Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf"));
        }
        toolbarCloseIcon = findViewById(R.id.toolbar_main_close_icon);
        toolbarRightIcon = findViewById(R.id.toolbar_main_right_icon);
        drawerDeviceList = findViewById(R.id.list);
        drawerLayout = findViewById(R.id.drawer_layout);
        searchInput = findViewById(R.id.search);
        fabMenu = findViewById(R.id.fab_menu);
        mapStyleButton = findViewById(R.id.btn_swStyle);
        layerButton = findViewById(R.id.btn_changeType);
        locationDevicesButton = findViewById(R.id.btn_location_devices);
        myLocationButton = findViewById(R.id.btn_location_me);
        zoomInButton = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);
        trafficButton = findViewById(R.id.btn_traffic);
        // Closing the drawer hides the keyboard that the search box may have opened; any failure
        // there is ignored.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View view) {
                try {
                    ((InputMethodManager) getSystemService("input_method"))
                            .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                } catch (Exception e) {
                }
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        deviceInfoRecycler = findViewById(R.id.recycler_deviceinfo);
        bottomLayout = findViewById(R.id.linear_bottom);
        arrowButton = findViewById(R.id.btn_arrow);
        directionLayout = findViewById(R.id.relative_direction);
        locationDevicesButton.setImageResource(R.drawable.ic_location_device);
        myLocationButton.setImageResource(R.drawable.ic_location_me);
        trafficButton.setImageResource(R.drawable.ic_traffic_light);
        layerButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);
        // A pending alarm launches the notification detail screen on top and marks the launch as
        // from a notification, which the preload check below reads and then resets.
        if (AppSettings.hasPendingAlarm(this)) {
            AppSettings.setOpenedFromNotification(this, true);
            Intent intent = new Intent(this, NotificationDetailActivity.class);
            intent.putExtra("isFromNotification", true);
            intent.putExtra("id", AppSettings.getAlarmId(this));
            startActivity(intent);
        }
        // Restores the two values saved in onSaveInstanceState; with isFirstTime false, the first
        // poll after recreation goes straight to updateDeviceLocations.
        if (savedInstanceState != null) {
            isFirstTime = savedInstanceState.getBoolean("IsFirstTime");
            updateUrl = savedInstanceState.getString("updateUrl");
        }
        if (UserInfoModel.getAll(this) != null) {
            userInfo = UserInfoModel.getAll(this).get(0);
        }
        allDevices = DeviceInformation.getAll(this);
        // A launch from splash or notification preloads the stored selection before the map is
        // ready, so onMapReady() draws it. selectedIndex is read before addAll, so it is 0 here and
        // focusNextDevice wraps to the last row on the first press.
        if (getIntent() != null && ((isFromSplash = getIntent().getBooleanExtra("isFromSplash", false)) || AppSettings.isOpenedFromNotification(this))) {
            AppSettings.setOpenedFromNotification(this, false);
            selectedIndex = selectedDevices.size();
            selectedDevices.addAll(DeviceInformation.getAllSelectedDevice(this));
            setupDeviceList(selectedDevices, "main");
            for (DeviceInformation deviceInfo : (List<DeviceInformation>) selectedDevices) {
                deviceColors.put(deviceInfo.getPkId(), deviceInfo.getColor());
                lastLocationIds.put(deviceInfo.getPkId(), deviceInfo.getLocationId());
                if (deviceInfo.getIsConnected().intValue() == 1) {
                    connectedDevices.add(deviceInfo);
                }
            }
            buildDevicesJson();
        }
        // Registration comes after the preload, so a sticky "main" event finds selectedDevices
        // already filled and keeps it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        toolbarCloseIcon.setOnClickListener(view -> onBackClick(view));
        // Colors for every stored device, so a device added later through the drawer already has a
        // trail color.
        for (DeviceInformation deviceInfo : DeviceInformation.getAll(this)) {
            deviceColors.put(deviceInfo.getPkId(), deviceInfo.getColor());
        }
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between hybrid and normal map type and swaps the button icon to match.
                if (!isSatelliteLayer) {
                    isSatelliteLayer = true;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    layerButton.setImageResource(R.drawable.ic_layer_group_fill);
                } else {
                    isSatelliteLayer = false;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    layerButton.setImageResource(R.drawable.ic_layer_group);
                }
            }
        });
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.right_from_left);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.left_from_right);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The traffic layer follows the map's own state, so the icon is set from it on
                // each press.
                if (googleMap.isTrafficEnabled()) {
                    googleMap.setTrafficEnabled(false);
                    trafficButton.setImageResource(R.drawable.ic_traffic_light);
                } else {
                    googleMap.setTrafficEnabled(true);
                    trafficButton.setImageResource(R.drawable.ic_traffic_light_fill2);
                }
            }
        });
        // The arrow is disabled on each press and re-enabled 500 ms after the panel reports
        // expanded or collapsed, so presses during a toggle are ignored.
        directionPanel = new DirectionPanel(bottomLayout, arrowButton);
        directionPanel.setToggleListener(new DirectionPanel.ToggleListener() {
            @Override
            public void onExpanded() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrowButton.setEnabled(true);
                    }
                }, 500);
            }

            @Override
            public void onCollapsed() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrowButton.setEnabled(true);
                    }
                }, 500);
            }
        });
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowButton.setEnabled(false);
                directionPanel.toggle(deviceCount);
            }
        });
        arrowButton.setClickable(true);
        locationDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the camera through the listed devices; see focusNextDevice.
                focusNextDevice();
            }
        });
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location check runs first; the camera moves to zoom 18 only when a position
                // is already known.
                NetworkUtils.checkLocationEnabled(RoutingActivity.this);
                if (lastLocation != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18.0f);
                    googleMap.animateCamera(update);
                }
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        directionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the panel starts external directions to the last tapped marker.
                openDirections();
            }
        });
        checkForUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timers restart only once markers exist; on the first resume they are started by
        // setupMap's delayed posts instead.
        if (markerMap != null && markerMap.size() != 0) {
            startLocationTimer();
            startSyncTimer();
        }
        // The update check repeats on resume until the settings report it as done.
        if (!AppSettings.isUpdateChecked(this)) {
            checkForUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling and syncing stop while the screen is not in the foreground.
        stopTimers();
        // Timer starts still pending from setupMap are dropped too; onResume starts the timers.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings screen opened with request code 2296, Android 11 and later
        // open the update url once isExternalStorageManager() reports access, otherwise a toast
        // asks for it.
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    openUrl(updateUrl);
                } else {
                    Toast.makeText(this, getString(R.string.allow_memory), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For 2296, Android 11 and later open the update url when all-files access is granted;
        // older versions show a toast.
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    openUrl(updateUrl);
                }
            } else {
                Toast.makeText(this, getString(R.string.allow_memory_update_app), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 10020) {
            // For 10020 the first two results are taken as read and write. Both granted opens the
            // update url; otherwise versions below Android 11 show a toast, and Android 11 and
            // later open it when all-files access is granted.
            if (grantResults.length > 0) {
                boolean read = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean write = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (read && write) {
                    openUrl(updateUrl);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Toast.makeText(this, getString(R.string.allow_memory_update_app), Toast.LENGTH_SHORT).show();
                } else {
                    if (Environment.isExternalStorageManager()) {
                        openUrl(updateUrl);
                    }
                }
            }
        }
    }

    /**
     * Provider changes are ignored; lastLocation keeps its last value.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void finish() {
        // Timers are stopped and the EventBus subscription dropped before the activity finishes,
        // so no tick or event reaches a finishing instance.
        stopTimers();
        EventBus.getDefault().unregister(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the timer references after super.onDestroy(), then runs finish() and its cleanup.
        refreshTimer = null;
        syncTask = null;

        System.gc();
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer; otherwise the rows are discarded, the panel
        // is collapsed and MainActivity starts before this screen finishes.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else {
            deviceInfoList = new ArrayList<DeviceInfo>();
            if(directionPanel.isExpanded()){
                directionPanel.toggle(deviceCount);
            }

            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only isFirstTime and updateUrl are saved; markers, trails, rows and the cursor are not.
        outState.putBoolean("IsFirstTime", isFirstTime);
        outState.putString("updateUrl", updateUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Steps backwards through the rows, wrapping below 0 to the last row and jumping to the last
     * row when the pick repeats lastDeviceId. selectDevice moves each pick to row 0, so the list
     * reorders: rows [A,B,C] with selectedIndex 3 pick C ([C,B,A]), then index 1 picks B
     * ([B,C,A]), then index 0 would repeat B, so A in the last row is picked.
     */
    private void focusNextDevice() {
        // Clamp selectedIndex to the list size
        if (selectedIndex > deviceInfoList.size()) {
            selectedIndex = deviceInfoList.size();
        }

        if (deviceCount > 0) {
            selectedIndex--;

            if (selectedIndex < 0) {
                selectedIndex = deviceInfoList.size() - 1;
            }

            if (selectedIndex >= 0) {
                // Get device ID and ensure no repeat selection
                int currentDeviceId = ((DeviceInfo) deviceInfoList.get(selectedIndex)).getDeviceId();
                if (lastDeviceId == currentDeviceId) {
                    selectedIndex = deviceInfoList.size() - 1;
                    currentDeviceId = ((DeviceInfo) deviceInfoList.get(selectedIndex)).getDeviceId();
                }

                // Select the device
                selectDevice(currentDeviceId, "showLocationDevices");

                // Find the marker for the device ID and move the camera to its position
                for (Map.Entry entry : (Set<Map.Entry>) markerMap.entrySet()) {
                    // The camera centres on the picked device's marker at the current zoom; a
                    // device without a marker leaves the camera where it is.
                    if (((Integer) entry.getKey()).equals(currentDeviceId)) {
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(((Marker) entry.getValue()).getPosition().latitude, ((Marker) entry.getValue()).getPosition().longitude),
                                zoomLevel
                        );
                        googleMap.moveCamera(cameraUpdate);
                    }
                }

                // Update lastDeviceId
                lastDeviceId = currentDeviceId;
            }
        } else {
            // Show no device selected message
            ToastUtils.showToast(this, getString(R.string.no_device_selected));
        }
    }

}
