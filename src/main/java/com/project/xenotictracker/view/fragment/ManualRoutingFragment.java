/*
 * Shows a Google map on which the user types a latitude and longitude to drop a marker, with
 * floating buttons for the user's own location, zoom, traffic, map type and a light/dark style.
 * onCreateView binds the views, requests the map asynchronously and wires most of the buttons. The
 * map arrives in onMapReady, which stores it, configures it through setupMap, applies the style
 * that matches the app's dark-mode setting and wires the style button. lastLocation is shared
 * state: the map's my-location listener and onLocationChanged write it, and the "me" button reads
 * it. Play services are checked only when a network is available, and a dialog offers the store
 * page if the check fails.
 */
package com.project.xenotictracker.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.google.android.gms.location.LocationCallback;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.project.xenotictracker.R;

import util.AppSettings;
import util.NetworkUtils;

/**
 * Map screen where the user types a latitude and longitude to drop a marker. The floating buttons
 * act on googleMap, which is assigned only in onMapReady(); until then they do nothing.
 */
public class ManualRoutingFragment extends Fragment implements OnMapReadyCallback, LocationListener {

    private GoogleMap googleMap;
    /**
     * Mirrors the map type that the type button last set: false is normal, true is hybrid.
     */
    private boolean hybridMode = false;
    private EditText lng, lat;
    private Button directionButton;
    /**
     * Stays null until the first location report arrives; until then the "me" button only runs the
     * location-enabled check.
     */
    private Location lastLocation;
    private FloatingActionButton fabMe, fabZoomIn, fabZoomOut, fabTraffic, fabSwStyle, fabChangeType;
    /**
     * Each tap of the direction button adds a new marker, and this field holds only the newest
     * one.
     */
    private com.google.android.gms.maps.model.Marker mainMarker;
    /**
     * True while the light style and moon icon are shown, false for the dark style and sun icon.
     */
    private boolean isLightStyle;
    /**
     * Reloaded from a raw resource on every style toggle, and reapplied with setMapStyle each
     * time.
     */
    private MapStyleOptions style;
    private LocationCallback locationCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manual_routing, container, false);
        lat = view.findViewById(R.id.lat);
        lng = view.findViewById(R.id.lng);
        directionButton = view.findViewById(R.id.directionBtn);
        fabMe = view.findViewById(R.id.btn_location_me);
        fabZoomIn = view.findViewById(R.id.btn_zoom_in);
        fabZoomOut = view.findViewById(R.id.btn_zoom_out);
        fabTraffic = view.findViewById(R.id.btn_traffic);
        fabSwStyle = view.findViewById(R.id.btn_swStyle);
        fabChangeType = view.findViewById(R.id.btn_changeType);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later through this request, so googleMap stays null for the rest of
        // onCreateView.
        mapFragment.getMapAsync(this);

        fabMe.setImageResource(R.drawable.ic_location_me);
        fabTraffic.setImageResource(R.drawable.ic_traffic_light);
        fabChangeType.setImageResource(R.drawable.ic_layer_group);
        fabZoomIn.setImageResource(R.drawable.ic_zoom_in);
        fabZoomOut.setImageResource(R.drawable.ic_zoom_out);

        // When offline, the Play services check and its dialog are skipped here; setupMap can
        // still run the check if it hits a NullPointerException.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            checkPlayServices();
        }

        // The root view is passed along so showDirectionMarker can hide the keyboard from it.
        directionButton.setOnClickListener(v -> showDirectionMarker(view, v));

        fabChangeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap == null) return; // the map is not ready yet
                // hybridMode starts false, matching the 1 that setupMap passes to setMapType, so the first
                // tap always passes 4.
                if (!hybridMode) {
                    hybridMode = true;
                    //Hybrid map
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    fabChangeType.setImageResource(R.drawable.ic_layer_group_fill);

                } else {
                    hybridMode = false;
                    fabChangeType.setImageResource(R.drawable.ic_layer_group);
                    //Normal map
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

            }
        });

        fabTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (googleMap == null) return; // the map is not ready yet
                // The icon follows the value read back from googleMap.isTrafficEnabled() rather than a local
                // flag, so the two cannot drift apart.
                if (googleMap.isTrafficEnabled()) {
                    googleMap.setTrafficEnabled(false);
                    fabTraffic.setImageResource(R.drawable.ic_traffic_light);
                } else {
                    fabTraffic.setImageResource(R.drawable.ic_traffic_light_fill2);
                    googleMap.setTrafficEnabled(true);
                }
            }
        });

        fabMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location-enabled check runs first, then the camera animates to the last
                // known fix at zoom 18, a closer zoom than the marker's 17.
                NetworkUtils.checkLocationEnabled(getActivity());
                if (lastLocation != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18);
                    googleMap.animateCamera(update);
                }
            }
        });
        fabZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (googleMap == null) return;
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        fabZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap == null) return;
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        return view;
    }

    /**
     * Any result other than SUCCESS shows the update dialog and returns false. Both callers in
     * this class ignore the return value and rely only on that dialog.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            // Show error dialog if google play services have wrong version or isn't installed
            showPlayServicesDialog();
            return false;
        }

        return true;
    }

    private void setupMap() {
        if (googleMap != null) {
            try {

                // Turning on the my-location layer needs a location permission; without one the
                // map throws SecurityException, which is caught below and only logged.
                googleMap.setMyLocationEnabled(true);

                // The built-in my-location button is hidden; the "me" button gives the same
                // centering through lastLocation.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(false);

                //Normal map
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                //Move camera to this position
                final LatLng defaultTarget = new LatLng(35.6961, 51.4231);

                // The camera jumps to a fixed default point at zoom 14 without animation, before
                // any user location is known.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(defaultTarget, 14);

                googleMap.moveCamera(update);

                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        NetworkUtils.checkLocationEnabled(getActivity());
                        // Returning false lets the map carry out its default centering after the
                        // location check.
                        return false;
                    }
                });

            } catch (NullPointerException e) {
                e.printStackTrace();
                // A NullPointerException during setup reruns the Play services check, which shows
                // the update dialog if the services are unusable.
                checkPlayServices();

            } catch (SecurityException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showDirectionMarker(View view, View v) {
        // Nothing is placed unless the map is ready and both fields hold numbers; the keyboard is
        // hidden either way.
        if (googleMap != null && !TextUtils.isEmpty(lat.getText().toString()) && !TextUtils.isEmpty(lng.getText().toString())) {
            try {
                // Both fields must parse as doubles, or NumberFormatException skips the marker.
                // For example, "35.7" and "51.4" place a marker and zoom to 17, while "35,7"
                // places nothing. LatLng clamps latitude to -90..90 and wraps longitude, so a
                // longitude of 190 lands at -170.
                double latitude = Double.parseDouble(lat.getText().toString());
                double longitude = Double.parseDouble(lng.getText().toString());
                LatLng loc = new LatLng(latitude, longitude);

                mainMarker = googleMap.addMarker(new MarkerOptions()
                        .position(loc).
                                icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                                        .fromResource(R.drawable.park)));

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                        17.0f));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        // Runs whether or not a marker was placed.
        NetworkUtils.hideKeyboard(getActivity(), view);
    }

    private void showPlayServicesDialog() {

        DialogUtils
                .showSimpleDialog(getChildFragmentManager(),
                        R.string.update_play_services_title,
                        R.string.update_play_services_desc,
                        R.string.ok,
                        R.string.cancel, false, false, new DialogActionListener() {
                            @Override
                            public void onShown() {

                            }

                            @Override
                            public void onRejected() {

                            }

                            @Override
                            public void onClosed() {

                            }

                            @Override
                            public void onConfirmed() {
                                try {
                                    // Opens the store page for Play services; a device with no app
                                    // for market: links throws ActivityNotFoundException, which
                                    // shows a long toast instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.gms")));
                                } catch (ActivityNotFoundException exc) {
                                    ToastUtils.showToast(getContext(),
                                            R.string.no_market_installed, Toast.LENGTH_LONG);
                                    exc.printStackTrace();
                                }
                            }
                        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The field must be set before setupMap, which does nothing while googleMap is null.
        this.googleMap = googleMap;
        setupMap();

        // The first style follows the app setting: outside dark mode the light style loads and the
        // button shows a moon, which offers the dark style next.
        if (!AppSettings.isDarkMode(getActivity())) {
            style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light);
            fabSwStyle.setImageResource(R.drawable.ic_moon);
            isLightStyle = true;

        } else {
            style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark);
            fabSwStyle.setImageResource(R.drawable.ic_sun);
            isLightStyle = false;

        }
        googleMap.setMapStyle(style);
        // The style button gets its listener only here, so taps before the map is ready have no
        // effect.
        fabSwStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips isLightStyle and keeps the icon opposite to the style in use: light style
                // with a moon icon, dark style with a sun icon.
                if (!isLightStyle) {
                    isLightStyle = true;
                    style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.light);
                    fabSwStyle.setImageResource(R.drawable.ic_moon);
                } else {
                    isLightStyle = false;
                    style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark);
                    fabSwStyle.setImageResource(R.drawable.ic_sun);
                }
                googleMap.setMapStyle(style);
            }
        });

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // This listener keeps lastLocation current from the map's own location layer,
                // which is enabled in setupMap.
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

    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes the same field as the map's listener, so whichever source reports last sets the
        // fix the "me" button uses.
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


}
