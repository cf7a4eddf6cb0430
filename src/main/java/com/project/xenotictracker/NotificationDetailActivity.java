/*
 * Displays one alarm's title, date, message and map location. onCreate inflates the layout,
 * requests the map asynchronously and resets the saved pending-alarm values. All data work waits
 * for onMapReady, because showAlarmLocation draws on the map field. onMapReady reads the launch
 * extras and calls fetchAlarm with an id, which downloads the alarm JSON, fills alarm, deviceId
 * and alarmMode, and then calls bindAlarmDetails. The same launch flag also decides how back
 * navigation behaves.
 */
package com.project.xenotictracker;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.BaseActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import api.ApiClient;

import java.util.Date;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

/**
 * Shows one alarm with its location on a map. Loading starts only once onMapReady receives the map, and
 * both launch paths fetch the alarm from the server.
 */
public class NotificationDetailActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Stays 0 until it is set from the intent or from the fetched alarm. bindAlarmDetails uses it
     * to look up the device.
     */
    private Integer deviceId = 0;
    private Alarm alarm;
    private TextView dateView;
    /**
     * In bindAlarmDetails, the language branches replace this value and the speed line is then
     * appended to it with +=.
     */
    private String message = "";
    private TextView titleView;
    private TextView blogView;
    private TextView warnView;
    private ImageView toolbarRightIcon;
    private TextView closeIcon;
    private TextView toolbarTitle;
    private DialogFragment loadingDialog;
    private String alarmMode;
    /**
     * Read by onBackPressed. It stays false until onMapReady reads the launch extra.
     */
    private boolean fromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation, paired with the exit animation set in finish.
        overridePendingTransition(R.anim.slide_in_from_bottom,  R.anim.fade_out);
        getTheme().applyStyle( R.style.OptOutEdgeToEdgeEnforcement, false);
        setContentView(R.layout.activity_notification_detail);
        toolbarRightIcon = findViewById(R.id.toolbar_main_right_icon);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMap)).getMapAsync(this);

        titleView = findViewById(R.id.title);
        dateView = findViewById(R.id.date);
        toolbarTitle = findViewById(R.id.toolbar_main_title);
        closeIcon = findViewById(R.id.toolbar_main_close_icon);
        blogView = findViewById(R.id.blog);
        warnView = findViewById(R.id.txtWarn);
        toolbarRightIcon.setVisibility(View.GONE);
        toolbarTitle.setText(R.string.message_details);
        // These three values are written on every creation, before any alarm data has loaded.
        AppSettings.setDetailScreenShown(this, true);
        AppSettings.setPendingAlarm(this, false);
        AppSettings.setAlarmId(this, "");

    }

    /**
     * Needs alarm and alarmMode set. The message is rebuilt only when the alarm has a longitude
     * and the language is fa, en, ar or zh; otherwise message keeps its previous value, at first
     * empty.
     */
    private void bindAlarmDetails() {


        // Looks up the device by deviceId, so deviceId must already be set. The device name is
        // passed to showAlarmLocation and inserted into the message.
        DeviceInformation deviceInformation = DeviceInformation.getDeviceWithId(this, deviceId);
        if (!TextUtils.isEmpty(alarm.getLongitude())) {
            showAlarmLocation(deviceInformation.getDeviceName());
            if (AppSettings.getLanguage(this).equals("fa")) {
                message = "شما یک اخطار " + alarmMode + " برای دستگاه " + deviceInformation.getDeviceName() + " در نقطه ی مشخص شده در نقشه ی پایین صفحه دریافت کرده اید ";
            }
            if (AppSettings.getLanguage(this).equals("en")) {
                message = "You have received a warning " + alarmMode + " for device " + deviceInformation.getDeviceName() + " at the point indicated in the map at the bottom of the page ";
            }
            if (AppSettings.getLanguage(this).equals("ar")) {
                message = "لقد تلقيت تحذيرًا " + alarmMode + " للجهاز " + deviceInformation.getDeviceName() + " عند النقطة المحددة على الخريطة أسفل الصفحة ";
            }
            if (AppSettings.getLanguage(this).equals("zh")) {
                message = " 您已收到警告 " + alarmMode + " 对于设备 " + deviceInformation.getDeviceName() + " 位于页面底部地图所示位置 ";
            }
        }

        titleView.setText(alarmMode);
        // If the date fails to parse, dateView keeps its previous text and the exception is only
        // printed.
        try {
            Date d = NetworkUtils.parseDate(alarm.getCreatedAt());
            dateView.setText(NetworkUtils.formatDate(d.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Speed must be an integer string. For example, "45" appends a new line with the speed
        // label, 45 and the unit, while "0" or an empty value appends nothing.
        if (!TextUtils.isEmpty(alarm.getSpeed()) && Integer.valueOf(alarm.getSpeed()) != 0) {
            message += "\n" + getString(R.string.your_speed_moment) + alarm.getSpeed() + getString(R.string.km_h);
        }

        blogView.setText(message);
        // Tapping the toolbar close icon calls finish, which also plays the exit animation.
        closeIcon.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Shows a loading dialog and requests the alarm by id. On a response, it replaces alarm,
     * deviceId and alarmMode with the server's values and binds them. On failure it only dismisses
     * the dialog, so the fields stay unbound.
     */
    private void fetchAlarm(String alarmId) {
        loadingDialog = DialogUtils.showLoadingDialog(getSupportFragmentManager(), R.string.loading);
        ApiClient.getInstance().getAlarmDetail(alarmId).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    loadingDialog.dismiss();
                    Gson jsonParser = new Gson();
                    // The body is cast to String and parsed as Alarm JSON. Any exception here or
                    // inside bindAlarmDetails is caught and printed, which can leave the screen
                    // partly filled.
                    alarm = jsonParser.fromJson((String) response.body(), Alarm.class);
                    deviceId = alarm.getDeviceId();
                    alarmMode=alarm.getAlarmMode(NotificationDetailActivity.this);
                    bindAlarmDetails();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Both coordinates are parsed from strings. The pair 0.0, 0.0 counts as having no location and
     * shows the warning view instead. Any other pair gets a marker with the start icon, and the
     * camera animates to it at zoom 14. Needs map, which is set in onMapReady.
     */
    private void showAlarmLocation(String deviceName) {
        double latitude = Double.parseDouble(alarm.getLatitude());
        double longitude = Double.parseDouble(alarm.getLongitude());
        if (latitude == 0.0 && longitude == 0.0) {
            warnView.setVisibility(View.VISIBLE);
        } else {
            warnView.setVisibility(View.GONE);
            LatLng latLng = new LatLng(latitude, longitude);
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.start))
                    .title(getString(R.string.start)));
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 14.0F);
            map.animateCamera(cu);
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Assigned in onMapReady and null before then.
     */
    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (getIntent() != null) {
            // "isFromNotification" selects the path. List launches also carry "item", "idDevice"
            // and "idAlarm", while notification launches carry "id".
            fromNotification = getIntent().getBooleanExtra("isFromNotification", false);
            if (!fromNotification) {
                // The serialized alarm, its mode and the intent's device id are set first. They
                // are overwritten by the fetched values if the request succeeds and parses.
                alarm = (Alarm)getIntent().getSerializableExtra("item");
                alarmMode=alarm.getAlarmMode(this);

                deviceId = getIntent().getIntExtra("idDevice", 0);
                fetchAlarm(getIntent().getStringExtra("idAlarm"));
            } else
                fetchAlarm(getIntent().getStringExtra("id")); //get alarm push notification
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish so the exit animation mirrors the entry animation from
        // onCreate.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // When opened from a notification, back starts MainActivity in a new, cleared task and
        // closes this screen. Otherwise the default back handling applies.
        if (!fromNotification) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }
}
