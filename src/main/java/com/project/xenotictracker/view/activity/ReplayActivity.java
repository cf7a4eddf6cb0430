/*
 * Replays a tracked device's recorded route on a Google Map for a start and end date and time the
 * user picks. bindViews reads the DeviceInformation passed under "item" and requests the map. The
 * date and time pickers fill startDate, endDate, startTime and endTime: a Jalali picker when the
 * language is "fa", the platform pickers otherwise. The direction button then fetches the points
 * through DeviceApiClient, and a response with at least two points becomes replayModels and
 * positions, one LatLng per model, with lastIndex set before setupMapCamera draws the markers and,
 * after two one-second delays, posts playbackTick. playbackTick runs on the main-looper uiHandler
 * and advances the shared currentIndex by one point every frameDelay milliseconds, while the play
 * button and the progress bar pause it, resume it, restart it or jump it to another point.
 */
package com.project.xenotictracker.view.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.datetimepicker.date.DatePickerDialogView;
import com.project.xenotictracker.datetimepicker.time.RadialPickerLayout;
import com.project.xenotictracker.datetimepicker.time.TimePickerDialogView;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.ReplayModel;
import com.project.xenotictracker.widget.AutoScaleTextView;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.rey.material.widget.Button;

import api.DeviceApiClient;
import api.ErrorMessages;

import calendar.CalendarConverter;
import calendar.GregorianDate;
import calendar.JalaliDate;

import datetime.PersianDateTime;

import network.ResponseErrorHandler;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import locale.LocaleHelper;

import persian.PersianCalendar;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.DateConverter;
import util.NetworkUtils;

/**
 * Serves as the listener for the custom date and time pickers (onDateSet, onTimeSet), for map
 * readiness and for location updates. isStartPicking decides whether a picked value fills the
 * start fields or the end fields.
 */
