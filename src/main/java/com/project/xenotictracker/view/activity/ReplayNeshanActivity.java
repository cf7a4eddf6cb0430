/*
 * Lets the user choose a start and end day and time, fetches the device's points for that range
 * and plays them back on a Neshan map. Dates come from the app's Persian pickers when the language
 * is "fa" and from the platform pickers otherwise. Both paths write the same fields, and
 * pickingStart tells the shared callbacks which end is being set. The end picker opens only once a
 * start date and time exist, and its dismiss handlers validate the range. requestReplay calls the
 * API, drawRoute adds markers and builds the trail, and the ReplayPlayer singleton animates it
 * while seek bars set speed and position.
 */
package com.project.xenotictracker.view.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import api.DeviceApiClient;
import api.ErrorMessages;

import calendar.CalendarConverter;
import calendar.GregorianDate;
import calendar.JalaliDate;

import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.datetimepicker.date.DatePickerDialogView;
import com.project.xenotictracker.datetimepicker.time.RadialPickerLayout;
import com.project.xenotictracker.datetimepicker.time.TimePickerDialogView;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.ReplayModel;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.rey.material.widget.Button;

import datetime.PersianDateTime;

import network.ResponseErrorHandler;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import locale.LocaleHelper;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;

import persian.PersianCalendar;

import replay.ReplayPlayer;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;
import util.ViewAnimationUtils;

/**
 * Implements the callbacks of the app's own date and time pickers, which the "fa" path shows with
 * this activity as listener. It also implements LocationListener, whose onLocationChanged only
 * stores the fix, and a camera idle hook that does nothing.
 */
public class ReplayNeshanActivity extends BaseActivity implements TimePickerDialogView.OnTimeSetListener, DatePickerDialogView.OnDateSetListener, LocationListener, MapView.OnCameraIdleListener {

    /**
     * Request code given to startResolutionForResult when the location settings check fails with a
     * resolvable status.
     */
    private static final int CHECK_SETTINGS_REQUEST = 123;
    /**
     * Upper bound of the speed seek bar. With the formula in its listener, progress 0 gives a
     * playbackSpeed of 550 and progress 500 gives 50.
     */
    private static final int SEEKBAR_MAX = 500;

    private MapView mapView;
    private Bitmap markerBitmap;
    /**
     * Zoom used by setupMap when centring on the device's stored position; drawing a route and the
     * location button use 15 instead.
     */
    private float mapZoom = 8f;

    private View zoomControlView;
    PersianTextView startDateView;
    PersianTextView endDateView;
    private SeekBar progressSeekBar;
    private Button playButton;
    private Button directionButton;

    private LinearLayout loadingLayout;
    private LinearLayout headerLayout;
    private RelativeLayout finishedPanel;

    private TextView titleView;
    private TextView closeIcon;
    private ImageView rightIcon;
    private TextView distanceView;
    private TextView speedView;
    private PersianTextView timeView;
    private PersianTextView imeiView;
    private TextView deviceNameView;
    private TextView infoText;

    private TextView lowLabel;
    private TextView mediumLabel;
    private TextView muchLabel;
    private SeekBar speedSeekBar;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton styleButton;
    private FloatingActionButton layerButton;
    private FloatingActionButton locationButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton zoomOutButton;

    /**
     * Taken from the "item" intent extra. onCreate reads its colour, name, IMEI and type at once,
     * and setupMap reads its coordinates, so the extra has to be present.
     */
    private DeviceInformation device;

    private DialogFragment progressDialog;
    /**
     * Set by requestReplayData; the loading dialog's back handler cancels it once it has been
     * executed.
     */
    private Call replayCall;

    /**
     * Picker lower bound in months, each counted as 31 days by monthsToMillis.
     */
    private int maxMonths;
    /**
     * Largest allowed span in whole days between the start and end day, checked by the end date
     * handlers and again by requestReplayData.
     */
    private int maxDays = 0;
    /**
     * Captured once in onCreate, so the "not after today" checks use the moment the screen opened,
     * not the moment of picking.
     */
    private long todayMillis;

    /**
     * Labels shown in the two date views: the picked day as y-m-d, with "-H:m:00" appended when
     * the time is set.
     */
    String startDateText;
    String endDateText;
    /**
     * Jalali y-m-d day strings sent to the server. An empty start value blocks both the end picker
     * and requestReplay.
     */
    private String startDateValue;
    private String endDateValue;
    /**
     * Zero-padded MM.dd.yyyy strings written by compareDates and read by daysBetween, so
     * compareDates must run before any span check.
     */
    private String startDateQuery;
    private String endDateQuery;

    /**
     * Month.day.year. The pickers feed it unpadded parts such as "7.8.2024", and formatting back
     * yields "07.08.2024".
     */
    private final String DATE_PATTERN = "MM.dd.yyyy";
    private final String TIME_PATTERN = "HH:mm";

    /**
     * Local midnight of the picked start and end days, since DATE_PATTERN carries no time; they
     * are compared with todayMillis and with each other.
     */
    long startDateMillis, endDateMillis;
    /**
     * Start day in milliseconds; an end day earlier than this is rejected.
     */
    private long selectedStartMillis;
    /**
     * Picked times as milliseconds since midnight; 14:30 gives 14 * 3,600,000 + 30 * 60,000 =
     * 52,200,000. EndTimeDismissListener compares them when both days are equal.
     */
    long startTimeOfDay, endTimeOfDay;

    /**
     * Mirrors the position seek bar: onTick adds one, the end of a drag copies the dragged
     * position, and a rewind or reload resets it to 0.
     */
    private int playbackIndex = 0;
    private int seekProgress = 0;
    /**
     * Value passed to ReplayPlayer.setSpeed; it is overwritten from the speed seek bar whenever
     * that bar's progress changes.
     */
    private int playbackSpeed = 200;
    /**
     * Minutes between two consecutive points as computed by NetworkUtils.timeBetween; above 2, the
     * earlier point becomes a park marker.
     */
    private long gapMinutes = 0;
    /**
     * Sum of distances between consecutive points of the drawn replay; only loadReplayIfEmpty
     * resets it to 0.0.
     */
    private Double totalDistance = 0.0;

    private String lastReplayId;
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private LocationCallback locationCallback;
    private LocationCallback secondLocationCallback;
    /**
     * Latest fix from either location callback or from onLocationChanged. The location button
     * moves the camera only when this is non-null.
     */
    private Location lastLocation;
    /**
     * Worker started by drawRoute. updateMap interrupts it once the route is drawn, and a runnable
     * that finds it interrupted posts nothing.
     */
    private Thread loaderThread;
    private Runnable loaderRunnable;
    /**
     * ARGB colour of the replayed path with alpha 0xCC, derived from the device colour in onCreate
     * and passed to ReplayPlayer.
     */
    private int routeColor;
    /**
     * paused is set by a stop tap and finished when the player reports the end. The seek bar
     * listeners read both to decide whether to call the player.
     */
    private boolean paused = false;
    private boolean satelliteMode = false;
    /**
     * True while the user drags the position bar, so only drag changes seek; setProgress calls
     * from onTick do not.
     */
    private boolean seeking = false;
    /**
     * True while the user drags the speed bar; only then do progress changes push a new speed
     * mid-drag.
     */
    private boolean touchingSeekBar = false;
    private boolean finished = false;
    /**
     * Map style number, 1 or 2, passed to setMapStyle and kept in step with isLightStyle by the
     * style button.
     */
    private int mapStyle;
    private boolean isLightStyle;

