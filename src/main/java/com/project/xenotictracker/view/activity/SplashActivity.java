/*
 * Runs the startup screen: after a short logo animation it requests runtime permissions, then
 * either asks the server for the app mode and opens the login screen for a signed-out user, or
 * signs a stored user back in, reloads their devices into local storage and opens the next screen.
 * Alongside this, onCreate looks up a country code from an IP service, records notification
 * extras, reads the advertising ID in the background and sends the saved language to the server.
 * Control runs through chained callbacks: startLogoAnimation, requestPermissions,
 * checkReleaseStatus, then checkAppMode or a login method, then loadDeviceList. Network failures
 * open a retry dialog that restarts at checkReleaseStatus, and a refused login wipes the stored
 * user data.
 */
package com.project.xenotictracker.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.LoginLanguageModel;
import com.project.xenotictracker.model.LoginResModel;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.permissions.PermissionCallback;
import com.project.xenotictracker.permissions.PermissionHelper;
import com.project.xenotictracker.widget.CustomViewPager;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import adapter.MainPagerAdapter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import network.NetworkClient;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.ErrorMessages;

import util.AppSettings;
import util.NetworkUtils;

import kotlin.Unit;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import network.ResponseErrorHandler;

public class SplashActivity extends BaseActivity {


    private final String timeFormat = "HH:mm";
    /**
     * Region for Private MemberObjects
     */
    private ImageView logo;
    /**
     * Shows the brand text in the Aleo font, which bindViews loads from assets.
     */
    private TextView txtLogo;
    /**
     * Shows the version string set at the end of onCreate, so bindViews must run before that line.
     */
    private TextView tvVersion;
    /**
     * Milliseconds the logo waits after onCreate before its landing animation starts.
     */
    private final int logoDelay = 300;
    /**
     * Milliseconds between rejecting the internet dialog and the activity finishing.
     */
    private final int retryDelay = 800;
    private final int okCode = 200;
    /**
     * Checked in the IP lookup, where a 403 reply still yields a country code even though it
     * carries no body.
     */
    private final int forbiddenCode = 403;
    /**
     * Pager that resetAppData refills with a fresh MainPagerAdapter and that a sticky "login"
     * event returns to page 0.
     */
    private CustomViewPager viewPager;
    /**
     * Credentials are read from AppSettings just before each login call and written back only
     * after a 200 reply.
     */
    private String password;
    private String username;
    private String pushToken;
    private final int animDuration = 1000;//ms
    private final int splashDelay = 200;//ms
    /**
     * Created while the activity is constructed on the main thread, so postDelayed runs finish()
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Empty until the IP lookup succeeds; on a 403 reply it becomes "IR", and a parse failure
     * leaves it empty.
     */
    private String countryCode = "";
    /**
     * Set by handleIntentExtras when the launch intent came from a push. loadDeviceList reads it
     * to open MainActivity instead of a routing screen and clears it after use.
     */
    private boolean fromNotification;


