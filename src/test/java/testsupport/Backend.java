/*
 * A JUnit run listener for the whole test run. testRunStarted starts TrackerServer once and
 * publishes its URL in the system property api.base.url before any app class reads it. call reads
 * that property to post to the server's test-only routes. sms, waitFor and signIn build on call
 * and on the main looper to give tests an activated, logged-in account and a way to wait for
 * asynchronous replies. testFinished stops leftover timer threads between tests.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import android.content.Context;

import com.google.gson.Gson;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.LoginResModel;
import com.project.xenotictracker.model.UserInfoModel;

import api.ApiClient;
import retrofit2.Response;
import util.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import trackerserver.TrackerServer;

/**
 * Test run listener (surefire) that starts one tracker back-end stand-in for the whole run, before any test class
 * loads the app, and points the app at it through the property api.base.url; plus the tests' side-door calls.
 */
public class Backend extends RunListener {

    @Override
    public void testRunStarted(Description description) throws IOException {
        // This runs before any test class loads, so the Dalvik name is already in place whenever
        // the app first uses Retrofit.
        System.setProperty("java.vm.name", "Dalvik"); // as on a device, Retrofit then answers on the main looper
        // A value that is already set, for example from the command line, wins, and then no server
        // is started. The URL ends in "/" because call appends paths without their leading slash.
        if (System.getProperty("api.base.url") == null)
            System.setProperty("api.base.url", "http://127.0.0.1:" + TrackerServer.start(0).port() + "/");
    }

    /** The app's screens leave java.util.Timer threads running when a test ends; they would post into the next test. */
    @Override
    @SuppressWarnings("deprecation")
    public void testFinished(Description description) {
        // Timer threads are recognised by the JDK's internal class name, because Timer does not
        // expose its thread; Thread.stop is deprecated, hence the suppression.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().equals("java.util.TimerThread")) thread.stop();
    }

    /** POSTs form fields (name, value, …) to the stand-in, e.g. a side-door route such as /test/fix; returns the body. */
    public static String call(String path, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            // fields are read as name/value pairs, so an odd count runs past the end of the array.
            // Only values are URL-encoded; for example call("/test/sms", "to", "0912…") sends the
            // body to=0912….
            for (int i = 0; i < fields.length; i += 2)
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            // The leading slash of path is dropped because the base URL already ends with one;
            // setDoOutput makes the request a POST.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base.url") + path.substring(1)).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For statuses of 400 and above the error stream is read, so a failing route still
            // returns its body; a null stream gives "".
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // I/O failures become AssertionError, so tests fail without having to declare
            // IOException.
            throw new AssertionError(e);
        }
    }

    /** The code or password in the last text the stand-in "sent by SMS" (or mail) to that number or address. */
    public static String sms(String to) {
        String text = call("/test/sms", "to", to);
        // The code is the last space-separated word: "Your code is 1234" gives "1234", and text
        // without any space is returned whole.
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /** Runs the main looper (where the app's network callbacks land) until the condition holds, at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is tested before the first idle, so one
        // that already holds returns at once. The 20 ms sleep gives background threads time to
        // post their results to the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new phone account, registered and activated on the stand-in, logged in with the settings LoginFragment stores. */
    public static String signIn(Context context) {
        try {
            GtcTracker crypt = new GtcTracker();
            ApiClient api = ApiClient.getInstance();
            // With a non-negative nanoTime the suffix lies between 10000000 and 19999999, so it
            // always has eight digits; for example a remainder of 1234567 gives 091211234567.
            // Because the number is taken from the clock, repeated runs usually register new
            // numbers.
            String phone = "0912" + (System.nanoTime() % 10000000 + 10000000), user = crypt.encrypt(phone);
            // Username and password are sent already encrypted with GtcTracker, and the same
            // encrypted values are stored in the settings below.
            String password = crypt.encrypt("secret1");
            api.register(user, password, "", "Ali", "push", "Rezaei", "android", "en").execute();
            api.activateByPhone(user).execute();
            // The activation code is read back from the text the server recorded for this phone
            // after activateByPhone, then passed to activate. The responses of these three calls
            // are not checked.
            api.activate(sms(phone)).execute();
            // The login body arrives as a raw String and is parsed with Gson; a null body would
            // give a null res and fail at the next line.
            LoginResModel res = new Gson().fromJson((String) ((Response<?>) api.login(user, password, "push").execute()).body(), LoginResModel.class);
            UserInfoModel.insert(context, res.getUserInfo());
            AppSettings.setLoggedIn(context, true);
            AppSettings.setToken(context, res.getToken());
            AppSettings.setPlayBackMonthCount(context, res.getPlayBackMonthCount());
            AppSettings.setMaxReplayDays(context, res.getPlayBackMaxWeek());
            AppSettings.setUsername(context, user);
            AppSettings.setPassword(context, password);
            AppSettings.setUserId(context, res.getUserInfo().getPkId());
            return phone;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
