/*
 * Drives the sign-in screen: it binds the credential fields, validates them, and sends an
 * encrypted login request by phone or by email depending on ResponseErrorHandler.isPhoneMode. A
 * 200 reply is parsed with Gson, and its user row, token and limits are written to UserInfoModel
 * and AppSettings. The server language may then be applied before loadDevices fetches the user's
 * devices with the new token. The device reply replaces the local DeviceInformation table, after
 * which MainActivity is started and the hosting activity finished. All requests share the
 * progressDialog and call fields, so each newer request replaces the one that dismissal and
 * back-cancel act on.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.App;
import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.LoginLanguageModel;
import com.project.xenotictracker.model.LoginResModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.project.xenotictracker.R;
import locale.LocaleHelper;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;
import util.ViewAnimationUtils;

import network.ResponseErrorHandler;

/**
 * Holds UI state across clicks: the attempt counter, the visibility flag and the latest in-flight
 * request live in fields, so they last only as long as this fragment instance.
 */
public class LoginFragment extends Fragment {
    private EditText phoneInput;
    private EditText passwordInput;
    private TextView forgotLink;
    private TextView eyeToggle;
    private Button loginButton;

    /**
     * Read once in onCreateView; only the phone login sends it along with the credentials.
     */
    private String pushToken;
    /**
     * False means the password is masked; only togglePasswordVisibility flips it.
     */
    private boolean passwordVisible;

    private LoginFragmentListener listener;
    private DialogFragment progressDialog;
    /**
     * Most recent Retrofit call, either a login or the device request that follows it; the
     * back-cancel in the dialog listener acts on whichever was assigned last.
     */
    private Call call;

    /**
     * Counts login requests sent; once it reaches 10, no more requests go out until attemptTimer
     * finishes.
     */
    private Integer attemptCount = 0;

    /**
     * After a request these hold the encrypted forms, not the typed text, and those are the values
     * saved in AppSettings.
     */
    private String username = "";
    private String password = "";

    public LoginFragment() {
        this.passwordVisible = false;
    }

