/*
 * Robolectric tests that drive the main screen through its own widgets against the test back end:
 * the three device tabs, selecting a device for routing, log out, account deletion, the update
 * check, the payment return link and the drawer's contact and recharge pages. Every test starts
 * signed in, so the user id and token that AppSettings keeps in the application context are valid
 * for the helpers. addDevice registers devices on the server before start() builds the activity,
 * and the tests then wait for the app's own fetch to store them. fragment(), texts() and menu()
 * find fragments, read their text and tap drawer rows the way a user would. Tests that change the
 * server's announced version reset it in finally, so later tests start with no update on offer.
 */
package com.project.xenotictracker.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.fragment.ContactUsFragment;
import com.project.xenotictracker.view.fragment.ExpandableDeviceFragment;
import com.project.xenotictracker.view.fragment.MainFragment;
import com.project.xenotictracker.view.fragment.OfflineDevicesFragment;
import com.project.xenotictracker.view.fragment.RechargeFragment;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.project.xenotictracker.widget.dialog.UpdateDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import api.ApiClient;
import r8.RouteDevicesEvent;
import com.project.xenotictracker.R;
import testsupport.Backend;
import util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context that both the app code and these helpers read AppSettings and
     * DeviceInformation through, so the stored session and device rows are shared between them.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // Runs before each test, so AppSettings.getUserId and getToken hold the session's values
        // when addDevice and the screens ask for them.
        Backend.signIn(context);
    }

    /** A device of the signed-in user on the stand-in, paid up; with a fix it is online. */
    static String addDevice(Context context, String name, boolean fix) throws Exception {
        // nanoTime gives each device its own IMEI, so devices from earlier tests or earlier calls
        // never collide on the server.
        String imei = String.valueOf(System.nanoTime());
        ApiClient.getInstance().addDevice(AppSettings.getUserId(context), name, "car", imei, "09121112233", "ff2196f3", "", "", "", null).execute();
        Backend.call("/test/credit", "imei", imei, "until", "2099-01-01");
        // Without this call the device has no position, and the tabs test expects such a device on
        // the offline page only.
        if (fix) Backend.call("/test/fix", "imei", imei, "latitude", "35.7", "longitude", "51.4");
        return imei;
    }

    static MainActivity start() {
        // setup() runs the activity through create, start and resume. The one second of
        // main-looper idling then lets posted and delayed startup work inside that second run
        // before the test looks at the screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Walks the view tree depth first and joins every TextView's text, each followed by "|". A row
     * with the texts Alpha and Beta gives "Alpha|Beta|". Views that are neither text nor groups
     * add nothing, and a TextView's text is taken whole because it has no children.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Only the activity's top-level fragments are searched, and the first one of the type
        // wins. null means none is attached, which the contact test uses to show that back removed
        // the page.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Taps the drawer row with that title, as the user does; the menu acts 500 ms later. */
    static void menu(MainActivity activity, int title) {
        for (int i = 0; i < activity.menuAdapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse and is never attached
            // to drawerListView. The click therefore reaches only a listener set on the row
            // itself. Every row whose text contains the title gets clicked, so a title that is
            // part of another row's title taps both.
            View row = activity.menuAdapter.getView(i, null, activity.drawerListView);
            if (texts(row).contains(activity.getString(title))) row.performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void tabsListTheServersDevicesAndTheSelectionOpensRouting() throws Exception {
        addDevice(context, "Alpha", true);
        addDevice(context, "Beta", false);
        MainActivity activity = start();
        // The device list comes from the app's own fetch after start, so the test waits until both
        // devices are stored locally before reading the tabs.
        Backend.waitFor(() -> DeviceInformation.getAll(context).size() == 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Three pages: all devices, the online ones (ExpandableDeviceFragment) and the offline
        // ones (OfflineDevicesFragment).
        assertEquals(3, pager.getAdapter().getCount());
        String all = texts(fragment(activity, MainFragment.class).getView());
        assertTrue(all, all.contains("Alpha") && all.contains("Beta"));
        String online = texts(fragment(activity, ExpandableDeviceFragment.class).getView());
        assertTrue(online, online.contains("Alpha") && !online.contains("Beta"));
        // With the pager's default of one page kept on each side, page 2 is not built while page 0
        // shows. Selecting it first is what makes OfflineDevicesFragment exist to be read.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String offline = texts(fragment(activity, OfflineDevicesFragment.class).getView());
        assertTrue(offline, offline.contains("Beta") && !offline.contains("Alpha"));

        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The MainFragment root is treated as the list itself: each direct child is one device
        // row, and its text decides which row's check box gets clicked.
        ViewGroup list = (ViewGroup) fragment(activity, MainFragment.class).getView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("Alpha")) list.getChildAt(i).findViewById(R.id.l_parentCheck).performClick();
        // The tick is stored right away in DeviceInformation's selection, which is what the
        // routing button reads.
        assertEquals("Alpha", DeviceInformation.getAllSelectedDevice(context).get(0).getDeviceName());
        activity.findViewById(R.id.directionBtn).performClick();
        // The class name only needs to contain "Routing", so either routing screen counts.
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().contains("Routing"));
        // removeStickyEvent both returns the event posted for the routing screen and clears it
        // from the default bus. Without this, the next test would still find it there.
        RouteDevicesEvent route = EventBus.getDefault().removeStickyEvent(RouteDevicesEvent.class);
        assertEquals("main", route.action);
        assertEquals("Alpha", route.devices.get(0).getDeviceName());
    }

    static PopupMessageDialog popup(MainActivity activity) {
        return fragment(activity, PopupMessageDialog.class);
    }

    @Test
    public void logOutAsksFirstThenEndsTheSessionOnBothSides() throws Exception {
        // Kept so the test can later show that the server no longer accepts this token.
        String token = AppSettings.getToken(context);
        MainActivity activity = start();
        menu(activity, R.string.log_out);
        // The right button turns the request down. The activity stays, and the stored token is
        // unchanged.
        popup(activity).getView().findViewById(R.id.popup_rightButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        assertEquals(token, AppSettings.getToken(context));

        menu(activity, R.string.log_out);
        // The left button confirms. The activity finishes and hands over to LoginActivity.
        popup(activity).getView().findViewById(R.id.popup_leftButton).performClick();
        Backend.waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppSettings.getToken(context));
        assertTrue(UserInfoModel.getAll(context).isEmpty());
        // The account-deletion toast must not appear on a plain log out.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.delete_account_started)));
        // The old token now gets an empty 204 reply for the device list, which shows that the
        // server ended the session as well.
        assertEquals(204, ApiClient.getInstance().getUserDevices(AppSettings.getUserId(context), token).execute().code());
        // The splash runs with these permissions already granted. That leaves the missing session
        // as the only thing that decides where it goes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get(); // a new start
        Backend.waitFor(() -> {
            // Each check advances the main looper by 300 ms, so the splash's delayed work moves on
            // while the test waits for it to finish.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return splash.isFinishing();
        });
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountIsOfferedToEmailAccountsAndOpensTheDeletionPage() {
        // A start in the default release mode has no delete-account row. After
        // setReleaseMode(false), a fresh start has one.
        assertFalse(menuTexts(start()).contains(context.getString(R.string.log_delete_account)));
        AppSettings.setReleaseMode(context, false);
        MainActivity activity = start();
        menu(activity, R.string.log_delete_account);
        popup(activity).getView().findViewById(R.id.popup_leftButton).performClick();
        Backend.waitFor(activity::isFinishing);
        // getNextStartedActivity removes the intent it returns from the queue. The first call
        // yields the deletion page opened as data, and the second call yields the following
        // LoginActivity.
        assertEquals("https://trackly.example/delete/account", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.delete_account_started)));
    }

    /**
     * The text of every drawer row joined together, used to check whether a row is present at all.
     */
    static String menuTexts(MainActivity activity) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < activity.menuAdapter.getCount(); i++) all.append(texts(activity.menuAdapter.getView(i, null, activity.drawerListView)));
        return all.toString();
    }

    @Test
    public void updateCheckOffersANewerVersionAndAManualCheckReportsNone() {
        // Makes the server announce version code 200 with an APK link and a what's-new text, which
        // the start-up check turns into an UpdateDialog.
        Backend.call("/test/version", "versionCode", "200", "url", "http://127.0.0.1/new.apk", "whatsNew", "Faster maps");
        MainActivity activity;
        try {
            activity = start();
            Backend.waitFor(() -> fragment(activity, UpdateDialog.class) != null);
        } finally {
            // The version goes back to 0 even if the wait fails, so no later start or test is
            // offered an update. The dialog already holds its text by then.
            Backend.call("/test/version", "versionCode", "0");
        }
        UpdateDialog dialog = fragment(activity, UpdateDialog.class);
        assertTrue(texts(dialog.getView()).contains("Faster maps"));
        // Confirming opens the announced APK link and records in AppSettings that the update was
        // checked.
        dialog.getView().findViewById(R.id.confirm).performClick();
        assertEquals("http://127.0.0.1/new.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppSettings.isUpdateChecked(context));
        // Clears the toast record, so the count below covers only the second start and its manual
        // check.
        ShadowToast.reset();
        menu(start(), R.string.update); // a new start, then a manual check
        Backend.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.update_txt)));
        // Exactly one toast, from the manual check. With version 0 on the server again, that toast
        // is update_txt.
        assertEquals(1, ShadowToast.shownToastCount()); // the check at start stays silent
    }

    @Test
    public void aClosedMainScreenStopsItsMinuteSync() {
        // Takes a fresh main screen through its whole lifecycle up to destroy.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Waits until no java.util.Timer thread is left anywhere in the process. Any Timer still
        // alive, including one from another screen, keeps this wait going.
        Backend.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().equals("java.util.TimerThread")));
    }

    @Test
    public void aForcedUpdateKeepsItsTextAndStaysWhenTheScreenIsRecreated() {
        // The same announcement as in the update test, now marked forced.
        Backend.call("/test/version", "versionCode", "200", "url", "http://127.0.0.1/new.apk", "whatsNew", "Faster maps", "force", "true");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Backend.waitFor(() -> fragment(screen.get(), UpdateDialog.class) != null);
            // recreate() destroys the activity and builds a new one. The dialog is looked up in
            // the new instance, so it must have been restored together with its text.
            UpdateDialog dialog = fragment(screen.recreate().get(), UpdateDialog.class); // as after a rotation
            // A tap on the dialog's outer view must not dismiss a forced update. isAdded stays
            // true after the looper idles.
            dialog.getView().findViewById(R.id.parentAll).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(dialog.isAdded());
            assertTrue(texts(dialog.getView()).contains("Faster maps"));
            dialog.getView().findViewById(R.id.confirm).performClick();
            assertEquals("http://127.0.0.1/new.apk", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        } finally {
            Backend.call("/test/version", "versionCode", "0");
        }
    }

    @Test
    public void paymentReturnLinkReportsTheResult() {
        // A return link with status 1000 and an authority is reported as paid. The same status
        // without an authority is reported as failed.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("xenotictracker://payment?status=1000&authority=7"))).setup();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.payments_successfully)));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("xenotictracker://payment?status=1000"))).setup();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.payment_failed)));
    }

    @Test
    public void drawerOpensContactAndRechargeAndBackReturnsToTheList() throws Exception {
        // The device gets no fix, so the only device in the list is this one, and the wait below
        // counts exactly one.
        addDevice(context, "Gamma", false);
        // Gives the recharge page a bank to list in its spinner.
        Backend.call("/test/bank", "id", "1");
        MainActivity activity = start();
        Backend.waitFor(() -> DeviceInformation.getAll(context).size() == 1);
        TextView title = activity.findViewById(R.id.toolbar_main_title);
        menu(activity, R.string.contact_us);
        assertEquals(context.getString(R.string.contact_us), title.getText().toString());
        assertTrue(texts(fragment(activity, ContactUsFragment.class).getView()).contains(context.getString(R.string.contact_us_mail_info)));
        // An alpha of 255 means the page's background is opaque, so the device list underneath
        // does not show through.
        assertEquals(255, fragment(activity, ContactUsFragment.class).getView().getBackground().getAlpha()); // covers the device list
        // Back removes the contact page and puts the list title back in the toolbar.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.list_of_device), title.getText().toString());
        assertEquals(null, fragment(activity, ContactUsFragment.class));

        menu(activity, R.string.recharge_sim_card);
        RechargeFragment recharge = fragment(activity, RechargeFragment.class);
        assertEquals(255, recharge.getView().getBackground().getAlpha());
        Spinner banks = recharge.getView().findViewById(R.id.sp_bank_list);
        // The spinner gets its adapter only when the bank list has arrived, and send needs a bank
        // chosen.
        Backend.waitFor(() -> banks.getAdapter() != null);
        ((EditText) recharge.getView().findViewById(R.id.et_price)).setText("50000");
        recharge.getView().findViewById(R.id.send).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the assertion below can still
        // take it with getNextStartedActivity.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/pay?id="));
    }
}
