/*
 * Screen for creating or editing a circular safe zone on a map. onCreateView reads the device from
 * the "item" argument and an optional fence from "info". It wires the buttons and the seek bar,
 * then calls initMap, which picks a zoom, sets the style and draws two circles at the centre.
 * Moving the camera or the seek bar removes the circles and re-creates them at the camera target.
 * That also rewrites latitudeText and longitudeText, and the seek bar sets radiusMeters. The save
 * button sends those fields through ApiClient as a create or an edit. Location updates are built
 * in onStart, started in onResume and stopped in onPause, and they only feed lastLocation for the
 * locate-me button.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.SettingsClient;

import java.util.Locale;

import com.project.xenotictracker.R;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Circle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.LocationHelper;
import util.NetworkUtils;

import network.ResponseErrorHandler;

/**
 * Implements LocationListener only to keep lastLocation current; the provider and status callbacks
 * do nothing.
 */
public class SafeZoneFragment2 extends Fragment implements LocationListener {
    /**
     * Passed to startResolutionForResult when location settings need a change, so the host
     * activity gets the user's answer in onActivityResult under this code.
     */
    private final int resolutionRequestCode = 123;
    /**
     * Used for both the interval and the fastest interval of the location request, so updates are
     * asked for once a second.
     */
    private final int updateIntervalMs = 1 * 1000;
    private final int fastestIntervalMs = 2 * 1000;
    private DeviceInformation deviceInformation;
    /**
     * Start radius in kilometres for a new fence; setRadiusFromKm turns 1 into 1000 m and
     * drawRadiusCircles draws 1000 m.
     */
    private int defaultRadiusKm = 1;
    /**
     * outerCircle is filled red and sized by outerCircleRadius; transparentCircle shows the chosen
     * zone radius. Each redraw removes both and adds new objects rather than moving them.
     */
    private Circle outerCircle;
    private Circle transparentCircle;
    private double transparentCircleRadius;
    private double outerCircleRadius;
    private LatLng centerPoint;
    /**
     * True while toggleMapStyle has style 4 on the map, false while it has style 1.
     */
    private boolean satelliteMode;
    private DialogFragment progressDialog;
    private Fence fence;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationCallback locationCallback;
    private MapView mapView;
    private FloatingActionButton locateMeButton;
    private FloatingActionButton layerTypeButton;
    private Location lastLocation;
    private AppCompatSeekBar radiusSeekBar;
    private PersianTextView radiusText;
    /**
     * The zone centre as text. It comes from the fence, the last known location, fixed fallback
     * coordinates or the camera target on each redraw, and onSaveClick sends it unchanged.
     */
    private String latitudeText;
    private String longitudeText;
    private Button sendButton;
    private String fenceName;
    /**
     * Radius in metres that onSaveClick sends. It starts at 500 and is replaced by the fence
     * radius, by 1000 for a new zone in initMap, and by seek bar progress times 1000.
     */
    private Integer radiusMeters = 500;
    private String fenceMode;
    private Integer alarmType;
    /**
     * Radius of the inner circle in metres, read by updateCirclesAt on every redraw; showRadiusKm
     * and drawRadiusCircles set it.
     */
    private int selectedRadiusMeters;
    /**
     * Set only when the "info" argument holds a fence; it makes setupMap and initMap use the
     * fence's centre and radius.
     */
    private boolean hasFence = false;
    private int mapStyle;
    private FloatingActionButton styleToggleButton;
    /**
     * True while map style 1 is shown through the dark-mode toggle, false while style 2 is.
     */
    private boolean lightStyleShown;
    private Location currentLocation;
    private FloatingActionButton zoomOutButton;
    private FloatingActionButton zoomInButton;
    /**
     * Start zoom handed to setupMap; it stays 7 unless initMap picks a band from a fence radius.
     */
    private float zoomLevel = 7;
    private LocationCallback mapLocationCallback;
    /**
     * The last enqueued create or edit request; each save replaces it.
     */
    private Call pendingCall;
    /**
     * Last metre radius picked by updateZoomRadius, copied into outerCircleRadius.
     */
    private double zoomRadiusMeters;
    // Shows the zone dialog; what it still holds is dropped when the view is destroyed.
    private final Handler dialogHandler = new Handler();