    /**
     * Coordinates of the first and last drawn points. endLat stays null until a route is drawn and
     * is cleared again before each new request.
     */
    private Double startLat;
    private Double startLng;
    private Double endLat;
    private Double endLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied right after super.onCreate and before setContentView, so the layout is inflated
        // with this theme overlay.
        getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        // Sets the JVM default locale from the saved language; the SimpleDateFormat and
        // String.format calls in this class then use it.
        Locale locale = new Locale(AppSettings.getLanguage(this));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        createConfigurationContext(config);

        setContentView(R.layout.activity_replay_neshan);

        lowLabel = findViewById(R.id.txtLow);
        mediumLabel = findViewById(R.id.txtMedium);
        muchLabel = findViewById(R.id.txtMuch);

        // For English and Chinese, the three speed captions get a smaller 12sp size.
        if (AppSettings.getLanguage(this).equals("en") || AppSettings.getLanguage(this).equals("zh")) {
            muchLabel.setTextSize(12);
            lowLabel.setTextSize(12);
            mediumLabel.setTextSize(12);
        }

        distanceView = findViewById(R.id.distance);
        deviceNameView = findViewById(R.id.nameDevice);
        infoText = findViewById(R.id.txt);
        closeIcon = findViewById(R.id.toolbar_main_close_icon);
        titleView = findViewById(R.id.toolbar_main_title);
        rightIcon = findViewById(R.id.toolbar_main_right_icon);
        speedSeekBar = findViewById(R.id.seekBar);
        speedSeekBar.setMax(SEEKBAR_MAX);