    /**
     * Adds a fade-in and slide-out exit transition to every finish() call, including those made
     * from network callbacks.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 700:
                requestPermissions();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        // Starts first and runs independently of the login chain. Nothing waits for it; its result
        // goes only to AppSettings and the countryCode field.
        NetworkClient.getInstance()
                .getIpInfo()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        ToastUtils.showToast(SplashActivity.this,ErrorMessages.describeError("", SplashActivity.this));
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit gives no body for error statuses, so the 403 case has to be
                        // allowed past the null-body test. Any other status with a null body is
                        // ignored.
                        if (response.body() != null || response.code() == forbiddenCode) {
                            if (response.code() == okCode) {
                                try {
                                    // Reads the body once as a string. A JSON error or an I/O
                                    // error is only logged, and the stored country code then stays
                                    // unchanged.
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    countryCode = jsonObject.getString("countryCode");
                                    AppSettings.setCountryCode(SplashActivity.this, countryCode);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (response.code() == forbiddenCode) {
                                countryCode = "IR";
                                AppSettings.setCountryCode(SplashActivity.this, countryCode);
                            }
                        }
                    }
                });

        setContentView(R.layout.activity_splash);

        // Guarded so that a second registration of the same subscriber cannot happen; onDestroy
        // undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        FirebaseMessaging.getInstance().subscribeToTopic("all");

        // Must run before the login chain reaches loadDeviceList, because it sets fromNotification
        // and the pending alarm, news or ticket flags.
        handleIntentExtras();

        // Must precede startLogoAnimation and the version text below, which both use views found
        // here.
        bindViews();

        // Starts the chain that leads to permissions and login once the animation ends.
        startLogoAnimation();

        loadAdvertisingId();

        saveLanguageOnServer(AppSettings.getLanguage(SplashActivity.this));

        tvVersion.setText("2.2.25");
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Sticky delivery means a "login" string posted before this activity registered is still
     * delivered on registration. Handlers run on the main thread, so the pager can be changed
     * directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Other string events are ignored.
        if (event.equals("login")) {
            viewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Sends the stored token, user ID and language code; neither callback reads the reply, and
     * startup continues without waiting for it.
     */
    private void saveLanguageOnServer(String lang){
        ApiClient.getInstance().changeLanguage(AppSettings.getToken(SplashActivity.this),AppSettings.getUserId(SplashActivity.this),lang).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {

            }
        });
    }

    // Method to show internet dialog
    private void showInternetDialog() {
        String message;
        // With a VPN active the message asks the user to turn it off; otherwise it shows the
        // general connectivity message.
        if (NetworkUtils.isVpnActive(this)) {
            message = this.getString(R.string.error_failed_request_turnoff_vpn);
        } else {
            message = this.getString(R.string.internetCheck);
        }
        DialogActionListener listener = new DialogActionListener() {
            @Override
            public void onClosed() {
            }

            @Override
            public void onRejected() {
                // Rejecting the dialog closes the screen after retryDelay (800 ms) instead of
                // immediately.
                handler.postDelayed(SplashActivity.this::finish, retryDelay);
            }

            @Override
            public void onShown() {

            }

            @Override
            public void onConfirmed() {
                // Retrying restarts from checkReleaseStatus, so a signed-out user repeats the
                // app-mode request and a signed-in user logs in again.
                checkReleaseStatus();
            }
        };
        DialogUtils.showTitledDialog(getSupportFragmentManager(), getString(R.string.internet), message, SplashActivity.this.getString(R.string.icon_pin), this.getString(R.string.no_data_retry), this.getString(R.string.cancel), false, false, listener);
    }

    private void loadDeviceList() {
        // Takes the first stored user record, which the login callback inserts just before this
        // call. An empty table throws here, and the calling login callback catches that and resets
        // app data.
        Integer userId = UserInfoModel.getAll(App.getAppContext()).get(0).getPkId();
        // A transport failure offers a retry. An unparseable reply, including a null body from an
        // error status, falls into the catch block below, where the status code chooses the
        // recovery.
        ApiClient.getInstance().getUserDevices(userId, AppSettings.getToken(this)).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showInternetDialog();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<DeviceInfoResponse>>() {
                    }.getType();
                    // Gson returns null for a null body, so the loop below throws and control
                    // moves to the catch block.
                    List<DeviceInfoResponse> deviceResponses = gson.fromJson(response.body(), type);
                    List<DeviceInformation> deviceInformationArray = new ArrayList<>();

                    for (DeviceInfoResponse deviceResponse : deviceResponses) {
                        // Devices with a last location copy its coordinates, speed, timestamps and
                        // GPS data. Devices without one use fixed coordinates and empty strings.
                        if (deviceResponse.getLastLocation() != null) {
                            // status is on only when the first two characters of course are both 1
                            String status = getString(R.string.off);
                            String course = deviceResponse.getLastLocation().getCourse();
                            // Course must start with two digits. For example "11" gives on and
                            // "10" gives off, while a one-character course or a non-digit
                            // character throws and aborts the whole list.
                            if (Integer.parseInt(course.substring(0, 1)) == 1) {
                                if (Integer.parseInt(course.substring(1, 2)) == 1) {
                                    status = getString(R.string.on);
                                }
                            }

                            DeviceInformation deviceInformation = new DeviceInformation(
                                    deviceResponse.getId(), deviceResponse.getUserId(), deviceResponse.getDeviceName(),
                                    deviceResponse.getDeviceModel(), deviceResponse.getDeviceType(), deviceResponse.getDeviceImei(),
                                    deviceResponse.getDevicePhone(), deviceResponse.getCarPelak(), deviceResponse.getCarOwner(),
                                    deviceResponse.getCarOwnerPhone(), deviceResponse.getCarOwnerCellPhone(), deviceResponse.getColor(),
                                    deviceResponse.getExpireDate(), deviceResponse.getDeviceIp(), deviceResponse.getDevicePort(),
                                    deviceResponse.getIsConnected(), deviceResponse.getLastLocation().getId(),
                                    deviceResponse.getLastLocation().getLatitude(), deviceResponse.getLastLocation().getLongitude(),
                                    deviceResponse.getExpire(), deviceResponse.getLastLocation().getSpeed(),
                                    deviceResponse.getLastLocation().getUpdatedAt(), deviceResponse.getLastLocation().getGpsInformation(),
                                    status, deviceResponse.getStaticTime(), deviceResponse.getInFreeSupport(),
                                    deviceResponse.getModelName(), deviceResponse.getHasDev());

                            // The constructor already receives this value, but this call sets it
                            // again through the setter.
                            deviceInformation.setGps(deviceResponse.getLastLocation().getGpsInformation());
                            // Acc uses the same two-digit test as status above: it starts as off
                            // and becomes on only when the first two characters are both 1.
                            deviceInformation.setAcc(getString(R.string.off));

                            String accStat = deviceResponse.getLastLocation().getCourse();
                            if (Integer.parseInt(accStat.substring(0, 1)) == 1) {
                                if (Integer.parseInt(accStat.substring(1, 2)) == 1) {
                                    deviceInformation.setAcc(getString(R.string.on));
                                }
                            }

                            deviceInformation.setSpeed(deviceResponse.getLastLocation().getSpeed());
                            // The update date uses the location's creation time, while the
                            // constructor was given its updated time.
                            deviceInformation.setDateUpdate(deviceResponse.getLastLocation().getCreatedAt());
                            // Looks up the copy stored before this refresh, so the last alarm ID
                            // and the user's selection survive the table being cleared below.
                            DeviceInformation storedDevice = DeviceInformation.getDeviceWithId(SplashActivity.this, deviceResponse.getId());
                            if (storedDevice != null) {
                                deviceInformation.setLastAlarmId(storedDevice.getLastAlarmId());
                                // A device stays selected only if it was selected and is not
                                // expired. For example, a selected device whose stored expire flag
                                // is true comes back unselected.
                                if (storedDevice.getSelected() && !storedDevice.getExpire()) {
                                    deviceInformation.setSelected(true);
                                } else {
                                    deviceInformation.setSelected(false);
                                }
                            }
                            deviceInformationArray.add(deviceInformation);

                        } else {

                            String status = getString(R.string.off);
                            // With course fixed at "00" the test below never passes, so these
                            // devices are always off.
                            String course = "00"; // no last location: off
                            if (Integer.parseInt(course.substring(0, 1)) == 1) {
                                if (Integer.parseInt(course.substring(1, 2)) == 1) {
                                    status = getString(R.string.on);
                                }
                            }

                            // fixed default coordinates in place of a last location
                            DeviceInformation deviceInformation = new DeviceInformation(
                                    deviceResponse.getId(), deviceResponse.getUserId(), deviceResponse.getDeviceName(),
                                    deviceResponse.getDeviceModel(), deviceResponse.getDeviceType(), deviceResponse.getDeviceImei(),
                                    deviceResponse.getDevicePhone(), deviceResponse.getCarPelak(), deviceResponse.getCarOwner(),
                                    deviceResponse.getCarOwnerPhone(), deviceResponse.getCarOwnerCellPhone(), deviceResponse.getColor(),
                                    deviceResponse.getExpireDate(), deviceResponse.getDeviceIp(), deviceResponse.getDevicePort(),
                                    deviceResponse.getIsConnected(), 0, "32.4279", "53.6880", deviceResponse.getExpire(),
                                    "", "", "",
                                    status, deviceResponse.getStaticTime(), deviceResponse.getInFreeSupport(),
                                    deviceResponse.getModelName(), deviceResponse.getHasDev());

                            DeviceInformation storedDevice = DeviceInformation.getDeviceWithId(SplashActivity.this, deviceResponse.getId());
                            if (storedDevice != null) {
                                deviceInformation.setLastAlarmId(storedDevice.getLastAlarmId());
                                if (storedDevice.getSelected() && !storedDevice.getExpire()) {
                                    deviceInformation.setSelected(true);
                                } else {
                                    deviceInformation.setSelected(false);
                                }
                            }
                            deviceInformationArray.add(deviceInformation);
                        }
                    }
                    // The table is replaced only after the whole list is built, so an exception
                    // during parsing leaves the previous rows in place.
                    DeviceInformation.clear(SplashActivity.this);
                    DeviceInformation.insert(SplashActivity.this, deviceInformationArray);

                    // The next screen depends on the stored selection: no selected devices opens
                    // MainActivity, a notification launch opens MainActivity, and otherwise the
                    // map setting picks RoutingActivity or RoutingNeshanActivity.
                    if (DeviceInformation.getAllSelectedDevice(SplashActivity.this).size() == 0) {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));

                    } else {
                        if (fromNotification){
                            // Cleared so that a later device reload in this activity takes the
                            // routing path.
                            fromNotification = false;
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        } else {
                            if (AppSettings.isGoogleMapEnabled(SplashActivity.this)) {
                                Intent intent = new Intent(SplashActivity.this, RoutingActivity.class);
                                // Tells the routing screen it was opened from startup.
                                intent.putExtra("isFromSplash", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(SplashActivity.this, RoutingNeshanActivity.class);
                                intent.putExtra("isFromSplash", true);
                                startActivity(intent);
                            }
                        }
                    }
                    // Removes the splash screen from the back stack once the next screen has
                    // started.
                    SplashActivity.this.finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // For 404 and 400 replies the user still enters MainActivity, and
                        // ResponseErrorHandler then handles the reply. Any other failure only
                        // shows a generic error toast and stays on this screen.
                        if (response.code() == 404) {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            SplashActivity.this.finish();
                            ResponseErrorHandler.handleError(response, SplashActivity.this);
                        } else if (response.code() == 400) {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            SplashActivity.this.finish();
                            ResponseErrorHandler.handleError(response, SplashActivity.this);
                        } else {
                            ToastUtils.showToast(SplashActivity.this,ErrorMessages.describeError("", SplashActivity.this));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Scans every extra of the launch intent and records which push item to open later. It returns
     * Kotlin's Unit so that it matches a Unit-returning signature.
     */
    private Unit handleIntentExtras() {
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                // Read before the null-key check; the value is turned into text with
                // String.valueOf before it is stored.
                Object value = getIntent().getExtras().get(key);
                if (key == null) {
                    continue;
                }
                switch (key) {
                    case "alarmId":
                        fromNotification = true;
                        AppSettings.setPendingAlarm(SplashActivity.this, true);
                        AppSettings.setAlarmId(SplashActivity.this, String.valueOf(value));
                        break;
                    case "newsId":
                        fromNotification = true;
                        AppSettings.setPendingNews(SplashActivity.this, true);
                        // newsId and ticket values must be decimal integer text, because
                        // Integer.parseInt throws otherwise, and onCreate does not catch that.
                        AppSettings.setNewsId(SplashActivity.this, Integer.parseInt(String.valueOf(value)));

                        break;
                    case "ticket":
                        fromNotification = true;
                        AppSettings.setPendingTicket(SplashActivity.this, true);
                        AppSettings.setTicketId(SplashActivity.this, Integer.parseInt(String.valueOf(value)));
                        // The ticket subject comes from a separate "subject" extra. That extra
                        // must be a String or absent, since a null casts without error.
                        AppSettings.setTicketSubject(SplashActivity.this, (String) getIntent().getExtras().get("subject"));
                        break;
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Signs in again with the stored phone credentials and push token. A 200 reply stores the
     * session and goes on to loadDeviceList. Any other status, or a parse failure, clears all user
     * data through resetAppData.
     */
    private void loginWithPhone() {
        password = AppSettings.getPassword(this);
        username = AppSettings.getUsername(this);
        pushToken = AppSettings.getPushToken(this);
        ApiClient.getInstance().login(username, password, pushToken).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                try {
                    showInternetDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (response.code() == okCode) {

                        Gson gson = new Gson();
                        LoginResModel loginResModel = gson.fromJson(response.body(), LoginResModel.class);
                        // Parses the same body a second time into LoginLanguageModel; the result
                        // is not read in this method.
                        LoginLanguageModel loginModel = gson.fromJson(response.body(), LoginLanguageModel.class);

                        UserInfoModel.insert(SplashActivity.this, loginResModel.getUserInfo());

                        AppSettings.setToken(SplashActivity.this, loginResModel.getToken());

                        // Throws if the reply has no month count, which the surrounding catch
                        // turns into resetAppData.
                        AppSettings.setPlayBackMonthCount(SplashActivity.this, loginResModel.getPlayBackMonthCount().intValue());
                        AppSettings.setUsername(SplashActivity.this, username);
                        AppSettings.setPassword(SplashActivity.this, password);
                        AppSettings.setMaxReplayDays(SplashActivity.this, loginResModel.getPlayBackMaxWeek());
                        // The user ID is saved before loadDeviceList, which reads the user record
                        // inserted above.
                        AppSettings.setUserId(SplashActivity.this, loginResModel.getUserInfo().getPkId());
                        loadDeviceList();
                    } else {
                        resetAppData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resetAppData();
                }
            }
        });
    }

    private void bindViews() {
        viewPager = findViewById(R.id.pager);
        logo = findViewById(R.id.logo);
        txtLogo = findViewById(R.id.logo_txt);
        tvVersion = findViewById(R.id.tv_version);
        txtLogo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Aleo-Regular.otf"));
    }

    /**
     * Requests call, network-state and location permissions, and on Android 13 and later also
     * notification posting. Every path that is not a rejection leads on to checkReleaseStatus.
     */
    private void requestPermissions() {
        String[] permissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{"android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.POST_NOTIFICATIONS"};
        } else {
            permissions = new String[]{"android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        }
        PermissionHelper.request(this, permissions, null, null, new PermissionCallback() {

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                DialogUtils.showTitledDialog(getSupportFragmentManager(), getString(R.string.permistion_title), getString(R.string.permistion_description), SplashActivity.this.getString(R.string.icon_pin), getString(R.string.ok), getString(R.string.cancel), false, false, new DialogActionListener() {
                    @Override
                    public void onClosed() {
                        // Closing the dialog asks for the permissions again, which can repeat as
                        // long as the user keeps closing it.
                        requestPermissions();
                    }

                    @Override
                    public void onRejected() {
                        finish();
                    }

                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onConfirmed() {
                        // Confirming goes on to log in even though some permissions stay denied.
                        checkReleaseStatus();
                    }
                });
            }

            @Override
            public void onGranted() {
                checkReleaseStatus();
            }
        });
    }

    /**
     * Same as loginWithPhone except that it calls the email endpoint with the fixed client type
     * "android" and does not send the push token. On a 200 reply it stores the session and loads
     * devices, and on any other result it resets app data.
     */
    private void loginWithEmail() {
        password = AppSettings.getPassword(this);
        username = AppSettings.getUsername(this);
        pushToken = AppSettings.getPushToken(this);
        ApiClient.getInstance().loginEmail(username, password, "android").enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                try {
                    showInternetDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (response.code() == okCode) {

                        Gson gson = new Gson();
                        LoginResModel loginResModel = gson.fromJson(response.body(), LoginResModel.class);
                        LoginLanguageModel loginModel = gson.fromJson(response.body(), LoginLanguageModel.class);

                        UserInfoModel.insert(SplashActivity.this, loginResModel.getUserInfo());

                        AppSettings.setToken(SplashActivity.this, loginResModel.getToken());

                        AppSettings.setPlayBackMonthCount(SplashActivity.this, loginResModel.getPlayBackMonthCount().intValue());
                        AppSettings.setUsername(SplashActivity.this, username);
                        AppSettings.setPassword(SplashActivity.this, password);
                        AppSettings.setMaxReplayDays(SplashActivity.this, loginResModel.getPlayBackMaxWeek());
                        AppSettings.setUserId(SplashActivity.this, loginResModel.getUserInfo().getPkId());
                        loadDeviceList();
                    } else {
                        resetAppData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resetAppData();
                }
            }
        });
    }

    /**
     * Asks the server for the mode of this client type and version. The result is stored as the
     * release flag, and then every activity in this task is closed and the login screen is opened.
     */
    private void checkAppMode() {
        ApiClient.getInstance().getAppMode("android", "2.2.25")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        try {
                            showInternetDialog();
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.code() == okCode) {
                            boolean result = true;
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                String mode = jsonObject.getString("mode");
                                // Only the exact mode "test" gives false; "release" and any other
                                // value give true.
                                if (mode.equals("release") || !mode.equals("test"))
                                    result = true;
                                else
                                    result = false;

                                AppSettings.setReleaseMode(SplashActivity.this, result);

                            } catch (JSONException e) {
                                // A body without a string "mode" field is rethrown unchecked from
                                // the callback, and the login screen is then not opened.
                                throw new RuntimeException(e);
                            }

                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            startActivity(intent);
                            SplashActivity.this.finish();
                            // Closes every activity in this task so that the login screen becomes
                            // the only one.
                            SplashActivity.this.finishAffinity();
                        } else {
                            showInternetDialog();
                        }
                    }
                });
    }

    // Method to check release status
    private void checkReleaseStatus() {
        // Clears the startup flag before any network call, so it is already false when a retry
        // re-enters here.
        AppSettings.setStartupFlag(this, false);
        if (!AppSettings.isLoggedIn(this)) {
            checkAppMode();
        } else {
            // ResponseErrorHandler decides which login path to use from stored state.
            if (ResponseErrorHandler.isPhoneMode(this)) {
                loginWithPhone();
            } else {
                loginWithEmail();
            }
        }
    }

    // Method to start animation for logo
    private void startLogoAnimation() {
        // Waits logoDelay (300 ms), then plays a 1000 ms landing animation. Its end triggers
        // requestPermissions, so nothing runs after startup until the animation finishes.
        logo.postDelayed(() -> {
            YoYo.with(Techniques.Landing)
                    .duration(animDuration)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            requestPermissions();
                        }
                    })
                    .playOn(logo);
        }, logoDelay);
    }

    /**
     * Signs the user out locally: it clears user, device, alarm, ticket and notification storage,
     * empties the token and resets the logged-in flag. It then gives the pager a fresh adapter if
     * bindViews has already run.
     */
    private void resetAppData() {
        UserInfoModel.clear(SplashActivity.this);
        AppSettings.setToken(SplashActivity.this, "");
        AppSettings.setLoggedIn(SplashActivity.this, false);
        DeviceInformation.clear(SplashActivity.this);
        Alarm.clear(SplashActivity.this);
        Ticket.clear(SplashActivity.this);
        NotificationModel.clear(SplashActivity.this);
        if (viewPager != null) {
            MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(mainPagerAdapter);
        }
    }

    /**
     * Reads the advertising ID on a background thread, because the Play services lookup blocks,
     * and passes it to a main-thread hook.
     */
    public Unit loadAdvertisingId() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // If Play services is missing or the lookup fails with an I/O error, the
                    // exception is logged and adInfo stays null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplashActivity.this.getApplicationContext());

                } catch (final GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                String id = null;
                try {
                    // With adInfo null this throws NullPointerException, which is caught so that
                    // the task returns a null ID.
                    id = adInfo.getId();
                } catch (final NullPointerException e) {
                    e.printStackTrace();
                }

                return id;
            }

            @Override
            protected void onPostExecute(String s) {
                onAdvertisingIdFetched(s);
            }

            protected void onAdvertisingIdFetched(final String id) {
            }

        }.execute();

        return Unit.INSTANCE;
    }

    /**
     * Region for Getters/Setters
     */
    public CustomViewPager getViewPager() {
        return this.viewPager;
    }

}