    public SafeZoneFragment2() {
    }

    /**
     * Shows a loading dialog, then enqueues the add request with fenceName taken from the field.
     * The body is cast to String, so this call must return a String body. Only the body "OK"
     * counts as success and leaves the screen through onBackPressed. Other bodies go to
     * ResponseErrorHandler for codes 502 or 400 and to a generic toast otherwise, and a null body
     * goes to the handler. A network failure only closes the dialog.
     */
    private void createFence(String latitude, String longitude, Integer deviceId, Integer alarmType, Integer radius, String fenceMode) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        pendingCall = ApiClient.getInstance().addFence(latitude, longitude, deviceId, alarmType, radius, fenceMode, fenceName);
        pendingCall.enqueue(new Callback() {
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
                    if (response.body() != null) {
                        String result = (String) response.body();
                        if (result.equals("OK")) {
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
                    // Dismissed after the branches have run, so the dialog is still up while
                    // onBackPressed or the error handler runs; the catch dismisses it as well.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Returns true only when the availability check gives SUCCESS; any other status shows the
     * update dialog and returns false. setupMap calls it after a NullPointerException.
     */
    private boolean checkPlayServices() {
        int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            showPlayServicesDialog();
            return false;
        }
        return true;
    }

    /**
     * Same flow as createFence but calls editFence with the fence id. The dialog is dismissed
     * before the response is examined, so the catch needs no second dismiss.
     */
    private void updateFence(String latitude, String longitude, Integer fenceId, Integer alarmType, Integer radius, String fenceMode) {
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        pendingCall = ApiClient.getInstance().editFence(latitude, longitude, fenceId, alarmType, radius, fenceMode, fenceName);
        pendingCall.enqueue(new Callback() {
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
                    progressDialog.dismiss();
                    if (response.body() != null) {
                        String result = (String) response.body();
                        if (result.equals("OK")) {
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
     * Builds the border style for the circles re-created in updateCirclesAt; each call makes a new
     * style, so each redraw builds two.
     */
    private LineStyle buildCircleStyle(int borderColor, float borderWidth) {
        LineStyleBuilder borderStyleBuilder = new LineStyleBuilder();
        borderStyleBuilder.setColor(new Color(borderColor));
        borderStyleBuilder.setWidth(borderWidth);
        borderStyleBuilder.setStretchFactor(0f);
        return borderStyleBuilder.buildStyle();
    }

    /**
     * Runs from onStart, before onResume calls startLocationUpdates, which needs the clients,
     * locationRequest, settingsRequest and locationCallback set here. The callback only stores the
     * newest fix in lastLocation.
     */
    private void setupLocationClient() {
        fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(getActivity());
        settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(getActivity());

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };

        // Create the location request to start receiving updates
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateIntervalMs);
        // The fastest interval equals the normal one, so updates come at most once a second.
        locationRequest.setFastestInterval(updateIntervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Create a LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings request carries this location request, so startLocationUpdates checks the
        // device settings against high accuracy at one-second updates.
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Turns on the my-location layer and turns off the built-in controls. It attaches the camera
     * listeners that keep the circles on the map centre, sets style 1 and moves the camera to
     * latitudeText and longitudeText at the given zoom without animation. A NullPointerException
     * leads to checkPlayServices, which may show the update dialog; other exceptions are only
     * logged.
     */
    private void setupMap(float zoom) {
        if (mapView != null) {
            try {
                mapView.setMyLocationEnabled(true);
                mapView.getSettings().setMyLocationButtonEnabled(false);
                mapView.getSettings().setMapRotationEnabled(true);
                mapView.getSettings().setZoomControlsEnabled(false);
                mapView.getSettings().setMarkerClusteringEnabled(true);
                mapView.setOnCameraIdleListener(new MapView.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (outerCircle == null || transparentCircle == null) {
                            try {
                                mapView.removeCircle(outerCircle);
                                mapView.removeCircle(transparentCircle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                //for updating circle while moving map
                mapView.setOnCameraMoveListener(new MapView.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        try {
                            if (outerCircle == null || transparentCircle == null) {
                                mapView.removeCircle(outerCircle);
                                mapView.removeCircle(transparentCircle);
                            }
                            // The zoom band is refreshed first, so updateCirclesAt draws the outer
                            // circle with the size for the current zoom.
                            updateZoomRadius(mapView.getZoom());
                            // Moving the camera also moves the centre that will be saved, since
                            // updateCirclesAt rewrites latitudeText and longitudeText from the
                            // camera target.
                            updateCirclesAt(mapView.getCameraTargetPosition());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Style 1 is only the first style; initMap sets the style from the dark-mode
                // setting right after this returns.
                mapView.setMapStyle(1);
                if (hasFence) {
                    // Double.valueOf throws NumberFormatException for a non-numeric fence
                    // coordinate; the generic catch logs it and the camera stays where it was.
                    mapView.moveCamera(new LatLng(Double.valueOf(latitudeText), Double.valueOf(longitudeText)), 0);
                    mapView.setZoom(zoom, 0);
                } else {
                    // With no fence and no last known location, fixed coordinates are written into
                    // the fields. They are saved as they stand unless the map or the seek bar
                    // redraws first.
                    if (longitudeText == null || latitudeText == null) {
                        longitudeText = "52.7954279";
                        latitudeText = "33.829233";
                    }
                    mapView.moveCamera(new LatLng(Double.valueOf(latitudeText), Double.valueOf(longitudeText)), 0);
                    mapView.setZoom(zoom, 0);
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

    /**
     * Save button handler, which checks only that latitudeText is not empty. With no fence it
     * creates one for the device's pk id, so deviceInformation must then be non-null. Otherwise it
     * edits the fence by id. Both send radiusMeters, alarmType and fenceMode, plus fenceName
     * through the field, and the zone dialog may have changed all three.
     */
    private void onSaveClick(View view) {
        if (TextUtils.isEmpty(latitudeText)) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_specify_the_area));
        } else {
            if (fence == null) {
                createFence(latitudeText, longitudeText, deviceInformation.getPkId(), alarmType, radiusMeters, fenceMode);
            } else {
                updateFence(latitudeText, longitudeText, fence.getId(), alarmType, radiusMeters, fenceMode);
            }
        }
    }

    /**
     * Switches between style 4 and style 1 with a matching layer icon. It keeps its own flag apart
     * from the dark-mode toggle in initMap, so a tap on either button replaces whatever style the
     * other set.
     */
    private void toggleMapStyle(View v) {
        if (!satelliteMode) {
            satelliteMode = true;
            mapView.setMapStyle(4);
            layerTypeButton.setImageResource(R.drawable.ic_layer_group_fill);
        } else {
            satelliteMode = false;
            mapView.setMapStyle(1);
            layerTypeButton.setImageResource(R.drawable.ic_layer_group);
        }
    }

    /**
     * The inner circle takes the given radius, which later redraws keep; the outer one's size comes
     * from the outerCircleRadius field, which stays 0 until updateZoomRadius has run.
     */
    private void drawRadiusCircles(Integer radius) {
        // selectedRadiusMeters is set too, so later redraws in updateCirclesAt keep this radius
        // until the seek bar changes it.
        transparentCircleRadius = selectedRadiusMeters = radius;
        try {
            // Same fallback as setupMap. It is needed here because drawRadiusCircles can build its
            // centre from these fields even when setupMap returned early.
            if (longitudeText == null || latitudeText == null) {
                longitudeText = "52.7954279";
                latitudeText = "33.829233";
            }
            centerPoint = new LatLng(Double.valueOf(latitudeText), Double.valueOf(longitudeText));
            LatLng circleCenter = new LatLng(Double.valueOf(latitudeText), Double.valueOf(longitudeText));

            // Building like coloring for red circle
            int redColor = android.graphics.Color.RED;
            LineStyleBuilder borderStyleBuilder = new LineStyleBuilder();
            borderStyleBuilder.setColor(new Color(redColor));
            borderStyleBuilder.setWidth(0.5f);
            borderStyleBuilder.setStretchFactor(0f);

            // Filled with the border colour, unlike the inner circle, which is filled with the
            // transparent colour resource.
            outerCircle = new Circle(circleCenter, outerCircleRadius, new Color(redColor), borderStyleBuilder.buildStyle());

            // Draw circles on map
            mapView.addCircle(outerCircle);

            // Building like coloring for transparent circle
            int color = ContextCompat.getColor(getActivity(), R.color.transparent);
            int colorBorder = android.graphics.Color.RED;
            LineStyleBuilder builder = new LineStyleBuilder();
            builder.setColor(new Color(colorBorder));
            builder.setWidth(0.5f);
            builder.setStretchFactor(0f);

            transparentCircle = new Circle(circleCenter, transparentCircleRadius, new Color(color), builder.buildStyle());
            mapView.addCircle(transparentCircle);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts seek bar kilometres to the metres that are saved, clamped at 100 km. Progress 101,
     * the bar's max, gives 100000 m, progress 3 gives 3000 m and progress 0 gives 0.
     */
    private void setRadiusFromKm(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        radiusMeters = progress * 1000;
    }

    /**
     * Posts to the UI thread and stores the given point as the new centre text. It then removes
     * both circles and adds new ones there, the inner with selectedRadiusMeters and the outer with
     * outerCircleRadius. Called from the UI thread, runOnUiThread runs this at once; from another
     * thread the fields and circles change after this method returns.
     */
    private void updateCirclesAt(LatLng location) {
        //For update the circle when user moves the map
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    latitudeText = String.valueOf(location.getLatitude());
                    longitudeText = String.valueOf(location.getLongitude());

                    //Remove the old circles and replace them by new circles
                    mapView.removeCircle(transparentCircle);
                    mapView.removeCircle(outerCircle);

                    // The inner circle gets a fixed fill value here instead of the transparent
                    // colour resource that drawRadiusCircles uses, so its fill can differ after
                    // the first redraw.
                    transparentCircle = new Circle(location, selectedRadiusMeters, new Color(0x220000FF), buildCircleStyle(android.graphics.Color.RED, 0.5f));
                    mapView.addCircle(transparentCircle);

                    outerCircle = new Circle(location, outerCircleRadius, new com.carto.graphics.Color(android.graphics.Color.RED), buildCircleStyle(android.graphics.Color.RED, 0.5f));
                    // add circle to map
                    mapView.addCircle(outerCircle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the label and the inner circle radius; the saved radiusMeters is set separately
     * by setRadiusFromKm. Progress 7 shows "7 Km" and a 7000 m circle, and 101 is clamped and
     * shows "100 Km".
     */
    private void showRadiusKm(double progress) {
        if (progress > 100.0) {
            progress = 100;
        }
        int progressInt = (int) progress;
        radiusText.setText(progressInt + " Km");
        selectedRadiusMeters = progressInt * 1000;
        transparentCircleRadius = selectedRadiusMeters;
    }

    /**
     * Maps a zoom to the outer circle's metre radius, which shrinks as the zoom grows. Bands are
     * tested in order, so a shared edge takes the earlier one: zoom 3.0 gives 42000, zoom 12.0
     * gives 200 and zoom 15.0 gives 50.
     */
    private void updateZoomRadius(double zoomLevel) {
        if (zoomLevel >= 2.0 && zoomLevel <= 3.0) {
            zoomRadiusMeters = 42000.0;
        } else if (zoomLevel >= 3.0 && zoomLevel <= 4.0) {
            zoomRadiusMeters = 18000.0;
        } else if (zoomLevel >= 4.0 && zoomLevel <= 5.0) {
            zoomRadiusMeters = 12000.0;
        } else if (zoomLevel >= 5.0 && zoomLevel <= 6.0) {
            zoomRadiusMeters = 6000.0;
        } else if (zoomLevel >= 6.0 && zoomLevel <= 7.0) {
            zoomRadiusMeters = 2000.0;
        } else if (zoomLevel >= 7.5 && zoomLevel <= 8.5) {
            zoomRadiusMeters = 1200.0;
        } else if (zoomLevel >= 8.5 && zoomLevel <= 9.5) {
            zoomRadiusMeters = 1000.0;
        } else if (zoomLevel >= 9.5 && zoomLevel <= 10.5) {
            zoomRadiusMeters = 600.0;
        } else if (zoomLevel >= 10.5 && zoomLevel <= 11.0) {
            zoomRadiusMeters = 400.0;
        } else if (zoomLevel >= 11.0 && zoomLevel <= 12.0) {
            zoomRadiusMeters = 200.0;
        } else if (zoomLevel >= 12.0 && zoomLevel <= 13.0) {
            zoomRadiusMeters = 100.0;
        } else if (zoomLevel >= 13.0 && zoomLevel <= 15.0) {
            zoomRadiusMeters = 50.0;
        } else if (zoomLevel >= 15.0 && zoomLevel <= 18.0) {
            zoomRadiusMeters = 20.0;
        } else if (zoomLevel >= 18.0 && zoomLevel <= 21.0) {
            zoomRadiusMeters = 10.0;
        }
        // Only the field changes here; the circle on the map keeps its size until the next
        // updateCirclesAt.
        outerCircleRadius = zoomRadiusMeters;
    }

    /**
     * The store page opens from onConfirmed, not onClosed. If no app handles the market: URI, a
     * toast is shown instead.
     */
    private void showPlayServicesDialog() {
        // Cancel, close and show events are ignored, so the only action is opening the store page
        // on confirm.
        DialogUtils.showSimpleDialog(getFragmentManager(), R.string.update_play_services_title, R.string.update_play_services_desc, R.string.ok, R.string.cancel, false, false, new DialogActionListener() {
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
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToast(getActivity(), R.string.no_market_installed, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the device settings against settingsRequest first and requests updates only after
     * that check succeeds. The success listener is bound to the activity, so Looper.myLooper()
     * there is the main thread's looper. On failure the exception is assumed to be an
     * ApiException. Status 6 asks the user to change settings through a system dialog, 8502 shows
     * a toast and any other code is ignored.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        settingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
            @Override
            public void onSuccess(com.google.android.gms.location.LocationSettingsResponse locationSettingsResponse) {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }).addOnFailureListener(getActivity(), new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                switch (statusCode) {
                    case 6: // resolution required
                        try {
                            com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            rae.startResolutionForResult(getActivity(), resolutionRequestCode);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                        break;
                    case 8502: // settings change unavailable
                        Toast.makeText(getActivity(), "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Picks a start zoom from the saved fence radius. Ranges are tested in order, so an edge value
     * takes the earlier band: 1000 gives 13.0 and 5000 gives 11.5. Radii
     * above 120000 match no band and get 30.
     */
    public void initMap(MapView map) {
        // onCreateView calls this last, after styleToggleButton and radiusSeekBar are found and
        // the seek bar listener is attached, and this method uses all of them.
        this.mapView = map;
        //Setting zoom levels
        if (fence != null) {
            // The fence radius replaces radiusMeters. For 3000 the first test fails, the second
            // matches, and the zoom becomes 11.5.
            radiusMeters = fence.getRadius();
            if (radiusMeters <= 1000) {
                zoomLevel = 13.0f;
            } else if (radiusMeters >= 1000 && radiusMeters <= 5000) {
                zoomLevel = 11.5f;
            } else if (radiusMeters >= 5000 && radiusMeters <= 10000) {
                zoomLevel = 11.0f;

            } else if (radiusMeters >= 10000 && radiusMeters <= 15000) {
                zoomLevel = 10.5f;
            } else if (radiusMeters >= 10000 && radiusMeters <= 20000) {
                zoomLevel = 10.0f;
            } else if (radiusMeters >= 20000 && radiusMeters <= 25000) {
                zoomLevel = 9.5f;
            } else if (radiusMeters >= 25000 && radiusMeters <= 30000) {
                zoomLevel = 9.0f;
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
                zoomLevel = 7.1f;
            } else if (radiusMeters >= 90000 && radiusMeters <= 95000) {
                zoomLevel = 7.0f;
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
                zoomLevel = 30f;
            }

        }

        // With no fence the zoom passed here is still the default 7.
        setupMap(zoomLevel);

        // mapStyle and the icon follow the app's dark-mode setting here, and the map takes
        // that style after the branches.
        if (AppSettings.isDarkMode(getActivity())) {
            mapStyle = 2;
            styleToggleButton.setImageResource(R.drawable.ic_sun);
            lightStyleShown = false;
        } else {
            mapStyle = 1;
            styleToggleButton.setImageResource(R.drawable.ic_moon);
            lightStyleShown = true;
        }
        mapView.setMapStyle(mapStyle);
        styleToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // lightStyleShown is true while style 1 is shown: while it is false, a tap
                // switches to style 1 and sets it true.
                if (!lightStyleShown) {
                    mapStyle = 1;
                    styleToggleButton.setImageResource(R.drawable.ic_moon);
                    lightStyleShown = true;
                } else {
                    mapStyle = 2;
                    styleToggleButton.setImageResource(R.drawable.ic_sun);
                    lightStyleShown = false;
                }
                mapView.setMapStyle(mapStyle);

            }
        });

        mapLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };

        //draw Circle
        if (hasFence) {
            drawRadiusCircles(radiusMeters);
            radiusText.setText(defaultRadiusKm + " Km");
            // The listener is already attached, so this can fire onProgressChanged and redraw the
            // circles. For example, a 2500 m fence gives progress 2, shown as "2 Km"; the fence's own
            // radius is put back afterwards, so saving keeps 2500 m.
            Integer fenceRadius = radiusMeters;
            radiusSeekBar.setProgress(radiusMeters / 1000);
            radiusMeters = fenceRadius;
            // Integer division truncates: 2500 m shows "2 Km" and 999 m shows "0 Km".
            radiusText.setText(radiusMeters / 1000 + " Km");
        } else {
            // Without a fence radiusMeters becomes 1000, replacing the 500 set in onCreateView,
            // and the inner circle is drawn at 1000 m.
            setRadiusFromKm(defaultRadiusKm);
            drawRadiusCircles(defaultRadiusKm * 1000);
        }
    }

    /**
     * Called from onPause; it removes the locationCallback that startLocationUpdates registered,
     * so fusedLocationClient must already be set by onStart. The completion listener does nothing.
     */
    public void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task task) {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locale.setDefault changes the process-wide default locale to the app's language, and
        // later locale-sensitive formatting in the process uses it.
        Locale myLocale = new Locale(AppSettings.getLanguage(getActivity()));
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.setLocale(myLocale);

        getActivity().createConfigurationContext(config);


        View v = inflater.inflate(R.layout.fragment_safe_zone_neshan, container, false);

        mapView = v.findViewById(R.id.map);
        // Records the current screen in app settings; onDestroyView sets it back to "first".
        AppSettings.setCurrentScreen(getActivity(), SafeZoneFragment.class.getName());
        locateMeButton = v.findViewById(R.id.btn_location_me);
        zoomInButton = v.findViewById(R.id.btn_zoom_in);
        zoomOutButton = v.findViewById(R.id.btn_zoom_out);
        styleToggleButton = v.findViewById(R.id.btn_swStyle);
        layerTypeButton = v.findViewById(R.id.btn_changeType);
        radiusSeekBar = v.findViewById(R.id.seekBar);
        radiusText = v.findViewById(R.id.tv_radius);

        //get arguments
        if (getArguments() != null) {
            // "item" holds the device, which a create needs. A non-null "info" switches to edit
            // mode and copies the fence's centre, radius, alarm type, mode and name into the
            // fields.
            deviceInformation = (DeviceInformation) getArguments().getSerializable("item");
            if (getArguments().getSerializable("info") != null) {
                hasFence = true;
                fence = (Fence) getArguments().getSerializable("info");
                latitudeText = fence.getLatitude();
                longitudeText = fence.getLongitude();
                radiusMeters = fence.getRadius();
                alarmType = fence.getAlarmType();
                fenceMode = fence.getMode();
                fenceName = fence.getFenceName();

            }
        }
        try {
            // Without a fence, the last known location becomes the centre if there is one.
            // Otherwise setupMap and drawRadiusCircles fall back to fixed coordinates.
            if (fence == null) {
                currentLocation = LocationHelper.getInstance(getActivity()).getLastKnownLocation();
                if (currentLocation != null) {
                    hasFence = false;
                    latitudeText = String.valueOf(currentLocation.getLatitude());
                    longitudeText = String.valueOf(currentLocation.getLongitude());
                    radiusText.setText(defaultRadiusKm + " Km");
                    // The seek bar listener is not attached yet, so this moves the bar without
                    // redrawing the circles or touching radiusMeters.
                    radiusSeekBar.setProgress(defaultRadiusKm);
                }
                // Set to 500 even when a location was found; initMap later replaces it with 1000
                // for a new zone.
                radiusMeters = 500;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setMin needs API 26, so on older devices the bar can reach 0, which gives a 0 m radius.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            radiusSeekBar.setMin(1);
        }
        // Progress 101 is possible, but the saved radius and the label stay at 100 km because
        // setRadiusFromKm and showRadiusKm clamp at 100.
        radiusSeekBar.setMax(101);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setProgress calls alike. It removes the circles,
                // updates the label and the inner radius, then the saved radius. It then refreshes
                // the zoom band and redraws at the camera target, which also makes that target the
                // saved centre.
                mapView.removeCircle(outerCircle);
                mapView.removeCircle(transparentCircle);
                showRadiusKm(progress);
                setRadiusFromKm(progress);
                updateZoomRadius(mapView.getZoom());
                updateCirclesAt(mapView.getCameraTargetPosition());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        locateMeButton.setImageResource(R.drawable.ic_location_me);
        layerTypeButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);
        sendButton = v.findViewById(R.id.send);

        // The zone dialog opens 500 ms after the view is created. The current alarm type, mode and
        // name are passed in, so an edit starts from the fence's settings, and the callback stores
        // the user's choices for the next save.
        dialogHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showSafeZoneDialog(getFragmentManager(), (type, mode, name) -> {
                            alarmType = type;
                            fenceMode = mode;
                            fenceName = name;
                            NetworkUtils.hideKeyboard(getActivity(), getView());
                        }, alarmType, fenceMode, fenceName);
                    }
                }, 500);
        sendButton.setOnClickListener(button -> onSaveClick(button));
        layerTypeButton.setOnClickListener(button -> toggleMapStyle(button));
        // Centres on lastLocation at zoom 15 with a 0.25 s animation. Until the first fix arrives,
        // a tap only runs the location-enabled check.
        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils.checkLocationEnabled(getActivity());
                if (lastLocation != null) {
                    LatLng position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    mapView.moveCamera(position, 0);
                    mapView.setZoom(15, 0.25f);
                }
            }
        });
        // Zoom buttons step one level from the current zoom with a 0.3 s animation.
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float zoom = mapView.getZoom();
                mapView.setZoom(zoom - 1, 0.3f);
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float zoom = mapView.getZoom();
                mapView.setZoom(zoom + 1, 0.3f);
            }
        });
        initMap(mapView);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Resets the current-screen name set in onCreateView, and removing the handler's callbacks
        // stops a pending zone dialog from showing.
        AppSettings.setCurrentScreen(getActivity(), "first");
        dialogHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Shows guideText again, undoing the hide in onResume; the host activity must be a
        // MainActivity or the cast fails.
        MainActivity activity = (MainActivity) getActivity();
        activity.guideText.setVisibility(View.VISIBLE);
        super.onDetach();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix for the locate-me button, the same field that locationCallback fills.
        lastLocation = location;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates started in onResume, so location updates run only while the fragment
        // is resumed.
        stopLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        // Hides guideText and starts location updates; setupLocationClient has already run in
        // onStart.
        MainActivity activity = (MainActivity) getActivity();
        activity.guideText.setVisibility(View.GONE);
        startLocationUpdates();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds a new client, callback and request on every start, while a pause and resume
        // without a stop reuses the same callback.
        setupLocationClient();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
