/*
 * Robolectric tests for adding and editing devices through DeviceFormFragment, both on its own
 * from the add button and nested inside SettingsFragment, checked against the local
 * DeviceInformation store and the backend's device list. signIn runs before each test.
 * serverDevices fetches the raw device list for substring checks, submit clicks the form button
 * and idles the looper, and child finds a nested fragment in a parent's child fragment manager.
 * Asynchronous saves are awaited with Backend.waitFor.
 */
package com.project.xenotictracker.view.activity;

import static com.project.xenotictracker.view.activity.MainActivityTest.fragment;
import static com.project.xenotictracker.view.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.fragment.DeviceFormFragment;
import com.project.xenotictracker.view.fragment.SettingFragmentNotification;
import com.project.xenotictracker.view.fragment.SettingsFragment;
import com.rey.material.widget.Switch;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import api.ApiClient;
import api.ErrorMessages;
import event.DeviceEvent;
import com.project.xenotictracker.R;
import retrofit2.Response;
import testsupport.Backend;
import util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        Backend.signIn(context);
    }

    /**
     * Returns the unparsed response body as a String; callers only check that it contains a name
     * or IMEI.
     */
    private String serverDevices() throws Exception {
        return (String) ((Response<?>) ApiClient.getInstance().getUserDevices(AppSettings.getUserId(context), AppSettings.getToken(context)).execute()).body();
    }

    private static void submit(View form) {
        form.findViewById(R.id.submitButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void addDeviceFormRegistersTheDeviceAndRefusesABadSimAndATakenImei() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View form = fragment(activity, DeviceFormFragment.class).getView();
        // A nanoTime IMEI is new on every run, so the first submit cannot hit an IMEI that is
        // already registered.
        String imei = String.valueOf(System.nanoTime());
        ((EditText) form.findViewById(R.id.deviceNameInput)).setText("Delta");
        ((EditText) form.findViewById(R.id.simNumberInput)).setText("9121234567");
        ((EditText) form.findViewById(R.id.imeiInput)).setText(imei);
        ((Spinner) form.findViewById(R.id.deviceTypeSpinner)).setSelection(5);
        // A SIM number without the leading 0 is refused with the invalid-format toast.
        submit(form);
        assertEquals(context.getString(R.string.err_mess_invalid_format_sim_card_number), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.simNumberInput)).setText("09121234567");
        // Clicks the view at child index 3 inside the color picker dialog, then confirms with the
        // positive button.
        form.findViewById(R.id.colorPickerButton).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(picker).getView()).getChildAt(3).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        submit(form);
        // Registration is asynchronous, so the test waits until the local store holds the one
        // device.
        Backend.waitFor(() -> DeviceInformation.getAll(context).size() == 1);
        assertEquals(context.getString(R.string.device_successfully_registered), ShadowToast.getTextOfLatestToast());
        // Success restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK set.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Spinner position 5 is stored as the "truck" type.
        assertEquals("truck", DeviceInformation.getAll(context).get(0).getDeviceType());
        assertTrue(serverDevices().contains(imei));

        // Submitting the same form again reuses the IMEI, so the server refuses it; the expected
        // toast is built by ErrorMessages.describeError from the same error body, and the local
        // store keeps its one device.
        submit(form);
        Backend.waitFor(() -> ShadowToast.showedToast(ErrorMessages.describeError("{\"error\":\"E_VUURx2kBlQ\"}", activity)));
        assertEquals(1, DeviceInformation.getAll(context).size());
    }

    @Test
    public void settingsEditTheDeviceAndSwitchItsAlarmNotifications() throws Exception {
        String imei = MainActivityTest.addDevice(context, "Echo", false);
        // Seeds an alarm setting for the device so its notification list has one row, switched on.
        Backend.call("/test/alarm", "imei", imei, "alarmMode", "01");
        MainActivity activity = start();
        Backend.waitFor(() -> DeviceInformation.getAll(context).size() == 1);
        DeviceInformation device = DeviceInformation.getAll(context).get(0);
        // Posting a DeviceEvent tagged "setting" opens SettingsFragment for that device.
        EventBus.getDefault().post(new DeviceEvent(device, "setting"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SettingsFragment settings = fragment(activity, SettingsFragment.class);
        View form = child(settings, DeviceFormFragment.class).getView();
        EditText name = form.findViewById(R.id.deviceNameInput);
        assertEquals("Echo", name.getText().toString());
        // When an existing device is edited, the IMEI field is disabled.
        assertFalse(form.findViewById(R.id.imeiInput).isEnabled());

        // The root view of the notification child fragment is the RecyclerView itself.
        RecyclerView alarms = (RecyclerView) child(settings, SettingFragmentNotification.class).getView();
        Backend.waitFor(() -> alarms.getChildCount() == 1);
        Switch toggle = alarms.getChildAt(0).findViewById(R.id.sw_check);
        assertTrue(toggle.isChecked());
        toggle.toggle();
        // Polls the server until the alarm setting reads 0 after the toggle; a failing request
        // fails the test with its cause attached.
        Backend.waitFor(() -> {
            try {
                return ((String) ((Response<?>) ApiClient.getInstance().getAlarmSetting(device.getPkId()).execute()).body()).contains("\"setting\":0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        name.setText("Echo two");
        submit(form);
        // Renaming saves locally and on the server, then restarts MainActivity.
        Backend.waitFor(() -> "Echo two".equals(DeviceInformation.getAll(context).get(0).getDeviceName()));
        assertTrue(serverDevices().contains("Echo two"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first child fragment of the given type, or null when there is none.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }
}