public class ReplayActivity extends BaseActivity implements TimePickerDialogView.OnTimeSetListener,
        DatePickerDialogView.OnDateSetListener, OnMapReadyCallback, LocationListener, GoogleMap.OnCameraChangeListener {

    //region ── Constants ─────────────────────────────────────────────────
    private final int MAX_DAY             = 31;
    /**
     * Unit constants that are multiplied together to get milliseconds in monthsToMillis,
     * currentTimeOfDayMillis and the time-picker handlers.
     */
    private final int HOURS_PER_DAY       = 24;
    private final int MINUTES_PER_HOUR    = 60;
    private final int SECONDS_PER_MINUTE  = 60;
    private final int MILLIS_PER_SECOND   = 1000;
    /**
     * Frame delay in milliseconds when the speed bar is at 0. delayFromSeek subtracts the bar's
     * progress from it, so this is also the slowest tick interval.
     */
    private final int MIN_FRAME_DELAY     = 2_000;
    /**
     * Maximum of the speed bar. Together with MIN_FRAME_DELAY of 2000, the tick delay runs from
     * 2000 ms at progress 0 down to 500 ms at progress 1500.
     */
    private final int SEEK_MAX            = 1_500;

    /**
     * Month.day.year pattern. It turns picked Gregorian dates into millis and into the
     * startDateKey and endDateKey strings, which daysBetween parses with the same pattern.
     */
    private final String DATE_PATTERN = "MM.dd.yyyy";
    /**
     * Hours and minutes only, so currentTimeOfDayMillis drops the seconds when it round-trips the
     * current time through this pattern.
     */
    private final String TIME_PATTERN = "HH:mm";
    //endregion

    //region ── UI ────────────────────────────────────────────────────────
    private PersianTextView        lowText;
    private PersianTextView        mediumText;
    private PersianTextView        muchText;
    private TextView               closeIcon;
    private TextView               titleView;
    private ImageView              rightIcon;
    private AutoScaleTextView      deviceNameView;
    private TextView               distanceView;
    private TextView               speedView;
    private PersianTextView        imeiView;
    private RelativeLayout         mapContainer;
    private LinearLayout           headerView;
    private LinearLayout           controlsPanel;
    private SeekBar                speedSeekBar;
    private SeekBar                progressSeekBar;

    private Button               directionButton;
    private Button               playButton;

    PersianTextView   startDateView;
    PersianTextView   endDateView;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton styleButton;
    private FloatingActionButton layerButton;
    private FloatingActionButton locationButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;
    //endregion

    //region ── State flags ───────────────────────────────────────────────
    private boolean isReplayFinished = false;
    /**
     * Set to true when playback is paused, by the play button or by touching the progress bar. Set
     * to false when it resumes or restarts, so toggleReplay reads true as "currently paused".
     */
    private boolean isPlaying        = false;
    private boolean isSatelliteLayer = false;
    /**
     * True while the start date is being picked. onDateSet and onTimeSet then write to the start
     * fields, and to the end fields otherwise. pickStartDate sets it and pickEndDate clears it.
     */
    private Boolean isStartPicking   = Boolean.TRUE;
    /**
     * Set by a picker's cancel listener, so the dismiss handler that follows returns without
     * validating or opening a time picker. Each pick method clears it before it shows a dialog.
     */
    boolean         isPickerCancelled = false;
    private boolean isFirstRun       = true;
    private boolean isSeeking        = false;
    private boolean isLightStyle;
    //endregion

    //region ── Map / Location ────────────────────────────────────────────
    private Location            lastLocation;
    private MapStyleOptions     mapStyle;
    private GoogleMap              googleMap;
    private SupportMapFragment   mapFragment;
    /**
     * Main-looper handler that runs playbackTick. Every tick posts the next one here, and
     * stopPlayback removes pending ticks from it.
     */
    public Handler              uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Zoom used when configureMap centres on the device and when moveCameraToLast centres on the
     * last route point.
     */
    private float               zoomLevel      = 12.0F;
    private float               markerRotation = 0.0F;
    //endregion

    //region ── Markers & overlays ────────────────────────────────────────
    private Marker  movingMarker;
    /**
     * Finish-flag marker added by fitRouteBounds, and by seekToProgress at the last index.
     * resetRoute does nothing until it exists.
     */
    private Marker  finishMarker;
    /**
     * The drawn route. Each tick removes it and adds a fresh polyline from routeOptions, which
     * holds every point visited so far.
     */
    private Polyline routeLine;
    private PolylineOptions     routeOptions;
    private List<LatLng>        visitedPoints;
    /**
     * Route points, one per model, so size() == lastIndex + 1 once loaded.
     */
    private List<LatLng> positions           = new ArrayList<>();
    private List<LatLng> markerPoints        = new ArrayList<>();
    private List<ReplayModel>                 replayModels        = new ArrayList<>();
    private Bitmap markerIcon;
    private View mapControls;
    /**
     * ARGB route colour built in bindViews from the device colour with a fixed CC alpha prefix.
     * setupMapCamera and seekToProgress apply it to new polylines.
     */
    private int routeColor;
    //endregion

    //region ── Device & replay data ──────────────────────────────────────
    private DeviceInformation device;
    private String            replayDeviceId;

    /**
     * Result of segmentDuration for the segment being handled. A value above 2 makes
     * fitRouteBounds and the tick add a park marker at the start of that segment.
     */
    private long segmentMinutes = 0L;
    /**
     * Sums built by computeAverageSpeed and calculateDistance on pool threads. They accumulate, so
     * requestDataIfEmpty sets both back to 0 before a new request.
     */
    private float              averageSpeed    = 0;
    private double             totalDistance   = 0;
    /**
     * Mirrors the progress bar position. The tick adds one per drawn point, and the seek handler
     * sets it to the chosen point.
     */
    private int                progressValue   = 0;
    /**
     * Last progress reported while the user drags the progress bar. It is applied when the drag
     * ends.
     */
    private int                seekTarget      = 0;
    /**
     * Index of the point the next tick draws. It runs from 0 up to lastIndex; at lastIndex the
     * tick finishes and onReplayFinished sets it back to 0.
     */
    private int                currentIndex    = 0;
    /**
     * Equals replayModels.size() - 1 once data is loaded, and is also the progress bar maximum.
     */
    private int                lastIndex       = 0;
    /**
     * Numerator of the interpolation fraction segmentStep / 100 used in the tick.
     */
    private int                segmentStep     = 0;
    /**
     * Milliseconds between ticks. It is also the duration of the camera pans that follow the
     * marker. The speed bar sets it through delayFromSeek.
     */
    private int                frameDelay      = MIN_FRAME_DELAY;
    /**
     * Dates sent to the API as "y-m-d", joined to startTime or endTime by a space. The Jalali
     * picker stores its own year, month and day. The platform picker stores the fields of a
     * PersianDateTime built from the picked millis.
     */
    private String             startDate;
    private String             endDate;
    /**
     * Times in "H:m:00" form without zero padding, so 9:05 becomes "9:5:00". A rejected start date
     * resets startTime to "", and pickEndDate will not open while startTime is empty.
     */
    String                     startTime       = "00:00:00";
    String                     endTime         = "00:00:00";

    /**
     * Last point of the loaded route, kept so that handleError can draw an end marker there when a
     * later request fails.
     */
    private Double  lastLatitude;
    private Double  lastLongitude;
    //endregion

    //region ── Date & time picking ───────────────────────────────────────
    long                     startMillis;
    /**
     * Time at which the activity bound its views. A picked date whose midnight is later than this
     * is rejected as beyond today.
     */
    private long             nowMillis;
    private long             startDayMillis;
    /**
     * Midnight, in the default time zone, of the picked end Gregorian date. Validation compares it
     * with nowMillis, with startDayMillis and with startMillis.
     */
    long                     endMillis;
    /**
     * Time of day in milliseconds for the picked end and start times. They are compared only when
     * startMillis equals endMillis, to require the end to come after the start on the same day.
     */
    long                     endTimeMillis;
    long                     startTimeMillis;

    /**
     * Gregorian year, 1-based month and day of the picked dates. compareDates turns them into
     * startDateKey and endDateKey.
     */
    private int  startYear;
    private int  startMonth;
    private int  startDay;
    private int  endYear;
    private int  endMonth;
    private int  endDay;
    /**
     * Number of months the pickers reach back, read from AppSettings. monthsToMillis turns it into
     * the pickers' earliest selectable date.
     */
    private int  pickerRangeMonths;
    /**
     * Longest allowed span in days between the two dates, read from AppSettings. It is checked in
     * the end-date handlers and again before a request.
     */
    private int  maxDaysAllowed;
    /**
     * MM.dd.yyyy strings written by compareDates and read by daysBetween. A request uses whatever
     * the last compareDates call stored.
     */
    private String           startDateKey;
    private String           endDateKey;
    /**
     * Text shown in the date views: the picked date, then "-" and the time once a time is set.
     */
    String          startDateText;
    String          endDateText;
    //endregion

    //region ── Async / threading ─────────────────────────────────────────
    private DialogFragment loadingDialog;
    /**
     * The pending replay request, kept so the back handler set up in attachDialogListener can
     * cancel it.
     */
    private Call replayCall;
    private int              threadCount = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sized to the processor count. loadSpeedAsync and loadDistanceAsync each put a compute
     * task and a waiting task on it.
     */
    private ExecutorService  executor    = Executors.newFixedThreadPool(threadCount);
    /**
     * The replay loop. It is built in the constructor so it can repost itself through this.
     */
    private Runnable         playbackTick ;
    //endregion

    //region ── Constructor ───────────────────────────────────────────────
    public ReplayActivity() {
        super();

        this.playbackTick = new Runnable()
        {
            @Override
            public void run()
            {
                // Stop rule for the loop. positions holds one entry per model, and lastIndex is
                // replayModels.size() - 1, so positions.size() == lastIndex + 1.
                // Finishing at lastIndex keeps positions.get(currentIndex + 1) in range. With
                // 5 models, lastIndex is 4 and positions has 5 entries; ticks handle currentIndex
                // 0, 1, 2 and 3, and the tick that sees 4 finishes.
                if (currentIndex == lastIndex)
                {
                    onReplayFinished();
                    uiHandler.removeCallbacksAndMessages(null);
                }

                else
                {
                    try {

                        // The current segment. currentIndex + 1 stays inside positions because the
                        // finish check above runs first.
                        LatLng start = positions.get(currentIndex);
                        LatLng end = positions.get(currentIndex + 1);

                        // segmentStep is set back to 0 at the end of every tick, so the fraction
                        // here is 0 / 100 = 0 and interpolate returns start. The marker therefore
                        // lands on positions.get(currentIndex) each tick, and segmentStep % 5 == 0
                        // holds, so the camera follows on every tick.
                        float fraction = segmentStep / 100f;
                        LatLng interpolated  = interpolate(start, end, fraction);

                        if (segmentStep % 5 == 0)
                        {
                            // The pan lasts frameDelay ms, the same as the gap before the next
                            // tick, so camera moves run back to back at the chosen speed.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(interpolated), frameDelay, null);
                        }

                        // This runs on the main looper, so it holds the UI thread for 100 ms each
                        // tick on top of frameDelay.
                        Thread.sleep(100L);
                        // routeOptions keeps every point added so far, so the route grows by one
                        // point per tick. The old polyline is removed first, so only one route
                        // line stays on the map.
                        routeOptions.add(positions.get(currentIndex));
                        if (routeLine != null) {
                            routeLine.remove();
                        }

                        routeLine = googleMap.addPolyline(routeOptions);
                        visitedPoints = routeLine.getPoints();

                        visitedPoints.add(positions.get(currentIndex));

                        // Checks the segment from this point to the next. When segmentDuration
                        // exceeds 2, a park marker is added at this point.
                        segmentMinutes = segmentDuration(currentIndex);
                        if (segmentMinutes > 2L) {
                            addParkMarker(currentIndex);
                        }

                        segmentStep++;

                        movingMarker.setPosition(interpolated);
                        movingMarker.setRotation(markerRotation);
                        movingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                        // Languages "fa" and "ar" get Persian digits and a date converted by
                        // formatDatePart. Every other language gets Latin digits and the raw API
                        // date.
                        if (AppSettings.getLanguage(ReplayActivity.this).equals("fa") || AppSettings.getLanguage(ReplayActivity.this).equals("ar"))
                        {
                            movingMarker.setTitle(ResponseErrorHandler.toPersianDigits(
                                    String.format(getResources().getString(R.string.speed),
                                            String.format("%d", replayModels.get(currentIndex).getSpeed()))));
                            movingMarker.setSnippet((getResources().getString(R.string.date)) + " " + ResponseErrorHandler.toPersianDigits(formatDatePart(replayModels.get(currentIndex).getEnglishDate())));
                        }
                        else
                        {
                            movingMarker.setTitle(ResponseErrorHandler.toLatinDigits(
                                    String.format(getResources().getString(R.string.speed),
                                            String.format("%d", replayModels.get(currentIndex).getSpeed()))));
                            movingMarker.setSnippet((getResources().getString(R.string.date)) + " " + ResponseErrorHandler.toLatinDigits(replayModels.get(currentIndex).getEnglishDate()));
                        }
                        movingMarker.showInfoWindow();

                        // Counting from 0, the lastIndex ticks that draw points bring this to
                        // lastIndex, the bar's maximum. With 5 models that value is 4.
                        progressValue++;
                        progressSeekBar.setProgress(progressValue);
                        segmentStep = 0;
                        currentIndex++;
                    } catch (Exception e) {
                        // The error is printed and the tick still reposts below. If the failure
                        // happens before currentIndex++, the next tick tries the same point again.
                        e.printStackTrace();
                    }

                    uiHandler.postDelayed(this, frameDelay);
                }
            }
        };
    }
    //endregion

    //region ── Map interaction helpers ───────────────────────────────────
    private void setupMapCamera()
    {
        // Prepares a freshly loaded or reset route and starts playback; positions must be filled
        // and lastIndex set. It moves to the first point, starts a new routeOptions in routeColor
        // and lets fitRouteBounds add the park, finish and start markers. It then creates the
        // moving marker at point 0 and, one second later, zooms in and calls animateCameraToStart,
        // which posts playbackTick after another second.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 16));
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                float zoom = position.zoom;
                // Above zoom 18 the built-in zoom controls are turned off. At 18 or below nothing
                // changes.
                if (zoom <= 18){

                }else {
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                }
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {

            }
        });

        // A fresh PolylineOptions, so the drawn route starts empty before the tick adds points to
        // it.
        routeOptions = new PolylineOptions();
        routeOptions.width(5);
        routeOptions.color(routeColor);
        fitRouteBounds();
        updateMovingMarker(positions.get(0), 0);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        positions.get(0),
                        20f));
                animateCameraToStart();
            }
        }, 1000);

    }
    //endregion

    //region ── Replay engine ─────────────────────────────────────────────
    private void stopPlayback()
    {
        // Removes only pending playbackTick posts. The one-second start runnable from
        // animateCameraToStart is a different Runnable on a different Handler, so it can still
        // start playback after this call.
        uiHandler.removeCallbacks(playbackTick);
    }

    /**
     * Adds the start-icon marker on the first route point and records that point in markerPoints.
     */
    private void addStartMarker()
    {
        markerPoints.add(positions.get(0));
        googleMap.addMarker(new MarkerOptions()
                .position(positions.get(0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start))
                .title(getString(R.string.start)));
    }

    /**
     * Handles the play button in three states. After a finish it clears the flags, zeros the
     * progress, shows the stop button and calls resetRoute, whose setupMapCamera starts playback
     * again. While running (isPlaying false) it pauses: isPlaying becomes true, the button reads
     * continue and pending ticks are removed. While paused it sets isPlaying to false and posts a
     * tick at once, resuming from currentIndex.
     */
    private void toggleReplay()
    {
        if (isReplayFinished)
        {
            isReplayFinished = false;
            isPlaying        = false;
            progressSeekBar.setEnabled(true);
            progressSeekBar.setFocusable(true);
            // Moving the speed bar to 0 fires its listener, which sets frameDelay back to 2000 ms,
            // the slowest speed.
            speedSeekBar.setProgress(0);
            progressValue = 0;
            playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_red));
            playButton.setText(R.string.stop);
            resetRoute();
        }
        else if (!isPlaying)
        {
            isPlaying = true;
            showContinueButton();
            stopPlayback();
        }
        else
        {
            isPlaying = false;
            progressSeekBar.setEnabled(true);
            progressSeekBar.setFocusable(true);
            showStopButton();
            startPlayback();
        }
    }

    /**
     * Sums the route length off the UI thread. The first task computes the sum. The second task,
     * queued after it on the same pool, blocks on the Future and then posts the value to
     * distanceView through runOnUiThread.
     */
    private void loadDistanceAsync() {
        Future<Double> future = executor.submit(() ->calculateDistance());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                showDistanceResult( future);
            }
        });

    }

    /**
     * Same pattern for the average speed shown in speedView.
     */
    private void loadSpeedAsync() {
        Future<Float> future = executor. submit(() -> computeAverageSpeed());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                showAverageSpeedResult(future);
            }
        });

    }
    //endregion

    //region ── Request handling ──────────────────────────────────────────
    private void attachDialogListener() {
        // Hooks the most recent DialogUtils popup. When it pauses, the loading dialog is
        // dismissed. When back is pressed while it is showing, the loading dialog is dismissed and
        // an executed replay request is cancelled.
        if (DialogUtils.lastDialog != null) {
            DialogUtils.lastDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onBackRequested(boolean isShowing) {
                    if (isShowing)
                    {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        if (replayCall.isExecuted()) replayCall.cancel();
                    }
                }
            });
        }
    }

    /**
     * Jumps the replay to a progress bar position. index is the number of points to draw, and the
     * seek handler passes at least 1. The map is rebuilt with the first index points, the marker
     * goes on the last of them, and currentIndex becomes index so that a resumed tick continues
     * from there. With index 3, points 0, 1 and 2 are drawn, the marker sits on point 2 and
     * currentIndex is 3.
     */
    private void seekToProgress(int index)
    {
        if (positions == null || positions.size() <= 0
                || replayModels == null || replayModels.size() <= 0)
        {
            return;
        }

        if (index == 0)
        {
            setupMapCamera();
        }

        // clear() removes every marker and line, including the start, park and finish markers.
        // Only the finish marker is added again below, and only when index equals lastIndex.
        googleMap.clear();
        List<LatLng> subPoints = new ArrayList<>();
        subPoints.addAll(positions.subList(0, index));
        routeOptions = new PolylineOptions();
        routeOptions.color(routeColor);
        routeOptions.width(5);
        routeOptions.addAll(subPoints);
        routeLine = googleMap.addPolyline(routeOptions);
        int anchor = index - 1;
        updateMovingMarker(subPoints.get(anchor), anchor);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(subPoints.get(anchor)), frameDelay, null);
        currentIndex = subPoints.size();
        // At the last index the route is complete, so the finish marker is drawn and the replay is
        // marked finished. Any other index clears the finished flag, so the play button resumes
        // instead of restarting.
        if (index == lastIndex)
        {

            finishMarker = googleMap.addMarker(
                    new MarkerOptions().position(positions.get(lastIndex)).icon(BitmapDescriptorFactory.fromResource(R.drawable.finish))
                            .title(getResources().getString(R.string.stop)).snippet( replayModels.get(currentIndex).getPersianDate()));

            onReplayFinished();
        } else {
            isReplayFinished = false;
        }
    }

    /**
     * Posts a tick right away. The tick keeps itself running until stopPlayback removes it or it
     * reaches lastIndex.
     */
    private void startPlayback()
    {
        uiHandler.post(playbackTick);
    }

    /**
     * Counts whole days between two MM.dd.yyyy strings, end minus start. Keys a week apart give
     * 604,800,000 / 86,400,000 = 7. The division truncates, so a gap shorter than a full day
     * counts as 0. An unparsable key returns -1, and an end before the start gives a negative
     * count.
     */
    private int daysBetween(String dateStart, String dateEnd) {

        SimpleDateFormat myFormat = new SimpleDateFormat("MM.dd.yyyy");
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = myFormat.parse(dateStart);
            d2 = myFormat.parse(dateEnd);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;  // Invalid date entry
        }
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }
    //endregion

    //region ── Map lifecycle ─────────────────────────────────────────────
    private void onReplayFinished()
    {
        // Marks the replay finished: it resets currentIndex for a restart, removes the moving
        // marker and turns the button into replay. The next play tap goes through the finished
        // branch of toggleReplay.
        isPlaying = false;
        isReplayFinished = true;
        currentIndex = 0;
        movingMarker.remove();

        showReplayButton();
    }

    /**
     * Centres on the final recorded point at zoomLevel. onReplayDataLoaded calls this before
     * setupMapCamera moves the camera again.
     */
    private void moveCameraToLast()
    {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(
                        replayModels.get(replayModels.size() - 1).getLatitude(),
                        replayModels.get(replayModels.size() - 1).getLongitude()),
                zoomLevel);
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Sends the replay request only when the span from the keys left by compareDates is within
     * maxDaysAllowed. Otherwise it dismisses the loading dialog and shows the day-limit message.
     * getReplay receives the device's pkId, the two "date time" strings and replayDeviceId.
     */
    private void requestReplayData() {
        if (daysBetween(startDateKey, endDateKey) <= maxDaysAllowed) {

            replayCall = DeviceApiClient.getInstance().getReplay(true,device.getPkId(), startDate+" "+startTime, endDate+" "+endTime,replayDeviceId);

            replayCall.enqueue(new Callback() {
                // On a network failure only the loading dialog is dismissed, and the map keeps
                // whatever it already showed.
                @Override
                public void onFailure(Call call, Throwable t)
                {
                    try {
                        loadingDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // A 200 body is read as a JSON string and parsed by Gson into a list of
                        // ReplayModel objects.
                        if (response.code() == 200) {
                            Gson parser = new Gson();
                            Type listType = new TypeToken<List<ReplayModel>>(){}.getType();
                            replayModels = parser.fromJson((String) response.body(), listType);

                            // At least two points are needed to make one segment; fewer shows a
                            // message and draws nothing. lastIndex must be set before
                            // onReplayDataLoaded, because setupMapCamera and fitRouteBounds read
                            // it.
                            if (replayModels.size() >= 2) {
                                showControls();
                                progressSeekBar.setMax((replayModels.size() - 1));
                                lastIndex = (replayModels.size() - 1);
                                onReplayDataLoaded(replayModels);

                            } else {
                                loadingDialog.dismiss();
                                ToastUtils.showToast(ReplayActivity.this, getString(R.string.path_playback));
                            }
                        }else{
                            handleError(response);

                        }
                    }catch (Exception e)
                    {
                        // Parsing or drawing errors are reported through handleError with the same
                        // response.
                        handleError(response);
                        e.printStackTrace();

                    }

                }
            });

        } else {
            loadingDialog.dismiss();
            showDaysError(String.valueOf(maxDaysAllowed));

        }

    }
    //endregion

    //region ── Markers ───────────────────────────────────────────────────
    private void addParkMarker(int index) {
        // Draws a park-icon marker at the model's coordinates, titled with the stop string and
        // carrying the model's Persian date as its snippet.
        LatLng point = new LatLng(
                replayModels.get(index).getLatitude(),
                replayModels.get(index).getLongitude());

        googleMap.addMarker(
                new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.park))
                        .title(getResources().getString(R.string.stop))
                        .snippet( replayModels.get(index).getPersianDate()));
    }
    //endregion

    final long currentTimeOfDayMillis() {
        // Returns the current time of day in milliseconds, to the minute. The time is formatted as
        // HH:mm and parsed back, so seconds drop: 14:30 gives 14 * 3,600,000 + 30 * 60,000 =
        // 52,200,000. A parse failure returns 0.
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);
        Date           now        = new Date();
        long           millis     = 0;
        try {
            Date parsed = timeFormat.parse(timeFormat.format(now));
            millis = parsed.getHours()  * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND
                    + parsed.getMinutes() * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Shows a failed replay request. It hides the header and the layer and style buttons, and
     * draws an end marker at the last point of an earlier load if one is kept. Codes 404 and 400
     * go to ResponseErrorHandler, other codes show a generic toast, and then the loading dialog is
     * dismissed.
     */
    private void handleError(Response response)
    {
        try {

            headerView.setVisibility(View.GONE);
            layerButton.setVisibility(View.GONE);
            styleButton.setVisibility(View.GONE);
            if (lastLatitude != null) {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lastLatitude, lastLongitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish))
                        .title(getString(R.string.end)));
                markerPoints.add(new LatLng(lastLatitude, lastLongitude));

            }
            if (response.code() == 404) {
                ResponseErrorHandler.handleError(response, ReplayActivity.this);

            } else if (response.code() == 400) {
                ResponseErrorHandler.handleError(response, ReplayActivity.this);

            }else {
                ToastUtils.showToast(ReplayActivity.this, ErrorMessages.describeError("", ReplayActivity.this));

            }

            loadingDialog.dismiss();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    //region ── Time helpers ──────────────────────────────────────────────
    private long segmentDuration(int index)
    {
        // Time between the model at index and the next model, from their English dates through
        // NetworkUtils.timeBetween. Callers keep index below lastIndex so that index + 1 exists.
        return NetworkUtils.timeBetween(
                replayModels.get(index).getEnglishDate(),
                replayModels.get(index + 1).getEnglishDate());
    }
    //endregion

    private void updateMovingMarker(LatLng position, int index)
    {
        // Adds a new moving marker at the given position and stores it in movingMarker. Its title
        // carries the speed of the model at index and its snippet the date: "fa" and "ar" get
        // Persian digits and a converted date, others get Latin digits. markerIcon must already be
        // decoded in onCreate.
        if (AppSettings.getLanguage(this).equals("fa") || AppSettings.getLanguage(this).equals("ar")) {
            movingMarker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(ResponseErrorHandler.toPersianDigits(
                            String.format(getResources().getString(R.string.speed),String.format("%d", replayModels.get(index).getSpeed()))))
                    .snippet((getResources().getString(R.string.date)) + ResponseErrorHandler.toPersianDigits(formatDatePart(replayModels.get(index).getEnglishDate())))
                    .icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));

        }else {
            movingMarker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(ResponseErrorHandler.toLatinDigits(
                            String.format(getResources().getString(R.string.speed),String.format("%d", replayModels.get(index).getSpeed()))))
                    .snippet((getResources().getString(R.string.date)) + ResponseErrorHandler.toLatinDigits( replayModels.get(index).getEnglishDate()))
                    .icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));

        }

    }

    //region ── Locale / map setup ────────────────────────────────────────
    private void applyLocale() {
        // Sets the process default Locale to the stored language. The SimpleDateFormat and
        // String.format calls in this class use it, since they pass no Locale. onCreate calls this
        // before setContentView.
        Locale locale = new Locale(AppSettings.getLanguage(this));
        Locale.setDefault(locale);
        Configuration cfg = new Configuration();
        cfg.setLocale(locale);
        createConfigurationContext(cfg);
    }

    /**
     * Basic map setup. It shows the my-location layer without its button, disables rotation and
     * zoom controls, uses the normal map type and centres on the device's last reported lat and
     * lng, which are parsed from strings.
     */
    private void configureMap()
    {
        if (googleMap != null) {
            try {
                // Needs location permission; without it this throws SecurityException, which is
                // caught below and leaves the rest of the setup undone.
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                CameraUpdate moveCamera = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(
                                Double.parseDouble(device.getLat()),
                                Double.parseDouble(device.getLng())),
                        zoomLevel);
                googleMap.moveCamera(moveCamera);
                // Returning true consumes marker taps, so the map neither opens info windows nor
                // moves the camera when a marker is tapped.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        return true;
                    }
                });

                // A child view of the map fragment looked up by a fixed id. When it is found, it
                // is hidden and given a bottom margin.
                mapControls = mapFragment.getView().findViewById(0x1);
                if (mapControls != null) mapControls.setVisibility(View.GONE);
                if (mapControls != null && mapControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapControls.getLayoutParams();
                    params.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.margin_zoom));
                }
            }catch (NullPointerException e) {
                // A null anywhere above, such as a device without coordinates, shows the shared
                // error dialog.
                e.printStackTrace();
                ResponseErrorHandler.showErrorDialog(this);
            }
            catch (SecurityException e) {
                e.printStackTrace();

            }
            catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
    //endregion

    //region ── Map camera fitting ────────────────────────────────────────
    private void fitRouteBounds() {
        // Frames the route and adds its fixed markers. Points 0 to lastIndex - 1 go into the
        // bounds, and every segment whose segmentDuration exceeds 2 gets a park marker. The finish
        // and start markers follow, and the camera animates to the bounds with 100 px padding. It
        // needs lastIndex of at least 1, which the two-point check on load ensures.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < lastIndex; i++) {
            segmentMinutes = segmentDuration(i);
            builder.include(positions.get(i));
            if (segmentMinutes > 2L) {
                addParkMarker(i);
            }
        }

        // The finish marker sits on positions.get(lastIndex), the last route point. Its
        // snippet uses the last model.
        finishMarker = googleMap.addMarker(new MarkerOptions()
                .position(positions.get(lastIndex))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish))
                .title(getResources().getString(R.string.stop))
                .snippet(replayModels.get(lastIndex).getPersianDate()));
        addStartMarker();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
        googleMap.animateCamera(cameraUpdate);
    }
    //endregion

    //region ── Post-load setup ───────────────────────────────────────────
    private void onReplayDataLoaded(List<ReplayModel> models)
    {
        // Runs on the main thread once a valid response is parsed. It starts both sums on the
        // pool, fills positions, centres on the last point, adds a start marker and keeps the last
        // coordinates. It then swaps the picker panel for the map and calls setupMapCamera, which
        // starts playback.
        try {
            loadSpeedAsync();

            loadDistanceAsync();

            // positions must be filled here, before setupMapCamera below reads positions.get(0).
            buildRoutePoints();

            moveCameraToLast();

            addStartMarker();

            // The last model is the final route point. handleError later draws the end marker
            // here.
            lastLongitude = replayModels.get(replayModels.size()-1).getLongitude();
            lastLatitude = replayModels.get(replayModels.size()-1).getLatitude();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows averageSpeed and totalDistance as they stand right now, to two decimals. The pool
        // tasks overwrite these views when they finish.
        updateStatsText();
        // The id of the last model. The next tap resets it to "0" before its request, so each
        // picked range is fetched whole.
        replayDeviceId = String.valueOf(models.get(models.size()-1).getId());
        controlsPanel.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        setupMapCamera();
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Adds every model. Points are appended, and the list is not cleared first.
     */
    private void buildRoutePoints() {
        // For 3 models this adds 3 points at indices 0 to 2, matching a lastIndex of 2.
        for (int i =0; i <replayModels.size();i++) {
            positions.add(new LatLng(replayModels.get(i).getLatitude(), replayModels.get(i).getLongitude()));

        }
    }

    /**
     * Formats both sums to two decimals into their string resources.
     */
    private void updateStatsText() {
        speedView.setText(String.format(getString(R.string.average_speed),String.format("%.2f",averageSpeed)));
        distanceView.setText(String.format(getString(R.string.distanceskm),String.format("%.2f",totalDistance)));
    }
    //endregion

    //region ── View binding ──────────────────────────────────────────────
    private void bindViews() {
        // Finds the views, reads the settings and the passed device, and requests the map. It must
        // run after setContentView and before the listener setup in onCreate, which uses the
        // fields set here.
        lowText = findViewById(R.id.txtLow);
        mediumText = findViewById(R.id.txtMedium);
        muchText = findViewById(R.id.txtMuch);

        // "en" and "zh" use smaller 12sp labels.
        if (AppSettings.getLanguage(ReplayActivity.this).equals("en") || AppSettings.getLanguage(ReplayActivity.this).equals("zh"))
        {
            muchText.setTextSize(12f);
            lowText.setTextSize(12f);
            mediumText.setTextSize(12f);

        }

        distanceView = findViewById(R.id.distance);

        deviceNameView = findViewById(R.id.nameDevice);

        closeIcon = findViewById(R.id.toolbar_main_close_icon);
        titleView = findViewById(R.id.toolbar_main_title);
        rightIcon = findViewById(R.id.toolbar_main_right_icon);
        speedSeekBar = findViewById(R.id.seekBar);
        // Speed bar range 0 to 1500, which delayFromSeek maps to 2000 down to 500 ms.
        speedSeekBar.setMax(SEEK_MAX);
        controlsPanel = findViewById(R.id.parent2);
        headerView = findViewById(R.id.header);
        mapContainer = findViewById(R.id.parent);
        imeiView = findViewById(R.id.imeiDevice);
        speedView = findViewById(R.id.speed);
        playButton = findViewById(R.id.stop);
        endDateView = findViewById(R.id.endDate);
        startDateView = findViewById(R.id.startDate);
        directionButton = findViewById(R.id.directionBtn);
        progressSeekBar = findViewById(R.id.seekBar_move);
        fabMenu = findViewById(R.id.fab_menu);
        styleButton = findViewById(R.id.btn_swStyle);
        layerButton = findViewById(R.id.btn_changeType);
        locationButton = findViewById(R.id.btn_location_me);
        zoomInButton  = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);
        startDateView.setLongClickable(false);
        endDateView.setLongClickable(false);
        pickerRangeMonths = AppSettings.getPlayBackMonthCount(ReplayActivity.this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later with the map; until then googleMap is null.
        mapFragment.getMapAsync(this);
        nowMillis = System.currentTimeMillis();
        if (NetworkUtils.isPlayServicesOutdated(this)){
            ResponseErrorHandler.showErrorDialog(this);

        }
        if (getIntent() != null) {
            // The device must arrive under "item". The rest of this method and onCreate use it
            // without a null check.
            device = (DeviceInformation) getIntent().getSerializableExtra("item");

        }
        maxDaysAllowed = AppSettings.getMaxReplayDays(ReplayActivity.this);
        locationButton.setImageResource(R.drawable.ic_location_me);
        layerButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);

        // The progress bar has no range until data arrives; requestReplayData then sets the
        // maximum to lastIndex.
        progressSeekBar.setMax(0);

        try {
            // Expects six hex digits. "#CC" adds a fixed alpha to make an eight-digit ARGB value,
            // so "FF0000" becomes "#CCFF0000".
            routeColor = Color.parseColor("#CC" + device.getColor());
        }catch (IllegalArgumentException e){
            // Fallback: drops the first two characters (all of a shorter value), so an
            // eight-character value keeps its last six. Anything shorter than six after that
            // becomes 0000FF.
            String color = device.getColor().substring(Math.min(2, device.getColor().length()),device.getColor().length());
            if(color.length()<6){
                color = "0000FF";
            }
            routeColor = Color.parseColor("#CC" + color);

        }

        rightIcon.setVisibility(View.INVISIBLE);
        // "0" is the id sent with a first request. onReplayDataLoaded replaces it with the last
        // model's id.
        replayDeviceId = "0";
        // "en" and "zh" use the Aleo font at 12sp for the title, name and IMEI.
        if (AppSettings.getLanguage(ReplayActivity.this).equals("en") || AppSettings.getLanguage(ReplayActivity.this).equals("zh"))
        {
            TextView title = findViewById(R.id.txt22);
            Typeface font = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
            title.setTypeface(font);
            deviceNameView.setTypeface(font);
            imeiView.setTypeface(font);
            title.setTextSize(12f);
            deviceNameView.setTextSize(12f);
            imeiView.setTextSize(12f);

        }
        deviceNameView.setText(String.format(getString(R.string.device_names), device.getDeviceName()));
        imeiView.setText(device.getDeviceImei());
        titleView.setText(R.string.replay);
    }
    //endregion

    //region ── Route statistics ──────────────────────────────────────────
    private LatLng interpolate(LatLng start, LatLng end, float f)
    {
        // Interpolates latitude and longitude linearly and separately. Between (10, 20) and (12,
        // 24) with f = 0.5 it returns (11, 22); f = 0 returns start and f = 1 returns end.
        return new LatLng(
                start.latitude + (end.latitude - start.latitude) * f,
                start.longitude + (end.longitude - start.longitude) * f);
    }

    /**
     * Adds NetworkUtils.distanceBetween for each pair of consecutive models, n - 1 pairs for n
     * models, into totalDistance and returns it. It runs on a pool thread and accumulates, so
     * totalDistance must be 0 before a new route.
     */
    private Double calculateDistance() {
        for (int i = 0; i < replayModels.size() - 1; i++) {

            totalDistance
                    += NetworkUtils.distanceBetween(
                    replayModels.get(i).getLatitude(),
                    replayModels.get(i).getLongitude(),
                    replayModels.get(i + 1).getLatitude(),
                    replayModels.get(i + 1).getLongitude());        }
        return totalDistance;
    }

    private void showDistance(double distanceKm)
    {
        distanceView.setText(String.format(getString(R.string.distanceskm), String.format("%.2f", distanceKm)));
    }

    /**
     * Runs on a pool thread. It waits for the computation, then posts the value to the UI thread,
     * since views may only be touched there. On an error the text set earlier stays.
     */
    private void showDistanceResult( Future<Double> future) {
        try {
            double distanceKm = future.get();    // blocks until done
            runOnUiThread(() -> showDistance(distanceKm));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Averages the speeds of the first n - 1 models; the last model's speed is not summed. Speeds
     * 10, 20 and 30 give (10 + 20) / 2 = 15. The divisor is at least 1 because a loaded route has
     * two or more points.
     */
    private Float computeAverageSpeed()
    {
        for (int i = 0; i < replayModels.size() - 1; i++) {
            averageSpeed
                    += replayModels.get(i).getSpeed();
        }
        averageSpeed /= (replayModels.size() - 1);
        return averageSpeed;
    }

    private void showAverageSpeed(float speed)
    {
        speedView.setText(String.format(getString(R.string.average_speed), String.format("%.2f", speed)));
    }

    /**
     * Counterpart of showDistanceResult for the average speed.
     */
    private void showAverageSpeedResult( Future<Float> future) {
        try {
            float speedAvg = future.get();
            runOnUiThread(() -> showAverageSpeed(speedAvg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region ── UI / event handlers ───────────────────────────────────────
    private void onPlayClicked(View v) {
        toggleReplay();
    }

    /**
     * Switches between the normal map and the hybrid map (satellite with labels) and swaps the
     * button icon to match.
     */
    private void onLayerClicked(View v)
    {
        if (!isSatelliteLayer) {
            isSatelliteLayer = true;
            layerButton.setImageResource(R.drawable.ic_layer_group_fill);
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            isSatelliteLayer = false;
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            layerButton.setImageResource(R.drawable.ic_layer_group);
        }
    }

    /**
     * Dismiss handler of the Jalali end-date picker. The checks below run in order; the first that
     * fails shows its message, resets the end text and reopens the picker. The end must not be
     * before the start, the span must be 0 to the AppSettings maximum, and the end day must not be
     * after the opening moment or before the start day. When all pass, the custom time picker
     * opens preset to now's hour and minute.
     */
    private void onEndDatePicked(PersianCalendar dialog, @SuppressWarnings("unused") DialogInterface dismissed) {
        if (isPickerCancelled) return;
        // compareDates also stores startDateKey and endDateKey, which daysBetween reads next, so
        // it has to run first.
        int dateOrder = compareDates(startYear, startMonth, startDay,
                endYear, endMonth, endDay);

        // The only value left is 1, which means the start comes after the end.
        if (dateOrder != 0 && dateOrder != -1) {
            ToastUtils.showToast(this, getString(R.string.end_date_must_after_start_date));
            endDateView.setText(getString(R.string.end_date));
            isPickerCancelled = false;
            pickEndDate();
            return;
        }

        int span = daysBetween(startDateKey, endDateKey);
        if (span < 0 || span > AppSettings.getMaxReplayDays(this)) {
            showDaysError(String.valueOf(AppSettings.getMaxReplayDays(this)));
            endDateView.setText(getString(R.string.end_date));
            isPickerCancelled = false;
            pickEndDate();
            return;
        }

        // endMillis is the picked day's midnight, so picking today passes, because that midnight
        // is before nowMillis.
        if (endMillis > nowMillis) {
            ToastUtils.showToast(this, getString(R.string.maximum_today));
            endDateView.setText(getString(R.string.end_date));
            isPickerCancelled = false;
            pickEndDate();
            return;
        }

        if (endMillis < startDayMillis) {
            ToastUtils.showToast(this, getString(R.string.least_select_start_date));
            isPickerCancelled = false;
            endDateView.setText(getString(R.string.end_date));
            pickEndDate();
            return;
        }

        TimePickerDialogView tp = TimePickerDialogView.newInstance(this, dialog.getTime().getHours(), dialog.getTime().getMinutes(), true);
        tp.show(getFragmentManager(), "TimepickerdialogStart");
        isPickerCancelled = false;
        // After the time picker closes, an end time at or before the start time on the same day is
        // rejected and the end date is picked again. Times are compared as milliseconds since
        // midnight; for example 9:30 is 34,200,000.
        tp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (startMillis == endMillis && endTimeMillis <= startTimeMillis) {
                    ToastUtils.showToast(ReplayActivity.this, getString( R.string.end_tim_must));
                    isPickerCancelled = false;
                    endDateView.setText(getString(R.string.end_date));
                    pickEndDate();
                }
            }
        });
    }

    /**
     * Platform counterpart for the end date. It runs the same checks in the same order, with
     * maxDaysAllowed as the span limit. It then opens a platform TimePickerDialog at 0:00 in
     * 12-hour view, and checks the result on dismiss like the Jalali path.
     */
    private void onEndDateDismissed(@SuppressWarnings("unused") DialogInterface dismissed) {
        if (isPickerCancelled) return;
        int            h          = 0;
        int            m          = 0;
        int dateOrder = compareDates(startYear, startMonth, startDay,
                endYear, endMonth, endDay);

        if (dateOrder != 0 && dateOrder != -1) {
            ToastUtils.showToast(this, getString(R.string.end_date_must_after_start_date));
            endDateView.setText(getString(R.string.end_date));
            isPickerCancelled = false;
            pickEndDate();
            return;
        }

        int span = daysBetween(startDateKey, endDateKey);
        if (span < 0 || span > maxDaysAllowed) {
            showDaysError(String.valueOf(maxDaysAllowed));
            endDateView.setText(getString(R.string.end_date));
            isPickerCancelled = false;
            pickEndDate();
            return;
        }

        if (endMillis > nowMillis) {
            ToastUtils.showToast(this, getString(R.string.maximum_today));
            endDateView.setText(getString(R.string.end_date));
            isPickerCancelled = false;
            pickEndDate();
            return;
        }

        if (endMillis < startDayMillis) {
            ToastUtils.showToast(this, getString( R.string.least_select_start_date));
            isPickerCancelled = false;
            endDateView.setText(getString(R.string.end_date));
            pickEndDate();
            return;
        }

        TimePickerDialog picker = new TimePickerDialog(ReplayActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        {
                            // Appends "-H:m:00" to the date text. The date callback in pickEndDate
                            // resets endDateText for each new date, so each date is followed by
                            // one time.
                            endTime = (String.valueOf(hour) + ":" + String.valueOf(minute) + ":" + "00");
                            endDateText =   endDateText+"-" + endTime;
                            endDateView.setText((endDateText));
                            endTimeMillis = (hour * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND) + (minute * SECONDS_PER_MINUTE * MILLIS_PER_SECOND);
                        }
                    }
                }, h, m, false);
        picker.show();
        isPickerCancelled = false;
        picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (startMillis == endMillis && endTimeMillis <= startTimeMillis) {
                    ToastUtils.showToast(ReplayActivity.this, getString( R.string.end_tim_must));
                    isPickerCancelled = false;
                    endDateView.setText(getString(R.string.end_date));
                    pickEndDate();

                }

            }
        });
    }

    /**
     * Dismiss handler of the Jalali start-date picker. A start day after the opening moment clears
     * startDate and startTime, reopens the picker and restores the placeholder text. Otherwise the
     * custom time picker opens preset to now's hour and minute, and onTimeSet fills in the start
     * time.
     */
    private void onStartDatePicked(PersianCalendar dialog, @SuppressWarnings("unused") DialogInterface dismissed) {
        if (isPickerCancelled) return;
        if (startMillis > nowMillis) {
            ToastUtils.showToast(this, getString(R.string.maximum_today));
            isPickerCancelled = false;
            startDate = "";
            startTime = "";
            pickStartDate();
            startDateView.setText(getString(R.string.start_date));
            return;
        }
        TimePickerDialogView tp = TimePickerDialogView.newInstance(this, dialog.getTime().getHours(), dialog.getTime().getMinutes(), true);
        tp.show(getFragmentManager(), "TimepickerdialogStart");
        isPickerCancelled = false;
    }

    /**
     * Platform counterpart for the start date, with the same "not after today" check. It then
     * opens a TimePickerDialog at 0:00 in 12-hour view, whose listener writes startTime,
     * startDateText and startTimeMillis directly.
     */
    private void onStartDateDismissed(@SuppressWarnings("unused") DialogInterface dismissed) {
        if (isPickerCancelled) return;
        if (startMillis > nowMillis) {
            ToastUtils.showToast(this, getString(R.string.maximum_today));
            isPickerCancelled = false;
            startDate = "";
            startTime = "";
            pickStartDate();
            startDateView.setText(getString(R.string.start_date));
            return;
        }

        int            h       = 0;
        int            m       = 0;
        TimePickerDialog picker  = new TimePickerDialog(ReplayActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute)
                    {
                            startTime = String.valueOf(hour) + ":" + String.valueOf(minute) + ":" + "00";
                            startDateText = startDateText+ "-" + startTime;
                            startDateView.setText((startDateText));
                            startTimeMillis = hour * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND + minute * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;

                    }
                }, h, m, false);
        picker.show();
        isPickerCancelled = false;
    }

    /**
     * Turns speed bar progress into tick delay as 2000 - progress: progress 0 gives 2000 ms, 750
     * gives 1250 ms and 1500 gives 500 ms.
     */
    private Integer delayFromSeek(int progress) {
        return MIN_FRAME_DELAY - progress;
    }

    private long monthsToMillis(int months) {
        long hours   = HOURS_PER_DAY;
        long minutes = MINUTES_PER_HOUR;
        long seconds = SECONDS_PER_MINUTE;
        int  millis  = MILLIS_PER_SECOND;
        // The long cast on the first factor makes the whole product long. One unit is 31 * 24 * 60
        // * 60 * 1000 = 2,678,400,000 ms, which is already past the int limit of 2,147,483,647. A
        // months value of 3 gives 8,035,200,000 ms, so the argument counts 31-day blocks.
        return (long) MAX_DAY * hours * minutes * seconds * millis * months;
    }
    //endregion

    private void resetRoute() {
        // Redraws a finished route from its start. It does nothing until the map is ready and a
        // finish marker exists. routeOptions is cleared here and created again by setupMapCamera,
        // which also restarts playback.
        if (googleMap == null) {
            return;
        }
        if (finishMarker == null) {
            return;
        }
        googleMap.clear();
        finishMarker.remove();

        routeOptions = null;
        addStartMarker();
        setupMapCamera();

    }

    /**
     * Shown while paused; the next tap resumes from currentIndex.
     */
    private void showContinueButton() {
        playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn));
        playButton.setText(R.string.continues);
    }

    /**
     * Shown after the route ends; the next tap restarts the route from its first point.
     */
    private void showReplayButton() {
        playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn));
        playButton.setText(R.string.replay);
    }

    /**
     * Shown while playback runs; the next tap pauses it.
     */
    private void showStopButton() {
        playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_red));
        playButton.setText(R.string.stop);
    }

    /**
     * Compares two Gregorian dates given as year, 1-based month and day. It returns 1 when the
     * start is after the end, -1 when it is before, and 0 on the same day. It also writes
     * startDateKey and endDateKey as MM.dd.yyyy, which daysBetween and requestReplayData read
     * afterwards; month 3 day 5 gives a key starting "03.05.".
     */
    private int compareDates(int startYear, int startMonth, int startDay,
                             int endYear, int endMonth, int endDay) {
        SimpleDateFormat format    = new SimpleDateFormat(DATE_PATTERN);
        Date             startDate = null;
        Date             endDate   = null;
        try {
            startDate = format.parse(startMonth + "." + startDay + "." + startYear);
            endDate   = format.parse(endMonth   + "." + endDay   + "." + endYear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar sc = Calendar.getInstance(); sc.setTime(startDate); startDate = sc.getTime();
        Calendar ec = Calendar.getInstance(); ec.setTime(endDate);   endDate   = ec.getTime();
        String s   = format.format(startDate);
        String e   = format.format(endDate);
        // keep in sync for daysBetween calls
        startDateKey  = s;
        endDateKey   = e;

        Date parsedStart = null, parsedEnd = null;
        try { parsedStart = format.parse(s); parsedEnd = format.parse(e); }
        catch (Exception x) { x.printStackTrace(); }

        int result = 0;
        if      (parsedStart.after(parsedEnd))  result =  1;
        else if (parsedStart.before(parsedEnd)) result = -1;
        // Equality is checked last and overrides the two results above, so equal dates always give
        // 0.
        if      (parsedStart.equals(parsedEnd)) result =  0;
        return result;
    }

    /**
     * Reveals the header, the map buttons and the fab menu once a route with at least two points
     * has arrived.
     */
    private void showControls() {
        headerView.setVisibility(View.VISIBLE);
        layerButton.setVisibility(View.VISIBLE);
        styleButton.setVisibility(View.VISIBLE);

        locationButton.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
        fabMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the day-limit toast with the limit filled in. "fa" and "ar" get Persian digits, "en"
     * and "zh" get Latin digits, and any other language shows no toast.
     */
    private void showDaysError(String maxDays) {
        if (AppSettings.getLanguage(ReplayActivity.this).equals("fa")) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.err_week_in_day, ResponseErrorHandler.toPersianDigits(maxDays)));

        }
        if (AppSettings.getLanguage(ReplayActivity.this).equals("en")) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.err_week_in_day, maxDays));

        }
        if (AppSettings.getLanguage(ReplayActivity.this).equals("ar")) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.err_week_in_day, ResponseErrorHandler.toPersianDigits(maxDays)));

        }
        if (AppSettings.getLanguage(ReplayActivity.this).equals("zh")) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.err_week_in_day, maxDays));

        }
    }

    /**
     * Second step of the start sequence. It zooms to the first point at level 15, then one second
     * later posts playbackTick, which replays from the current currentIndex.
     */
    public void animateCameraToStart() {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 15f));

        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ReplayActivity.this.uiHandler.post(ReplayActivity.this.playbackTick);                    }
                },
                1000
        );
    }

    /**
     * Converts the date part of an API date ("yyyy-M-d HH:mm:ss") and keeps the time part.
     */
    public String formatDatePart(String apiDate) {
        // Split date and time
        String[] parts = apiDate.split(" ");
        // The input needs a space between date and time; without one, parts[1] throws
        // ArrayIndexOutOfBoundsException.
        String datePart = parts[0];
        String timePart = parts[1];

        // Split into year, month, day
        String[] dateParts = datePart.split("-");

        // Each date field must be an integer; Integer.valueOf throws NumberFormatException
        // otherwise.
        int year = Integer.valueOf(dateParts[0]);

        int month = Integer.valueOf(dateParts[1]);

        int day = Integer.valueOf(dateParts[2]);

        // DateConverter formats the given year, month and day. The result is that text, a space,
        // and the original time part unchanged.
        DateConverter dateToFormat =  new DateConverter(year, month, day);
        return dateToFormat.getFormattedDate()+" "+timePart;

    }

    //region ── Lifecycle ─────────────────────────────────────────────────
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleHelper before the activity uses it, so resources
        // resolve in the chosen language.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Receives the map once it is ready; until then googleMap is null. It applies configureMap,
     * picks the light or dark style from settings, wires the style toggle, and keeps the latest
     * my-location fix for the location button.
     */
    @Override
    public void onMapReady(GoogleMap gm) {

        googleMap = gm;
        configureMap();

        if (!AppSettings.isDarkMode(ReplayActivity.this)) {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.light);
            styleButton.setImageResource(R.drawable.ic_moon);
            isLightStyle = true;
        } else {
            mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.dark);
            styleButton.setImageResource(R.drawable.ic_sun);
            isLightStyle = false;

        }
        gm.setMapStyle(mapStyle);

        // Each tap swaps between the light and dark styles; isLightStyle remembers which one is
        // showing.
        styleButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       if (!isLightStyle) {
                                                           isLightStyle = true;
                                                           mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.light);
                                                           styleButton.setImageResource(R.drawable.ic_moon);
                                                       } else {
                                                           isLightStyle = false;
                                                           mapStyle = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.dark);
                                                           styleButton.setImageResource(R.drawable.ic_sun);
                                                       }
                                                       gm.setMapStyle(mapStyle);

                                                   }
                                               }
        );

        // Keeps the newest fix so the location button has somewhere to move the camera.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                lastLocation = location;

            }
        });

        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        System.gc();
        super.finalize();
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the exit animation; it has to follow super.finish() so that it applies to this
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
        System.gc();
    }

    /**
     * Order matters here: the locale before layout inflation, the layout before bindViews, and
     * bindViews before the listeners, because they use the views and the device it loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom,  R.anim.fade_out);
        applyLocale();
        this.getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement,false);
        setContentView(R.layout.activity_replay);
        bindViews();
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Device types outside these six leave markerIcon unset.
        switch (device.getDeviceType()) {
            case "car":
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.car);
                break;
            case "bus":
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bus);
                break;
            case "other":
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.other);
                break;
            case "taxi":
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.taxi);
                break;
            case "truck":
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.truck);
                break;
            case "motor":
                markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.motor);
                break;
        }
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar progress is not negative, so this branch sets the delay through
                // delayFromSeek each time.
                if (progress >= 0)
                {
                    frameDelay = delayFromSeek(progress);
                }
                else
                {
                    frameDelay = delayFromSeek(1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;

            }

        });
        playButton.setOnClickListener(v -> onPlayClicked(v));
        layerButton.setOnClickListener(v -> onLayerClicked(v));

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // seekTarget starts at 0 and only ever receives progress values, so this simply
                // records the latest position.
                if (seekTarget >= 0) {
                    seekTarget = progress;
                } else if (seekTarget < 0) {
                    seekTarget = 0;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar pauses the replay the same way the play button does, so no tick
                // runs while the map is rebuilt.
                isSeeking = true;
                isPlaying = true;
                showContinueButton();
                stopPlayback();

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The replay stays paused after the jump, and the play button resumes from the new
                // point. A target of 0 is raised to 1, because seekToProgress needs at least one
                // point to place the marker.
                if (seekTarget > 0) {

                    progressSeekBar.setProgress(seekTarget);
                    progressValue = seekTarget;
                    seekToProgress(seekTarget);

                } else if (seekTarget <= 0) {

                    progressSeekBar.setProgress(1);
                    progressValue = 1;
                    seekToProgress(1);

                }

            }

        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks through NetworkUtils for location to be switched on. The camera moves to
                // zoom 18 only once a fix has arrived.
                NetworkUtils.checkLocationEnabled(ReplayActivity.this);

                if (lastLocation != null) {
                    CameraUpdate moveCamera = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                            18);
                    googleMap.animateCamera(moveCamera);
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
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirectionClicked();

            }
        });
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickStartDate();
            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickEndDate();

            }
        });

    }

    @Override
    protected void onDestroy()
    {
        finish();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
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
    protected void onPause()
    {
        // Dismisses any dialog ResponseErrorHandler is showing before the activity leaves the
        // foreground.
        ResponseErrorHandler.dismissDialog(this);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        ResponseErrorHandler.dismissDialog(this);
        super.onStop();

    }
    //endregion

    //region ── Date & time picking ───────────────────────────────────────
    public void onDirectionClicked() {
        // Runs on a tap of the direction button. It needs both dates picked; it then shows the
        // loading dialog, hooks its back and pause handling and starts the request.
        if (TextUtils.isEmpty(startDate)) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.enter_start_date));
        } else if (TextUtils.isEmpty(endDate)) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.enter_finishing_date));
        } else {
            loadingDialog = DialogUtils.showLoadingDialog(getSupportFragmentManager(), R.string.pls_wait);
            attachDialogListener();
            requestDataIfEmpty();
        }

    }

    /**
     * Callback of the Jalali date picker. Its month is 0-based, so ++m makes it 1-based before
     * both the stored "y-m-d" text and the Gregorian conversion. The Jalali values become
     * startDate or endDate for the API. The converted Gregorian year, month, day and midnight
     * millis feed the validation.
     */
    @Override
    public void onDateSet(DatePickerDialogView view, int y, int m, int d) {
        GregorianDate civil = CalendarConverter.toGregorian(new JalaliDate(y, ++m, d));
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        if (isStartPicking) {
            startDate = y + "-" + m + "-" + d;
            startDateText = "";
            startDateText += startDate;
            startDateView.setText(startDateText);
            try {
                Date pickedDate = format.parse(civil.getMonth() + "." + civil.getDay() + "." + civil.getYear());
                startYear = civil.getYear();
                startMonth = civil.getMonth();
                startDay = civil.getDay();
                // startMillis and startDayMillis receive the same midnight value.
                startMillis = pickedDate.getTime();
                startDayMillis = pickedDate.getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            endDate = y + "-" + m + "-" + d;
            endDateText = "";
            endDateText +=  endDate;
            try {
                Date pickedDate = format.parse(civil.getMonth() + "." + civil.getDay() + "." + civil.getYear());
                endYear = civil.getYear();
                endMonth = civil.getMonth();
                endDay = civil.getDay();
                endMillis = pickedDate.getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }
            endDateView.setText((endDateText));
        }
    }

    /**
     * Opens the end-date picker, but only once a start date and time exist. The Jalali picker
     * cannot go before the start day; the platform picker reaches back pickerRangeMonths blocks of
     * 31 days. Cancelling sets isPickerCancelled so the dismiss handler skips its checks;
     * otherwise the dismiss handler validates and opens the time picker.
     */
    public void pickEndDate() {
        if (TextUtils.isEmpty(startDate)|| TextUtils.isEmpty(startTime)) {
            ToastUtils.showToast(ReplayActivity.this, getString( R.string.specify_start_date_first));
            return;
        }
        isStartPicking = Boolean.FALSE;
        isPickerCancelled = false;
        if (AppSettings.getLanguage(ReplayActivity.this).equals("fa")) {
            PersianCalendar now = new PersianCalendar();
            DatePickerDialogView dp = DatePickerDialogView.newInstance(this, now.getPersianYear(), now.getPersianMonth(), now.getPersianDay());
            // Sets the start day's midnight as the earliest end date this picker offers.
            PersianCalendar today = new PersianCalendar(startMillis);
            dp.setMinDate(today);

            dp.show(getFragmentManager(), "DatepickerdialogStart");
            dp.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    isPickerCancelled = true;
                }
            });
            dp.setOnDismissListener(d -> onEndDatePicked(now, d));
        }else
        {
            final Calendar c = Calendar.getInstance();
            int currentDay = c.get(Calendar.DAY_OF_MONTH);
            int currentMonth = c.get(Calendar.MONTH);
            int currentYear = c.get(Calendar.YEAR);
            Dialog dp = new DatePickerDialog(ReplayActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int d) {

                    Date pickedDate = null;
                    // The platform picker's month is 0-based, so one is added before parsing.
                    m += 1;
                    SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
                        endYear = y;
                        endMonth = m;
                        endDay = d;
                        try {
                            pickedDate = format.parse(endMonth + "." + endDay + "." + endYear);
                            endMillis = pickedDate.getTime();
                            PersianDateTime dateTime = new PersianDateTime(endMillis);
                            // The API string takes the fields of a PersianDateTime built from
                            // endMillis, with one added to its day field.
                            endDate = (dateTime.getYear()) + "-" + (dateTime.getMonth()) + "-" + ((dateTime.getDay()) + 1);
                            String date = y + "-" + m + "-" + d;
                            endDateText = "";
                            endDateText+=date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        endDateView.setText((endDateText));

                    }

            }, currentYear, currentMonth, currentDay);

            final Calendar today = Calendar.getInstance();
            // Earliest selectable end date is now minus pickerRangeMonths * 31 days; with 3 months
            // that is 93 days back.
            today.setTimeInMillis(System.currentTimeMillis() - monthsToMillis(pickerRangeMonths));
            ((DatePickerDialog) dp).getDatePicker().setMinDate(today.getTimeInMillis());

            dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    isPickerCancelled = true;
                }
            });

            dp.setOnDismissListener(d-> onEndDateDismissed(d));
            dp.show();
        }

    }

    /**
     * Opens the start-date picker, a Jalali one for "fa" and the platform one otherwise. Both
     * reach back pickerRangeMonths blocks of 31 days. Cancelling sets isPickerCancelled; otherwise
     * the dismiss handler checks the date and opens a time picker.
     */
    public void pickStartDate() {
        isStartPicking = Boolean.TRUE;
        isPickerCancelled = false;

        if (AppSettings.getLanguage(ReplayActivity.this).equals("fa")) {
            PersianCalendar now = new PersianCalendar();
            DatePickerDialogView dp = DatePickerDialogView.newInstance(this, now.getPersianYear(), now.getPersianMonth(), now.getPersianDay());
            // The earliest selectable start is now minus monthsToMillis(pickerRangeMonths).
            PersianCalendar today = new PersianCalendar(System.currentTimeMillis() - monthsToMillis(pickerRangeMonths));
            dp.setMinDate(today);

            dp.show(getFragmentManager(), "DatepickerdialogStart");
            dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    isPickerCancelled = true;
                }
            });
            dp.setOnDismissListener(d -> onStartDatePicked(now, d));

        }else {

            // Process to get Current Date
            final Calendar c = Calendar.getInstance();
            int currentDay = c.get(Calendar.DAY_OF_MONTH);
            int currentMonth = c.get(Calendar.MONTH);
            int currentYear = c.get(Calendar.YEAR);
            Dialog dp = new DatePickerDialog(ReplayActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int d) {
                    Date pickedDate = null;
                    String date = "";
                    m += 1;
                    SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
                    if (isStartPicking) {
                        startYear = y;
                        startMonth = m;
                        startDay = d;
                        try {
                            pickedDate = format.parse(startMonth + "." + startDay + "." + startYear);

                            startMillis = pickedDate.getTime();
                            PersianDateTime dateTime = new PersianDateTime(startMillis);
                            // Built the same way as endDate in pickEndDate: PersianDateTime fields
                            // from startMillis, with one added to the day.
                            startDate = dateTime.getYear() + "-" + dateTime.getMonth() + "-" + (dateTime.getDay() + 1);

                            date = y + "-" + m + "-" + d;
                            startDateText = "";
                            startDateText += date;
                            startDateView.setText((startDateText));

                            startDayMillis = pickedDate.getTime();

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }, currentYear, currentMonth, currentDay);
            final Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis() - monthsToMillis(pickerRangeMonths));
            today.add(Calendar.YEAR, 0);
            ((DatePickerDialog) dp).getDatePicker().setMinDate(today.getTimeInMillis());

            dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    isPickerCancelled = true;
                }
            });

            dp.setOnDismissListener(d -> onStartDateDismissed(d));
            dp.show();
        }

    }

    /**
     * Callback of the custom time picker, used by both Jalali date flows. It writes the start or
     * the end time according to isStartPicking. Hours and minutes are not padded, so 9 and 5 give
     * "9:5:00", with millis 9 * 3,600,000 + 5 * 60,000 = 32,700,000.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int h, int m) {

        if (isStartPicking) {
            startTime = (String.valueOf(h) + ":" + String.valueOf(m) + ":" + "00");
            startDateText =   startDateText + "-" + startTime;
            startDateView.setText((startDateText));
            startTimeMillis = (h * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND) + (m * SECONDS_PER_MINUTE * MILLIS_PER_SECOND);

        } else {
            endTime = (String.valueOf(h) + ":" + String.valueOf(m) + ":" + "00");
            endDateText =   endDateText+ "-" + endTime;
            endDateView.setText((endDateText));
            endTimeMillis = (h * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MILLIS_PER_SECOND) + (m * SECONDS_PER_MINUTE * MILLIS_PER_SECOND);

        }
    }

    public void requestDataIfEmpty()
    {
    try{

        // A new tap replaces a loaded replay: playback stops, and the map, route, sums, controls
        // and last id start over, so the picked range is fetched afresh.
        if (!replayModels.isEmpty()) {
            stopPlayback();
            googleMap.clear();
            replayModels.clear();
            positions.clear();
            averageSpeed = 0;
            totalDistance = 0;
            currentIndex = progressValue = 0;
            isReplayFinished = isPlaying = false;
            showStopButton();
            replayDeviceId = "0";
            lastLatitude = null;
        }
        // After the reset above the list is empty, so every call reaches requestReplayData.
        if (replayModels.isEmpty()) {
            requestReplayData();
        }

        }catch (Exception e){
        e.printStackTrace();

        }

    }
    //endregion
}