    // Resets the login attempt counter once the lockout period has passed.
    CountDownTimer attemptTimer = new CountDownTimer(10000, 1000) {

        // Ticks every 1000 ms are ignored; only the end of the 10000 ms countdown has an effect.
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            attemptCount = 0;
        }
    };

    /**
     * Fetches the signed-in user's devices with the fresh token and, on success, rebuilds the
     * local device table before opening MainActivity. UserInfoModel must hold at least one row,
     * because the user id comes from the first row; the login callbacks insert that row just
     * before calling this.
     */
    private void loadDevices(final String token) {

        int userId = UserInfoModel.getAll(App.getAppContext()).get(0).getPkId();

        call = ApiClient.getInstance().getUserDevices(userId, token);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // A transport failure ends the flow here with a generic message, and the user
                // stays on the login screen.
                progressDialog.dismiss();
                ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    // 404 is treated as a user with no devices. Login still completes and
                    // MainActivity opens, but parsing is skipped and the stored device table is
                    // left untouched, because clear and insert run only for 200.
                    if (response.code() == 200 || response.code() == 404) {
                        if (response.code() == 200) {
                            Gson parser = new Gson();
                            TypeToken<List<DeviceInfoResponse>> token = new TypeToken<List<DeviceInfoResponse>>() {
                            };
                            // The body is a raw JSON string, and the TypeToken carries the generic
                            // List type so Gson builds DeviceInfoResponse elements. A null or
                            // empty list yields an empty items list, which still clears the table
                            // below.
                            List<DeviceInfoResponse> deviceList = parser.fromJson((String) response.body(), token.getType());
                            List<DeviceInformation> items = new ArrayList<>();
                            if (deviceList != null && deviceList.size() != 0) {
                                DeviceInfoResponse device;
                                for (int i = 0; i < deviceList.size(); ++i) {
                                    device = deviceList.get(i);
                                    // Devices with a last location take their location id,
                                    // coordinates, speed, time and GPS data from it. The state is
                                    // on only when the first two characters of the course string
                                    // are both the digit 1: "11" gives on, while "10" or "01"
                                    // gives off. A non-digit or a too-short course makes the parse
                                    // throw, and the outer catch routes that to handleError.
                                    if (device.getLastLocation() != null) {
                                        String state = getActivity().getResources().getString(R.string.off);
                                        if (device.getLastLocation().getCourse() != null && device.getLastLocation() != null)
                                            if (Integer.valueOf(device.getLastLocation().getCourse().substring(0, 1)) == 1
                                                    && Integer.valueOf(device.getLastLocation().getCourse().substring(1, 2)) == 1)
                                                state = getActivity().getResources().getString(R.string.on);

                                        DeviceInformation item = new DeviceInformation(device.getId(), device.getUserId(), device.getDeviceName(), device.getDeviceModel(), device.getDeviceType(), device.getDeviceImei(), device.getDevicePhone(), device.getCarPelak(), device.getCarOwner(), device.getCarOwnerPhone(), device.getCarOwnerCellPhone(), device.getColor(), device.getExpireDate(), device.getDeviceIp(), device.getDevicePort(), device.getIsConnected(), device.getLastLocation().getId(), device.getLastLocation().getLatitude(), device.getLastLocation().getLongitude(), device.getExpire(), device.getLastLocation().getSpeed(), device.getLastLocation().getCreatedAt(), device.getLastLocation().getGpsInformation(), state, device.getStaticTime(), device.getInFreeSupport(), device.getModelName(), device.getHasDev());
                                        item.setSelected(false);
                                        items.add(item);
                                    } else {
                                        String state = getActivity().getResources().getString(R.string.off);
                                        if (device.getLastLocation() != null && device.getLastLocation().getCourse() != null) // no last location: off
                                            if (Integer.valueOf(device.getLastLocation().getCourse().substring(0, 1)) == 1
                                                    && Integer.valueOf(device.getLastLocation().getCourse().substring(1, 2)) == 1)
                                                state = getActivity().getResources().getString(R.string.on);

                                        // Without a last location, the entry gets location id 0,
                                        // the fixed latitude and longitude strings shown here, and
                                        // empty speed, time and GPS strings, so every device still
                                        // gets a row with coordinates.
                                        DeviceInformation item = new DeviceInformation(device.getId(), device.getUserId(), device.getDeviceName(), device.getDeviceModel(), device.getDeviceType(), device.getDeviceImei(), device.getDevicePhone(), device.getCarPelak(), device.getCarOwner(), device.getCarOwnerPhone(), device.getCarOwnerCellPhone(), device.getColor(), device.getExpireDate(), device.getDeviceIp(), device.getDevicePort(), device.getIsConnected(), 0, "32.4279", "53.6880", device.getExpire(), "", "", "", state, device.getStaticTime(), device.getInFreeSupport(), device.getModelName(), device.getHasDev());
                                        item.setSelected(false);
                                        items.add(item);
                                    }
                                }
                            }
                            // Clear runs before insert, so the table ends up holding exactly this
                            // reply's devices and nothing left from an earlier login.
                            DeviceInformation.clear(getActivity());
                            DeviceInformation.insert(getActivity(), items);
                        }
                        // The logged-in flag is set only after the device step; finishing the
                        // activity takes the login screen off the back stack.
                        AppSettings.setLoggedIn(getActivity(), true);
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    } else {
                        // 401 and 403 go to the shared error handler with the response; any other
                        // status shows a generic message and the user stays here.
                        if (response.code() == 401)
                            ResponseErrorHandler.handleError(response, getActivity());
                        else if (response.code() == 403)
                            ResponseErrorHandler.handleError(response, getActivity());
                        else
                            ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                } catch (Exception e) {
                    // Any exception while parsing or building the list, including a malformed
                    // course value, is passed to handleError with this response, and then the
                    // dialog is dismissed.
                    e.printStackTrace();
                    ResponseErrorHandler.handleError(response, getActivity());
                    progressDialog.dismiss();
                }

            }
        });
    }

    /**
     * Must run before onCreateView sets the listeners, since it assigns every view field those
     * listeners use.
     */
    private void bindViews(View view) {
        phoneInput = view.findViewById(R.id.phone);
        passwordInput = view.findViewById(R.id.password);
        forgotLink = view.findViewById(R.id.forgot);
        eyeToggle = view.findViewById(R.id.iconeye);
        loginButton = view.findViewById(R.id.login);
        // In phone mode the field takes a phone number; otherwise it takes an email or username,
        // capped at 200 characters.
        if (ResponseErrorHandler.isPhoneMode(getContext())) {
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneInput.setHint(getString(R.string.mobile));
        } else {
            phoneInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            phoneInput.setHint(getString(R.string.email_user));
        }
    }

    private void openForgotPasswordPage() {
        // The target is page index 3 of that pager. The host layout must provide a ViewPager with
        // id pager, or findViewById returns null and the next line throws.
        ViewPager host = getActivity().findViewById(R.id.pager); // pager of LoginActivity or SplashActivity
        host.setCurrentItem(3);
    }

    private void onForgotClick(View button) {
        // The click animation runs first, and the page switch happens in its completion callback.
        ViewAnimationUtils.animateClick(forgotLink, () -> openForgotPasswordPage());
    }

    private void togglePasswordVisibility(View button) {
        if (!passwordVisible) {
            // A null transformation shows the raw characters, while a new
            // PasswordTransformationMethod masks them again; the eye icon text swaps to match the
            // state.
            passwordInput.setTransformationMethod(null);
            eyeToggle.setText(getActivity().getResources().getString(R.string.icon_eye_cross));
            passwordVisible = true;
        } else {
            passwordInput.setTransformationMethod(new PasswordTransformationMethod());
            eyeToggle.setText(getActivity().getResources().getString(R.string.icon_eye));
            passwordVisible = false;
        }
    }

    /**
     * The loading dialog is shown before validation. When validation fails or the attempt limit is
     * hit, it stays up until the button handler dismisses it after 2000 ms.
     */
    private void attemptLogin() {

        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        if (ResponseErrorHandler.isPhoneMode(getContext())) {
            loginWithMobile();
        } else {
            loginWithEmail();
        }
    }

    /**
     * Email-mode login: validates both fields, applies the attempt limit, encrypts the credentials
     * and posts them with the client type "android" in place of a push token.
     */
    private void loginWithEmail() {

        // Checks run in order: both fields empty, then username empty, then password empty. The
        // first match shows its message and returns without sending a request.
        if (TextUtils.isEmpty(phoneInput.getText().toString()) && TextUtils.isEmpty(passwordInput.getText().toString())) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_email_password));
            return;
        } else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_your_username_email));
            return;
        } else {
            username = phoneInput.getText().toString();
        }
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.pleaseInsertPassword));
            return;
        } else {
            password = passwordInput.getText().toString();
        }

        // At 10 the request is dropped and the timer started; below that the counter goes up.
        // Clicks 1 to 10 take the count from 0 to 10, so the 11th click is the first one blocked.
        if (attemptCount >= 10) {
            attemptTimer.start();
            return;
        } else {
            attemptCount = attemptCount + 1;
        }
        // Hooks the dialog in DialogUtils.lastDialog, if there is one. Pausing it dismisses the
        // loading dialog, and closing it with back also cancels the current call if that call has
        // been executed.
        if (DialogUtils.lastDialog != null)
            DialogUtils.lastDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    else progressDialog.dismiss();
                }

                @Override
                public void onBackRequested(boolean wasDismissedByBack) {
                    if (wasDismissedByBack) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        else progressDialog.dismiss();
                        if (call.isExecuted())
                            call.cancel();
                    }
                }
            });
        // toLatinDigits is applied to the password before encryption. The fields are then
        // overwritten with the encrypted strings, and the encrypted password passes through
        // toLatinDigits again when it is sent.
        GtcTracker tracker = new GtcTracker();
        password = ResponseErrorHandler.toLatinDigits(password);
        username = tracker.encrypt(username);
        password = tracker.encrypt(password);
        call = ApiClient.getInstance().loginEmail(username, ResponseErrorHandler.toLatinDigits(password),
                "android");

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                progressDialog.dismiss();
                try {
                    t.printStackTrace();
                    call.request().body().toString();
                    if (NetworkUtils.isVpnActive(getContext())) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failed_request_turnoff_vpn));
                    } else {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }

                } catch (Exception e) {
                    System.out.println("LOADING msg fail: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressDialog.dismiss();

                try {
                    // Only 200 counts as success. The same body is parsed twice: once as
                    // LoginResModel for the token, limits and user, and once as LoginLanguageModel
                    // for the server-side language.
                    if (response.code() == 200) {

                        Gson parser = new Gson();
                        LoginResModel loginResult = parser.fromJson((String) response.body(), LoginResModel.class);
                        LoginLanguageModel loginLanguage = parser.fromJson((String) response.body(), LoginLanguageModel.class);
                        // The user row must be stored before loadDevices runs, because that method
                        // reads the user id from the first UserInfoModel row.
                        UserInfoModel.insert(getActivity(), loginResult.getUserInfo());
                        AppSettings.setLoggedIn(getActivity(), true);
                        AppSettings.setToken(getActivity(), loginResult.getToken());
                        AppSettings.setPlayBackMonthCount(getActivity(), loginResult.getPlayBackMonthCount());
                        // Saves the encrypted username and password held in the fields, not the
                        // typed text.
                        AppSettings.setUsername(getActivity(), username);
                        AppSettings.setPassword(getActivity(), password);

                        AppSettings.setMaxReplayDays(getActivity(), loginResult.getPlayBackMaxWeek());
                        AppSettings.setUserId(getActivity(), loginResult.getUserInfo().getPkId());
                        AppSettings.setSessionActive(getActivity(), true);

                        // Apply the language stored on the server to the app.
                        if (AppSettings.shouldSyncLanguage(getActivity())) {
                            // The language is written for both the activity and the application
                            // context, and the locale is applied to both, so the screens opened
                            // next use it.
                            AppSettings.setLanguage(getActivity(), loginLanguage.getUserInfo().getLang());
                            AppSettings.setLanguage(App.getAppContext(), AppSettings.getLanguage(getActivity()));
                            LocaleHelper.setLocale(new Locale(AppSettings.getLanguage(getActivity())), getActivity());
                            LocaleHelper.updateConfiguration(App.getAppContext(), getActivity().getResources().getConfiguration());
                        }
                        // The progress dialog is already dismissed at this point. loadDevices
                        // dismisses progressDialog again when its reply arrives and decides
                        // whether MainActivity opens.
                        loadDevices(loginResult.getToken());
                    } else {
                        // Any non-200 reply removes stored user rows so no partial sign-in
                        // remains. 404, 401 and 403 go to the shared error handler, and other
                        // codes show a generic message.
                        UserInfoModel.clear(getActivity());
                        if (response.code() == 404) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else if (response.code() == 401) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else if (response.code() == 403) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else {
                            ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                        }
                    }
                } catch (Exception e) {
                    // Parse or storage exceptions are only logged; the dialog is already gone and
                    // the user stays on this screen.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Phone-mode login: follows the same sequence as loginWithEmail, but the messages depend on
     * the mode and the request sends the push token read at view creation instead of a client
     * type.
     */
    public void loginWithMobile() {
        if (TextUtils.isEmpty(phoneInput.getText().toString()) && TextUtils.isEmpty(passwordInput.getText().toString())) {
            // attemptLogin routes here only in phone mode, but these branches still choose the
            // email wording when isPhoneMode is false.
            if (ResponseErrorHandler.isPhoneMode(getContext())) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_number_password));
            } else {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_email_password));
            }
            return;
        } else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            if (ResponseErrorHandler.isPhoneMode(getContext())) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_your_username_owner_mobile));
            } else {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_your_username_email));
            }
            return;
        } else {
            username = phoneInput.getText().toString();
        }
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.pleaseInsertPassword));
            return;
        } else {
            password = passwordInput.getText().toString();
        }


        // Shares attemptCount and attemptTimer with the email login, so attempts in both modes
        // count toward the same limit of 10.
        if (attemptCount >= 10) {
            attemptTimer.start();
            return;
        } else {
            attemptCount = attemptCount + 1;
        }
        if (DialogUtils.lastDialog != null)
            DialogUtils.lastDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    else progressDialog.dismiss();
                }

                @Override
                public void onBackRequested(boolean wasDismissedByBack) {
                    if (wasDismissedByBack) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        else progressDialog.dismiss();
                        if (call.isExecuted())
                            call.cancel();
                    }
                }
            });
        GtcTracker tracker = new GtcTracker();
        password = ResponseErrorHandler.toLatinDigits(password);
        username = tracker.encrypt(username);
        password = tracker.encrypt(password);
        // The call field is replaced here, so the dialog listener set above cancels this login
        // request rather than an older one.
        call = ApiClient.getInstance().login(username, ResponseErrorHandler.toLatinDigits(password),
                pushToken);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                progressDialog.dismiss();

                try {
                    t.printStackTrace();
                    call.request().body().toString();
                    if (NetworkUtils.isVpnActive(getContext())) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failed_request_turnoff_vpn));
                    } else {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressDialog.dismiss();
                try {
                    // Unlike the email path, this path does not write setLoggedIn; loadDevices
                    // sets it once the device reply is 200 or 404.
                    if (response.code() == 200) {
                        Gson parser = new Gson();
                        LoginResModel loginResult = parser.fromJson((String) response.body(), LoginResModel.class);
                        LoginLanguageModel loginLanguage = parser.fromJson((String) response.body(), LoginLanguageModel.class);

                        UserInfoModel.insert(getActivity(), loginResult.getUserInfo());
                        AppSettings.setToken(getActivity(), loginResult.getToken());
                        AppSettings.setPlayBackMonthCount(getActivity(), loginResult.getPlayBackMonthCount());
                        AppSettings.setUsername(getActivity(), username);
                        AppSettings.setPassword(getActivity(), password);

                        AppSettings.setMaxReplayDays(getActivity(), loginResult.getPlayBackMaxWeek());
                        AppSettings.setUserId(getActivity(), loginResult.getUserInfo().getPkId());

                        AppSettings.setSessionActive(getActivity(), true);

                        // Apply the language stored on the server to the app.
                        if (AppSettings.shouldSyncLanguage(getActivity())) {
                            AppSettings.setLanguage(getActivity(), loginLanguage.getUserInfo().getLang());
                            AppSettings.setLanguage(App.getAppContext(), AppSettings.getLanguage(getActivity()));
                            LocaleHelper.setLocale(new Locale(AppSettings.getLanguage(getActivity())), getActivity());
                            LocaleHelper.updateConfiguration(App.getAppContext(), getActivity().getResources().getConfiguration());
                        }

                        loadDevices(loginResult.getToken());
                    } else {
                        // Uses the same error routing as the email path: stored user rows are
                        // cleared, then 404, 401 and 403 go to the shared handler.
                        UserInfoModel.clear(getActivity());
                        if (response.code() == 404) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else if (response.code() == 401) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else if (response.code() == 403) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else {
                            ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setListener(LoginFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment manager
        // attaches the returned view.
        View rootview = inflater.inflate(R.layout.login_fragment, container, false);

        bindViews(rootview);
        // The push token is cached here, before any click can start a phone login.
        pushToken = AppSettings.getPushToken(getContext());

        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotClick(v);
            }
        });

        // Adds the underline flag while keeping the view's existing paint flags.
        forgotLink.setPaintFlags(forgotLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        eyeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility(v);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button at once keeps repeated taps from starting several logins;
                // it stays disabled for 2000 ms.
                v.setEnabled(false);
                attemptLogin();
                // Re-enable the button and hide the progress dialog after a short delay.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 2000 ms after the click whether or not the request has finished: it
                        // re-enables the button and dismisses the loading dialog. The callbacks
                        // also dismiss the dialog when a reply arrives.
                        v.setEnabled(true);
                        progressDialog.dismiss();
                    }
                }, 2000);
            }
        });

        return rootview;
    }

    /**
     * Contract with a single success callback, which a host can register through setListener.
     */
    public interface LoginFragmentListener {
        void onLoginSuccess();
    }
}
