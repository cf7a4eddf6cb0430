/*
 * Drives the control screen of one device end to end under Robolectric against the test backend.
 * Before each test, openControlScreen signs in, registers a fresh device with a position fix and
 * credit, builds MainActivity and posts a "control" DeviceEvent so the control fragment opens. The
 * helpers pick a feature in the first spinner and a mode in the second, fill edit fields and tap
 * send. They then take the newest MessageDialog's description as the server's reply. Idling the
 * main looper after each UI action lets posted work and dialog transactions run before the next
 * check. DialogUtils.lastDialog is compared across taps to tell whether a new wait dialog opened.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.MessageDialog;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.project.xenotictracker.widget.dialog.RemoteControlDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import event.DeviceEvent;
import com.project.xenotictracker.R;
import testsupport.Backend;
import util.AppSettings;

/** The control screen of a connected, paid-up device (J26-J40), opened as the device row's "control" child opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlFragmentTest {

    /**
     * Set fresh before every test by openControlScreen; screen is the control fragment's root
     * view, which every helper searches for ids.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DeviceInformation device;
    private View screen;

    @Before
    public void openControlScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend.signIn(context);
        // nanoTime gives each run an IMEI the backend has not seen; the last setup step asserts
        // that exact string in the imei field.
        String imei = String.valueOf(System.nanoTime());
        ApiClient.getInstance().addDevice(AppSettings.getUserId(context), "Car", "car", imei, "09121234567", "ff2196f3", "", "", "", "").execute();
        // The position fix and the credit make the device the connected, paid-up kind that the
        // control screen is for.
        Backend.call("/test/fix", "imei", imei, "latitude", "35.7", "longitude", "51.4");
        Backend.call("/test/credit", "imei", imei, "until", "2030-01-01");
        // setup() takes the activity through create, start and resume, so it begins loading the
        // device list.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The device list fills in asynchronously from the server, so this polls until it is
        // non-empty before get(0).
        Backend.waitFor(() -> !DeviceInformation.getAll(activity).isEmpty());
        device = DeviceInformation.getAll(activity).get(0);
        // This is the same event that a device row's "control" child posts; the fragment it leads
        // to is then looked up under the control_fragment tag.
        EventBus.getDefault().post(new DeviceEvent(device, "control"));
        // Both checks are needed: the fragment is added by a transaction after the event, and its
        // view exists only once that transaction has run.
        Backend.waitFor(() -> control() != null && control().getView() != null);
        screen = control().getView();
        assertEquals(imei, text(R.id.imei));
    }

    private Fragment control() {
        // Returns null until the fragment has been added, which the wait in setup relies on.
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.control_fragment));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void idle() {
        // idleFor moves the paused main looper's clock on by 500 ms and runs everything due in
        // that time, such as spinner selection callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Picks the feature in the screen's spinner by its text. */
    private void feature(int item) {
        Spinner spinner = screen.findViewById(R.id.spinnerType);
        // Each item is matched against the localized string. If nothing matches, the selection
        // stays unchanged and later finds or asserts fail.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(activity.getString(item))) spinner.setSelection(i);
        idle();
    }

    /** Picks the send mode (or time zone) by position; 0 is the prompt. */
    private void mode(int position) {
        Spinner spinner = screen.findViewById(R.id.spinnerType2);
        // A feature whose layout keeps the mode spinner hidden fails here rather than silently
        // ignoring the selection.
        assertTrue(spinner.isShown());
        spinner.setSelection(position);
        idle();
    }

    private void click(int id) {
        // isShown requires the view and all its ancestors to be visible, so tapping a control that
        // the chosen feature hides fails the test.
        assertTrue(screen.findViewById(id).isShown());
        screen.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String value) {
        EditText field = screen.findViewById(id);
        assertTrue(field.isShown());
        // There is no idle here, because the fields are only read when send is tapped.
        field.setText(value);
    }

    private List<String> messages() {
        // Only dialogs whose view has been created are counted, so one that is still pending is
        // not read early.
        List<String> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.getView() != null)
                shown.add(((TextView) f.getView().findViewById(R.id.description)).getText().toString());
        return shown;
    }

    /** Runs the action and returns the message dialog it leads to (the server's reply). */
    private String reply(Runnable action) {
        // Counting first makes the wait end on a dialog opened by this action, not on one left
        // over from an earlier step.
        int before = messages().size();
        action.run();
        Backend.waitFor(() -> messages().size() > before);
        return messages().get(messages().size() - 1);
    }

    private String send() {
        return reply(() -> click(R.id.send));
    }

    /** Taps send twice before the reply: the second tap finds the gate closed, no second request or wait dialog. */
    private String sendTwice() {
        return reply(() -> {
            screen.findViewById(R.id.send).performClick();
            // The first tap opens a wait dialog that is recorded in lastDialog. If the second tap
            // opened another, the assertSame would fail; reply still waits for exactly one new
            // message.
            PopupMessageDialog wait = DialogUtils.lastDialog;
            screen.findViewById(R.id.send).performClick();
            assertSame(wait, DialogUtils.lastDialog);
        });
    }

    /** Taps a pad button and presses back on its wait dialog, then taps another: its reply is still shown. */
    private String afterBack(View pad, int cancelled, int next) {
        pad.findViewById(cancelled).performClick();
        PopupMessageDialog wait = DialogUtils.lastDialog;
        // Runs the pending dialog transaction so that getDialog() is non-null before back is
        // pressed on it.
        activity.getSupportFragmentManager().executePendingTransactions();
        wait.getDialog().onBackPressed();
        // The next button is tapped repeatedly until a wait dialog other than the cancelled one
        // appears, which shows the pad accepts taps again after back.
        return reply(() -> Backend.waitFor(() -> {
            pad.findViewById(next).performClick();
            return DialogUtils.lastDialog != wait;
        }));
    }

    /** Sends and expects a local refusal: that toast, and no request. */
    private void refused(int toast) {
        int before = messages().size();
        click(R.id.send);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        // An unchanged message count shows that no reply dialog, and so no server answer, followed
        // the refused tap.
        assertEquals(before, messages().size());
    }

    @Test
    public void sosNumbersAreSavedDeletedAndChecked() {
        assertEquals(activity.getString(R.string.name_divise) + " Car", text(R.id.name));
        feature(R.string.emergency_numbers);
        refused(R.string.at_least_one_number_must_be_entered);
        type(R.id.edit1, "09121111111");
        type(R.id.edit3, "09123333333");
        // edit2 was left empty, so slot 2 comes back as "-".
        assertEquals("sosNumber: 1: 09121111111, 2: -, 3: 09123333333", send());
        click(R.id.radioDisable);
        click(R.id.parentRadio1);
        // After radioDisable and parentRadio1, the reply shows slot 1 cleared and slot 3 kept.
        assertEquals("sosNumber: 1: -, 2: -, 3: 09123333333", send());
        click(R.id.radioCheck);
        // radioCheck returns the stored list, which is unchanged by the check itself.
        assertEquals("sosNumber: 1: -, 2: -, 3: 09123333333", send());
    }

    @Test
    public void alarmSettingsAreSentWithTheirModeAndRangesAreChecked() {
        feature(R.string.unauthorized_speed_warning);
        type(R.id.edit1, "700");
        type(R.id.edit2, "120");
        // Position 2 is sent as mode=1 because position 0 is the prompt: 2 − 1 = 1. Position 3
        // gives mode=2 and position 1 gives mode=0 below.
        mode(2);
        // A time of 700 is above the 600-second limit, so the send is refused locally; 30 then
        // passes.
        refused(R.string.warning_time_should_between_5_and_600_seconds);
        type(R.id.edit1, "30");
        assertEquals("overSpeedAlarm: active=true, speed=120, time=30, mode=1", sendTwice());
        click(R.id.radioCheck);
        assertEquals("overSpeedAlarm: active=true, speed=120, time=30, mode=1", send());

        feature(R.string.vibration_warning);
        mode(3);
        assertEquals("vibrationAlarm: active=true, mode=2", send());

        feature(R.string.movement_alert);
        type(R.id.edit1, "99");
        mode(1);
        // 99 falls below the 100–1000 range, so it is refused; 500 lies inside it.
        refused(R.string.number_entered_not_between_100_1000);
        type(R.id.edit1, "500");
        assertEquals("movingAlarm: active=true, mode=0, radius=500", sendTwice());

        feature(R.string.power_cut_warning);
        type(R.id.edit1, "10");
        type(R.id.edit2, "100");
        mode(1);
        assertEquals("powerOffAlarm: active=true, mode=0, time1=10, time2=100", sendTwice());

        feature(R.string.low_battery_alert);
        mode(2);
        assertEquals("lowBatteryAlarm: active=true, mode=1", send());
        click(R.id.radioDisable);
        // Disabling sends only active=false, without speed, time or mode.
        assertEquals("lowBatteryAlarm: active=false", send());
    }

    @Test
    public void vehiclePowerIsCutOnlyWithTheAccountPassword() {
        feature(R.string.disconnect_reconnect_vehicle_power);
        click(R.id.radioDisable);
        type(R.id.edit1, "wrong");
        // A wrong password reaches the server and comes back as its error text. The correct one,
        // below, cuts the power.
        assertEquals("Wrong password", send());
        type(R.id.edit1, "secret1");
        assertEquals("remoteControl: power cut", send());
        click(R.id.radioCheck);
        assertEquals("remoteControl: power cut", send());
        // Restoring power also takes the password; radioEnable switches the request from cut to
        // restore.
        click(R.id.radioEnable);
        type(R.id.edit1, "secret1");
        assertEquals("remoteControl: power restored", send());
    }

    @Test
    public void timeZoneAndCustomCommandReachTheDeviceAndARefusalIsShown() {
        feature(R.string.change_device_time_zone);
        // The time-zone spinner is still on its prompt, so nothing is sent.
        refused(R.string.please_specify_range);
        mode(1);
        assertEquals("changeGmt: E 4:30", send());
        click(R.id.radioCheck);
        assertEquals("changeGmt: E 4:30", send());

        feature(R.string.custom_commands);
        type(R.id.edit1, "WHERE#");
        assertEquals("manualCommand: WHERE#", sendTwice());
        // Replacing the stored token makes the server reject the next request. The rejection shows
        // up as the invalid_user toast, which is polled because it arrives asynchronously.
        AppSettings.setToken(activity, "expired");
        type(R.id.edit1, "WHERE#");
        click(R.id.send);
        Backend.waitFor(() -> activity.getString(R.string.invalid_user).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void carRemoteAccAndDoorCommandsReachTheDevice() {
        feature(R.string.alarm_interface);
        // Enabling the alarm interface first answers with the purchased-device message.
        assertEquals(activity.getString(R.string.use_feature_purchased_device), reply(() -> click(R.id.radioEnable)));
        mode(2);
        assertEquals("x3Control: CAR,ON,1#", send());
        // radio_x3 brings up the button pad whose taps send the X3 commands.
        click(R.id.radio_x3);
        assertEquals("x3Control: ARMCAR#", reply(() -> click(R.id.btn_top)));
        assertEquals("x3Control: DISARMCAR#", afterBack(screen, R.id.btn_top, R.id.btn_left));
        assertEquals("x3Control: TRUNKCAR#", reply(() -> {
            long now = SystemClock.uptimeMillis();
            // Only ACTION_DOWN is sent with no ACTION_UP. Idling four seconds lets the centre
            // button's long-press timing fire, which sends TRUNKCAR#.
            screen.findViewById(R.id.btn_center).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }));

        feature(R.string.acc_warning);
        type(R.id.edit4, "70");
        mode(1);
        // 70 is over the 60 limit, so it is refused; 30 then goes through as the fourth field of
        // ACCALM.
        refused(R.string.time_should_not_more_60_less_than_1);
        type(R.id.edit4, "30");
        assertEquals("accAlarm: ACCALM,ON,0,30#", send());
        click(R.id.radioCheck);
        assertEquals("accAlarm: ACCALM,ON,0,30#", send());

        feature(R.string.door_open_alert);
        mode(3);
        assertEquals("doorAlarm: DOORALM,ON,2#", send());

        // J40: the device row's remote icon opens the remote dialog; its pad reaches the same X3 endpoint.
        DialogFragment remote = DialogUtils.showDeviceDialog(activity.getSupportFragmentManager(), activity, device);
        // Lets the dialog transaction run so that remote.getView() exists before its buttons are
        // tapped.
        idle();
        assertEquals("x3Control: SEARCHCAR#", reply(() -> remote.getView().findViewById(R.id.btn_right).performClick()));
        assertEquals("x3Control: DISARMCAR#", afterBack(remote.getView(), R.id.btn_top, R.id.btn_left));

        controller.recreate(); // rotated: the remote comes back for the same device
        // recreate destroys and rebuilds the activity, so the old reference no longer has the live
        // fragment manager.
        activity = controller.get();
        // The dialog is found again by its type in the rebuilt fragment manager; its pad must
        // still send for the same device.
        Fragment restored = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RemoteControlDialog).findFirst().get();
        assertEquals("x3Control: SEARCHCAR#", reply(() -> restored.getView().findViewById(R.id.btn_right).performClick()));
    }
}
