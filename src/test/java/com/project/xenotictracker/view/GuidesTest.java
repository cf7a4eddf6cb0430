/*
 * Taps the app's first-run guide overlays the way a new user does, and checks the splash screen's
 * handling of denied permissions. A tap sends a real down/up pair at a view's centre through the
 * root view; tick then runs the main looper and draws frames so animated views settle. assertGuide
 * reads the title of whatever GuideView is topmost in the decor view. chain alternates those two
 * steps over title and target pairs. Afterwards the AppSettings flags show that each guide
 * recorded itself as done.
 */
package com.project.xenotictracker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.project.xenotictracker.R.string.*;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.activity.SplashActivity;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import api.ApiClient;
import guide.GuideView;
import com.project.xenotictracker.R;
import testsupport.Backend;
import util.AppSettings;

/** First-run guide overlays (J84-J86) tapped through as a new user does; the splash's denied permissions (J3). */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    /**
     * Robolectric's application, read by assertGuide for the expected titles and by the
     * AppSettings checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Two seconds of the main looper, drawing the window's frames (pager and drawer scroll when drawn). */
    private static <T extends Activity> T tick(T activity) {
        // Forty slices of 50 ms make the two seconds.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The 1x1 bitmap only triggers a draw pass; its pixels are never read.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        return activity;
    }

    /** Asserts the title of the guide overlay on top of the window (null: none). */
    private void assertGuide(Activity activity, Integer title) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Overlays are added as the last decor child, so only the topmost child is inspected; a
        // GuideView lower in the stack counts as none.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        // The title is the first child of the guide's message view; when null is passed, both
        // sides are null only if no GuideView is on top.
        assertEquals(title == null ? null : app.getString(title),
                top instanceof GuideView ? ((TextView) ((GuideView) top).getmMessageView().getChildAt(0)).getText().toString() : null);
    }

    /** A finger on the centre of the target; the overlay above it gets the touch. */
    private static void tap(Activity activity, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // Both events have zero times and window-relative coordinates, matching what
        // getLocationInWindow returned, so hit-testing picks the topmost view at that point.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            target.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0));
        tick(activity);
    }

    private static void tap(Activity activity, int id) {
        tap(activity, activity.findViewById(id));
    }

    /** For each (title, target id): that guide is on top, its target is tapped; then none is left. */
    private void chain(Activity activity, int... steps) {
        // steps must alternate title and view id and have an even length, since each round reads
        // steps[i + 1].
        for (int i = 0; i < steps.length; i += 2) {
            assertGuide(activity, steps[i]);
            tap(activity, steps[i + 1]);
        }
        assertGuide(activity, null);
    }

    @Test
    public void mainChainWithoutDevicesThenProfileGuideOnDrawerOpen() {
        Backend.signIn(app);
        // Ticking after setup lets the first guide appear before chain checks it; the four pairs
        // must come in the order the app shows them.
        MainActivity a = tick(Robolectric.buildActivity(MainActivity.class).setup().get());
        chain(a, guide_notification_title, R.id.toolbar_main_left_icon, guide_open_menu_title, R.id.toolbar_main_right_icon,
                guide_add_device_title, R.id.add, guide_direction_title, R.id.directionBtn);
        assertTrue(AppSettings.isNotificationGuideDone(app) && AppSettings.isMenuGuideDone(app) && AppSettings.isAddDeviceGuideDone(app));
        // performClick calls the view directly instead of going through touch dispatch, so the
        // drawer opens under any overlay.
        a.findViewById(R.id.toolbar_main_right_icon).performClick(); // opens the drawer
        assertGuide(tick(a), guide_profile_menu_title);
        tap(a, R.id.btnShowProfile);
        assertTrue(AppSettings.isProfileGuideDone(app));
    }

    @Test
    public void deviceListGuidesOnTheFirstRow() throws Exception {
        Backend.signIn(app);
        // A nanoTime-based IMEI is new to the back end on every run.
        String imei = String.valueOf(System.nanoTime());
        ApiClient.getInstance().addDevice(AppSettings.getUserId(app), "Alpha", "car", imei, "09121112233", "ff2196f3", "", "", "", null).execute();
        // Sets the new device's credit through a test endpoint before the splash logs in again.
        Backend.call("/test/credit", "imei", imei, "until", "2099-01-01");
        // Granting permissions up front keeps the splash from stopping at its permission dialog.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Backend.waitFor(() -> tick(splash).isFinishing()); // logged in again, the devices stored as at login
        // A full create-to-destroy cycle of one MainActivity comes first, so the one checked next
        // is a restart.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // restarted, as after the add form
        MainActivity a = tick(Robolectric.buildActivity(MainActivity.class).setup().get());
        tap(a, R.id.tv_guide); // "?": the startup guide ran in the first one
        tap(a, R.id.toolbar_main_left_icon);
        tap(a, R.id.toolbar_main_right_icon);
        assertGuide(a, guide_select_device_title);
        RecyclerView list = a.findViewById(R.id.recycler_view); // the All tab's
        // The first row's checkbox is tapped through the overlay, which moves the guide on to the
        // device menu.
        tap(a, list.getChildAt(0).findViewById(R.id.l_checkbox));
        assertGuide(a, guide_device_menu_title);
        tap(a, list.getChildAt(0).findViewById(R.id.l_container));
        int[] titles = {guide_device_setting_title, guide_device_replay_title,
                guide_device_control_title, guide_device_safe_zone_title};
        // After the first row is tapped, the rows that follow it are tapped one by one; tapping
        // row i + 1 moves from titles[i] to the next guide.
        for (int i = 0; i < 4; i++) {
            assertGuide(a, titles[i]);
            tap(a, list.getChildAt(i + 1).findViewById(R.id.l_container));
        }
        assertTrue(AppSettings.isMenuGuideShown(app) && AppSettings.isSafeZoneGuideShown(app));
        assertEquals(1, list.getChildCount()); // collapsed again
        assertGuide(a, guide_select_device_title); // then the select guide once more (RxBus 6)
    }

    @Test
    public void startPageGuidesThenPasswordGuideOnRegister() {
        LoginActivity host = tick(Robolectric.buildActivity(LoginActivity.class).setup().get());
        chain(host, guide_login_button_title, R.id.login, guide_activation_button_title, R.id.gotoCod,
                guide_sign_button_title, R.id.register, guide_language_button_title, R.id.gotoLang);
        assertTrue(AppSettings.isLoginGuideShown(app) && AppSettings.isActivationGuideShown(app)
                && AppSettings.isRegisterGuideShown(app) && AppSettings.isLanguageGuideShown(app));
        host.findViewById(R.id.register).performClick();
        assertGuide(tick(host), guide_password_text_title);
        tap(host, R.id.relativeLayoutPassowrd);
        assertTrue(AppSettings.isPasswordGuideShown(app));
    }

    /** A new splash, its permissions denied: the titled dialog shows. */
    private SplashActivity deniedSplash() {
        SplashActivity splash = tick(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // One result per requested permission, all denied, so the splash sees a complete refusal.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Called directly with the splash's own request code, as the runtime would deliver it.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        tick(splash);
        // The dialog is read through DialogUtils.lastDialog, so this holds only if the permission
        // dialog was the last one shown.
        assertEquals(app.getString(permistion_title), ((TextView) dialog(R.id.popup_title)).getText().toString());
        return splash;
    }

    private static View dialog(int id) {
        return DialogUtils.lastDialog.getView().findViewById(id);
    }

    @Test
    public void deniedPermissionsAskAgainOnOkAndCloseTheSplashOnCancel() {
        SplashActivity splash = deniedSplash();
        dialog(R.id.popup_rightButton).performClick(); // cancel
        assertTrue(splash.isFinishing());
        splash = deniedSplash();
        // The request recorded before OK is kept; assertNotSame then passes only if a newer
        // request was recorded after it.
        Object denied = shadowOf(splash).getLastRequestedPermission();
        dialog(R.id.popup_leftButton).performClick(); // OK
        assertNotSame(denied, shadowOf(tick(splash)).getLastRequestedPermission());
    }
}
