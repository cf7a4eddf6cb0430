/*
 * Shows one alarm in detail on a Neshan map. onCreate sets up the views, clears the stored
 * pending-alarm state in AppSettings and requests the alarm by id. The response callback parses
 * the reply with Gson, looks up the alarm's device locally and passes it to bindAlarmDetails.
 * bindAlarmDetails fills the title, date and message and places a marker through
 * showAlarmLocation. Any failure in that chain is caught in the callback, and when opened from a
 * push, back rebuilds the app from MainActivity.
 */
package com.project.xenotictracker;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.google.gson.Gson;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.BaseActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;

import java.util.Date;

import api.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppSettings;
import util.NetworkUtils;

/**
 * Neshan-map twin of NotificationDetailActivity: fetches one alarm ("id" from a push, else "idAlarm") and shows
 * its label, date, message and speed, with a marker at its position.
 */
public class NotificationDetailNeshanActivity extends BaseActivity {
    private Alarm alarm;
    private TextView titleView, dateView, blogView, warnView;
    private MapView map;
    private DialogFragment loadingDialog;
    private boolean fromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the exit animation in finish so entry and exit mirror each other.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
        // Applied before setContentView so the style affects the inflated layout.
        getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        setContentView(R.layout.activity_notification_detail_neshan);
        map = findViewById(R.id.map);
        titleView = findViewById(R.id.title);
        dateView = findViewById(R.id.date);
        blogView = findViewById(R.id.blog);
        warnView = findViewById(R.id.txtWarn);
        findViewById(R.id.toolbar_main_right_icon).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.toolbar_main_title)).setText(R.string.message_details);
        findViewById(R.id.toolbar_main_close_icon).setOnClickListener(v -> finish());
        // Marks the detail screen as shown and clears the stored pending alarm and its id.
        AppSettings.setDetailScreenShown(this, true);
        AppSettings.setPendingAlarm(this, false);
        AppSettings.setAlarmId(this, "");
        // A push supplies the id under "id"; in-app opens use "idAlarm".
        fromNotification = getIntent().getBooleanExtra("isFromNotification", false);
        fetchAlarm(getIntent().getStringExtra(fromNotification ? "id" : "idAlarm"));
    }

    private void fetchAlarm(String alarmId) {
        // Kept in a field so either callback can dismiss it.
        loadingDialog = DialogUtils.showLoadingDialog(getSupportFragmentManager(), R.string.loading);
        ApiClient.getInstance().getAlarmDetail(alarmId).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // On failure the dialog is closed and the screen is left unfilled; an error while
                // dismissing is only logged.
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
                    // The body is a raw JSON string; a null body, bad JSON or an unknown device
                    // throws here or in binding and is caught below, leaving the fields blank.
                    alarm = new Gson().fromJson((String) response.body(), Alarm.class);
                    // The device name comes from local storage by the alarm's device id, not from
                    // the reply.
                    bindAlarmDetails(DeviceInformation.getDeviceWithId(NotificationDetailNeshanActivity.this, alarm.getDeviceId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindAlarmDetails(DeviceInformation device) {
        // The message stays empty when the alarm has no longitude or the language is not one of
        // the four below.
        String mode = alarm.getAlarmMode(this), name = device.getDeviceName(), message = "";
        if (!TextUtils.isEmpty(alarm.getLongitude())) {
            // Only the longitude is checked; a blank or bad latitude makes parseDouble throw,
            // which ends binding and is caught in onResponse.
            showAlarmLocation(Double.parseDouble(alarm.getLatitude()), Double.parseDouble(alarm.getLongitude()));
            switch (AppSettings.getLanguage(this)) {
                case "fa":
                    message = "شما یک اخطار " + mode + " برای دستگاه " + name + " در نقطه ی مشخص شده در نقشه ی پایین صفحه دریافت کرده اید ";
                    break;
                case "en":
                    message = "You have received a warning " + mode + " for device " + name + " at the point indicated in the map at the bottom of the page ";
                    break;
                case "ar":
                    message = "لقد تلقيت تحذيرًا " + mode + " للجهاز " + name + " عند النقطة المحددة على الخريطة أسفل الصفحة ";
                    break;
                case "zh":
                    message = " 您已收到警告 " + mode + " 对于设备 " + name + " 位于页面底部地图所示位置 ";
                    break;
            }
        }
        titleView.setText(mode);
        // parseDate can return null, leaving the date field blank.
        Date date = NetworkUtils.parseDate(alarm.getCreatedAt());
        if (date != null) dateView.setText(NetworkUtils.formatDate(date.getTime()));
        // A speed of "45" appends a line with the speed label, 45 and the km/h unit; "0" adds
        // nothing, and non-numeric text throws NumberFormatException, caught in onResponse before
        // the message is shown.
        if (!TextUtils.isEmpty(alarm.getSpeed()) && Integer.valueOf(alarm.getSpeed()) != 0) {
            message += "\n" + getString(R.string.your_speed_moment) + alarm.getSpeed() + getString(R.string.km_h);
        }
        blogView.setText(message);
    }

    /** 0,0 is no fix: the warning shows and the map stays. */
    private void showAlarmLocation(double latitude, double longitude) {
        // Only an exact 0,0 counts as no fix.
        warnView.setVisibility(latitude == 0.0 && longitude == 0.0 ? View.VISIBLE : View.GONE);
        if (latitude == 0.0 && longitude == 0.0) return;
        MarkerStyleBuilder style = new MarkerStyleBuilder();
        style.setSize(20);
        style.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.start)));
        Marker marker = new Marker(new LatLng(latitude, longitude), style.buildStyle());
        marker.setTitle(getString(R.string.start));
        map.addMarker(marker);
        // A duration of 0 moves and zooms at once, centring the marker at zoom 14.
        map.moveCamera(new LatLng(latitude, longitude), 0f);
        map.setZoom(14f, 0f);
    }

    @Override
    public void finish() {
        // Every close, including the toolbar icon, plays the reverse of the entry animation.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // after a push, back opens MainActivity as the root of a new task
        if (!fromNotification) {
            super.onBackPressed();
        } else {
            // CLEAR_TASK with NEW_TASK discards the existing task, so MainActivity becomes its
            // only activity.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }
}
