/*
 * Shows the user's followed devices as markers on a Neshan MapView and draws a growing trail for
 * each device from points fetched every five seconds. It also keeps a bottom list of DeviceInfo
 * rows and a side drawer for picking devices. Devices come from local storage when the screen is
 * opened from the splash screen or a notification, and from sticky RouteDevicesEvent posts whose
 * action is main, drawer or remove. onStart runs setupMap and showDevicesOnMap, which place the
 * markers and then schedule startPolling and startSyncTimer. Each poll sends locationDevicesJson,
 * a cursor of device id and newest point id, and drawRoutes extends the trails, moves the markers
 * and advances that cursor. The event handler, the poll path and the list callbacks all share
 * markers, polylines, routeOverlays, lastLocationIds and deviceInfos; onPause stops the timers and
 * onResume restarts them once markers exist.
 */
package com.project.xenotictracker.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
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
import android.os.Looper;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.project.xenotictracker.App;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.model.DeviceInfo;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceType;
import com.project.xenotictracker.model.GetLocationResponse;
import com.project.xenotictracker.model.LastLocation;
import com.project.xenotictracker.model.LocationDevices;
import com.project.xenotictracker.model.UpdateModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.sync.DeviceSync;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.ResultCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.project.xenotictracker.R;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.project.xenotictracker.view.activity.DirectionPanel;
import k8.RouteLine;

import adapter.DeviceFilterAdapter;
import adapter.DeviceInfoAdapter;

import org.greenrobot.eventbus.ThreadMode;
import org.neshan.common.model.LatLng;
import org.neshan.common.model.LatLngBounds;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import r8.RouteDevicesEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.ErrorMessages;
import locale.LocaleHelper;
import util.AppSettings;
import util.NetworkUtils;
import util.ViewAnimationUtils;
import network.ResponseErrorHandler;

/**
 * The activity is its own map marker listener, drawer filter and row listener, framework
 * LocationListener and update-dialog ResultCallback, so those callbacks all land on the fields
 * below.
 */
