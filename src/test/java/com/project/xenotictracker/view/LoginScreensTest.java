/*
 * Runs the splash and login pages end to end. SplashActivity or LoginActivity is built with
 * Robolectric, each page fragment inside the pager is found by the tag FragmentPagerAdapter gives
 * it, and text is typed and buttons clicked on those real views. Answers come from Backend over
 * the network, so most steps are followed by Backend.waitFor with the main looper ticking until a
 * toast, a page change or a started activity shows up. Credentials are compared in encrypted form
 * through GtcTracker, as AppSettings holds them. Phones and emails are built from System.nanoTime
 * so accounts do not collide across runs.
 */
package com.project.xenotictracker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.LoginLanguageModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.activity.SplashActivity;
import com.project.xenotictracker.view.fragment.GetActiveCodeFragment;
import com.project.xenotictracker.view.fragment.LanguageSelectFragment;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import api.ApiClient;
import bus.RxBus;
import com.project.xenotictracker.R;
import retrofit2.Response;
import testsupport.Backend;
import util.AppSettings;

/** The start and login screens (jobs J2-J15, J75) driven through their real views against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Encrypts user names and passwords as the app stores them, so settings can be compared and
     * the API called directly.
     */
    private final GtcTracker crypt = new GtcTracker();
    private final ApiClient api = ApiClient.getInstance();
    /**
     * The activity under test; pager and view look inside it, so open or a test must set it first.
     */
    private FragmentActivity host;

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Advances only the main looper; work on other threads still needs Backend.waitFor.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private ViewPager pager() {
        return host.findViewById(R.id.pager);
    }

    private View view(int page, int id) {
        // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives,
        // so page is the pager position; the tests use 0 start, 1 register, 2 login, 3 forgot, 4
        // activation code and 5 language. The fragment must already have been created by the
        // pager.
        return host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(id);
    }

    private void type(int page, int id, String text) {
        // Fails at once if the field is hidden, so a test cannot type into a page the user could
        // not see.
        assertTrue(view(page, id).isShown());
        ((EditText) view(page, id)).setText(text);
    }

    private void click(int page, int id) {
        view(page, id).performClick();
        tick();
    }

    private void open() {
        host = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Class name of the next screen started (running the main looper meanwhile). */
    private String next() {
        // The array lets the lambda keep what it found; getNextStartedActivity removes the intent
        // from Robolectric's queue, so each started screen is seen once.
        Intent[] started = {null};
        Backend.waitFor(() -> {
            tick();
            return (started[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        return started[0].getComponent().getClassName();
    }

    private void waitForToast(int text) {
        Backend.waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A device that never sent a position, on the signed-in account. */
    private void addDevice() throws Exception {
        // The IMEI is "86" plus nanoTime, new on every call.
        api.addDevice(AppSettings.getUserId(app), "Car", "car", "86" + System.nanoTime(), "09120000000", "ff2196f3", "", "", "", "").execute();
    }

    private static String newPhone() {
        // The remainder is 0 to 9999999, and adding 10000000 always gives eight digits; for
        // example 1234 gives 093510001234.
        return "0935" + (System.nanoTime() % 10000000 + 10000000);
    }

    @Test
    public void startUpWhenLoggedOutOpensTheLoginScreen() {
        // Starting from false lets the later check prove that the splash wrote the flag.
        AppSettings.setReleaseMode(app, false); // the server's app mode ("release") is stored at start
        host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("2.2.25", ((TextView) host.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(AppSettings.isReleaseMode(app));
        assertTrue(host.isFinishing());
        Backend.waitFor(() -> app.getSharedPreferences("app_settings", 0).contains("country_code")); // the country look-up's answer is stored
    }

    @Test
    public void startUpWhenLoggedInLogsInAgainElseShowsTheLoginPages() throws Exception {
        Backend.signIn(app);
        addDevice();
        // A stored username and password with an empty token make the splash log in again; the
        // token check below shows that it did.
        AppSettings.setToken(app, "");
        host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next());
        assertEquals("Car", DeviceInformation.getAll(app).get(0).getDeviceName());
        assertFalse(AppSettings.getToken(app).isEmpty());

        // With a wrong stored password the re-login fails; the asserts below expect the splash to
        // clear the login flag and the stored devices and show the pages itself.
        AppSettings.setPassword(app, crypt.encrypt("wrong"));
        host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash's pager has an adapter, which is how the test sees that the pages
        // have appeared.
        Backend.waitFor(() -> {
            tick();
            return pager().getAdapter() != null;
        });
        assertFalse(AppSettings.isLoggedIn(app));
        assertTrue(DeviceInformation.getAll(app).isEmpty());
        // The start page's login button leads to page 2, and the forgot link there leads to page
        // 3.
        click(0, R.id.login);
        click(2, R.id.forgot); // the pages work inside the splash too
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void logInByPhoneRefusingEmptyFieldsAndAWrongPassword() throws Exception {
        String phone = Backend.signIn(app);
        addDevice();
        // Only the local flag is cleared; the account and its device stay on the server for the
        // login below.
        AppSettings.setLoggedIn(app, false);
        open();
        click(0, R.id.login);
        // With both fields empty the toast is checked without waiting, so it comes before any
        // request.
        click(2, R.id.login);
        assertEquals(app.getString(R.string.enter_number_password), ShadowToast.getTextOfLatestToast());
        type(2, R.id.phone, phone);
        type(2, R.id.password, "wrong1");
        click(2, R.id.login);
        // The wrong password is judged by the server, so its toast has to be waited for.
        waitForToast(R.string.password_entered_incorrect);
        assertFalse(AppSettings.isLoggedIn(app));
        // secret1 is the password the account was signed in with, as the forgot-password test's
        // direct login also shows.
        type(2, R.id.password, "secret1");
        click(2, R.id.login);
        assertEquals(MainActivity.class.getName(), next());
        assertTrue(AppSettings.isLoggedIn(app));
        assertEquals(crypt.encrypt(phone), AppSettings.getUsername(app));
        assertEquals("Car", DeviceInformation.getAll(app).get(0).getDeviceName());
    }

    @Test
    public void logInByEmail() throws Exception {
        String email = "u" + System.nanoTime() + "@mail.test";
        // Registers and activates the email account straight through the API, using the code
        // Backend.sms reports for it.
        api.registerEmail("Sara", "Ahmadi", crypt.encrypt(email), crypt.encrypt("secret1"), "push", "android", "en").execute();
        api.activate(Backend.sms(email)).execute();
        AppSettings.setReleaseMode(app, false);
        open();
        click(0, R.id.login);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) view(3, R.id.mobile)).getInputType()); // forgot page's field
        type(2, R.id.phone, email);
        type(2, R.id.password, "secret1");
        click(2, R.id.login);
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(crypt.encrypt(email), AppSettings.getUsername(app));
        // Exactly one user row is stored after the login.
        assertEquals(1, UserInfoModel.getAll(app).size());
    }

    @Test
    public void registerByPhoneThenActivateWithAResentCode() throws Exception {
        String phone = newPhone();
        open();
        click(0, R.id.register);
        type(1, R.id.name, "Ali");
        type(1, R.id.family, "Rezaei");
        type(1, R.id.mobileNumber, phone);
        // A five-character password is refused locally with a toast, checked without waiting.
        type(1, R.id.password, "12345");
        click(1, R.id.register);
        assertEquals(app.getString(R.string.password_must_least_characters_long), ShadowToast.getTextOfLatestToast());
        type(1, R.id.password, "secret1");
        click(1, R.id.register);
        // Page 4 is the activation page, reached once the server accepts the sign-up.
        Backend.waitFor(() -> pager().getCurrentItem() == 4);
        assertTrue(view(4, R.id.cod).isShown() && view(4, R.id.tv_timer).isShown());
        String first = Backend.sms(phone);

        // secondsLeft is static, hence the null target for setInt.
        Field seconds = GetActiveCodeFragment.class.getDeclaredField("secondsLeft");
        seconds.setAccessible(true);
        seconds.setInt(null, 0); // the 90 s countdown ends at the next tick
        Backend.waitFor(() -> view(4, R.id.retry).getVisibility() == View.VISIBLE);
        // Clearing the toast record keeps the wait below from matching an earlier toast with the
        // same text.
        ShadowToast.reset();
        click(4, R.id.retry);
        waitForToast(R.string.please_enter_the_activation_code);
        // Backend.sms gives the latest code sent, so a different value shows that a new SMS went
        // out.
        assertFalse(first.equals(Backend.sms(phone)));

        // The text around the code checks that the fragment pulls out only the code.
        RxBus.getInstance().publishSms("Your code: " + Backend.sms(phone)); // the SMS retriever fills the code in
        assertEquals(Backend.sms(phone), ((EditText) view(4, R.id.cod)).getText().toString());
        click(4, R.id.btn_sendNumber);
        assertEquals(MainActivity.class.getName(), next());
        assertTrue(AppSettings.isLoggedIn(app));
        assertEquals(1, UserInfoModel.getAll(app).size());
    }

    @Test
    public void registerByEmailThenActivate() {
        String email = "r" + System.nanoTime() + "@mail.test";
        AppSettings.setReleaseMode(app, false);
        open();
        click(0, R.id.register);
        type(1, R.id.name, "Sara");
        type(1, R.id.family, "Ahmadi");
        type(1, R.id.mobileNumber, email);
        type(1, R.id.password, "secret1");
        click(1, R.id.register);
        Backend.waitFor(() -> pager().getCurrentItem() == 4);
        // A token is already stored after the sign-up, before activation.
        assertFalse(AppSettings.getToken(app).isEmpty());
        type(4, R.id.cod, Backend.sms(email));
        click(4, R.id.btn_sendNumber);
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(crypt.encrypt(email), AppSettings.getUsername(app));
    }

    @Test
    public void activationCodeFromTheStartPageRefusingAnActiveAccount() throws Exception {
        // active is an activated account; phone is registered below but never activated, and its
        // encrypted credentials are saved locally.
        String active = Backend.signIn(app), phone = newPhone(), user = crypt.encrypt(phone), password = crypt.encrypt("secret1");
        api.register(user, password, "", "Ali", "push", "Rezaei", "android", "en").execute();
        AppSettings.setUsername(app, user); // as the sign-up and a failed re-login left them
        AppSettings.setPassword(app, password);
        AppSettings.setToken(app, "");
        open();
        click(0, R.id.gotoCod);
        // Asking for a code for an already active account leads to the login page, position 2,
        // instead.
        type(4, R.id.et_phone_number, active);
        click(4, R.id.submit);
        Backend.waitFor(() -> pager().getCurrentItem() == 2);
        // setCurrentItem jumps straight back to the code page.
        pager().setCurrentItem(4);
        type(4, R.id.et_phone_number, phone);
        click(4, R.id.submit);
        // The code field becomes visible once submit succeeds for the inactive account.
        Backend.waitFor(() -> view(4, R.id.cod).getVisibility() == View.VISIBLE);
        type(4, R.id.cod, Backend.sms(phone));
        click(4, R.id.btn_sendNumber);
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void forgotPasswordSendsANewOneOnlyToAKnownPhone() throws Exception {
        String phone = Backend.signIn(app);
        open();
        click(0, R.id.login);
        assertNotEquals("Forgot password?", ((TextView) view(2, R.id.forgot)).getText().toString()); // in "fa"
        click(2, R.id.forgot);
        type(3, R.id.mobile, newPhone());
        click(3, R.id.submit);
        waitForToast(R.string.phone_number_not_available);
        type(3, R.id.mobile, phone);
        click(3, R.id.submit);
        Backend.waitFor(() -> pager().getCurrentItem() == 2);
        assertEquals(app.getString(R.string.forgot_pass_success), ShadowToast.getTextOfLatestToast());
        // The new password is the latest SMS to the phone; a 200 from logging in with it shows
        // that the server changed the password.
        assertEquals(200, api.login(crypt.encrypt(phone), crypt.encrypt(Backend.sms(phone)), "push").execute().code());
    }

    /** "Yes" in the confirm popup. */
    private static void confirm() {
        // Clicks the left button of the dialog DialogUtils last showed.
        DialogUtils.lastDialog.getView().findViewById(R.id.popup_leftButton).performClick();
    }

    @Test
    public void firstRunLanguageChoiceRestartsInIt() {
        // The controller is kept so the same activity can be recreated.
        ActivityController<LoginActivity> pages = Robolectric.buildActivity(LoginActivity.class).setup();
        host = pages.get();
        String login = ((TextView) view(0, R.id.login)).getText().toString(); // in "fa", the first run's language
        click(0, R.id.gotoLang);
        // After the recreate, the language page must still be found by its pager tag and answer
        // clicks.
        host = pages.recreate().get(); // as after a rotation
        // rlative4 is the row whose choice ends as "zh", per the assertion below; the restart goes
        // through the splash.
        click(5, R.id.rlative4);
        confirm();
        assertEquals(SplashActivity.class.getName(), next());
        assertEquals("zh", AppSettings.getLanguage(app));
        open();
        assertNotEquals(login, ((TextView) view(0, R.id.login)).getText().toString());
    }

    @Test
    public void changedLanguageIsSavedOnTheServer() throws Exception {
        String phone = Backend.signIn(app);
        open();
        // LanguageSelectFragment(false) is added by tag over the pages so its rows can be clicked
        // directly; commitNow makes its view exist at once.
        host.getSupportFragmentManager().beginTransaction().add(new LanguageSelectFragment(false), "language").commitNow();
        View row = host.getSupportFragmentManager().findFragmentByTag("language").getView().findViewById(R.id.rlative2);
        row.performClick();
        tick();
        confirm();
        assertEquals(SplashActivity.class.getName(), next());
        assertEquals("ar", AppSettings.getLanguage(app));
        Response<?> login = api.login(crypt.encrypt(phone), crypt.encrypt("secret1"), "push").execute();
        // The login body is a JSON string whose user info carries the language the server saved.
        assertEquals("ar", new Gson().fromJson((String) login.body(), LoginLanguageModel.class).getUserInfo().getLang());
    }

    @Test
    public void aLanguageChangeWithoutNetworkSaysSoAndClosesItsProgress() throws Exception {
        Backend.signIn(app);
        open();
        host.getSupportFragmentManager().beginTransaction().add(new LanguageSelectFragment(false), "language").commitNow();
        // Points the ApiClient singleton at a closed local port so every call fails to connect;
        // finally restores the live client whatever happens, so later tests are unaffected.
        Field client = ApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        Constructor<ApiClient> offline = ApiClient.class.getDeclaredConstructor(String.class);
        offline.setAccessible(true);
        client.set(null, offline.newInstance("http://127.0.0.1:1/")); // nothing listens there
        try {
            host.getSupportFragmentManager().findFragmentByTag("language").getView().findViewById(R.id.rlative2).performClick();
            tick();
            confirm(); // the screen already shows the chosen language
            Backend.waitFor(() -> host.getString(R.string.error_failur_retrofit).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            client.set(null, api);
        }
        tick();
        // lastDialog is then the progress popup opened for the save, and it must be removed after
        // the failure toast.
        assertFalse(DialogUtils.lastDialog.isAdded()); // the progress popup
    }
}
