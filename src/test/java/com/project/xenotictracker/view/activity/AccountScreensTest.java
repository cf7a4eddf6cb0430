/*
 * Robolectric tests that drive the buy, emergency-renew and profile screens of MainActivity
 * against a test backend, reached through Backend and ApiClient, and check toasts, dialogs, stored
 * models and server replies. Each test begins signed in with English settings and resources. It
 * opens a screen through the shared MainActivityTest helpers and seeds server fixtures with
 * Backend.call on /test endpoints before the screen loads them. Clicks are followed by idling the
 * main looper so posted UI work runs, and results that arrive asynchronously from the server are
 * awaited with Backend.waitFor.
 */
package com.project.xenotictracker.view.activity;

import static com.project.xenotictracker.view.activity.MainActivityTest.addDevice;
import static com.project.xenotictracker.view.activity.MainActivityTest.fragment;
import static com.project.xenotictracker.view.activity.MainActivityTest.menu;
import static com.project.xenotictracker.view.activity.MainActivityTest.start;
import static com.project.xenotictracker.view.activity.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.fragment.EditProfileFragment;
import com.project.xenotictracker.view.fragment.FragmentBuyAccount;
import com.project.xenotictracker.widget.dialog.ActiveCodeDialog;
import com.project.xenotictracker.widget.dialog.BuyAccountDialog;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import locale.LocaleHelper;
import com.project.xenotictracker.R;
import retrofit2.Response;
import testsupport.Backend;
import util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Application context shared by settings, the local models and the API calls in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Phone number of the signed-in account; the profile tests log in with it again to check what
     * the server stored.
     */
    private String phone;

    /**
     * Runs before every test; forcing English keeps the texts read through context.getString equal
     * to what the screens and toasts show.
     */
    @Before
    public void signIn() {
        phone = Backend.signIn(context);
        AppSettings.setLanguage(context, "en");
        LocaleHelper.setLocale(new Locale("en"), context); // the app's resources too, as choosing a language does
    }

    /**
     * The device list loads asynchronously, so this waits until the local DeviceInformation store
     * holds exactly the expected count before opening the buy screen from the menu, so the device
     * spinner is already filled when it is picked.
     */
    private MainActivity openBuy(int devices) {
        MainActivity activity = start();
        Backend.waitFor(() -> DeviceInformation.getAll(context).size() == devices);
        menu(activity, R.string.buy);
        return activity;
    }

    /**
     * Selects without animation, then idles the looper for up to one second so the selection
     * listener and any work it posts run before the caller checks results.
     */
    private static void pick(View screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void buyListsTheNormalPricesAndPaysTheChosenOne() throws Exception {
        addDevice(context, "Foxtrot", false);
        // Seeds a bank with id 2 so the bank spinner has an adapter to wait for.
        Backend.call("/test/bank", "id", "2");
        MainActivity activity = openBuy(1);
        String id = String.valueOf(DeviceInformation.getAll(context).get(0).getPkId());
        // Three prices for the one device, keyed by its local pkId: two "normal" (100, 250) and
        // one "special" (999).
        for (String[] price : new String[][]{{"100", "normal"}, {"999", "special"}, {"250", "normal"}})
            Backend.call("/test/price", "payPrice", price[0], "type", price[1], "tax", "9", "deviceId", id);
        View buy = fragment(activity, FragmentBuyAccount.class).getView();
        Spinner prices = buy.findViewById(R.id.sp_namePrice);
        // The bank list arrives from the server; picking a device before it loads could race with
        // that reply.
        Backend.waitFor(() -> ((Spinner) buy.findViewById(R.id.sp_bank_list)).getAdapter() != null);
        pick(buy, R.id.spinnerDevice, 1);
        Backend.waitFor(() -> prices.getAdapter() != null);
        // Only the two normal prices are listed and the special 999 is left out, so item 1 is the
        // second normal price, shown as the p_1 label followed by " (250)".
        assertEquals(2, prices.getAdapter().getCount());
        assertEquals(context.getString(R.string.p_1) + " (250)", prices.getAdapter().getItem(1));
        pick(buy, R.id.sp_namePrice, 1);
        // Send opens BuyAccountDialog; texts(dialog) serves as the failure message so a mismatch
        // shows the whole dialog text.
        buy.findViewById(R.id.send).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = fragment(activity, BuyAccountDialog.class).getView();
        assertTrue(texts(dialog), texts(dialog).contains("250 Tomans"));
        dialog.findViewById(R.id.btn_pay).performClick();
        // Paying starts an outside activity whose data URL carries the pay path with an id.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/pay?id="));
    }

    @Test
    public void emergencyRenewIsOnlyForExpiredDevicesAndTheServerMayRefuse() throws Exception {
        addDevice(context, "Golf", false);
        // The second device is added straight through ApiClient with a nanoTime IMEI, so it cannot
        // collide with devices from earlier runs.
        ApiClient.getInstance().addDevice(AppSettings.getUserId(context), "Hotel", "car", String.valueOf(System.nanoTime()), "09121112233", "ff2196f3", "", "", "", null).execute();
        MainActivity activity = openBuy(2);
        View buy = fragment(activity, FragmentBuyAccount.class).getView();
        Backend.waitFor(() -> ((Spinner) buy.findViewById(R.id.sp_bank_list)).getAdapter() != null);
        // Tries emergency renew on both devices in turn. One refusal toast is checked at once
        // without waiting, while the once-a-year refusal is awaited because it comes back from the
        // server; the success toast must never appear.
        for (int i = 1; i <= 2; i++) {
            pick(buy, R.id.spinnerDevice, i);
            buy.findViewById(R.id.btn_renew).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowToast.showedToast(context.getString(R.string.device_cannot_renewed_emergency)));
        Backend.waitFor(() -> ShadowToast.showedToast(context.getString(R.string.emergency_renewal_once_year)));
        assertFalse(ShadowToast.showedToast(context.getString(R.string.emergency_extension_was_successful)));
    }

    /**
     * Idles for a second after the click so the fragment transaction commits before
     * EditProfileFragment is looked up.
     */
    private View openProfile(MainActivity activity) {
        activity.findViewById(R.id.btnShowProfile).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return fragment(activity, EditProfileFragment.class).getView();
    }

    @Test
    public void editProfileRefusesABadEmailAndSavesTheNames() throws Exception {
        View profile = openProfile(start());
        ((EditText) profile.findViewById(R.id.name)).setText("Reza");
        ((EditText) profile.findViewById(R.id.email)).setText("reza@");
        // An email with nothing after the @ is refused with a toast that starts with the
        // invalid-email text.
        profile.findViewById(R.id.submit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.entered_email_not_valid)));
        ((EditText) profile.findViewById(R.id.email)).setText("");
        // With the email cleared the submit goes through; the save is asynchronous, so the test
        // waits for the success toast.
        profile.findViewById(R.id.submit).performClick();
        Backend.waitFor(() -> ShadowToast.showedToast(context.getString(R.string.changes_successfully_recorded)));
        assertEquals("Reza", UserInfoModel.getAll(context).get(0).getFirstName());
        GtcTracker crypt = new GtcTracker();
        // Logging in again with the phone and password passed through GtcTracker.encrypt returns a
        // body holding the new first name, which shows the server kept it and not only the local
        // UserInfoModel.
        assertTrue(((String) ((Response<?>) ApiClient.getInstance().login(crypt.encrypt(phone), crypt.encrypt("secret1"), "push").execute()).body()).contains("Reza"));
    }

    @Test
    public void aRefusedShortPasswordIsNotSentOnceTheFieldIsCleared() throws Exception {
        View profile = openProfile(start());
        EditText password = profile.findViewById(R.id.password);
        // A five-character password is refused with the erro_password toast.
        password.setText("12345");
        profile.findViewById(R.id.submit).performClick();
        assertEquals(context.getString(R.string.erro_password), ShadowToast.getTextOfLatestToast());
        password.setText("");
        profile.findViewById(R.id.submit).performClick();
        Backend.waitFor(() -> ShadowToast.showedToast(context.getString(R.string.changes_successfully_recorded))); // an empty field keeps the password and the session
        GtcTracker crypt = new GtcTracker();
        // The old password still logs in with status 200, so the cleared field did not change it.
        assertEquals(200, ApiClient.getInstance().login(crypt.encrypt(phone), crypt.encrypt("secret1"), "push").execute().code());
    }

    @Test
    public void phoneChangeAsksForTheCodeThenLogsOut() throws Exception {
        MainActivity activity = start();
        View profile = openProfile(activity);
        // Eight digits from nanoTime keep the number fresh each run: a remainder of 1234567 gives
        // 11234567, so the phone is 093511234567.
        String newPhone = "0935" + (System.nanoTime() % 10000000 + 10000000);
        ((EditText) profile.findViewById(R.id.phone)).setText(newPhone);
        profile.findViewById(R.id.submit).performClick();
        // Submitting a new phone opens ActiveCodeDialog and shows the re_active_txt toast.
        Backend.waitFor(() -> fragment(activity, ActiveCodeDialog.class) != null);
        assertTrue(ShadowToast.showedToast(context.getString(R.string.re_active_txt)));
        View dialog = fragment(activity, ActiveCodeDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.et_code)).setText(Backend.sms(newPhone));
        dialog.findViewById(R.id.btn_send_save).performClick();
        // A confirmed phone change logs out: the activity finishes and LoginActivity is the next
        // started activity.
        Backend.waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        GtcTracker crypt = new GtcTracker();
        assertEquals(200, ApiClient.getInstance().login(crypt.encrypt(newPhone), crypt.encrypt("secret1"), "push").execute().code());
    }

    @Test
    public void codeDialogOffersResendAgainWhenRefusedAndClosesWhenLeft() {
        // Builds its own controller instead of start() so the test can pause and stop the activity
        // later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        DialogUtils.showActiveCodeDialog(activity.getSupportFragmentManager(), activity, phone, "09350000001"); // no change pending
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View dialog = fragment(activity, ActiveCodeDialog.class).getView();
        // With no change pending, resend is refused; once the loading panel hides, the resend link
        // stays visible so it can be tried again.
        dialog.findViewById(R.id.tv_resend).performClick();
        Backend.waitFor(() -> dialog.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_resend).getVisibility());
        // Pausing and stopping the activity must remove the code dialog.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, fragment(activity, ActiveCodeDialog.class));
    }
}
