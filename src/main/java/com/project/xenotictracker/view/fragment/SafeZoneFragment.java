/*
 * Lets the user place a circular zone on a Google map around the camera center, size it in whole
 * kilometers with a seek bar and submit it through addFence, or through editFence when a fence
 * arrives in the "info" argument. onCreateView reads the arguments, picks a start position, wires
 * the controls and requests the map. onMapReady picks the zoom and style, draws both circles and
 * schedules setupMap, which moves the camera and starts tracking camera moves. Camera moves keep
 * the circles and the stored center in step, and sendFence submits that center with radiusMeters
 * and the dialog values.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.google.android.gms.location.LocationCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import java.util.Locale;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.LocationHelper;
import util.NetworkUtils;

import network.ResponseErrorHandler;

public class SafeZoneFragment extends Fragment implements com.google.android.gms.maps.OnMapReadyCallback, LocationListener {
    private Call request;
    /**
     * Both fence calls store their loading dialog here, and each callback dismisses whatever
     * dialog the field holds when its reply arrives.
     */
    private androidx.fragment.app.DialogFragment progressDialog;
    /**
     * Read from the "item" argument. Only the create path uses it, for its pkId.
     */
    private DeviceInformation device;
    private MapStyleOptions mapStyle;
    /**
     * Made by drawCircles and moved together by updateCenter. This one shows the chosen radius and
     * is resized by updateRadiusLabel.
     */
    private com.google.android.gms.maps.model.Circle fillCircle;
    /**
     * Resized only by applyCircleRadius, from the camera zoom, after drawCircles creates it at
     * secondRadius.
     */
    private com.google.android.gms.maps.model.Circle borderCircle;
    private Button sendButton;

    private GoogleMap map;
    private FloatingActionButton myLocationButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;
    private FloatingActionButton styleButton;
    private FloatingActionButton layerButton;
    private boolean lightStyleShown;
    private final int firstRadius = 1000;
    // radius of the outer border circle in meters
    private final int secondRadius = 1000 + 1000;
    // user defined radius in kilometers defaultKm * 1000 = meters
    private int defaultKm = 1;
    /**
     * Radius in meters last picked by applyCircleRadius, kept across camera moves.
     */
    private double circleRadius;

    private LocationCallback locationCallback;
    private Location currentLocation;
    /**
     * Non-null only in edit mode; sendFence uses it to choose between createFence and updateFence.
     */
    private Fence fence;
    private Location lastLocation;
    /**
     * The radius in meters that sendFence submits. It comes from the fence, from setRadius through
     * the seek bar, or from the 500 placeholder.
     */
    private Integer radiusMeters = 500;
    /**
     * Coordinates are kept as decimal text because the fence calls take strings. They are parsed
     * with Double.valueOf wherever a LatLng is built, so they must hold numbers.
     */
    private String latitude;
    private String longitude;
    /**
     * Starts at 7 and is changed in onMapReady only when a fence is edited, so a new zone opens at
     * zoom 7.
     */
    private float zoomLevel = 7f;
    /**
     * Tracks whether the hybrid map type is shown; toggleMapType flips it.
     */
    private boolean satelliteMode = false;
    /**
     * Set only by initResources when an "info" fence is given, and cleared in onCreateView when a
     * last known location is found.
     */
    private boolean editMode = false;

    private AppCompatSeekBar radiusSeekBar;
    private PersianTextView radiusText;
    /**
     * These three start null for a new zone and stay null in the request unless the zone dialog
     * reports values first.
     */
    private Integer alarmType;
    private String mode;
    private String fenceName;
    // Shows the zone dialog; what it still holds is dropped when the view is destroyed.
    private final Handler dialogHandler = new Handler();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs, map is null and setupMap does nothing.
        map = googleMap;

        // Only an edited fence changes the zoom here. The radius is re-read from the fence,
        // although initResources already copied it.
        if (fence != null) {
            radiusMeters = fence.getRadius();

            // The ranges share their bounds, so the first matching branch wins: exactly 1000 m
            // gives 13 and 5000 m gives 11.5. A fence of 12000 m gives 10.5.
            if (radiusMeters <= 1000) {
                zoomLevel = 13;
            } else if (radiusMeters >= 1000 && radiusMeters <= 5000) {
                zoomLevel = 11.5f;
            } else if (radiusMeters >= 5000 && radiusMeters <= 10000) {
                zoomLevel = 11f;
            } else if (radiusMeters >= 10000 && radiusMeters <= 15000) {
                zoomLevel = 10.5f;
            } else if (radiusMeters >= 10000 && radiusMeters <= 20000) {
                // Reached only for 15001 to 20000 m, since every radius from 10000 to 15000 m
                // stops at the branch before.
                zoomLevel = 10f;
            } else if (radiusMeters >= 20000 && radiusMeters <= 25000) {
                zoomLevel = 9.5f;
            } else if (radiusMeters >= 25000 && radiusMeters <= 30000) {
                zoomLevel = 9f;
            } else if (radiusMeters >= 30000 && radiusMeters <= 35000) {
                zoomLevel = 8.7f;
            } else if (radiusMeters >= 35000 && radiusMeters <= 40000) {
                zoomLevel = 8.5f;
            } else if (radiusMeters >= 40000 && radiusMeters <= 45000) {
                zoomLevel = 8.1f;
            } else if (radiusMeters >= 45000 && radiusMeters <= 50000) {
                zoomLevel = 7.9f;
            } else if (radiusMeters >= 50000 && radiusMeters <= 55000) {
                zoomLevel = 7.7f;
            } else if (radiusMeters >= 55000 && radiusMeters <= 60000) {
                zoomLevel = 7.5f;
            } else if (radiusMeters >= 60000 && radiusMeters <= 65000) {
                zoomLevel = 7.4f;
            } else if (radiusMeters >= 65000 && radiusMeters <= 75000) {
                zoomLevel = 7.3f;
            } else if (radiusMeters >= 75000 && radiusMeters <= 80000) {
                zoomLevel = 7.2f;
            } else if (radiusMeters >= 80000 && radiusMeters <= 85000) {
                zoomLevel = 7.1f;
            } else if (radiusMeters >= 85000 && radiusMeters <= 90000) {
                // Same zoom as the branch before, so every radius from 80001 to 90000 m gives 7.1.
                zoomLevel = 7.1f;
            } else if (radiusMeters >= 90000 && radiusMeters <= 95000) {
                zoomLevel = 7f;
            } else if (radiusMeters >= 95000 && radiusMeters <= 100000) {
                zoomLevel = 6.9f;
            } else if (radiusMeters >= 100000 && radiusMeters <= 105000) {
                zoomLevel = 6.8f;
            } else if (radiusMeters >= 105000 && radiusMeters <= 110000) {
                zoomLevel = 6.7f;
            } else if (radiusMeters >= 110000 && radiusMeters <= 115000) {
                zoomLevel = 6.6f;
            } else if (radiusMeters >= 115000 && radiusMeters <= 120000) {
                zoomLevel = 6.5f;
            } else {
                // Reached for radii above 120000 m; 150000 m, for example, asks for zoom 30.
                zoomLevel = 30f;
            }

        }


        // setupMap runs 500 ms later and uses zoomLevel as it stands at that moment.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupMap(zoomLevel);
            }
        }, 500);

        // lightStyleShown is true while the light style is shown and false while the dark style is shown.
        // The click handler below relies on this when it flips the flag and applies the other
        // style.
        if (!AppSettings.isDarkMode(getActivity())) {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light);
            styleButton.setImageResource(R.drawable.ic_moon);
            lightStyleShown = true;
        } else {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark);
            styleButton.setImageResource(R.drawable.ic_sun);
            lightStyleShown = false;
        }
        // The style is applied once here. Later switches go through the click handler, which keeps
        // the icon opposite to the style shown: a moon on the light style, a sun on the dark one.
        googleMap.setMapStyle(mapStyle);

        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!lightStyleShown) {
                    lightStyleShown = true;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light);
                    styleButton.setImageResource(R.drawable.ic_moon);
                } else {
                    lightStyleShown = false;
                    mapStyle = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark);
                    styleButton.setImageResource(R.drawable.ic_sun);
                }
                googleMap.setMapStyle(mapStyle);
            }
        });
        // lastLocation is written from three places: this listener, locationCallback and
        // onLocationChanged. The my-location button reads whichever value arrived last.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(final Location location) {
                lastLocation = location;
            }
        });

        // Keeps the most recent fix of each result batch in lastLocation.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };

        // drawCircles must run before setProgress. If the progress changes, the seek bar listener
        // calls updateRadiusLabel, which dereferences fillCircle, and fillCircle is null until
        // drawCircles assigns it.
        if (editMode) {

            drawCircles(radiusMeters);
            // This label is overwritten a few lines below with the fence's own whole kilometers.
            radiusText.setText(defaultKm + " Km");
            // Integer division truncates, so a 2500 m fence shows 2 Km. If the listener fires, it
            // sends that 2 through setRadius, so the fence's own radius is put back afterwards.
            Integer fenceRadius = radiusMeters;
            radiusSeekBar.setProgress(radiusMeters / 1000);
            radiusMeters = fenceRadius;
            radiusText.setText((radiusMeters / 1000) + " Km");
        } else {
            // Replaces the 500 m placeholder set in onCreateView with defaultKm in meters (1 km
            // gives 1000 m) before the fill circle is drawn at that size.
            setRadius(defaultKm);
            drawCircles(defaultKm * 1000);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the process-wide default Locale to the app's stored language before the layout is
        // inflated.
        Locale locale = new Locale(AppSettings.getLanguage(getActivity()));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getActivity().createConfigurationContext(config);
        final View view = inflater.inflate(R.layout.fragment_safe_zone, container, false);
        // The map is a child fragment of the inflated layout; it is asked for the map at the end
        // of this method.
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        AppSettings.setCurrentScreen(getActivity(), SafeZoneFragment.class.getName());

        // initResources has to run before the fence check below. It reads the "info" argument that
        // sets fence and editMode.
        initResources(view);
        // Any exception in the start-position lookup is printed and ignored, which leaves latitude
        // and longitude unset for a new zone.
        try {
            if (fence == null) {
                // Used only for a new zone: the device's last known position becomes the starting
                // center.
                currentLocation = LocationHelper.getInstance(getActivity()).getLastKnownLocation();
                if (currentLocation != null) {
                    editMode = false;
                    latitude = String.valueOf(currentLocation.getLatitude());
                    longitude = String.valueOf(currentLocation.getLongitude());
                    radiusText.setText(defaultKm + " Km");
                    // The seek bar listener is attached only further down, so this call changes
                    // neither radiusMeters nor fillCircle, which does not exist yet.
                    radiusSeekBar.setProgress(defaultKm);
                }
                // This runs whenever fence is null, even when no last known location was found. It
                // is only a placeholder until onMapReady() calls setRadius.
                radiusMeters = 500;
            }

        } catch (Exception e) {
            // If the lookup throws, the 500 m placeholder below is skipped as well, and
            // radiusMeters keeps its initial 500.
            e.printStackTrace();
        }

        // setMin exists only from API 26. On older devices the minimum stays 0, and progress 0
        // gives a radius of 0 m.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            radiusSeekBar.setMin(1);
        }
        // Progress 101 is accepted but clamped to 100 km by both setRadius and updateRadiusLabel.
        radiusSeekBar.setMax(101);
        // Every progress change, whether from a drag or from setProgress in onMapReady, updates
        // the label and fill circle first and then radiusMeters. A drag to 7 gives "7 Km" and 7000
        // m.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRadiusLabel(progress);
                setRadius(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        myLocationButton.setImageResource(R.drawable.ic_location_me);
        layerButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);

        // Looked up here rather than in initResources, but still before its click handler is set
        // below.
        sendButton = view.findViewById(R.id.send);

          // The dialog result is stored in alarmType, mode and fenceName, which sendFence and both
          // requests read later. The current values are passed in; in edit mode they come from the
          // fence.
        dialogHandler.postDelayed(new Runnable() {
            // getFragmentManager is read only when the runnable runs, four seconds after the view
            // was created.
            @Override
            public void run() {
                DialogUtils.showSafeZoneDialog(getFragmentManager(), (alarmType, mode, fenceName) -> {

                    SafeZoneFragment.this.alarmType = alarmType;
                    SafeZoneFragment.this.mode = mode;
                    SafeZoneFragment.this.fenceName = fenceName;
                    // Hides the soft keyboard once the dialog has reported its values.
                    NetworkUtils.hideKeyboard(getActivity(),getView());
                }, alarmType, mode, fenceName);
            }
        }, 4000);

        sendButton.setOnClickListener(button -> sendFence(button));
        layerButton.setOnClickListener(button -> toggleMapType(button));
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only checks whether location is enabled; the camera moves only if a fix has
                // already been stored, and then to zoom 13 around it.
                NetworkUtils.checkLocationEnabled(getActivity());
                if (lastLocation != null) {
                    final com.google.android.gms.maps.CameraUpdate updateCoordinate =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
                                            lastLocation.getLongitude())
                                    ,
                                    13);
                    map.animateCamera(updateCoordinate);
                }
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        // The map arrives later through onMapReady, after this view is returned.
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with setCurrentScreen in onCreateView: this class name is recorded while the view
        // exists and reset to "first" when the view is destroyed.
        AppSettings.setCurrentScreen(getActivity(), "first");
        // A null token removes every pending callback and message of this handler, including the
        // four-second dialog runnable.
        dialogHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Assumes the host is MainActivity. guideText is hidden in onResume and shown again here.
        MainActivity activity= (MainActivity) getActivity();
        activity.guideText.setVisibility(View.VISIBLE);
        super.onDetach();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only records the fix; the my-location button reads it.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onResume() {
        MainActivity activity= (MainActivity) getActivity();
        // The host must be a MainActivity, as the cast shows.
        activity.guideText.setVisibility(View.GONE);
        super.onResume();
    }

    /**
     * The views are looked up first because onCreateView, onMapReady and the listeners use them;
     * the argument part then decides edit mode.
     */
    private void initResources(View view) {
        myLocationButton = view.findViewById(R.id.btn_location_me);
        zoomInButton = view.findViewById(R.id.btn_zoom_in);
        zoomOutButton = view.findViewById(R.id.btn_zoom_out);
        styleButton = view.findViewById(R.id.btn_swStyle);
        layerButton = view.findViewById(R.id.btn_changeType);
        radiusSeekBar = view.findViewById(R.id.seekBar);
        radiusText = view.findViewById(R.id.tv_radius);

        // The "item" argument supplies the device used to create a fence. The presence of "info"
        // alone switches the screen to editing that fence and preloads its coordinates, radius,
        // alarm type, mode and name.
        if (getArguments() != null) {
            device = (DeviceInformation) getArguments().getSerializable("item");
            if (getArguments().getSerializable("info") != null) {
                editMode = true;
                // Both arguments are read with getSerializable, so the device and fence objects
                // must be Serializable.
                fence = (Fence) getArguments().getSerializable("info");
                latitude = fence.getLatitude();
                longitude = fence.getLongitude();
                // Edit mode starts from the fence's own radius in meters, such as 2500, not from a
                // kilometer value.
                radiusMeters = fence.getRadius();
                alarmType = fence.getAlarmType();
                mode = fence.getMode();
                fenceName = fence.getFenceName();
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names, but fenceName is read from the field.
     */
    private void createFence(String latitude, String longitude, Integer deviceId, Integer alarmType, Integer radius, String mode) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        request = ApiClient.getInstance().addFence(
                latitude, longitude, deviceId, alarmType, radius, mode, fenceName);
        // A failed call only closes the progress dialog; no message is shown.
        request.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // With a raw Callback the body is an Object; equals compares it with the text
                    // OK, so the call must return its body as a String.
                    if (response.body() != null) {
                        // "OK" leaves the screen. The 502 and 400 checks are reached only when the
                        // body is non-null and not "OK".
                        if (response.body().equals("OK")) {
                            // onBackPressed leaves this screen. If the fragment is already
                            // detached, getActivity is null, the call throws, and the catch still
                            // dismisses the dialog.
                            getActivity().onBackPressed();
                        } else if (response.code() == 502) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else if (response.code() == 400) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else {
                            ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                        }
                    } else {
                        ResponseErrorHandler.handleError(response, getActivity());
                    }
                    // Dismissed after handling and again in the catch, so the dialog also closes
                    // when handling throws.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Called only when setupMap hits a NullPointerException. Returns false after showing the
     * update dialog.
     */
    private boolean checkPlayServices() {
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // 0 means Google Play services are available
        if (status != ConnectionResult.SUCCESS) {
            showPlayServicesDialog();
            return false;
        } else {
            return true;
        }
    }

    private void updateFence(String latitude, String longitude, Integer id, Integer alarmType, Integer radius, String mode) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        // Sends the existing fence id where createFence sends a device id; fenceName again comes
        // from the field.
        request = ApiClient.getInstance().editFence(latitude, longitude, id, alarmType, radius, mode, fenceName);
        request.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Unlike createFence, the dialog is closed before the body is inspected. An
                    // exception therefore cannot leave it open.
                    progressDialog.dismiss();
                    if (response.body() != null) {
                        if (response.body().equals("OK")) {
                            getActivity().onBackPressed();
                        } else if (response.code() == 502) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else if (response.code() == 400) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else {
                            ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                        }
                    } else {
                        ResponseErrorHandler.handleError(response, getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives the zoom that onMapReady chose 500 ms earlier, and does nothing while map is null.
     */
    private void setupMap(float zoom) {
        if (map != null) {
            try {
                // Without location permission this throws SecurityException. The catch below
                // handles it, so the rest of the setup, including the camera move, is skipped.
                map.setMyLocationEnabled(true);
                // The map's own my-location button is hidden; this screen's myLocationButton moves
                // the camera instead.
                map.getUiSettings().setMyLocationButtonEnabled(false);

                map.getUiSettings().setRotateGesturesEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setZoomGesturesEnabled(true);

                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                    }
                });

                // Every camera move recomputes the border radius and moves both circles to the new
                // center. Exceptions are caught so that a single failed update does not stop later
                // moves.
                map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        try {
                            applyCircleRadius(map.getCameraPosition().zoom);
                            updateCenter(map.getCameraPosition().target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                if (editMode) {
                    com.google.android.gms.maps.CameraUpdate update =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), zoom);
                    map.animateCamera(update);

                } else {
                    // The fallback writes the fields themselves. After this, sendFence no longer
                    // sees an empty latitude.
                    if (longitude == null || latitude == null) {
                        // fall back to a fixed default position
                        longitude = "52.7954279";
                        latitude = "33.829233";
                    }

                    com.google.android.gms.maps.CameraUpdate update =
                            CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), zoom);
                    // Moving the camera fires the move listener, which recenters both circles and
                    // stores this position.
                    map.animateCamera(update);
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                checkPlayServices();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendFence(View view) {
        // latitude is empty only if neither the last known location, the fence, the fallback
        // position nor a camera move has set it.
        if (TextUtils.isEmpty(latitude)) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_specify_the_area));
        } else {
            if (fence == null) {
                // Creating needs device from the "item" argument. Editing uses the fence id
                // instead.
                createFence(latitude, longitude, device.getPkId(), alarmType, radiusMeters, mode);
            } else {
                // The fence keeps its id, but the coordinates and radius sent are the current
                // ones, not those the fence had on arrival.
                updateFence(latitude, longitude, fence.getId(), alarmType, radiusMeters, mode);
            }
        }
    }

    /**
     * Flips between the normal map and the hybrid map, which shows satellite imagery with labels,
     * and swaps the icon between filled and outline.
     */
    private void toggleMapType(View view) {
        if (!satelliteMode) {
            satelliteMode = true;
            layerButton.setImageResource(R.drawable.ic_layer_group_fill);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            satelliteMode = false;
            layerButton.setImageResource(R.drawable.ic_layer_group);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Adds a new border circle and fill circle at the stored center and keeps them in the fields
     * that updateCenter, updateRadiusLabel and applyCircleRadius change later.
     */
    private void drawCircles(Integer radius) {
        try {
            // As in setupMap, the fallback is stored in the fields, so a later sendFence uses it.
            if (longitude == null || latitude == null) {
                // fall back to a fixed default position
                longitude = "52.7954279";
                latitude = "33.829233";
            }

            LatLng center = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
            CircleOptions borderOptions = new CircleOptions();
            borderOptions.center(center);
            borderOptions.strokeColor(Color.RED);
            borderOptions.strokeWidth(2);
            // The border circle uses opaque red for both its stroke and its fill.
            borderOptions.fillColor(Color.RED);
            // The border circle always uses the fixed secondRadius of 2000 m, whatever the chosen
            // radius is.
            borderOptions.radius(secondRadius);

            // If map is still null, this throws NullPointerException; the catch prints it and no
            // circle is stored.
            borderCircle = map.addCircle(borderOptions);

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(center);
            circleOptions.strokeColor(Color.RED);
            circleOptions.strokeWidth(2);
            // ARGB: alpha 0x22 (34 of 255) over pure blue, a faint fill.
            circleOptions.fillColor(0x220000ff);
            // radius is in meters, e.g. 5 km from the seek bar arrives as 5000.
            circleOptions.radius(radius);
            // This circle's radius follows the seek bar; the border circle's radius follows the
            // zoom.
            fillCircle = map.addCircle(circleOptions);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is in kilometers and capped at 100. For example, 5 gives 5000 m, and 101 gives
     * 100000 m.
     */
    private void setRadius(int userDefinedRadius) {
        if (userDefinedRadius > 100) {
            userDefinedRadius = 100;
        }
        // A value of 37, for example, stores 37000.
        radiusMeters = userDefinedRadius * 1000;
    }

    /**
     * Called on every camera move with the camera target.
     */
    private void updateCenter(final LatLng center) {
        try {
            // The fields and circles are updated on the UI thread. If getActivity() is null, the
            // resulting exception is caught and nothing changes.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Storing the camera center here means sendFence always submits the position
                    // the map was last moved to.
                    latitude = String.valueOf(center.latitude);
                    longitude = String.valueOf(center.longitude);
                    fillCircle.setCenter(center);
                    borderCircle.setCenter(center);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamped like setRadius, so the label and the fill circle never exceed 100 Km (100000 m).
     */
    private void updateRadiusLabel(double progress) {
        if (progress > 100) {
            progress = 100;
        }
        // The cast drops any fraction, though the seek bar only supplies whole numbers: 37 gives
        // "37 Km" and a 37000 m fill circle.
        int km = (int) progress;
        radiusText.setText(km + " Km");
        // Only the fill circle follows the seek bar; applyCircleRadius sizes the border circle
        // from the zoom.
        fillCircle.setRadius(km * 1000);
    }

    private void applyCircleRadius(double zoom) {
        // The ranges share their bounds and the first match wins. A value that matches no range
        // (below 2, between 7 and 7.5, or above 21) keeps the previous circleRadius, which starts
        // at 0.
        if (zoom >= 2 && zoom <= 3)
            circleRadius = 42000;
        else if (zoom >= 3 && zoom <= 4)
            circleRadius = 18000;
        else if (zoom >= 4 && zoom <= 5)
            circleRadius = 12000;
        else if (zoom >= 5 && zoom <= 6)
            circleRadius = 6000;
        else if (zoom >= 6 && zoom <= 7)
            circleRadius =  2000;
        else if (zoom >= 7.5 && zoom <= 8.5)
            circleRadius =  1200;
        else if (zoom >= 8.5 && zoom <= 9.5)
            circleRadius =  1000;
        else if (zoom >= 9.5 && zoom <= 10.5)
            circleRadius =  600;
        else if (zoom >= 10.5 && zoom <= 11)
            circleRadius =  400;
        else if (zoom >= 11 && zoom <= 12)
            circleRadius =  200;
        else if (zoom >= 12 && zoom <= 13)
            circleRadius =  100;
        else if (zoom >= 13 && zoom <= 15)
            circleRadius =  50;
        else if (zoom >= 15 && zoom <= 18)
            circleRadius =  20;
        else if (zoom >= 18 && zoom <= 21)
            circleRadius =  10;

        // Zoom 11.5 gives 200 m and zoom 16 gives 20 m, so the border circle shrinks as the map
        // zooms in, while the fill circle keeps the chosen radius.
        borderCircle.setRadius(circleRadius);
    }

    /**
     * Shows a dialog with OK and cancel; only confirming does anything, which is opening the Play
     * Store page of Google Play services.
     */
    private void showPlayServicesDialog() {
        DialogUtils.showSimpleDialog(getFragmentManager(), R.string.update_play_services_title, R.string.update_play_services_desc, R.string.ok, R.string.cancel,
                false, false, new DialogActionListener() {
                    @Override
                    public void onClosed() {

                    }

                    @Override
                    public void onRejected() {

                    }

                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onConfirmed() {
                        // Runs when the user confirms. If no app handles the market: URI, a toast
                        // is shown instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "com.google.android.gms")));
                        } catch (ActivityNotFoundException anfe) {
                            ToastUtils.showToast(getActivity(),
                                    R.string.no_market_installed, Toast.LENGTH_LONG);
                            anfe.printStackTrace();
                        }
                    }
                });
    }
}