@SuppressWarnings({"unused", "unchecked"})
public class RoutingNeshanActivity extends BaseActivity
        implements MapView.OnMarkerClickListener, DeviceFilterAdapter.Listener, DeviceInfoAdapter.Listener, LocationListener, ResultCallback {

    // Holds the drawer with the device filter list; toggleDrawer opens and closes it, and back
    // press closes it before anything else happens.
    DrawerLayout drawerLayout;
    // Initial delay of the sync timer; after that it repeats every pollInterval, not every
    // syncInitialDelay.
    private final int syncInitialDelay = 15 * 1000; // 15sec
    // Used by pollTimer as both its first delay and its period, and by syncTimer as its period, so
    // both repeat every 5 s.
    private final int pollInterval = 5 * 1000; // 5sec
    private final int slideDistance = 500;
    // Delay in ms between showDevicesOnMap finishing and startPolling, which gives the camera move
    // a moment before the first poll is scheduled.
    private final int mapDelay = 400;
    // startSyncTimer runs this long after the markers are drawn and then waits syncInitialDelay
    // itself, so the first device sync comes about 10 s + 15 s = 25 s later.
    private final int syncStartDelay = 10 * 1000;
    // Horizontal offset in px for the direction panel: hideDirectionPanel moves it to -(width +
    // 120) and showDirectionPanel to width - 120. With a width of 300 it sits at -420 when hidden
    // and at 180 when shown.
    private final int directionOffset = 120;
    private final int animDuration = 350;
    // Passed to startResolutionForResult when the location settings need the user's consent.
    private final int sendIntentRequestCode = 123; // A unique request code to identify the result
    // Style number handed to mapView.setMapStyle by setupMap and the theme button: 1 when dark
    // mode is off, 2 when it is on.
    int mapStyle;
    // Row count of the bottom list, copied from the adapter on each refresh. directionPanel.toggle
    // receives it, and focusNextDevice refuses to run while it is 0.
    int itemCount;
    // deviceName through deviceGps are scratch values filled from one DeviceInformation at a time
    // just before a DeviceInfo row is built.
    private String deviceName;
    private String deviceAcc;
    private String dateUpdate;
    private String timeOffline;
    private String deviceGps;
    private RecyclerView deviceInfoRecycler;
    private boolean isSatelliteStyle = false;
    // Rows of the bottom list, one per device id. selectDevice reorders it so that the chosen
    // device sits at index 0, and updateLocations and drawRoutes edit the rows in place.
    private List<DeviceInfo> deviceInfos;
    private TextView closeIcon;
    private LinearLayout bottomLayout;
    private RelativeLayout downloadDialogLayout, directionLayout;
    private ImageButton arrowButton;
    private Animation rightInAnim, leftInAnim;
    private Parcelable recyclerState;
    private ProgressBar progressBar;
    private DeviceFilterAdapter deviceAdapter;
    private DeviceInfoAdapter deviceInfoAdapter;
    private RecyclerView.LayoutManager deviceLayoutManager;

    private RecyclerView deviceRecycler;
    private TextView titleView;
    private ImageView rightIcon;
    private EditText searchBox;
    private boolean isFromSplash = false;
    private boolean isLightStyle = false;
    private boolean isFirstTime = true;
    private boolean isDirectionVisible = false;
    // Marker most recently created by showDevicesOnMap.
    private Marker lastMarker;
    // The latest poll request; the drawer and remove events cancel it so that a reply built from
    // the old cursor does not arrive after the cursor changes.
    private Call pendingCall;
    // Stays 0 until syncDevices first reads the pk id of the first stored user.
    private Integer userPkId = 0;
    // destLatitude and destLongitude hold the last clicked marker's position and are the
    // destination for openMapsDirections; both stay null until a marker is clicked.
    private Double destLatitude = null;
    private Double destLongitude = null;
    // Kept equal to the map zoom by the camera-idle listener, so that centring on a device keeps
    // the user's zoom.
    private float zoomLevel = 16f;
    private float initialBearing = 0f;
    private final String logTag = MainActivity.class.getName();

    // fusedLocationClient through locationSettingsRequest are built by initLocation on each
    // onStart and used by startLocationUpdates and stopLocationUpdates.
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    // Newest device fix, written by the fused location callback and onLocationChanged. It is the
    // source point for directions and the target of the my-location button, and it stays null
    // until the first fix.
    private Location currentLocation;
    private LocationCallback mapLocationCallback;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton themeButton;
    private FloatingActionButton layerButton;
    private FloatingActionButton locationDevicesButton;
    private FloatingActionButton myLocationButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;
    private FloatingActionButton trafficButton;


    // Six canned sample responses, one for each of the first polls; no longer read (the rows use
    // the live reply).
    String[] locationResponses = {
            "[{\"deviceId\":22564,\"location\":[{\"deviceId\":22564,\"longitude\":\"51.456764\",\"latitude\":\"35.718753\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}\n]\n}\n]",

            "[{\"deviceId\":22564,\"location\":[\n" +
                    "{\"deviceId\":22564,\"longitude\":\"51.450764\",\"latitude\":\"35.720082\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}," +
                    "\n{\"deviceId\":22564,\"longitude\":\"51.450569\",\"latitude\":\"35.720153\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}\n]\n}\n]",

            "[{\"deviceId\":22564,\"location\":[,{\"deviceId\":22564,\"longitude\":\"51.450156\",\"latitude\":\"35.720402\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}\n]\n}\n]",

            "[{\"deviceId\":22564,\"location\":[{\"deviceId\":22564,\"longitude\":\"51.450373\",\"latitude\":\"35.720887\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}," +
                    "\n{\"deviceId\":22564,\"longitude\":\"51.450618\",\"latitude\":\"35.721413\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}\n]\n}\n]",

            "[{\"deviceId\":22564,\"location\":[{\"deviceId\":22564,\"longitude\":\"51.450884\",\"latitude\":\"35.72184\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}," +
                    "\n{\"deviceId\":22564,\"longitude\":\"51.451373\",\"latitude\":\"35.722049\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}\n]\n}\n]",

            "[{\"deviceId\":22564,\"location\":[{\"deviceId\":22564,\"longitude\":\"51.451164\",\"latitude\":\"35.722107\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}," +
                    "\n{\"deviceId\":22564,\"longitude\":\"51.450662\",\"latitude\":\"35.72208\",\"speed\":\"0\",\"gpsInformation\":\"3\",\"course\":\"0101010011000101\",\"mcc\":\"\",\"mnc\":\"\",\"lac\":\"\",\"cellId\":\"\",\"serialNumber\":\"\",\"date\":\"\",\"created_at\":\"2025-02-24T17:52:20.000000Z\",\"updated_at\":\"2025-02-24T17:52:20.000000Z\"\n}\n]\n}\n]"
    };
    // Number of 200 responses handled so far.
    int responseCount = 0;
    // Raw list parsed from the newest 200 reply (GetLocationResponse items). The next timer tick
    // hands it to updateLocations, so the rows lag one poll behind the trails.
    private List lastLocations;
    // Devices this screen shows, taken from storage in onCreate or from a main event. setupMap
    // passes them to showDevicesOnMap.
    private List<DeviceInformation> selectedDevices = new ArrayList<>();
    // Every stored device; the drawer's DeviceFilterAdapter lists these, and it receives
    // selectedDevices as the checked ones.
    private List<DeviceInformation> deviceList = new ArrayList<>();
    private List<DeviceInformation> allSelectedDevices = new ArrayList<>();
    // Every marker added by showDevicesOnMap, in insertion order. Its min/max corners give the
    // camera bounds when more than one device is shown.
    private List markerList = new ArrayList<>();
    private List<DeviceInformation> connectedDevices = new ArrayList<>();
    // Holds the same marker objects as markers, keyed the same way. The remove event reads it when
    // it re-adds the remaining markers.
    private HashMap<Integer, Marker> markerByPkId = new HashMap<>();
    // Accumulated RouteLine per device id; drawRoutes only appends points to it, and the remove
    // event deletes the entry.
    private HashMap<Integer, RouteLine> routeOverlays = new HashMap<>();
    // Poll cursor: device id to the id of the newest point already drawn. buildLocationDevicesJson
    // and drawRoutes turn it into locationDevicesJson.
    private HashMap<Integer, Integer> lastLocationIds = new HashMap<>();
    // Polyline currently on the map for each device; drawRoutes replaces it on every batch so that
    // one line per device is shown.
    private HashMap<Integer, Polyline> polylines = new HashMap<>();
    // Device id to its marker. A device counts as placed once it has a key here; showDevicesOnMap
    // skips placed devices, and onResume restarts timers only when the map is non-empty.
    private HashMap<Integer, Marker> markers = new HashMap<>();
    // Colour per device as hex digits without '#'; drawRoutes prefixes "#CC" (trailColor), so "1E88E5" or "ff1E88E5" becomes
    // "#CC1E88E5", alpha 0xCC (204 of 255, about 80%).
    private HashMap<Integer, String> deviceColors = new HashMap<>();
    DirectionPanel directionPanel;
    // A selectedDeviceId above 0 makes drawRoutes follow that device's new points;
    // lastFocusedDeviceId stops focusNextDevice from picking the same device twice in a row.
    private int lastFocusedDeviceId, selectedDeviceId = 0;
    private int currentSpeed;
    private int pkId;
    private String updateUrl;
    private String locationDevicesJson;
    // A non-null timer means that timer is running; startPolling and startSyncTimer return early
    // in that case, and stopTimers sets both back to null.
    private Timer pollTimer, syncTimer;
    private TimerTask pollTask, syncTask;
    private MapView mapView;
    // Carries the delayed startPolling and startSyncTimer posts; onPause clears everything queued
    // on it.
    private Handler handler = new Handler();
    // Static cursor for focusNextDevice, which steps it backwards through deviceInfos. The main,
    // drawer and remove events also move it, and being static it keeps its value across activity
    // instances.
    private static int locationIndex = 0;
    private UserInfoModel userInfo;
    private Gson jsonParser = new Gson();
    // Output of getDeviceIcon. Because it is a field, a device type the switch does not know
    // returns the previous call's icon, or 0 before any match.
    private int iconRes;
    // Static copy of itemCount; when no device is selected, drawRoutes centres the camera on new
    // points only while this is at most 1.
    private static int markerCount = 0;

    // Works through a fixed series of checks before opening directions: a current fix, Play
    // services, Maps installed, Maps enabled, then source and destination. Each failed check shows
    // its own message and slides the direction panel away. When all pass, Maps opens with
    // directions from the current fix to the last clicked marker.
    private void openMapsDirections() {

        if (currentLocation != null) {
            Double source_lat = currentLocation.getLatitude();
            Double source_lon = currentLocation.getLongitude();

            // checkPlayServices returns false when the services are not available.
            if (!checkPlayServices()) {

                showPlayServicesDialog();

            } else {

                if (isGoogleMapsInstalled()) {
                    if (isGoogleMapsEnabled()) {
                        if (source_lat != null && source_lon != null) {
                            if (destLatitude != null && destLongitude != null) {
                                // saddr and daddr are each "latitude,longitude", for example
                                // saddr=35.7,51.4, using the last clicked marker as the
                                // destination.
                                String uriString = "http://maps.google.com/maps?f=d&hl=es&saddr=" + source_lat + "," + source_lon + "&daddr=" + destLatitude + "," + destLongitude;
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                                // Pins the intent to the Maps activity so that no app chooser
                                // appears; the installed and enabled checks above guard this call.
                                mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                startActivity(mapIntent);
                            } else {
                                com.project.xenotictracker.widget.ToastUtils.showToast(this, R.string.end_location_is_null, Toast.LENGTH_LONG);
                                hideDirectionPanel();
                            }

                        } else {
                            com.project.xenotictracker.widget.ToastUtils.showToast(this, R.string.start_location_is_null, Toast.LENGTH_LONG);
                            hideDirectionPanel();
                        }

                    } else {
                        com.project.xenotictracker.widget.ToastUtils.showToast(this, R.string.map_is_disable, Toast.LENGTH_LONG);
                        hideDirectionPanel();
                    }

                } else {
                    com.project.xenotictracker.widget.ToastUtils.showToast(this, R.string.map_is_not_install_or_update, Toast.LENGTH_LONG);
                    hideDirectionPanel();
                }
            }
        } else {
            // Without a fix there is no start point, so the user is prompted about location
            // settings instead.
            NetworkUtils.checkLocationEnabled(this);
            hideDirectionPanel();
        }

    }

    // Stores the clicked marker's position as the directions destination, slides the direction
    // panel in if it is hidden, then finds the device the marker belongs to.
    @Override
    public void OnMarkerClicked(Marker marker) {
        destLatitude = marker.getLatLng().getLatitude();
        destLongitude = marker.getLatLng().getLongitude();

        if (!isDirectionVisible)
            showDirectionPanel();
        selectDeviceByMarker(marker);
    }

    // ACTION_VIEW on the parsed URL; the update flows call this with updateUrl once the user has
    // answered.
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Answers for the update dialog's callback once the system has recreated the dialog. */
    @Override
    public void onResult(String result) {
        // Opens the update link kept in updateUrl.
        openUrl(updateUrl);
    }

    // Scales by the screen's horizontal physical dpi (xdpi) over the 160 dpi baseline, not by the
    // logical density. With xdpi 320 the scale is 2, so the 6 dp trail width becomes 12 px.
    private int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;

        return Math.round(dp * scale);
    }

    // Finds the row with this device id. When the call comes from a marker and the row's hasDev is
    // "1", it shows the device dialog for a connected device or a server message otherwise. It
    // then moves the row to the front of the list. Only a row that was not already first updates
    // selectedDeviceId and rebuilds the adapter.
    private void selectDevice(int deviceId, String isFrom) {
        for (int i = 0; i < deviceInfos.size(); i++) {

            if (deviceInfos.get(i).getDeviceId() == deviceId) {
                if (isFrom.equals("marker") && deviceInfos.get(i).getHasDev().equals("1")) {

                    if (deviceInfos.get(i).getConnect() == 1) {
                        com.project.xenotictracker.widget.dialog.DialogUtils.showDeviceDialog(getSupportFragmentManager(), this, deviceInfos.get(i).getDeviceInformation());
                    } else {
                        com.project.xenotictracker.widget.ToastUtils.showToast(this, getString(R.string.connected_server));
                    }
                }

                // Example: rows [A, B, C] with C chosen become [C, B, A] after the swap, so the
                // chosen device is shown at the top.
                if (i != 0) {
                    // indexOf returns the first equal row, which is i itself when the rows are
                    // distinct.
                    int targetIndex = deviceInfos.indexOf(deviceInfos.get(i));
                    selectedDeviceId = deviceInfos.get(i).getDeviceId();
                    Collections.swap(deviceInfos, 0, targetIndex);
                    refreshDeviceAdapter(deviceInfos, " on marker click");
                }
            }
        }
    }

    // Maps a clicked marker back to its device by comparing LatLng text. The last entry in markers
    // with the same position wins. With no match the id stays 0 and selectDevice finds no row,
    // unless a row has id 0.
    private void selectDeviceByMarker(Marker marker) {
        if (deviceInfos.size() > 0) {
            int deviceId = 0;
            for (Map.Entry<Integer, Marker> entry : (markers.entrySet())) {
                if (marker.getLatLng().toString().equals(entry.getValue().getLatLng().toString())) {
                    deviceId = entry.getKey();
                }
            }
            selectDevice(deviceId, "marker");
        }
    }

    // Sends the cursor JSON to the track endpoint and handles the reply through a callback. A 200
    // reply is parsed into a List<GetLocationResponse>, stored in lastLocations for the next timer
    // tick and drawn by drawRoutes. A 400 reply goes to ResponseErrorHandler, any other code shows
    // a generic error, and transport failures are dropped.
    private void fetchLocations(String locationDevicesJson) {
        pendingCall = ApiClient.getInstance().getUserDeviceTracks(locationDevicesJson);

        pendingCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String successRes = (String) response.body();

                    if (response.code() == 200) {

                        // The anonymous TypeToken subclass keeps the generic element type, so that
                        // Gson builds GetLocationResponse objects rather than maps.
                        Type type = new TypeToken<List<GetLocationResponse>>() {
                        }.getType();

                        List<GetLocationResponse> getResponses;

                        // the rows take their ACC/speed data from the same reply
                        if (responseCount < 6) {
                            // The reply is parsed twice, so getResponses and lastLocations are
                            // separate lists and drawing one does not change the other.
                            getResponses = jsonParser.fromJson(successRes, type);
                            lastLocations = jsonParser.fromJson(successRes, type);
                        } else {
                            getResponses = jsonParser.fromJson(successRes, type);
                            lastLocations = jsonParser.fromJson(successRes, type);
                        }

                        // Counts every 200 response, including empty ones.
                        responseCount++;

                        // An empty reply draws nothing and leaves locationDevicesJson as it was,
                        // so the next poll asks from the same point ids.
                        if (getResponses.size() == 0) return;

                        // Any exception thrown while drawing, such as a missing colour or a
                        // malformed number, lands in the catch below and ends handling of this
                        // reply.
                        drawRoutes(getResponses);

                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handleError(response, RoutingNeshanActivity.this);
                    } else {
                        com.project.xenotictracker.widget.ToastUtils.showToast(RoutingNeshanActivity.this, ErrorMessages.describeError("", RoutingNeshanActivity.this));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(final Call call, final Throwable t) {
            }
        });

    }

    // Chooses the drawable for a device type and connection flag: a flag of 1 gives the online
    // icon and any other value the offline one. A type outside the six cases leaves iconRes
    // unchanged, and a null type makes the switch throw.
    private int getDeviceIcon(int isConnect, String deviceType) {
        switch (deviceType) {
            case "motor":
                if (isConnect == 1) {
                    iconRes = R.drawable.motor;
                } else {
                    iconRes = R.drawable.motor_offline;
                }
                break;
            case "car":
                if (isConnect == 1) {
                    iconRes = R.drawable.car;
                } else {
                    iconRes = R.drawable.car_offline;
                }
                break;
            case "bus":
                if (isConnect == 1) {
                    iconRes = R.drawable.bus;
                } else {
                    iconRes = R.drawable.bus_offline;
                }
                break;
            case "taxi":
                if (isConnect == 1) {
                    iconRes = R.drawable.taxi;
                } else {
                    iconRes = R.drawable.taxi_offline;
                }
                break;
            case "truck":
                if (isConnect == 1) {
                    iconRes = R.drawable.truck;
                } else {
                    iconRes = R.drawable.truck_offline;
                }
                break;
            case "other":
                if (isConnect == 1) {
                    iconRes = R.drawable.other;
                } else {
                    iconRes = R.drawable.other_offline;
                }
                break;

        }
        return iconRes;
    }

    // Clears the visibility flag at once and animates the panel to the left of the screen. The
    // post defers the animation until the view has been laid out, so getWidth has a real value;
    // the target is computed before the post, though.
    private void hideDirectionPanel() {
        isDirectionVisible = false;
        float slideTo = -(directionLayout.getWidth() + directionOffset); // Move it off screen
        directionLayout.post(new Runnable() {
            @Override
            public void run() {
                directionLayout.animate()
                        .x(slideTo)
                        .setDuration(animDuration)
                        .start();
            }
        });
    }

    // Configures the drawer list with a DeviceFilterAdapter over all stored devices and the given
    // selection, and wires the menu icon and search box. Each call replaces deviceAdapter and adds
    // one more watcher to searchBox; the watcher reads the field, so it always filters the current
    // adapter.
    private void setupDeviceList(List<DeviceInformation> deviceInformation, String isFrom) {

        deviceRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        deviceRecycler.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        deviceRecycler.setItemAnimator(itemAnimator);
        // The cast requires deviceList to be an ArrayList; its initial value is one, and later it
        // is replaced by DeviceInformation.getAll.
        deviceAdapter = new DeviceFilterAdapter((ArrayList<DeviceInformation>) deviceList, this, deviceInformation);

        deviceRecycler.setAdapter(deviceAdapter);

        rightIcon.setOnClickListener(this::onMenuClick);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the adapter's Filter with the full search text.
                deviceAdapter.getFilter().filter(s.toString());
            }
        });
    }

    // Runs on every onStart: it looks up the MapView again, then setupMap re-applies styles and
    // listeners and places any unplaced devices.
    private void initViews() {
        findMapView();
        setupMap();
    }

    // Prepares the fused location client, a callback that keeps currentLocation up to date, and a
    // high-accuracy request at a 1 s interval. It must run before startLocationUpdates, which
    // holds because onStart comes before onResume.
    private void initLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        settingsClient = LocationServices.getSettingsClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                currentLocation = locationResult.getLastLocation();
            }
        };

        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings request carries the location request so that checkLocationSettings can test
        // whether the device settings allow it.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    // Configures the map controls and layer style, then adds a marker and a list row for each
    // device without a marker. It refreshes the list and moves the camera, either to the one
    // device given or to the box around all markers. Finally it schedules polling and sync.
    // Exceptions are printed and end the method early; a NullPointerException also triggers the
    // Play services check.
    private void showDevicesOnMap(List<DeviceInformation> devices, String isFrom) {
        if (mapView != null) {
            try {
                mapView.setMyLocationEnabled(true);
                mapView.getSettings().setMyLocationButtonEnabled(false);
                mapView.getSettings().setMapRotationEnabled(false);
                mapView.getSettings().setZoomControlsEnabled(false);

                // Both branches keep isSatelliteStyle as it was; they only apply style 4 or 1 with
                // the matching layer icon.
                if (isSatelliteStyle) {
                    isSatelliteStyle = true;
                    mapView.setMapStyle(4);
                    layerButton.setImageResource(R.drawable.ic_layer_group_fill);
                } else {
                    isSatelliteStyle = false;
                    mapView.setMapStyle(1);
                    layerButton.setImageResource(R.drawable.ic_layer_group);
                }

                boolean newDevice = true;
                for (DeviceInformation device : devices) {
                    iconRes = getDeviceIcon(device.getIsConnected(), device.getDeviceType());

                    // Devices that already have a marker are skipped, so a repeated call (every
                    // onStart, or a drawer event) adds only new devices.
                    if (!markers.containsKey(device.getPkId())) {
                        newDevice = true;

                        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                        markerStyleBuilder.setSize(30f);
                        // The drawable is decoded into an Android Bitmap and converted to the map
                        // library's bitmap type for the marker style.
                        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), iconRes)));

                        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                        // Latitude and longitude are decimal strings. A value that is not a number
                        // throws NumberFormatException, which ends the loop, and polling and sync
                        // are then not scheduled by this call.
                        lastMarker = new Marker(new LatLng(Double.valueOf(device.getLat()), Double.valueOf(device.getLng())), markerStyle);

                        mapView.addMarker(lastMarker);

                        markerList.add(lastMarker);
                        markers.put(device.getPkId(), lastMarker);
                        markerByPkId.put(device.getPkId(), lastMarker);

                        deviceName = device.getDeviceName();
                        currentSpeed = Integer.valueOf(device.getSpeed());
                        deviceAcc = device.getAcc();
                        deviceGps = device.getGps();
                        dateUpdate = device.getDateUpdate();
                        timeOffline = device.getTimeOffline();

                        pkId = device.getPkId();
                        DeviceInfo deviceInfo = new DeviceInfo(pkId, deviceName,
                                deviceAcc, dateUpdate, timeOffline, deviceGps, currentSpeed, device.getColor(), device.getDeviceModel(), device.getIsConnected(), device, device.getModelName(), device.getHasDev());

                        // A row is added only if no row already has this device id, so devices
                        // already listed by the main event are not listed twice.
                        if (!deviceInfos.isEmpty()) {
                            for (DeviceInfo info : deviceInfos) {
                                if ((info.getDeviceId() == device.getPkId())) {
                                    newDevice = false;
                                }
                            }

                            if (newDevice) {
                                deviceInfos.add(deviceInfo);
                            }
                        } else {
                            deviceInfos.add(deviceInfo);
                        }
                    }
                }

                refreshDeviceAdapter(deviceInfos, " initMap ");

                // Example: three devices given and three rows present sets the loaded flag; rows
                // left from earlier devices make the counts differ, and the flag is not set.
                if (deviceInfos.size() == devices.size()) {
                    AppSettings.setMapLoaded(this, true);
                }

                // A drawer event passes only the newly added device, so the camera jumps to that
                // device at zoom 12 even when other markers are on the map.
                if (devices.size() == 1) {
                    mapView.moveCamera(new LatLng(Double.valueOf(devices.get(0).getLat()), Double.valueOf(devices.get(0).getLng())), 0);
                    mapView.setZoom(12f, 0);
                } else {
                    // The min and max start at the extreme doubles so that the first marker sets
                    // all four bounds. Example: markers at (35.70, 51.40) and (35.72, 51.45) give
                    // the corners (35.70, 51.40) and (35.72, 51.45).
                    double minlat = Double.MAX_VALUE;
                    double minlon = Double.MAX_VALUE;
                    double maxlat = -Double.MAX_VALUE;
                    double maxlon = -Double.MAX_VALUE;

                    for (int i = 0; i < markerList.size(); i++) {
                        Marker myMarker = (Marker) markerList.get(i);

                        LatLng latLng = new LatLng(myMarker.getLatLng().getLatitude(), myMarker.getLatLng().getLongitude());
                        minlat = Math.min(latLng.getLatitude(), minlat);
                        minlon = Math.min(latLng.getLongitude(), minlon);
                        maxlat = Math.max(latLng.getLatitude(), maxlat);
                        maxlon = Math.max(latLng.getLongitude(), maxlon);
                    }

                    // With zero or one marker the camera is left where it is.
                    if (markerList.size() > 1) {
                        // Fits the corner box into the full view area, from (0, 0) to the map's
                        // width and height.
                        mapView.moveToCameraBounds(
                                new LatLngBounds(
                                        new LatLng(minlat, minlon),
                                        new LatLng(maxlat, maxlon)
                                ),
                                new ScreenBounds(
                                        new ScreenPos(0, 0),
                                        new ScreenPos(
                                                mapView.getWidth(),
                                                mapView.getHeight()
                                        )
                                ),
                                true,
                                0.5f
                        );
                    }
                }


                // startPolling returns at once if a poll timer is already running, so repeated
                // calls here do not stack timers.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPolling();
                    }
                }, mapDelay);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSyncTimer();
                    }
                }, syncStartDelay);

            } catch (NullPointerException e) {
                e.printStackTrace();
                checkPlayServices();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set after the null check: tapping anywhere on the map hides the direction panel if it is
        // showing.
        mapView.setOnMapClickListener(new MapView.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickPos) {
                if (isDirectionVisible)
                    hideDirectionPanel();
            }
        });
    }

    private void findMapView() {
        mapView = findViewById(R.id.map);
    }

    // Reads the Maps app's ApplicationInfo.enabled flag; a package that is not found counts as not
    // enabled.
    private Boolean isGoogleMapsEnabled() {
        boolean enabled = false;
        try {
            ApplicationInfo googleMaps = getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            enabled = googleMaps.enabled;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return enabled;
    }

    // Looks up the Maps package and treats NameNotFoundException as not installed.
    private boolean isGoogleMapsInstalled() {
        boolean installed = false;
        try {
            getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // Three cases: the first branch runs when isDrawerOpen(START) is true; in the FAB menu branch the work of
    // the last branch is deferred 500 ms through DrawerOpenTask; otherwise the last branch runs
    // at once and also hides the direction panel.
    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (fabMenu.isOpened()) {
            fabMenu.close(true);
            new Handler().postDelayed(new DrawerOpenTask(this), 500);
        } else {
            drawerLayout.openDrawer(Gravity.START);

            // When the drawer opens, the direction panel is toggled if it reports itself as
            // expanded, with the current row count passed on.
            if (directionPanel.isExpanded())
                directionPanel.toggle(itemCount);
        }
    }

    private void onMenuClick(View v) {
        // The click animation runs first, and then toggleDrawer is called.
        ViewAnimationUtils.animateClick(rightIcon, this::toggleDrawer);
    }

    private void onCloseClick(View view) {
        // Animates the close icon, then behaves like the back button.
        ViewAnimationUtils.animateClick(closeIcon, this::onBackPressed);
    }

    // Called after a device sync: it restyles the existing marker of each synced device with the
    // icon for its current type and connection state. Devices without a marker are ignored, and
    // errors are printed rather than thrown.
    private void updateMarkerIcons(List<DeviceType> deviceTypeList) {
        if (mapView != null) {
            try {
                for (int i = 0; i < deviceTypeList.size(); i++) {
                    iconRes = getDeviceIcon(deviceTypeList.get(i).getIsConnected(), deviceTypeList.get(i).getType());

                    if (markers.containsKey(deviceTypeList.get(i).getId())) {
                        Marker marker = markers.get(deviceTypeList.get(i).getId());
                        if (marker != null) {
                            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                            markerStyleBuilder.setSize(30f);
                            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), iconRes)));

                            marker.setStyle(markerStyleBuilder.buildStyle());

                            // Stores the same marker object back under its id; the style change
                            // has already been made on that marker.
                            markers.put(deviceTypeList.get(i).getId(), marker);
                        }
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Builds a fresh DeviceInfoAdapter over the rows and records its size in itemCount and
    // markerCount. The list's layout manager and animator are set up on the first call only. The
    // adapter is attached on the UI thread because this method is also reached from polling and
    // event paths.
    private void refreshDeviceAdapter(List<DeviceInfo> deviceInfos, String isFrom) {
        deviceInfoAdapter = new DeviceInfoAdapter(this, deviceInfos);

        itemCount = deviceInfoAdapter.getItemCount();

        markerCount = itemCount;

        LinearLayoutManager deviceInfoLayoutManager = new LinearLayoutManager(RoutingNeshanActivity.this) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate,
                              boolean focusedChildVisible) {
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
            }
        };

        // deviceLayoutManager only marks that setup has happened; the recycler itself gets
        // deviceInfoLayoutManager.
        if (deviceLayoutManager == null) {
            deviceLayoutManager = new LinearLayoutManager(this);

            deviceInfoRecycler.setLayoutManager(deviceInfoLayoutManager);
            recyclerState = deviceInfoRecycler.getLayoutManager().onSaveInstanceState();
            deviceInfoRecycler.getLayoutManager().onRestoreInstanceState(recyclerState);
            deviceInfoRecycler.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            deviceInfoRecycler.setItemAnimator(itemAnimator);
            deviceInfoRecycler.setNestedScrollingEnabled(false);
            deviceInfoRecycler.stopScroll();
            deviceInfoRecycler.stopScroll();
            deviceInfoRecycler.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);

        }


        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceInfoRecycler.setAdapter(deviceInfoAdapter);
            }
        });
    }

    // Reuses the current adapter instead of building a new one, so refreshDeviceAdapter must have
    // run first; otherwise deviceInfoAdapter is null here and setItems throws.
    private void updateDeviceAdapter(List<DeviceInfo> deviceInfos) {

        deviceInfoAdapter.setItems(deviceInfos);
        itemCount = deviceInfoAdapter.getItemCount();
        markerCount = itemCount;
        deviceInfoRecycler.setAdapter(deviceInfoAdapter);
    }

    // Sets the flag at once and slides the panel to width - directionOffset once the layout pass
    // has run.
    private void showDirectionPanel() {
        isDirectionVisible = true;
        float slideFrom = directionLayout.getWidth() - directionOffset;
        directionLayout.post(new Runnable() {
            @Override
            public void run() {
                directionLayout.animate()
                        .x(slideFrom)
                        .setDuration(animDuration)
                        .start();
            }
        });
    }

    // Cycles the camera backwards through the rows. Example with rows [A, B, C] and locationIndex
    // 3: the first click takes index 2 (C), and selectDevice moves C to the front, giving [C, B,
    // A]. The next click takes index 1 (B), giving [B, C, A]. The next takes index 0, which is B
    // again, so it jumps to the last row, A.
    private void focusNextDevice() {
        // The static index can exceed the list after remove events or from an earlier activity
        // instance, so it is pulled back to the list size first.
        if (locationIndex > deviceInfos.size()) {
            locationIndex = deviceInfos.size();
        }
        if (itemCount > 0) {

            locationIndex--;

            // Stepping below 0 wraps around to the last row.
            if (locationIndex < 0) {
                locationIndex = deviceInfos.size() - 1;
            }

            if (locationIndex >= 0) {
                int selectedId = deviceInfos.get(locationIndex).getDeviceId();

                // Focusing the same device twice in a row is avoided by jumping to the last row
                // instead.
                if (lastFocusedDeviceId == selectedId) {
                    locationIndex = deviceInfos.size() - 1;
                    selectedId = deviceInfos.get(locationIndex).getDeviceId();

                }

                selectDevice(selectedId, "showLocationDevices");

                // The camera moves only if the device has a marker, and it keeps the zoom the user
                // last used.
                for (Map.Entry<Integer, Marker> entry : (markers.entrySet())) {
                    if (entry.getKey().equals(selectedId)) {
                        mapView.moveCamera(new LatLng(entry.getValue().getLatLng().getLatitude(),
                                entry.getValue().getLatLng().getLongitude()), 0);
                        mapView.setZoom(zoomLevel, 0);
                    }
                }
                lastFocusedDeviceId = selectedId;

            }
        } else {
            com.project.xenotictracker.widget.ToastUtils.showToast(this, getString(R.string.no_device_selected));
        }
    }

    // Asks the user to update Play services. Confirming opens the store page for them; if no store
    // app can handle the link, a message is shown instead.
    private void showPlayServicesDialog() {
        com.project.xenotictracker.widget.dialog.DialogUtils.showSimpleDialog(getSupportFragmentManager(),
                R.string.update_play_services_title,
                R.string.update_play_services_desc,
                R.string.ok,
                R.string.cancel,
                false,
                false,
                new DialogActionListener() {
                    @Override
                    public void onConfirmed() {

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                        } catch (ActivityNotFoundException e) {
                            com.project.xenotictracker.widget.ToastUtils.showToast(RoutingNeshanActivity.this, R.string.no_market_installed, Toast.LENGTH_LONG);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClosed() {
                    }

                    @Override
                    public void onRejected() {
                    }

                    @Override
                    public void onShown() {
                    }
                });
    }

    // Checks that the device settings meet the request before subscribing. On success the updates
    // go to locationCallback on the current looper. On failure only status 6 is acted on: it shows
    // the system dialog for the user to change the settings, and other failures are ignored.
    private void startLocationUpdates() {

        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener() {
                    // The listener is declared without a type, so onSuccess receives an Object and
                    // forwards it here after a cast.
                    public void onSettingsSatisfied(LocationSettingsResponse locationSettingsResponse) {

                        fusedLocationClient.requestLocationUpdates(locationRequest,
                                locationCallback, Looper.myLooper());
                    }

                    @Override
                    public void onSuccess(Object locationSettingsResponse) {
                        onSettingsSatisfied((LocationSettingsResponse) locationSettingsResponse);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The cast assumes the failure is an ApiException.
                        int statusCode = ((ApiException) e).getStatusCode();

                        // 6: the location settings can be resolved by asking the user
                        if (statusCode == 6) {
                            try {
                                ResolvableApiException rae = (ResolvableApiException) e;
                                rae.startResolutionForResult(RoutingNeshanActivity.this, sendIntentRequestCode);
                            } catch (IntentSender.SendIntentException sie) {
                            }
                        }

                    }
                });
    }

    // Runs on the poll timer thread with the reply from the previous tick and updates each
    // matching row's ACC text and speed. It then pushes the rows to the list on the UI thread. A
    // null list, as on the first tick before any reply, does nothing.
    private void updateLocations(List lastLocations) {
        HashMap<Integer, LastLocation> locationHashMap = new HashMap<Integer, LastLocation>();
        if (lastLocations != null) {
            for (GetLocationResponse lastLocation : (List<GetLocationResponse>) lastLocations) {
                // For each device the map keeps the last point in its list, because later puts
                // overwrite earlier ones.
                for (LastLocation location : lastLocation.getLocation()) {
                    locationHashMap.put(Integer.valueOf(lastLocation.getDeviceId()), location);
                }
            }

            int index = 0;
            int i = 1;

            for (DeviceInfo device : deviceInfos) {

                LastLocation lastLocation = locationHashMap.get(device.getDeviceId());
                // i counts rows from 1, so a row is updated only while its position is within the
                // number of reporting devices. With one reporting device, only the first row can
                // change.
                if (lastLocation != null && i <= locationHashMap.size()) {

                    String onMode = getResources().getString(R.string.off);
                    // ACC is on only when the first two characters of the course string are both
                    // 1, as in a course starting "11"; any other pair gives off. A non-digit
                    // character throws NumberFormatException.
                    if (Integer.parseInt(lastLocation.getCourse().substring(0, 1)) == 1
                            && Integer.parseInt(lastLocation.getCourse().substring(1, 2)) == 1) {
                        onMode = getResources().getString(R.string.on);
                    }
                    deviceInfos.get(index).setDeviceAcc(onMode);
                    deviceInfos.get(index).setSpeed(Integer.valueOf(lastLocation.getSpeed()));
                }
                i++;
                index++;
            }


            // The rows are changed on the timer thread, but the adapter is updated on the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDeviceAdapter(deviceInfos);
                    if (deviceInfoAdapter != null) {
                        deviceInfoAdapter.setItems(deviceInfos);
                    }
                }
            });
        }
    }

    // Asks the update endpoint whether a newer build exists, but only when a stored user is known.
    // A status of exactly "100" opens the update dialog, whose answer opens the returned URL. That
    // URL is also kept in updateUrl for the permission and activity result paths. Network failures
    // are dropped and parse errors are printed.
    private void checkForUpdate() {
        Integer updateType = 123;
        if (userInfo != null) {
            ApiClient.getInstance().checkUpdate("android", "2.2.25", updateType, userInfo.getPkId(), true, "ExampleTracker").enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        UpdateModel update = new Gson().fromJson((String) response.body(), UpdateModel.class);
                        updateUrl = update.getUrl();
                        if (update.getStatus().compareTo("100") == 0) {

                            com.project.xenotictracker.widget.dialog.DialogUtils.showUpdateDialog(getSupportFragmentManager(), update.getWhatsNew(),
                                    new ResultCallback() {
                                        @Override
                                        public void onResult(String result) {
                                            openUrl(update.getUrl());
                                        }
                                    }, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(final Call call, final Throwable t) {
                }
            });
        }
    }

    // Cancels both timers and clears their fields so that the start methods can create new ones.
    // The steps share one try block: if pollTimer is null the first call throws and the sync timer
    // keeps running; if only syncTask is null, the poll timer has already been stopped and
    // cleared.
    private void stopTimers() {
        try {
            pollTimer.cancel();
            pollTimer = null;

            syncTask.cancel();
            syncTimer.cancel();

            syncTask = null;
            syncTimer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Uses the Play services availability check; anything other than success shows the update
    // dialog and returns false.
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 means Google Play services are available
        if (resultCode != ConnectionResult.SUCCESS) {
            showPlayServicesDialog();

            return false;
        }
        return true;
    }

    // Applies one poll reply. For each device with new points it updates the row fields, appends
    // the points to the device's RouteLine and swaps in a rebuilt Polyline. It then moves the
    // marker to the last point and records that point's id in lastLocationIds, in storage and in
    // the cursor. The cursor is rebuilt only from devices in this reply, so a device missing from
    // the reply drops out of locationDevicesJson.
    private void drawRoutes(List getResponses) {
        ArrayList<LocationDevices> locationDevices = new ArrayList<>();

        for (Object getResponse : getResponses) {

            if (((GetLocationResponse) getResponse).getLocation().size() != 0) {
                ArrayList<LatLng> latLngList = new ArrayList<>();

                for (LastLocation location : ((GetLocationResponse) getResponse).getLocation()) {

                    // The camera moves once for each point and ends on the last one. With a device
                    // selected it follows only that device; otherwise it follows every device
                    // while at most one row is listed.
                    if (selectedDeviceId > 0) {
                        if (Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()) == selectedDeviceId) {
                            mapView.moveCamera(new LatLng(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())), 0);
                            mapView.setZoom(zoomLevel, 0);
                        }
                    } else {
                        if (markerCount <= 1) {
                            mapView.moveCamera(new LatLng(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())), 0);
                            mapView.setZoom(zoomLevel, 0);
                        }
                    }
                    latLngList.add(new LatLng(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())));

                    for (DeviceInfo deviceInfo : deviceInfos) {
                        if (deviceInfo.getDeviceId() == Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId())) {
                            deviceInfo.setSpeed(Integer.valueOf(location.getSpeed()));
                            deviceInfo.setTimeOffline(deviceInfo.getTimeOffline());
                            deviceInfo.setGps(location.getGpsInformation());
                            // ACC is reset to off before the course check, so a point whose course
                            // does not start with "11" turns it off.
                            deviceInfo.setDeviceAcc(getString(R.string.off));

                            if (Integer.valueOf(location.getCourse().substring(0, 1)) == 1 && Integer.valueOf(location.getCourse().substring(1, 2)) == 1) {
                                deviceInfo.setDeviceAcc(getString(R.string.on));
                            }
                            deviceInfo.setDateUpdate(location.getCreatedAt());
                        }
                    }
                }

                if (latLngList.size() != 0) {
                    RouteLine routeLine;
                    if (!routeOverlays.containsKey(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()))) {
                        // The first batch for a device creates its RouteLine with a 6 dp line in
                        // the device's trail colour. A device with no colour entry makes
                        // trailColor throw, which fetchLocations' catch absorbs, abandoning the
                        // rest of the reply.
                        routeLine = createRoutePolyline(this, latLngList, 6, trailColor(deviceColors.get(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()))));
                    } else {
                        routeLine = routeOverlays.get(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()));
                        routeLine.addPoints(latLngList);
                    }

                    routeOverlays.put(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), routeLine);
                    Polyline polyline = this.polylines.get(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()));
                    if (polyline != null) {
                        // The old line is removed before the rebuilt one is added, so the map
                        // shows exactly one trail per device covering all points seen so far.
                        mapView.removePolyline(polyline);
                    }

                    polyline = new Polyline(routeLine.getPoints(), routeLine.getStyleBuilder().buildStyle());
                    mapView.addPolyline(polyline);
                    polylines.put(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), polyline);

                    // The device's cursor entry becomes the id of the last point in this batch, so
                    // the next poll asks only for points after it.
                    locationDevices.add(new LocationDevices(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), ((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1).getId()));
                }
            } else {

                // A device with no new points keeps its previous cursor id if one is known;
                // otherwise it is left out of the new cursor.
                if (lastLocationIds.containsKey(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()))) {
                    locationDevices.add(new LocationDevices(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), lastLocationIds.get(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()))));
                }
            }

            if (!locationDevices.isEmpty()) {
                // Serialised after each device, so once the loop ends it holds every device
                // processed in this reply.
                locationDevicesJson = jsonParser.toJson(locationDevices);

                Marker lastMarker = this.markers.get(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()));
                // Only devices that have a marker and new points are moved and have their newest
                // id stored.
                if (lastMarker != null && ((GetLocationResponse) getResponse).getLocation().size() != 0) {

                    lastMarker.setLatLng(new LatLng(Double.parseDouble((((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1)).getLatitude()), Double.parseDouble((((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1)).getLongitude())));
                    markers.put(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), lastMarker);

                    lastLocationIds.put(Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), (((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1)).getId());

                    // Persists the newest point id and position for the device, so a later launch
                    // from storage resumes from there.
                    DeviceInformation.updateLocationId(this, ((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1).getId(), Integer.valueOf(((GetLocationResponse) getResponse).getDeviceId()), (((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1)).getLatitude(), (((GetLocationResponse) getResponse).getLocation().get(((GetLocationResponse) getResponse).getLocation().size() - 1)).getLongitude());
                }
            }

        }

        // Pushes the edited rows to the list; this needs deviceInfoAdapter to exist already.
        updateDeviceAdapter(deviceInfos);
        if (deviceInfoAdapter != null) {
            deviceInfoAdapter.setItems(deviceInfos);
        }
    }

    // The poll cursor: each followed device with the id of its newest known point.
    private void buildLocationDevicesJson() {
        // Built from lastLocationIds, so every device with a known point id appears once; HashMap
        // iteration gives no set order.
        ArrayList<LocationDevices> cursor = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : lastLocationIds.entrySet()) {
            cursor.add(new LocationDevices(entry.getKey(), entry.getValue()));
        }
        locationDevicesJson = jsonParser.toJson(cursor);
    }

    // Trail colour: alpha CC on the device colour, stored as RRGGBB or as AARRGGBB.
    private static int trailColor(String color) {
        // Any other length is prefixed unchanged. Color.parseColor throws IllegalArgumentException
        // for text it cannot parse, and a null colour throws NullPointerException on length().
        return Color.parseColor("#CC" + (color.length() == 8 ? color.substring(2) : color));
    }

    // widthDp is the line width in dp, converted with dpToPx; color is an ARGB colour.
    private RouteLine createRoutePolyline(Context context, ArrayList<LatLng> coords, int widthDp, int color) {
        LineStyleBuilder lineStyle = new LineStyleBuilder();
        lineStyle.setColor(new com.carto.graphics.Color(color));
        lineStyle.setWidth(dpToPx(context, widthDp));
        lineStyle.setStretchFactor(0);
        // The RouteLine keeps this style builder together with the points; drawRoutes builds each
        // new Polyline from both.
        return new RouteLine(lineStyle, coords);
    }

    // Runs on the sync timer thread. It loads the user id from the first stored user if it is not
    // yet set, starts a DeviceSync and, when that completes, restyles the markers with the
    // returned device types. Errors, including an empty user table, are printed and the next tick
    // tries again.
    private void syncDevices() {
        try {
            if (userPkId == null || userPkId <= 0) {
                userPkId = UserInfoModel.getAll(App.getAppContext()).get(0).getPkId();
            }
            final DeviceSync sync = new DeviceSync(this, userPkId);
            sync.sync();
            sync.setSyncListener(new DeviceSync.SyncListener() {
                @Override
                public void onSyncComplete() {
                    try {
                        updateMarkerIcons(sync.getDevices());
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Places the selected devices, sets the traffic and layer buttons to match the map, applies
    // the dark or light style and installs the marker click and camera-idle listeners.
    public void setupMap() {
        showDevicesOnMap(selectedDevices, "");

        // The traffic icon mirrors whatever traffic state the map already has.
        if (mapView.isTrafficEnabled()) {
            trafficButton.setImageResource(R.drawable.ic_traffic_light_fill2);
        } else {
            trafficButton.setImageResource(R.drawable.ic_traffic_light);
        }

        // The theme block below calls setMapStyle after this one, so the theme's style 1 or 2 is
        // what stays on the map at the end of setupMap.
        if (isSatelliteStyle) {
            mapView.setMapStyle(4);
            layerButton.setImageResource(R.drawable.ic_layer_group_fill);
        } else {
            mapView.setMapStyle(1);
            layerButton.setImageResource(R.drawable.ic_layer_group);
        }

        // isLightStyle ends up true while dark mode is off; the theme button reads it the same way,
        // so both must be changed together.
        if (!AppSettings.isDarkMode(this)) {
            mapStyle = 1;
            themeButton.setImageResource(R.drawable.ic_moon);
            // Writes back the value just read, so the stored setting and the button stay in step.
            AppSettings.setDarkMode(this, false);
            mapView.setMapStyle(mapStyle);
            isLightStyle = true;
        } else {
            mapStyle = 2;
            themeButton.setImageResource(R.drawable.ic_sun);
            AppSettings.setDarkMode(this, true);
            mapView.setMapStyle(mapStyle);
            isLightStyle = false;
        }

        mapView.setOnMarkerClickListener(this);
        mapLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                currentLocation = locationResult.getLastLocation();
            }
        };

        mapView.setOnCameraIdleListener(new MapView.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Records the zoom after every camera move, including the user's pinches and the
                // zoom buttons.
                zoomLevel = mapView.getZoom();
            }
        });
    }

    // Starts the poll timer unless one is running. Each tick, from 5 s after the start, sends the
    // current cursor and updates the rows from the previous reply. The request is asynchronous, so
    // its reply is used by the following tick.
    public void startPolling() {
        if (pollTimer != null) {
            return;
        }

        pollTask = new TimerTask() {
            @Override
            public void run() {
                fetchLocations(locationDevicesJson);
                updateLocations(lastLocations);
            }
        };

        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(pollTask, pollInterval, pollInterval);
    }

    // Starts the device sync unless it is running: the first run comes 15 s after the start, and
    // later runs come every 5 s.
    public void startSyncTimer() {
        if (syncTimer != null) {
            return;
        }

        syncTask = new TimerTask() {
            @Override
            public void run() {
                syncDevices();
            }
        };

        syncTimer = new Timer();
        syncTimer.scheduleAtFixedRate(syncTask, syncInitialDelay, pollInterval);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // LocaleHelper wraps the base context so that resources resolve in the app's chosen
        // language.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    public void stopLocationUpdates() {
        // Removes the fused callback registered by startLocationUpdates; the completion listener
        // does nothing.
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                    }
                });
    }

    @Override
    public void finish() {
        // Timers are stopped and the EventBus subscription is removed before the activity
        // finishes, so no poll or event reaches a closing screen.
        stopTimers();
        EventBus.getDefault().unregister(this);
        super.finish();
    }

    // Sticky delivery on the main thread: a RouteDevicesEvent posted before this activity
    // registers is delivered during register in onCreate, because register is called on the main
    // thread. That fills selectedDevices before onStart draws the map. The main action loads the
    // device set, drawer adds one device to the cursor and the map, and remove takes one device
    // off both. Sticky events are cleared at the end.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRouteDevices(RouteDevicesEvent event) {

        if (event.action.equals("main")) {

            // Devices already loaded from storage in onCreate take priority over the event's list.
            if (selectedDevices.size() <= 0) {
                selectedDevices.addAll(event.devices);
            }

            allSelectedDevices.addAll(DeviceInformation.getAllSelectedDevice(this));

            // Outside multi-select, or with show-all on, rows for these devices are cleared before
            // they are rebuilt below.
            if (!AppSettings.isMultiSelect(this) || AppSettings.isShowAll(this)) {
                deviceInfos.removeAll(selectedDevices);
            }

            HashMap<Integer, DeviceInformation> deviceMap = new HashMap<>();

            for (DeviceInformation device : selectedDevices) {
                deviceMap.put(device.getPkId(), device);

                if (device.getIsConnected() == 1) {
                    connectedDevices.add(device);
                }

                // In multi-select without show-all, devices are recorded for colour and cursor but
                // get no list row here.
                if (AppSettings.isMultiSelect(this) && !AppSettings.isShowAll(this)) continue;

                deviceName = device.getDeviceName();
                currentSpeed = 0;
                deviceAcc = device.getAcc();
                deviceGps = device.getGps();
                dateUpdate = device.getDateUpdate();
                timeOffline = device.getTimeOffline();

                pkId = device.getPkId();
                DeviceInfo deviceInfo = new DeviceInfo(pkId, deviceName,
                        deviceAcc, dateUpdate, timeOffline, deviceGps, currentSpeed, device.getColor(), device.getDeviceModel(), device.getIsConnected(), device, device.getModelName(), device.getHasDev());

                deviceInfos.add(deviceInfo);
            }


            // The map is keyed by pk id, so a device listed twice is recorded only once in the
            // cursor and the colours.
            for (HashMap.Entry<Integer, DeviceInformation> device : deviceMap.entrySet()) {
                lastLocationIds.put(device.getValue().getPkId(), device.getValue().getLocationId());
                deviceColors.put(device.getValue().getPkId(), device.getValue().getColor());
            }
            // The cursor JSON is rebuilt from lastLocationIds, which now includes these devices.
            buildLocationDevicesJson();

            AppSettings.setDevicesLoaded(this, false);

            if (!AppSettings.isMultiSelect(this))
                refreshDeviceAdapter(deviceInfos, " onRouteDevices");

            // Points focusNextDevice at the end of the list.
            locationIndex = event.devices.size();
            setupDeviceList(selectedDevices, "isFrom");

        } else if (event.action.equals("drawer")) {

            locationIndex++;

            List<LocationDevices> locationDevices = new ArrayList<>();

            // Polling stops and the request in flight is cancelled, so a reply built from the old
            // cursor cannot overwrite the cursor extended below.
            stopTimers();

            if (pendingCall != null) {
                pendingCall.cancel();
            }

            if (!TextUtils.isEmpty(locationDevicesJson)) {
                // This local Gson hides the field of the same name; the toJson call below uses the
                // field instead.
                Gson jsonParser = new Gson();

                Type listType = new TypeToken<List<LocationDevices>>() {
                }.getType();
                locationDevices = jsonParser.fromJson(locationDevicesJson, listType);
            }

            // The new device starts from its stored location id.
            locationDevices.add(new LocationDevices(event.device.getPkId(), event.device.getLocationId()));
            locationDevicesJson = jsonParser.toJson(locationDevices);

            for (LocationDevices location : locationDevices) {
                // Existing cursor ids win; only devices not yet tracked are added to
                // lastLocationIds.
                if (!lastLocationIds.containsKey(location.getDeviceId())) {
                    lastLocationIds.put(location.getDeviceId(), location.getLastLocationId());
                }
            }

            // Adds the marker and row for the new device and schedules polling again.
            showDevicesOnMap(event.devices, "drawer");

        } else if (event.action.equals("remove")) {
            locationIndex--;

            // Polling stops first so that a reply still in flight cannot put the removed device
            // back into the cursor.
            stopTimers();

            if (pendingCall != null) {
                pendingCall.cancel();
            }

            if (lastLocationIds.containsKey(event.device.getPkId()))
                lastLocationIds.remove(event.device.getPkId());

            Gson jsonParser = new Gson();
            Type listType = new TypeToken<List<LocationDevices>>() {
            }.getType();

            List<LocationDevices> locationDevices = jsonParser.fromJson(locationDevicesJson, listType);
            // The device is appended and then every entry with its id is removed, so it leaves the
            // cursor whether or not it was there before.
            locationDevices.add(new LocationDevices(event.device.getPkId(), event.device.getLocationId()));

            List<LocationDevices> removingLocations = new ArrayList<>();

            for (LocationDevices location : locationDevices) {
                if (location.getDeviceId() == event.device.getPkId()) {
                    removingLocations.add(location);
                }
            }

            locationDevices.removeAll(removingLocations);
            locationDevicesJson = jsonParser.toJson(locationDevices);

            // Only the marker map is updated here; markerList keeps its entry.
            if (markers.containsKey(event.device.getPkId())) {
                Marker marker = markers.get(event.device.getPkId());
                mapView.removeMarker(marker);
                markers.remove(event.device.getPkId());
            }

            if (polylines.containsKey(event.device.getPkId())) {
                Polyline polyline = this.polylines.get(event.device.getPkId());
                mapView.removePolyline(polyline);

                polylines.remove(event.device.getPkId());
                routeOverlays.remove(event.device.getPkId());
                markerByPkId.remove(event.device.getPkId());

                // Every remaining trail is removed and added again as a fresh Polyline built from
                // its RouteLine, and the polylines map is updated to match.
                for (HashMap.Entry<Integer, RouteLine> route : routeOverlays.entrySet()) {
                    mapView.removePolyline(polylines.get(route.getKey()));
                    polyline = new Polyline(route.getValue().getPoints(), route.getValue().getStyleBuilder().buildStyle());
                    mapView.addPolyline(polyline);
                    polylines.put(route.getKey(), polyline);
                }

                // Each remaining marker is taken from markerByPkId, given the position held in
                // markers, and re-added to the map.
                for (HashMap.Entry<Integer, Marker> marker : markers.entrySet()) {
                    Marker mark = markerByPkId.get(marker.getKey());
                    mark.setLatLng(new LatLng(marker.getValue().getLatLng().getLatitude(), marker.getValue().getLatLng().getLongitude()));
                    mapView.removeMarker(mark);
                    mapView.addMarker(mark);
                }

            }

            // Called without the marker check that onResume uses, so polling restarts even when
            // the last device was removed.
            startPolling();
        }

        // All sticky events are dropped after handling, so a later registration does not replay
        // this one.
        EventBus.getDefault().removeAllStickyEvents();

        RouteDevicesEvent stickyEvent = EventBus.getDefault().getStickyEvent(RouteDevicesEvent.class);
        if (stickyEvent != null)
            EventBus.getDefault().removeStickyEvent(stickyEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2296 on Android 11 and later: with all-files access granted the update link
        // opens; otherwise the user is asked to allow it.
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
    public void onBackPressed() {
        // An open drawer closes first; a second back press then leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // Clears the rows, collapses the direction panel if expanded, returns to MainActivity
            // and finishes this activity.
            deviceInfos = new ArrayList<>();

            if (directionPanel.isExpanded())
                directionPanel.toggle(itemCount);

            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    // Sets up the views first, then the data. It sends a pending alarm to the notification detail
    // screen and restores saved state. It loads the user, the stored devices and, when opened from
    // the splash or a notification, the selected devices with their colours and cursor. It then
    // registers for events, which may deliver a sticky main event, and wires all the buttons
    // before checking for an update.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the style overlay named for opting out of edge-to-edge; it is applied without
        // overriding the theme's existing values.
        getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        deviceInfos = new ArrayList<>();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        setContentView(R.layout.activity_routation_neshan);

        titleView = findViewById(R.id.toolbar_main_title);
        // The custom title font is used only when the app language is "en".
        if (AppSettings.getLanguage(App.getAppContext()).equals("en")) {
            Typeface titleFont = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
            titleView.setTypeface(titleFont);
        }

        closeIcon = findViewById(R.id.toolbar_main_close_icon);
        rightIcon = findViewById(R.id.toolbar_main_right_icon);
        deviceRecycler = findViewById(R.id.list);
        drawerLayout = findViewById(R.id.drawer_layout);
        searchBox = findViewById(R.id.search);
        fabMenu = findViewById(R.id.fab_menu);
        themeButton = findViewById(R.id.btn_swStyle);
        layerButton = findViewById(R.id.btn_changeType);
        locationDevicesButton = findViewById(R.id.btn_location_devices);
        myLocationButton = findViewById(R.id.btn_location_me);
        zoomInButton = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);
        trafficButton = findViewById(R.id.btn_traffic);
        downloadDialogLayout = findViewById(R.id.downloadDialog);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
                try {
                    // Hides the keyboard left open by the search box when the drawer closes.
                    InputMethodManager imm = (InputMethodManager) (getSystemService(INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                } catch (Exception e) {

                }
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        progressBar = findViewById(R.id.progress);
        deviceInfoRecycler = findViewById(R.id.recycler_deviceinfo);
        bottomLayout = findViewById(R.id.linear_bottom);

        directionLayout = findViewById(R.id.relative_direction);

        arrowButton = findViewById(R.id.btn_arrow);

        myLocationButton.setImageResource(R.drawable.ic_location_me);
        locationDevicesButton.setImageResource(R.drawable.ic_location_device);
        trafficButton.setImageResource(R.drawable.ic_traffic_light);
        layerButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);

        // A pending alarm opens the notification detail screen on top, with the alarm id. The flag
        // set here also makes the block below load the selected devices from storage.
        if (AppSettings.hasPendingAlarm(this)) {
            AppSettings.setOpenedFromNotification(this, true);
            Intent notifyIntent = new Intent(this, NotificationDetailNeshanActivity.class);
            notifyIntent.putExtra("isFromNotification", true);
            notifyIntent.putExtra("id", AppSettings.getAlarmId(this));

            startActivity(notifyIntent);
        }

        if (savedInstanceState != null) {
            isFirstTime = savedInstanceState.getBoolean("IsFirstTime");
            updateUrl = savedInstanceState.getString("updateUrl");
        }

        // A non-null but empty user list would throw at get(0).
        if (UserInfoModel.getAll(this) != null) {
            userInfo = UserInfoModel.getAll(this).get(0);
        }

        deviceList = DeviceInformation.getAll(this);

        if (getIntent() != null) {

            isFromSplash = getIntent().getBooleanExtra("isFromSplash", false);

            if (isFromSplash || AppSettings.isOpenedFromNotification(this)) {
                AppSettings.setOpenedFromNotification(this, false);
                // Taken before addAll, so on a fresh activity it is 0.
                locationIndex = selectedDevices.size();

                selectedDevices.addAll(DeviceInformation.getAllSelectedDevice(this));

                setupDeviceList(selectedDevices, "main");

                for (DeviceInformation deviceInformation : selectedDevices) {
                    deviceColors.put(deviceInformation.getPkId(), deviceInformation.getColor());
                    lastLocationIds.put(deviceInformation.getPkId(), deviceInformation.getLocationId());
                    if (deviceInformation.getIsConnected() == 1) {
                        connectedDevices.add(deviceInformation);
                    }
                }
                // The first poll asks for points after each device's stored location id.
                buildLocationDevicesJson();
            }
        }

        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        closeIcon.setOnClickListener(this::onCloseClick);

        // Colours are stored for every device, not just the selected ones, so a trail can be drawn
        // for any device added later.
        for (DeviceInformation device : DeviceInformation.getAll(this)) {
            deviceColors.put(device.getPkId(), device.getColor());
        }

        // Switches between style 4 and style 1; leaving style 4 sets style 1 whatever the
        // dark-mode setting is.
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSatelliteStyle) {
                    mapView.setMapStyle(4);
                    layerButton.setImageResource(R.drawable.ic_layer_group_fill);
                    isSatelliteStyle = true;
                } else {
                    mapView.setMapStyle(1);
                    layerButton.setImageResource(R.drawable.ic_layer_group);
                    isSatelliteStyle = false;
                }
            }
        });

        // Ignored while style 4 is on. Otherwise it flips between style 1 with the moon icon and
        // style 2 with the sun icon, and stores the matching dark-mode value.
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSatelliteStyle) {

                    if (!isLightStyle) {
                        mapStyle = 1;
                        themeButton.setImageResource(R.drawable.ic_moon);
                        AppSettings.setDarkMode(RoutingNeshanActivity.this, false);
                        isLightStyle = true;
                    } else {
                        mapStyle = 2;
                        themeButton.setImageResource(R.drawable.ic_sun);
                        AppSettings.setDarkMode(RoutingNeshanActivity.this, true);
                        isLightStyle = false;
                    }

                    mapView.setMapStyle(mapStyle);
                }
            }
        });

        rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_from_left);

        leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_from_right);
        leftInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView.isTrafficEnabled()) {
                    mapView.setTrafficEnabled(false);
                    trafficButton.setImageResource(R.drawable.ic_traffic_light);
                } else {
                    mapView.setTrafficEnabled(true);
                    trafficButton.setImageResource(R.drawable.ic_traffic_light_fill2);
                }
            }
        });

        // DirectionPanel drives the bottom layout, with arrowButton as its toggle control.
        directionPanel = new DirectionPanel(bottomLayout, arrowButton);

        directionPanel.setToggleListener(new DirectionPanel.ToggleListener() {
            @Override
            public void onExpanded() {
                // The arrow is enabled again 500 ms after the panel finishes expanding or
                // collapsing.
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
                // Disabling the arrow blocks a second toggle until the listener above enables it
                // again.
                arrowButton.setEnabled(false);
                directionPanel.toggle(itemCount);
            }
        });

        arrowButton.setClickable(true);

        locationDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusNextDevice();
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks location settings first; the camera moves to the user at zoom 18 only
                // once a fix exists.
                NetworkUtils.checkLocationEnabled(RoutingNeshanActivity.this);
                if (currentLocation != null) {
                    final LatLng loc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    mapView.moveCamera(loc, 0);
                    mapView.setZoom(18f, 0);
                }
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes zoom by one level with no animation; the camera-idle listener then
                // records the new level.
                mapView.setZoom(mapView.getZoom() + 1, 0);
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setZoom(mapView.getZoom() - 1, 0);
            }
        });

        directionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the slid-in panel opens directions to the last clicked marker.
                openMapsDirections();
            }
        });

        // The update check also runs in onResume, so on first launch it runs twice.
        checkForUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pollTimer = null;
        syncTask = null;
        System.gc();
        finish();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores a fix from the framework listener into the same field the fused callback writes.
        currentLocation = location;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates and polling stop while paused, with the timer starts still pending from
        // showDevicesOnMap; onStart and onResume start them again.
        stopLocationUpdates();
        stopTimers();
        // Passing null removes everything queued on the handler, including the delayed timer
        // starts from showDevicesOnMap.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    openUrl(updateUrl);
                }
            } else {
                Toast.makeText(this, getString(R.string.allow_memory_update_app), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 10020 && grantResults.length > 0) {
            if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (
                    (grantResults[1] == PackageManager.PERMISSION_GRANTED))) {

                openUrl(updateUrl);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        openUrl(updateUrl);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.allow_memory_update_app), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs settingsClient and locationSettingsRequest, which initLocation built in onStart.
        startLocationUpdates();
        // Polling and sync stopped in onPause restart once markers exist; before that,
        // showDevicesOnMap schedules them.
        if (!markers.isEmpty()) {
            startPolling();
            startSyncTimer();
        }
        checkForUpdate();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only isFirstTime and updateUrl survive recreation; onCreate reads them back under the
        // same keys.
        savedInstanceState.putBoolean("IsFirstTime", isFirstTime);
        savedInstanceState.putString("updateUrl", updateUrl);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Runs each time the activity becomes visible, so the map setup and location objects are
        // rebuilt after every return from the background.
        super.onStart();
        initViews();
        initLocation();
    }

    @Override
    public void onDeviceUnchecked(int deviceId) {
        for (int i = 0; i < deviceInfos.size(); i++) {
            if (deviceInfos.get(i).getDeviceId() == deviceId) {
                deviceInfos.remove(i);
            }
        }
        refreshDeviceAdapter(deviceInfos, " uncheck");
    }

    @Override
    public void onDeviceSelected(int deviceId) {
        for (Map.Entry<Integer, Marker> entry : (markers.entrySet())) {
            if (entry.getKey().equals(deviceId)) {
                selectedDeviceId = deviceId;
                mapView.moveCamera(new LatLng(entry.getValue().getLatLng().getLatitude(), entry.getValue().getLatLng().getLongitude()), 0);
                mapView.setZoom(zoomLevel, 0);
                selectDevice(deviceId, "recycler");
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