        loadingLayout = findViewById(R.id.parent2);
        headerLayout = findViewById(R.id.header);
        finishedPanel = findViewById(R.id.parent);
        imeiView = findViewById(R.id.imeiDevice);
        speedView = findViewById(R.id.speed);
        playButton = findViewById(R.id.stop);
        timeView = findViewById(R.id.timeView);
        endDateView = findViewById(R.id.endDate);
        startDateView = findViewById(R.id.startDate);
        directionButton = findViewById(R.id.directionBtn);
        progressSeekBar = findViewById(R.id.seekBar_move);
        fabMenu = findViewById(R.id.fab_menu);
        styleButton = findViewById(R.id.btn_swStyle);
        layerButton = findViewById(R.id.btn_changeType);
        locationButton = findViewById(R.id.btn_location_me);
        zoomInButton = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);

        // Long press is turned off on the two date views; a tap on either opens its picker.
        startDateView.setLongClickable(false);
        endDateView.setLongClickable(false);
        maxMonths = AppSettings.getPlayBackMonthCount(this);
        mapView = findViewById(R.id.map);
        todayMillis = System.currentTimeMillis();

        // When NetworkUtils reports outdated Play services, ensurePlayServices shows the update
        // dialog if availability is not SUCCESS.
        if (NetworkUtils.isPlayServicesOutdated(this)) {
            ensurePlayServices();
        }

        if (getIntent() != null) {
            device = (DeviceInformation) getIntent().getSerializableExtra("item");
        }

        maxDays = AppSettings.getMaxReplayDays(this);

        locationButton.setImageResource(R.drawable.ic_location_me);
        layerButton.setImageResource(R.drawable.ic_layer_group);
        zoomInButton.setImageResource(R.drawable.ic_zoom_in);
        zoomOutButton.setImageResource(R.drawable.ic_zoom_out);
        // Stays zero until a replay arrives; requestReplayData then sets it to the point count
        // minus one.
        progressSeekBar.setMax(0);

        // Prefixes alpha CC to the device colour, so "112233" becomes "#CC112233". When that does
        // not parse, the first two characters (all of a shorter value) are dropped and the rest is
        // retried: "FF112233" gives "#cc112233". A remainder shorter than six characters falls
        // back to black.
        try {
            routeColor = Color.parseColor("#CC" + device.getColor());
        } catch (IllegalArgumentException e) {
            String rawColor = device.getColor().substring(Math.min(2, device.getColor().length()), device.getColor().length());
            if (rawColor.length() < 6) {
                rawColor = "000000";
            }
            routeColor = Color.parseColor("#cc" + rawColor);
        }

        rightIcon.setVisibility(View.INVISIBLE);
        // Sent with the request as the last known point id. It is set to the id of the final point
        // after a route is drawn, and back to "0" before the next request.
        lastReplayId = "0";

        // For English and Chinese, the device caption, name and IMEI use the Aleo font from assets
        // at 12sp.
        if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("en") || AppSettings.getLanguage(ReplayNeshanActivity.this).equals("zh")) {
            TextView deviceLabel = findViewById(R.id.txt22);
            Typeface customFont = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Aleo-Regular.otf");
            deviceLabel.setTypeface(customFont);
            deviceNameView.setTypeface(customFont);
            imeiView.setTypeface(customFont);
            deviceLabel.setTextSize(12);
            deviceNameView.setTextSize(12);
            imeiView.setTextSize(12);
        }

        deviceNameView.setText(String.format(getString(R.string.device_names), device.getDeviceName()));
        imeiView.setText(device.getDeviceImei());
        titleView.setText(getString(R.string.replay));

        closeIcon.setOnClickListener(view -> onCloseClicked(view));

        // Picks the moving marker icon by device type. Any other type leaves markerBitmap null,
        // and startPlayback passes it to ReplayPlayer as it is.
        switch (device.getDeviceType()) {
            case "car":
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car);
                break;
            case "truck":
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.truck);
                break;
            case "bus":
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bus);
                break;
            case "motor":
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.motor);
                break;
            case "taxi":
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.taxi);
                break;
            case "other":
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.other);
                break;
        }

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // higher progress means a shorter step delay
                playbackSpeed = seekBar.getMax() + 50 - progress;
                // A change from dragging is applied at once, but only while playback runs. A
                // change made while paused or finished reaches the player only on the next drag
                // during playback.
                if (touchingSeekBar && !finished && !paused) {
                    ReplayPlayer.getInstance(ReplayNeshanActivity.this).setSpeed(playbackSpeed);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touchingSeekBar = true;
                if (!finished && !paused) {
                    ReplayPlayer.getInstance(ReplayNeshanActivity.this).setSpeed(playbackSpeed);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touchingSeekBar = false;
                if (!finished && !paused) {
                    ReplayPlayer.getInstance(ReplayNeshanActivity.this).setSpeed(playbackSpeed);
                }
            }
        });

        infoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        playButton.setOnClickListener(view -> onPlayClicked(view));
        layerButton.setOnClickListener(view -> onLayerClicked(view));

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekProgress = progress;
                // Every change is stored, but the player is moved only while the user drags. A
                // drag on a finished replay first restores the controls to the playing state.
                if (seeking) {
                    if (finished) {
                        resetPlayback();
                    }
                    ReplayPlayer.getInstance(ReplayNeshanActivity.this).seekTo(seekProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks a drag and tells the player a seek is starting, before any seekTo calls
                // arrive.
                seeking = true;
                ReplayPlayer.getInstance(ReplayNeshanActivity.this).beginSeek();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Re-applies the last dragged value and copies it into playbackIndex, so later
                // ticks count on from the new position.
                progressSeekBar.setProgress(seekProgress);
                playbackIndex = seekProgress;
                // A paused replay stays paused after the drag; endSeek is sent only while playing.
                if (!paused) {
                    ReplayPlayer.getInstance(ReplayNeshanActivity.this).endSeek();
                }
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prompts about disabled location through NetworkUtils, then centres at zoom 15 on
                // the last known fix if there is one.
                NetworkUtils.checkLocationEnabled(ReplayNeshanActivity.this);
                if (lastLocation != null) {
                    LatLng target = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    mapView.moveCamera(target, 0f);
                    mapView.setZoom(15f, 0.0f);
                }
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the zoom by one level with an animation duration of 0.3.
                mapView.setZoom(mapView.getZoom() + 1, 0.3f);
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.setZoom(mapView.getZoom() - 1, 0.3f);
            }
        });

        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestReplay();
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndDatePicker();
            }
        });
    }

    /**
     * Dismiss handler of the "fa" end date picker, reading the end day that onDateSet stored.
     * Unless the dialog was cancelled, it checks in order that the end day is not before the start
     * day, that the span is within maxDays, and that the end day is neither after today nor before
     * the start day. Then it opens the end time picker. Any failure shows a toast, resets the end
     * label and reopens the end date picker.
     */
    private void onEndDatePicked(PersianCalendar date, DialogInterface dialog) {
        if (!pickerCancelled) {
            // compareDates also writes startDateQuery and endDateQuery, which daysBetween reads on
            // the next line, so the two calls must stay in this order.
            int comparison = compareDates(startYear, startMonth, startDay, endYear, endMonth, endDay);
            // -1 means the start day is earlier and 0 means the same day; 1 falls through to the
            // final else.
            if (comparison == 0 || comparison == -1) {
                int days = daysBetween(startDateQuery, endDateQuery);
                // daysBetween returns -1 when parsing fails, so that case is rejected here too.
                // For example, 07.01.2024 to 07.05.2024 is 4 days, which is rejected when maxDays
                // is 3.
                if (days < 0 || days > maxDays) {
                    // One toast per supported language, each carrying maxDays. Any other language
                    // gets no message, though the label is still reset and the picker reopened.
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("fa")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "\u0641\u0627\u0635\u0644\u0647 \u0628\u06cc\u0646 \u062a\u0627\u0631\u06cc\u062e \u0634\u0631\u0648\u0639 \u0648 \u062a\u0627\u0631\u06cc\u062e \u067e\u0627\u06cc\u0627\u0646 \u062d\u062f\u0627\u06a9\u062b\u0631 " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)) + " \u0631\u0648\u0632 \u0645\u06cc \u062a\u0648\u0627\u0646\u062f \u0628\u0627\u0634\u062f .");
                    }
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("en")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "The interval between the start date and the end date " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)) + " can be just one day.");
                    }
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("ar")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "\u064a\u0645\u0643\u0646 \u0623\u0646 \u064a\u0635\u0644 \u0627\u0644\u0641\u0627\u0635\u0644 \u0627\u0644\u0632\u0645\u0646\u064a \u0628\u064a\u0646 \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0628\u062f\u0621 \u0648\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u0625\u0644\u0649 \u064a\u0648\u0645 " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)));
                    }
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("zh")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "\u5f00\u59cb\u65e5\u671f\u548c\u7ed3\u675f\u65e5\u671f\u4e4b\u95f4\u7684\u8ddd\u79bb\u6700\u5927 " + String.valueOf(maxDays) + " \u65e5\u5b50\u8fd8\u53ef\u4ee5\u3002");
                    }
                    // The label goes back to its placeholder and the picker reopens, so a rejected
                    // end day is not left on screen.
                    endDateView.setText(getString(R.string.end_date));
                    pickerCancelled = false;
                    showEndDatePicker();
                    return;
                }

                // endDateMillis is midnight of the end day, so today itself passes, because that
                // midnight is before todayMillis.
                if (endDateMillis <= todayMillis) {
                    // A same-day end passes here; its time is checked when the time picker is
                    // dismissed.
                    if (endDateMillis >= selectedStartMillis) {
                        // 24-hour time picker starting at the hour and minute of the calendar
                        // created when the date picker opened. Its result comes back through
                        // onTimeSet with pickingStart false.
                        final TimePickerDialogView timePicker = TimePickerDialogView.newInstance(ReplayNeshanActivity.this, date.getTime().getHours(), date.getTime().getMinutes(), true);
                        timePicker.show(getFragmentManager(), "TimepickerdialogStart");
                        pickerCancelled = false;

                        // Set after show; it rejects an end time not later than the start time on
                        // the same day.
                        timePicker.setOnDismissListener(new EndTimeDismissListener(ReplayNeshanActivity.this));
                    } else {
                        ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.least_select_start_date));
                        pickerCancelled = false;
                        endDateView.setText(getString(R.string.end_date));
                        showEndDatePicker();
                    }
                } else {
                    ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.maximum_today));
                    endDateView.setText(getString(R.string.end_date));
                    pickerCancelled = false;
                    showEndDatePicker();
                }
            } else {
                ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.end_date_must_after_start_date));
                endDateView.setText(getString(R.string.end_date));
                pickerCancelled = false;
                showEndDatePicker();
            }
        }
    }

    /**
     * Dismiss handler of the platform end date picker. It runs the same checks, with the same
     * fallbacks, as onEndDatePicked, but ends in the platform time picker instead of the app's
     * own.
     */
    private void onEndDateDismissed(DialogInterface dialog) {
        if (!pickerCancelled) {
            int hour = 0;
            int minute = 0;
            int comparison = compareDates(startYear, startMonth, startDay, endYear, endMonth, endDay);
            if (comparison == 0 || comparison == -1) {
                int days = daysBetween(startDateQuery, endDateQuery);
                if (days < 0 || days > maxDays) {
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("fa")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "\u0641\u0627\u0635\u0644\u0647 \u0628\u06cc\u0646 \u062a\u0627\u0631\u06cc\u062e \u0634\u0631\u0648\u0639 \u0648 \u062a\u0627\u0631\u06cc\u062e \u067e\u0627\u06cc\u0627\u0646 \u062d\u062f\u0627\u06a9\u062b\u0631 " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)) + " \u0631\u0648\u0632 \u0645\u06cc \u062a\u0648\u0627\u0646\u062f \u0628\u0627\u0634\u062f .");
                    }
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("en")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "The interval between the start date and the end date " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)) + " can be just one day.");
                    }
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("ar")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "\u064a\u0645\u0643\u0646 \u0623\u0646 \u064a\u0635\u0644 \u0627\u0644\u0641\u0627\u0635\u0644 \u0627\u0644\u0632\u0645\u0646\u064a \u0628\u064a\u0646 \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0628\u062f\u0621 \u0648\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u0625\u0644\u0649 \u064a\u0648\u0645 " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)));
                    }
                    if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("zh")) {
                        ToastUtils.showToast(ReplayNeshanActivity.this, "\u5f00\u59cb\u65e5\u671f\u548c\u7ed3\u675f\u65e5\u671f\u4e4b\u95f4\u7684\u8ddd\u79bb\u6700\u5927 " + String.valueOf(maxDays) + " \u65e5\u5b50\u8fd8\u53ef\u4ee5\u3002");
                    }
                    endDateView.setText(getString(R.string.end_date));
                    pickerCancelled = false;
                    showEndDatePicker();
                    return;
                }

                if (endDateMillis <= todayMillis) {
                    if (endDateMillis >= selectedStartMillis) {
                        // Opens at 00:00 in 12-hour mode. EndTimeSetListener stores the choice,
                        // and EndTimeDismissListener validates it on dismiss, as after the app's own picker.
                        TimePickerDialog timeDialog = new TimePickerDialog(ReplayNeshanActivity.this, new EndTimeSetListener(ReplayNeshanActivity.this), hour, minute, false);
                        timeDialog.show();
                        pickerCancelled = false;
                        timeDialog.setOnDismissListener(new EndTimeDismissListener(ReplayNeshanActivity.this));
                    } else {
                        ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.least_select_start_date));
                        pickerCancelled = false;
                        endDateView.setText(getString(R.string.end_date));
                        showEndDatePicker();
                    }
                } else {
                    ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.maximum_today));
                    endDateView.setText(getString(R.string.end_date));
                    pickerCancelled = false;
                    showEndDatePicker();
                }
            } else {
                ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.end_date_must_after_start_date));
                endDateView.setText(getString(R.string.end_date));
                pickerCancelled = false;
                showEndDatePicker();
            }
        }
    }

    /**
     * Dismiss handler of the "fa" start date picker. A start day after today shows a toast,
     * reopens the start picker and clears startDateValue and startTimeValue, which keeps the end
     * picker and requestReplay blocked. Otherwise the start time picker opens.
     */
    private void onStartDatePicked(PersianCalendar date, DialogInterface dialog) {
        if (!pickerCancelled) {
            if (startDateMillis <= todayMillis) {
                // The time arrives in onTimeSet with pickingStart true, since showStartDatePicker
                // set it.
                TimePickerDialogView timePicker = TimePickerDialogView.newInstance(ReplayNeshanActivity.this, date.getTime().getHours(), date.getTime().getMinutes(), true);
                timePicker.show(getFragmentManager(), "TimepickerdialogStart");
                pickerCancelled = false;
            } else {
                ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.maximum_today));
                pickerCancelled = false;
                showStartDatePicker();
                startDateValue = "";
                startTimeValue = "";
                startDateView.setText(getString(R.string.start_date));
            }
        }
    }

    /**
     * Platform counterpart of onStartDatePicked. Its time picker opens at 00:00 in 12-hour mode
     * and reports through StartTimeSetListener, with no check on dismiss.
     */
    private void onStartDateDismissed(DialogInterface dialog) {
        if (!pickerCancelled) {
            if (startDateMillis <= todayMillis) {
                int hour = 0;
                int minute = 0;
                TimePickerDialog timeDialog = new TimePickerDialog(ReplayNeshanActivity.this, new StartTimeSetListener(ReplayNeshanActivity.this), hour, minute, false);
                timeDialog.show();
                pickerCancelled = false;
            } else {
                ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.maximum_today));
                pickerCancelled = false;
                showStartDatePicker();
                startDateValue = "";
                startTimeValue = "";
                startDateView.setText(getString(R.string.start_date));
            }
        }
    }

    /**
     * Treats a month as 31 days. The long literals keep the product from overflowing int: 3 months
     * gives 3 * 31 * 86,400,000 = 8,035,200,000 ms, past the int maximum.
     */
    private long monthsToMillis(int months) {
        return months * 31l * 24l * 60l * 60l * 1000l;
    }

    /**
     * Compares two Gregorian days and returns 1 when the start is later, -1 when it is earlier and
     * 0 when they are equal. It also stores both days, formatted back through DATE_PATTERN, in
     * startDateQuery and endDateQuery. For example, (2024, 7, 8) and (2024, 7, 10) store
     * "07.08.2024" and "07.10.2024" and return -1.
     */
    private int compareDates(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        Date startDate = null;
        Date endDate = null;

        try {
            // Parts are joined as month.day.year to match DATE_PATTERN.
            startDate = dateFormat.parse(startMonth + "." + startDay + "." + startYear);
            endDate = dateFormat.parse(endMonth + "." + endDay + "." + endYear);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Date startNormalized = startCal.getTime();

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        Date endNormalized = endCal.getTime();

        // Formatting zero-pads the parts, and these strings are what daysBetween later parses.
        String startText = dateFormat.format(startNormalized);
        String endText = dateFormat.format(endNormalized);
        startDateQuery = startText;
        endDateQuery = endText;

        try {
            startDate = dateFormat.parse(startText);
            endDate = dateFormat.parse(endText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The checks run in sequence and the last match wins; at most one of after, before and
        // equals can hold.
        int result = 0;
        if (startDate.after(endDate)) {
            result = 1;
        }
        if (startDate.before(endDate)) {
            result = -1;
        }
        if (startDate.equals(endDate)) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns true when Play services report SUCCESS; any other status shows the update dialog and
     * returns false.
     */
    private boolean ensurePlayServices() {
        int availability = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (availability != ConnectionResult.SUCCESS) {
            showPlayServicesDialog();
            return false;
        }
        return true;
    }

    /**
     * Only the confirm action has an effect; close, reject and show do nothing.
     */
    private void showPlayServicesDialog() {
        DialogUtils.showSimpleDialog(
                getSupportFragmentManager(),
                R.string.update_play_services_title,
                R.string.update_play_services_desc,
                R.string.ok,
                R.string.cancel,
                false,
                false,
                new DialogActionListener() {
                    @Override
                    public void onClosed() {
                    }

                    @Override
                    public void onRejected() {
                    }

                    @Override
                    public void onShown() {
                    }

                    // The store page opens when the user confirms. Without a store app, a toast
                    // is shown instead.
                    @Override
                    public void onConfirmed() {
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException ex) {
                            ToastUtils.showToast(ReplayNeshanActivity.this, R.string.no_market_installed, Toast.LENGTH_LONG);
                            ex.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Draws a fetched replay and starts playback. The list must hold at least two points, as
     * requestReplayData ensures, because the average speed divides by size - 1. The worker thread
     * only posts updateMap to the UI thread, where every map and view call happens.
     */
    private void drawRoute(List modelList, boolean reversed) {
        loaderRunnable = new Runnable() {
            @Override
            public void run() {
                postUpdate();
            }

            private void postUpdate() {
                // A run after updateMap has interrupted the thread posts nothing.
                if (loaderThread.isInterrupted()) {
                    return;
                }
                runOnUiThread(() -> updateMap(modelList));
            }

            private void updateMap(List list) {
                // Cleared so the check below takes this list's first point as the start.
                startLat = null;
                // The camera jumps without animation to the last point at zoom 15.
                double targetLat = ((ReplayModel) list.get(list.size() - 1)).getLatitude();
                double targetLng = ((ReplayModel) list.get(list.size() - 1)).getLongitude();
                LatLng target = new LatLng(targetLat, targetLng);
                mapView.moveCamera(target, 0f);
                mapView.setZoom(15.0f, 0.0f);

                float speedSum = 0f;

                if (startLat == null) {
                    startLat = ((ReplayModel) list.get(0)).getLatitude();
                    startLng = ((ReplayModel) list.get(0)).getLongitude();
                }

                // routePoints receives the start here and then every looped point, parked or not.
                routePoints.add(new LatLng(startLat, startLng));
                MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
                styleBuilder.setSize(20);
                // The start marker uses the start drawable at size 20, titled with the localized
                // start string.
                styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.start)));
                MarkerStyle markerStyle = styleBuilder.buildStyle();
                Marker marker = new Marker(new LatLng(Double.valueOf(startLat), Double.valueOf(startLng)), markerStyle);
                marker.setTitle(getString(R.string.start));
                mapView.addMarker(marker);

                // Walks the pairs (i, i + 1); the last point joins the trail after the loop. A gap
                // of more than two minutes between consecutive points turns the
                // earlier point into a park marker.
                for (int i = 0; i < list.size() - 1; i++) {
                    // Speeds of points 0 to size - 2 are summed as whole numbers. Speeds 10, 20
                    // and 30 give 30 / 2 = 15.00 as the average.
                    speedSum += ((ReplayModel) list.get(i)).getSpeed().intValue();
                    // Adds the leg to the next point. totalDistance is not reset here, only in
                    // loadReplayIfEmpty.
                    totalDistance = totalDistance + NetworkUtils.distanceBetween(((ReplayModel) list.get(i)).getLatitude(), ((ReplayModel) list.get(i)).getLongitude(), ((ReplayModel) list.get(i + 1)).getLatitude(), ((ReplayModel) list.get(i + 1)).getLongitude());
                    gapMinutes = NetworkUtils.timeBetween(((ReplayModel) list.get(i)).getEnglishDate(), ((ReplayModel) list.get(i + 1)).getEnglishDate());

                    if (gapMinutes > 2) {
                        addParkMarker((ReplayModel) list.get(i));
                    } else {
                        addRoutePoint((ReplayModel) list.get(i));
                    }
                    // Every looped point joins the trail, whether or not it became a park marker.
                    trailPoints.add(new LatLng(((ReplayModel) list.get(i)).getLatitude(), ((ReplayModel) list.get(i)).getLongitude()));
                }

                endLng = ((ReplayModel) list.get(list.size() - 1)).getLongitude();
                endLat = ((ReplayModel) list.get(list.size() - 1)).getLatitude();
                trailPoints.add(new LatLng(endLat, endLng));
                // Once models is non-empty, loadReplayIfEmpty drops this replay before the next
                // request.
                models = list;

                // Average of the summed speeds over size - 1 legs, shown with two decimals.
                float averageSpeed = speedSum / (list.size() - 1);
                speedView.setText(String.format(getString(R.string.average_speed), String.format("%.2f", averageSpeed)));
                distanceView.setText(String.format(getString(R.string.distanceskm), String.format("%.2f", totalDistance)));

                // The last point's id becomes the last known id sent with the next request.
                lastReplayId = String.valueOf(((ReplayModel) list.get(list.size() - 1)).getId());
                loadingLayout.setVisibility(View.GONE);
                finishedPanel.setVisibility(View.VISIBLE);
                loaderThread.interrupt();
                // The trail holds size points, and the progress bar maximum was set to size - 1
                // before drawing.
                startPlayback(trailPoints);

                // Any failure while dismissing is only logged.
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        loaderThread = new Thread(loaderRunnable);
        loaderThread.start();
    }

    /**
     * Runs the click animation on the close icon, then goes back.
     */
    private void onCloseClicked(View view) {
        ViewAnimationUtils.animateClick(closeIcon, this::onBackPressed);
    }

    private void onPlayClicked(View view) {
        togglePlayback();
    }

    /**
     * Handles three states. After a finish, a tap rewinds to index 0, restarts the player and clears
     * all markers. Otherwise it flips between running and paused and updates the button.
     */
    private void togglePlayback() {
        if (finished) {
            finished = false;
            paused = false;
            progressSeekBar.setEnabled(true);
            progressSeekBar.setFocusable(true);
            progressSeekBar.setProgress(0);
            playbackIndex = 0;
            playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_red));
            playButton.setText(getResources().getString(R.string.stop));
            // restart is paired with setting playbackIndex and the bar to 0, so ticks count from
            // the beginning.
            ReplayPlayer.getInstance(ReplayNeshanActivity.this).restart();
            mapView.clearMarkers();
            return;
        }

        if (!paused) {
            paused = true;
            playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn));
            playButton.setText(R.string.Continues);
            ReplayPlayer.getInstance(ReplayNeshanActivity.this).pause();
        } else {
            paused = false;
            // Resuming re-enables the position bar before sending resume to the player.
            progressSeekBar.setEnabled(true);
            progressSeekBar.setFocusable(true);
            playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_red));
            playButton.setText(getString(R.string.stop));
            ReplayPlayer.getInstance(ReplayNeshanActivity.this).resume();
        }
    }

    /**
     * Toggles satelliteMode, switches between map style 4 and style 1, and swaps the layer icon.
     */
    private void onLayerClicked(View view) {
        if (!satelliteMode) {
            satelliteMode = true;
            mapView.setMapStyle(4);
            layerButton.setImageResource(R.drawable.ic_layer_group_fill);
        } else {
            satelliteMode = false;
            mapView.setMapStyle(1);
            layerButton.setImageResource(R.drawable.ic_layer_group);
        }
    }

    /**
     * Current wall-clock time of day in milliseconds, cut to the minute by formatting to HH:mm and
     * parsing back. 09:05:42 gives 9 * 3,600,000 + 5 * 60,000 = 32,700,000. A parse failure
     * returns 0.
     */
    final long currentTimeOfDay() {
        Date now = new Date();
        DateFormat formatter = new SimpleDateFormat(TIME_PATTERN);
        Date timeOnly = null;
        try {
            timeOnly = formatter.parse(formatter.format(now));
            return timeOnly.getHours() * 60 * 60 * 1000 + timeOnly.getMinutes() * 60 * 1000;
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Hides the soft keyboard from the focused window, and only while the input method is
     * accepting text.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Handles a non-200 or unreadable response. It hides the header, layer and style controls, and
     * adds a finish marker at the end of an earlier drawn route when endLat is set. 404 and 400 go
     * to ResponseErrorHandler, other codes show a generic message, and the loading dialog is
     * dismissed. Any exception inside is only logged.
     */
    private void handleResponseError(Response response) {
        try {
            headerLayout.setVisibility(View.GONE);
            layerButton.setVisibility(View.GONE);
            styleButton.setVisibility(View.GONE);

            if (endLat != null) {
                MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
                styleBuilder.setSize(20);
                styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.finish)));
                MarkerStyle markerStyle = styleBuilder.buildStyle();
                Marker marker = new Marker(new LatLng(Double.valueOf(endLat), Double.valueOf(endLng)), markerStyle);
                marker.setTitle(getString(R.string.stop));
                mapView.addMarker(marker);
                routePoints.add(new LatLng(endLat, endLng));
            }

            if (response.code() == 404) {
                ResponseErrorHandler.handleError(response, this);
            } else if (response.code() == 400) {
                ResponseErrorHandler.handleError(response, this);
            } else {
                ToastUtils.showToast(ReplayNeshanActivity.this, ErrorMessages.describeError("", ReplayNeshanActivity.this));
            }
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the base context through LocaleHelper before anything else uses it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Called from onStart with the map view found in onCreate. It configures the map, chooses
     * style 1 without dark mode and 2 with it, and installs the style button that flips between
     * them.
     */
    public void onMapReady(MapView map) {
        mapView = map;
        setupMap();
        if (!AppSettings.isDarkMode(ReplayNeshanActivity.this)) {
            mapStyle = 1;
            styleButton.setImageResource(R.drawable.ic_moon);
            isLightStyle = true;
        } else {
            mapStyle = 2;
            styleButton.setImageResource(R.drawable.ic_sun);
            isLightStyle = false;
        }
        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLightStyle) {
                    isLightStyle = true;
                    mapStyle = 1;
                    styleButton.setImageResource(R.drawable.ic_moon);
                } else {
                    isLightStyle = false;
                    mapStyle = 2;
                    styleButton.setImageResource(R.drawable.ic_sun);
                }
                mapView.setMapStyle(mapStyle);
            }
        });

        // Stores the newest fix in lastLocation whenever it receives results.
        secondLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };
    }

    /**
     * Entry point of the fetch button. It requires both day values, then shows the loading dialog,
     * hooks its back and pause events and loads.
     */
    public void requestReplay() {
        if (TextUtils.isEmpty(startDateValue)) {
            ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.enter_start_date));
            return;
        }
        if (TextUtils.isEmpty(endDateValue)) {
            ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.enter_finishing_date));
            return;
        }

        // Must come before attachDialogListener, which hooks DialogUtils.lastDialog and so
        // relies on this being the most recent dialog.
        progressDialog = DialogUtils.showLoadingDialog(getSupportFragmentManager(), R.string.pls_wait);
        attachDialogListener();
        loadReplayIfEmpty();
    }

    /**
     * Hooks the most recent popup from DialogUtils. Pausing it dismisses the loading dialog, and a
     * cancellable back press also cancels the replay call once that call has been executed.
     */
    private void attachDialogListener() {
        PopupMessageDialog dialog = DialogUtils.lastDialog;
        if (dialog != null) {
            dialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onBackRequested(boolean cancelable) {
                    if (cancelable) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (replayCall.isExecuted()) {
                            replayCall.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the end date picker, which requires a start day and time. startDateValue is empty
     * until a start day is picked, and startTimeValue is emptied when a start day is rejected.
     */
    public void showEndDatePicker() {
        if (TextUtils.isEmpty(startDateValue) || TextUtils.isEmpty(startTimeValue)) {
            ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.specify_start_date_first));
            return;
        }

        // pickingStart false sends the shared onDateSet and onTimeSet callbacks to the end fields;
        // pickerCancelled is cleared for this new dialog.
        pickingStart = false;
        pickerCancelled = false;

        if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("fa")) {
            final PersianCalendar date = new PersianCalendar();
            // Opens on today's Persian date, with the start day as its lowest selectable date.
            DatePickerDialogView datePicker = DatePickerDialogView.newInstance(ReplayNeshanActivity.this, date.getPersianYear(), date.getPersianMonth(), date.getPersianDay());
            datePicker.setMinDate(new PersianCalendar(startDateMillis));
            datePicker.show(getFragmentManager(), "DatepickerdialogStart");
            datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Marks a cancel so the dismiss handler skips validation and nothing reopens.
                    pickerCancelled = true;
                }
            });
            // Validation runs on dismiss. date is the calendar created above and supplies the time
            // picker's initial hour and minute.
            datePicker.setOnDismissListener((dialog) -> onEndDatePicked(date, dialog));
        } else {
            final Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            DatePickerDialog endPicker = new DatePickerDialog(ReplayNeshanActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker months are 0-based, so July arrives as 6 and is stored as 7.
                    int selectedMonth = monthOfYear + 1;
                    DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                    endYear = year;
                    endMonth = selectedMonth;
                    endDay = dayOfMonth;

                    try {
                        Date selectedDate = dateFormat.parse(endMonth + "." + endDay + "." + endYear);
                        endDateMillis = selectedDate.getTime();
                        PersianDateTime persianDate = new PersianDateTime(endDateMillis);
                        // The Jalali year-month-day of the picked day, e.g. "1403-4-17". This is
                        // the value sent with the request.
                        endDateValue = String.valueOf(persianDate.getYear()) + "-" + String.valueOf(persianDate.getMonth()) + "-" + String.valueOf(persianDate.getDay() + 1);
                        // The label shows the unpadded Gregorian day, such as "2024-7-8"; the time
                        // is appended later.
                        String value = String.valueOf(year) + "-" + String.valueOf(selectedMonth) + "-" + String.valueOf(dayOfMonth);
                        endDateText = "";
                        endDateText = endDateText + value;
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    endDateView.setText(endDateText);
                }
            }, year, month, day);

            Calendar minCalendar = Calendar.getInstance();
            // The lower bound is now minus maxMonths 31-day months, the same as the start
            // picker's, not the start day; onEndDateDismissed rejects an end before the start.
            minCalendar.setTimeInMillis(System.currentTimeMillis() - monthsToMillis(maxMonths));
            endPicker.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
            endPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pickerCancelled = true;
                }
            });
            // Both date and time validation start from this dismiss handler.
            endPicker.setOnDismissListener((dialog) -> onEndDateDismissed(dialog));
            endPicker.show();
        }
    }

    /**
     * Opens the start date picker, Persian for "fa" and platform otherwise, with the lowest
     * selectable day maxMonths 31-day months back.
     */
    public void showStartDatePicker() {
        // pickingStart true routes the shared callbacks to the start fields.
        pickingStart = true;
        pickerCancelled = false;

        if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("fa")) {
            final PersianCalendar date = new PersianCalendar();
            DatePickerDialogView datePicker = DatePickerDialogView.newInstance(ReplayNeshanActivity.this, date.getPersianYear(), date.getPersianMonth(), date.getPersianDay());
            datePicker.setMinDate(new PersianCalendar(System.currentTimeMillis() - monthsToMillis(maxMonths)));
            datePicker.show(getFragmentManager(), "DatepickerdialogStart");
            datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pickerCancelled = true;
                }
            });
            datePicker.setOnDismissListener((dialog) -> onStartDatePicked(date, dialog));
        } else {
            final Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            DatePickerDialog startPicker = new DatePickerDialog(ReplayNeshanActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    int selectedMonth = monthOfYear + 1;
                    DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                    // Writes the start fields only while pickingStart is set.
                    if (pickingStart) {
                        startYear = year;
                        startMonth = selectedMonth;
                        startDay = dayOfMonth;

                        try {
                            dateFormat.parse(startMonth + "." + startDay + "." + startYear);
                            Date selectedDate = dateFormat.parse(startMonth + "." + startDay + "." + startYear);
                            startDateMillis = selectedDate.getTime();

                            PersianDateTime persianDate = new PersianDateTime(startDateMillis);
                            // Jalali y-m-d of the picked day, in the same form as endDateValue.
                            startDateValue = String.valueOf(persianDate.getYear()) + "-" + String.valueOf(persianDate.getMonth()) + "-" + String.valueOf(persianDate.getDay() + 1);
                            String value = String.valueOf(year) + "-" + String.valueOf(selectedMonth) + "-" + String.valueOf(dayOfMonth);
                            startDateText = "";
                            startDateText = startDateText + value;
                            startDateView.setText(startDateText);
                            // Stored alongside startDateMillis as the start day that the end day
                            // is checked against.
                            selectedStartMillis = selectedDate.getTime();
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, year, month, day);

            Calendar minCalendar = Calendar.getInstance();
            minCalendar.setTimeInMillis(System.currentTimeMillis() - monthsToMillis(maxMonths));
            startPicker.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
            startPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pickerCancelled = true;
                }
            });
            startPicker.setOnDismissListener((dialog) -> onStartDateDismissed(dialog));
            startPicker.show();
        }
    }

    /**
     * Releases the ReplayPlayer singleton after finishing, logging any error, then plays the
     * slide-out animation and requests a garbage collection.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            ReplayPlayer.getInstance(ReplayNeshanActivity.this).release();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
        System.gc();
    }

    /**
     * Requests data only when no replay has been drawn yet; a later tap first drops the drawn
     * replay: the player pauses, and the markers, trail, distance, controls and last id start
     * over, so the picked range is fetched afresh. Errors are only logged.
     */
    public void loadReplayIfEmpty() {
        try {
            // A non-empty models list means a replay is on screen; its state is torn down so the
            // new range starts from nothing.
            if (models.size() != 0) {
                ReplayPlayer.getInstance(ReplayNeshanActivity.this).pause();
                mapView.clearMarkers();
                models = new ArrayList();
                trailPoints.clear();
                totalDistance = 0.0;
                playbackIndex = 0;
                // resetPlayback restores the play button and clears the paused and finished flags.
                resetPlayback();
                lastReplayId = "0";
                endLat = null;
            }
            // Checked again after the reset, so a request is made on both paths.
            if (models.size() == 0) {
                requestReplayData();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the replay request only when the stored query days are within maxDays; otherwise it
     * closes the dialog and explains the limit.
     */
    private void requestReplayData() {
        if (daysBetween(startDateQuery, endDateQuery) <= maxDays) {
            // The from and to values join the Jalali day and the time, such as "1403-4-17
            // 14:30:00", and lastReplayId is sent as the last known id.
            replayCall = DeviceApiClient.getInstance().getReplay(Boolean.TRUE, device.getPkId(), startDateValue + " " + startTimeValue, endDateValue + " " + endTimeValue, lastReplayId);
            replayCall.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.code() == 200) {
                            List<ReplayModel> replayList;
                            Gson parser = new Gson();
                            // TypeToken captures List<ReplayModel>, so Gson builds ReplayModel
                            // elements rather than maps.
                            Type type = new TypeToken<List<ReplayModel>>() {
                            }.getType();
                            // The body is parsed twice into two separate lists: responseModels
                            // goes to ReplayPlayer, and replayList is drawn.
                            responseModels = parser.fromJson((String) response.body(), type);
                            replayList = parser.fromJson((String) response.body(), type);

                            // At least two points are needed for a path and for the average over
                            // size - 1; fewer show a toast and close the loading dialog.
                            if (replayList.size() >= 2) {
                                // One step per point after the first, so 10 points give a max of
                                // 9.
                                progressSeekBar.setMax(replayList.size() - 1);
                                drawRoute(replayList, false);
                                headerLayout.setVisibility(View.VISIBLE);
                                layerButton.setVisibility(View.VISIBLE);
                                styleButton.setVisibility(View.VISIBLE);
                                locationButton.setVisibility(View.VISIBLE);
                                zoomInButton.setVisibility(View.VISIBLE);
                                zoomOutButton.setVisibility(View.VISIBLE);
                                fabMenu.setVisibility(View.VISIBLE);
                            } else {
                                progressDialog.dismiss();
                                ToastUtils.showToast(ReplayNeshanActivity.this, getString(R.string.path_playback));
                            }
                        } else {
                            // Any other status, and any exception while handling a 200, goes to
                            // handleResponseError.
                            handleResponseError(response);
                        }
                    } catch (Exception ex) {
                        handleResponseError(response);
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            // When the span is too long, the dialog closes and a language-specific toast carrying
            // maxDays is shown.
            progressDialog.dismiss();
            if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("fa")) {
                ToastUtils.showToast(ReplayNeshanActivity.this, "\u0641\u0627\u0635\u0644\u0647 \u0628\u06cc\u0646 \u062a\u0627\u0631\u06cc\u062e \u0634\u0631\u0648\u0639 \u0648 \u062a\u0627\u0631\u06cc\u062e \u067e\u0627\u06cc\u0627\u0646 \u062d\u062f\u0627\u06a9\u062b\u0631 " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)) + " \u0631\u0648\u0632 \u0645\u06cc \u062a\u0648\u0627\u0646\u062f \u0628\u0627\u0634\u062f .");
            }
            if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("en")) {
                ToastUtils.showToast(ReplayNeshanActivity.this, "The interval between the start date and the end date " + String.valueOf(maxDays) + " can be just one day.");
            }
            if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("ar")) {
                ToastUtils.showToast(ReplayNeshanActivity.this, "\u064a\u0645\u0643\u0646 \u0623\u0646 \u064a\u0635\u0644 \u0627\u0644\u0641\u0627\u0635\u0644 \u0627\u0644\u0632\u0645\u0646\u064a \u0628\u064a\u0646 \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0628\u062f\u0621 \u0648\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u0625\u0644\u0649 \u064a\u0648\u0645 " + ResponseErrorHandler.toPersianDigits(String.valueOf(maxDays)));
            }
            if (AppSettings.getLanguage(ReplayNeshanActivity.this).equals("zh")) {
                ToastUtils.showToast(ReplayNeshanActivity.this, "\u5f00\u59cb\u65e5\u671f\u548c\u7ed3\u675f\u65e5\u671f\u4e4b\u95f4\u7684\u8ddd\u79bb\u6700\u5927 " + String.valueOf(maxDays) + " \u65e5\u5b50\u8fd8\u53ef\u4ee5\u3002");
            }
        }
    }

    /**
     * Removes the updates registered with locationCallback; the completion listener does nothing.
     */
    public void stopLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new OnCompleteListener() {
            public void onComplete(Task task) {
            }
        });
    }

    /**
     * Creates the fused location and settings clients, a callback that stores the newest fix, and
     * a high-accuracy request for updates every 1000 ms. It must run before startLocationUpdates,
     * and the onStart and onResume order ensures that.
     */
    private void setupLocationClient() {
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };

        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Checks the device's location settings against the request. On success it starts updates on
     * the current thread's looper; a resolvable failure shows the system dialog, and an unfixable
     * one shows a long toast.
     */
    private void startLocationUpdates() {
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse response) {
                        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        // Failures from the settings client carry an ApiException status code,
                        // which picks the branch; other codes are ignored.
                        int statusCode = ((ApiException) ex).getStatusCode();
                        switch (statusCode) {
                            // resolution required
                            case 6:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) ex;
                                    rae.startResolutionForResult(ReplayNeshanActivity.this, CHECK_SETTINGS_REQUEST);
                                } catch (IntentSender.SendIntentException sie) {
                                }
                                break;
                            // settings change unavailable
                            case 8502:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Toast.makeText(ReplayNeshanActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only records the fix; the other provider callbacks are empty.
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

    /**
     * Hides the keyboard and stops location updates when leaving the foreground; onResume starts
     * them again.
     */
    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    public void onStart() {
        // The map is configured before super.onStart, and the location client is built after it,
        // ready for onResume.
        onMapReady(mapView);
        super.onStart();
        setupLocationClient();
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    /**
     * Configures the map once a view exists. It turns the own-location layer on, turns the
     * built-in location button, rotation and zoom controls off, sets style 1, and puts the camera
     * on the device's stored coordinates at mapZoom. A NullPointerException rechecks Play
     * services; other failures are logged.
     */
    private void setupMap() {
        if (mapView != null) {
            try {
                mapView.setMyLocationEnabled(true);
                mapView.getSettings().setMyLocationButtonEnabled(false);
                mapView.getSettings().setMapRotationEnabled(false);
                mapView.getSettings().setZoomControlsEnabled(false);
                mapView.setMapStyle(1);
                // The device's latitude and longitude are strings, parsed to doubles here.
                LatLng deviceLocation = new LatLng(Double.parseDouble(device.getLat()), Double.parseDouble(device.getLng()));
                mapView.moveCamera(deviceLocation, 0f);
                mapView.setZoom(mapZoom, 0.0f);
                mapView.setOnMarkerClickListener(new MapView.OnMarkerClickListener() {
                    @Override
                    public void OnMarkerClicked(Marker marker) {
                    }
                });
                // hide the view with id 1 and keep it above the bottom margin
                zoomControlView = findViewById(1);
                if (zoomControlView != null) zoomControlView.setVisibility(View.GONE);
                if (zoomControlView != null && zoomControlView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) zoomControlView.getLayoutParams()).setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.margin_zoom));
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                ensurePlayServices();
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Callback of the app's Persian date picker. The Jalali day becomes the value sent to the
     * server: year 1403, month index 3 and day 17 give "1403-4-17". Its Gregorian conversion fills
     * the year, month and day fields used by compareDates and the day millis. pickingStart decides
     * which end is written.
     */
    @Override
    public void onDateSet(DatePickerDialogView view, int year, int monthOfYear, int dayOfMonth) {
        // Months arrive 0-based.
        int month = monthOfYear + 1;
        JalaliDate jalaliDate = new JalaliDate(year, month, dayOfMonth);
        GregorianDate gregorianDate = CalendarConverter.toGregorian(jalaliDate);
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

        if (pickingStart) {
            startDateValue = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth);
            startDateText = "";
            startDateText = startDateText + startDateValue;
            startDateView.setText(startDateText);
            try {
                // The converted day is parsed at local midnight through DATE_PATTERN.
                Date selectedDate = dateFormat.parse(gregorianDate.getMonth() + "." + gregorianDate.getDay() + "." + gregorianDate.getYear());
                startYear = gregorianDate.getYear();
                startMonth = gregorianDate.getMonth();
                startDay = gregorianDate.getDay();
                startDateMillis = selectedDate.getTime();
                selectedStartMillis = selectedDate.getTime();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        } else {
            endDateValue = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth);
            endDateText = "";
            endDateText = endDateText + endDateValue;
            try {
                Date selectedDate = dateFormat.parse(gregorianDate.getMonth() + "." + gregorianDate.getDay() + "." + gregorianDate.getYear());
                endYear = gregorianDate.getYear();
                endMonth = gregorianDate.getMonth();
                endDay = gregorianDate.getDay();
                endDateMillis = selectedDate.getTime();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            endDateView.setText(endDateText);
        }
    }

    /**
     * Callback of the app's time picker for both ends, chosen by pickingStart. Parts are not
     * zero-padded, so 9:05 becomes "9:5:00" and is appended to the label; the time of day in
     * milliseconds is 32,700,000 for 9:05.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        if (pickingStart) {
            startTimeValue = String.valueOf(hourOfDay) + ":" + String.valueOf(minute) + ":00";
            startDateText = startDateText + "-" + startTimeValue;
            startDateView.setText(startDateText);
            startTimeOfDay = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
        } else {
            endTimeValue = String.valueOf(hourOfDay) + ":" + String.valueOf(minute) + ":00";
            endDateText = endDateText + "-" + endTimeValue;
            endDateView.setText(endDateText);
            endTimeOfDay = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
        }
    }

    @Override
    public void onCameraIdle() {
    }

    /**
     * Adds the model's coordinates to routePoints.
     */
    protected void addRoutePoint(ReplayModel model) {
        routePoints.add(new LatLng(Double.valueOf(model.getLatitude()), Double.valueOf(model.getLongitude())));
    }

    /**
     * Park marker for a point followed by a gap of more than two minutes. The point is also added to
     * the route and to replayModels.
     */
    private void addParkMarker(ReplayModel model) {
        MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
        styleBuilder.setSize(20);
        styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.park)));
        MarkerStyle markerStyle = styleBuilder.buildStyle();
        Marker marker = new Marker(new LatLng(Double.valueOf(model.getLatitude()), Double.valueOf(model.getLongitude())), markerStyle);
        marker.setTitle(getString(R.string.stop));
        // Languages other than fa and ar show the English date in the description; fa and ar show
        // the Persian date.
        if (!AppSettings.getLanguage(ReplayNeshanActivity.this).equals("fa") && !AppSettings.getLanguage(ReplayNeshanActivity.this).equals("ar")) {
            marker.setDescription(model.getEnglishDate());
        } else {
            marker.setDescription(model.getPersianDate());
        }
        mapView.addMarker(marker);
        addRoutePoint(model);
        replayModels.add(model);
    }

    /**
     * Whole days from startDate to endDate, both MM.dd.yyyy, by integer division of the
     * millisecond difference by 86,400,000. "07.08.2024" to "07.10.2024" gives 2. An end earlier
     * than the start gives a negative value, and any parse failure returns -1.
     */
    private int daysBetween(String startDate, String endDate) {
        int result = 0;
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        try {
            Date first = format.parse(startDate);
            Date second = format.parse(endDate);
            long diff = second.getTime() - first.getTime();
            long diffDays = diff / (24 * 60 * 60 * 1000);
            result = (int) diffDays;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Gregorian parts of the picked start and end days, the inputs of compareDates.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    /**
     * True while the start picker is in use; the shared date and time callbacks read it to decide
     * which fields to write.
     */
    private boolean pickingStart;
    /**
     * Set by a picker's cancel listener; the dismiss handlers skip all checks while it is true.
     */
    boolean pickerCancelled = false;
    /**
     * Times sent with the request as H:m:00. They stay "00:00:00" when no time is picked, and the
     * start value is emptied when a start day is rejected.
     */
    String startTimeValue = "00:00:00";
    String endTimeValue = "00:00:00";

    /**
     * routePoints collects drawn points and replayModels collects parked ones. models holds the
     * drawn replay and shows that one is on screen, responseModels is the parsed response given to
     * the player, and trailPoints is the path the player animates.
     */
    private List routePoints = new ArrayList();
    private List replayModels = new ArrayList();
    private List models = new ArrayList();
    private List responseModels = new ArrayList();
    private List trailPoints = new ArrayList();

    /**
     * Registers the tick and finish callbacks on the ReplayPlayer singleton. It then starts the
     * player with the trail, the parsed response models, the marker bitmap and routeColor; without
     * a map view nothing happens.
     */
    private void startPlayback(List list) {
        if (mapView != null) {
            ReplayPlayer.getInstance(ReplayNeshanActivity.this)
                    .setPlaybackListener(new ReplayPlayer.PlaybackListener() {
                        @Override
                        public void onFinished() {
                            onReplayFinished();
                        }

                        @Override
                        public void onTick() {
                            // Each tick moves the position bar one step, matching its max of point
                            // count minus one.
                            playbackIndex++;
                            progressSeekBar.setProgress(playbackIndex);
                        }
                    });
            ReplayPlayer.getInstance(ReplayNeshanActivity.this)
                    .startReplay(mapView, list, responseModels, markerBitmap, routeColor);
        }
    }

    /**
     * Marks the player and the screen as finished. The play button becomes a replay button on the
     * UI thread, and the next tap or a drag rewinds.
     */
    private void onReplayFinished() {
        ReplayPlayer.getInstance(ReplayNeshanActivity.this).markFinished();
        paused = false;
        finished = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn));
                playButton.setText(getString(R.string.replay));
            }
        });
    }

    /**
     * Puts the controls back in the playing state without any call to ReplayPlayer.
     */
    private void resetPlayback() {
        finished = false;
        paused = false;
        progressSeekBar.setEnabled(true);
        progressSeekBar.setFocusable(true);
        playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_red));
        playButton.setText(getString(R.string.stop));
    }
}
