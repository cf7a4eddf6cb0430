/*
 * Runs the account activation screen. The user enters a phone number and gets a code, which they
 * either type in or which is read from an incoming SMS. After the code is confirmed, the fragment
 * logs in, downloads the user's devices and opens MainActivity. onCreateView binds the views,
 * wires the buttons, starts the SMS retriever and subscribes to the SMS bus; submit sends the
 * encrypted number through submitUsername, the send button confirms the code through confirmCode
 * or confirmEmailCode, and a 200 reply chains into a login call and then loadDevices. requestParam
 * holds the payload of the pending request, progressDialog is shown before each request and
 * dismissed in its callbacks, and a one-second Timer counting down secondsLeft decides canResend
 * and when the retry link replaces the timer.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.project.xenotictracker.model.LoginResModel;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.project.xenotictracker.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import bus.RxBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import com.google.gson.Gson;

import util.AppSettings;

import network.SmsWatcher;
import network.ResponseErrorHandler;

import io.reactivex.Observer;

/**
 * Fragment hosted by the activity that owns the pager with id R.id.pager; all network results come
 * back through Retrofit callbacks that touch the views and getActivity().
 */
public class GetActiveCodeFragment extends Fragment {


    private EditText codeInput;
    private Button sendCodeButton;
    private PersianTextView retryText;
    private PersianTextView timerText;
    /**
     * Static, so every instance of this fragment shares one countdown value; each path that starts
     * a countdown resets it to 90 first, because the tick code reads it directly.
     */
    private static int secondsLeft = 90;
    private EditText phoneInput;
    private com.rey.material.widget.Button submitButton;
    private TextView changeNumberButton;
    /**
     * Reassigned each time a loading dialog is shown, so a callback always dismisses the most
     * recently shown dialog.
     */
    private DialogFragment progressDialog;
    private Timer timer;
    private TimerTask timerTask;
    private ActiveCodeListener listener;
    /**
     * Holds the encrypted phone number when submitUsername runs, and the typed activation code
     * when confirmCode or confirmEmailCode runs; sendActivationCode overwrites it just before
     * confirming.
     */
    private String requestParam;
    /**
     * False while a countdown is ticking; set true by onCountdownFinished in phone mode or by the
     * 90 second task in setUserVisibleHint, and checked by retryCodeRequest.
     */
    private boolean canResend = false;
    private String pushToken;

    public interface ActiveCodeListener {
        void onVerifyClicked(String username);
    }

    /**
     * Sends requestParam (the typed code) to the activate endpoint; on 200 it clears the
     * pending-activation flag and logs in with the credentials already kept in AppSettings.
     */
    private void confirmCode() {
        ApiClient.getInstance().activate(requestParam).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // A network failure only closes the dialog; the user stays on the screen and can
                // submit again.
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        // The pending flag is cleared before the login request, so it is already
                        // false even if the login that follows fails.
                        AppSettings.setPendingActivation(getActivity(), false);
                        loginWithPhone(AppSettings.getUsername(getActivity()), AppSettings.getPassword(getActivity()));
                    } else if (response.code() == 404) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else if (response.code() == 502) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
    /**
     * Same flow as confirmCode against the email activation endpoint, except that the login that
     * follows depends on the current mode.
     */
    private void confirmEmailCode() {
        ApiClient.getInstance().activateEmail(requestParam).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        AppSettings.setPendingActivation(getActivity(), false);
                        // Phone mode logs in through the phone login call with the push token;
                        // otherwise the email login call is used with the same stored username and
                        // password.
                        if (ResponseErrorHandler.isPhoneMode(getContext())) {
                            loginWithPhone(AppSettings.getUsername(getActivity()), AppSettings.getPassword(getActivity()));
                        }else{
                            loginWithEmail(AppSettings.getUsername(getActivity()), AppSettings.getPassword(getActivity()));
                        }
                    } else if (response.code() == 404) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else if (response.code() == 502) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server to send a fresh code, then restarts the 90 second countdown on success.
     */
    private void resendCode() {


        // A non-empty phone field is encrypted with GtcTracker and sent; an empty field falls back
        // to the username stored in AppSettings.
        ApiClient.getInstance().resendActivation(phoneInput.length() > 0 ? new GtcTracker().encrypt(phoneInput.getText().toString()) : AppSettings.getUsername(getActivity())).enqueue(new Callback() { // sends the encrypted phone
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        timerText.setVisibility(View.VISIBLE);
                        // Reset before restartCountdown, since the new task starts reading
                        // secondsLeft on its first tick, which runs at once.
                        secondsLeft = 90;
                        restartCountdown();
                        ToastUtils.showToast(App.getAppContext(), getActivity().getResources().getString(R.string.please_enter_the_activation_code));
                        progressDialog.dismiss();

                    } else {
                        // On any non-200 reply the phone field is emptied, so the next retry falls
                        // back to the stored username.
                        phoneInput.setText("");
                        ResponseErrorHandler.handleError(response, getActivity());
                        progressDialog.dismiss();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });


    }


    /**
     * Fetches the devices of the first stored user with the fresh token, rebuilds the local
     * DeviceInformation table from them, marks the user logged in and switches to MainActivity.
     */
    private void loadDevices(String token) {


        // Depends on the login callbacks having inserted the user info before they call this
        // method; an empty store would make get(0) throw before any request is sent.
        int userId = UserInfoModel.getAll(App.getAppContext()).get(0).getPkId();

        ApiClient.getInstance().getUserDevices(userId, token).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {


                try {
                    Gson parser = new Gson();
                    Type type = new TypeToken<List<DeviceInfoResponse>>() {
                    }.getType();

                    // The body is expected to be a JSON string and is parsed with Gson into a list
                    // through the TypeToken above.
                    List<DeviceInfoResponse> arrayOfDevices = parser.fromJson((String) response.body(), type);
                    List<DeviceInformation> deviceInformationList = new ArrayList<>();

                    //check for null arrayOfDevices
                    //Empty Arrays must be handled
                    if (arrayOfDevices != null && arrayOfDevices.size() != 0) {
                        // A null or empty list skips this loop, so the stored device table is
                        // still cleared and left empty, and the app proceeds to MainActivity.
                        for (DeviceInfoResponse item : arrayOfDevices) {
                            if (item.getLastLocation() != null) {
                                //Here we prase the last location coordinates and assign to the deviceInfo object from  retrieved arrayOfDevices item
                                String status;
                                status = getActivity().getResources().getString(R.string.off);
                                // Status is "on" only when the first two characters of the course
                                // string are both the digit 1; for example "11…" gives on and
                                // "10…" gives off. A non-numeric character makes Integer.valueOf
                                // throw, which ends in the outer catch.
                                if (Integer.valueOf(item.getLastLocation().getCourse().substring(0, 1)) == 1 && Integer.valueOf(item.getLastLocation().getCourse().substring(1, 2)) == 1) {
                                    status = getActivity().getResources().getString(R.string.on);
                                }

                                // Copies the server fields plus the last-location id, coordinates,
                                // speed, update time and GPS information into one row; every row
                                // starts unselected.
                                DeviceInformation deviceInformation = new DeviceInformation(item.getId(),
                                        item.getUserId(), item.getDeviceName(), item.getDeviceModel(), item.getDeviceType(),
                                        item.getDeviceImei(), item.getDevicePhone(), item.getCarPelak(), item.getCarOwner(),
                                        item.getCarOwnerPhone(), item.getCarOwnerCellPhone(), item.getColor(), item.getExpireDate(),
                                        item.getDeviceIp(), item.getDevicePort(), item.getIsConnected(), item.getLastLocation().getId(),
                                        item.getLastLocation().getLatitude(), item.getLastLocation().getLongitude(), item.getExpire(),
                                        item.getLastLocation().getSpeed(),item.getLastLocation().getUpdatedAt(),
                                        item.getLastLocation().getGpsInformation(),
                                        status, item.getStaticTime(), item.getInFreeSupport(),
                                        item.getModelName(), item.getHasDev());
                                deviceInformation.setSelected(false);
                                deviceInformationList.add(deviceInformation);
                            } else {
                                // Devices without a last location always get the "off" status,
                                // location id 0, fixed coordinate strings in the latitude and
                                // longitude slots, and empty speed, time and GPS fields.
                                String status;
                                status = getActivity().getResources().getString(R.string.off);
                                if (item.getLastLocation() != null && Integer.valueOf(item.getLastLocation().getCourse().substring(0, 1)) == 1 && Integer.valueOf(item.getLastLocation().getCourse().substring(1, 2)) == 1) {
                                    status = getActivity().getResources().getString(R.string.on);
                                }
                                //Add an item with No GPS Device
                                DeviceInformation deviceInformation = new DeviceInformation(item.getId(), item.getUserId(),
                                        item.getDeviceName(), item.getDeviceModel(), item.getDeviceType(), item.getDeviceImei(),
                                        item.getDevicePhone(), item.getCarPelak(), item.getCarOwner(), item.getCarOwnerPhone(),
                                        item.getCarOwnerCellPhone(), item.getColor(), item.getExpireDate(), item.getDeviceIp(),
                                        item.getDevicePort(), item.getIsConnected(), 0
                                        , "32.4279", "53.6880", item.getExpire(), "", "" // no last location
                                        , "",
                                        status, item.getStaticTime(), item.getInFreeSupport(), item.getModelName(), item.getHasDev());
                                deviceInformation.setSelected(false);
                                deviceInformationList.add(deviceInformation);

                            }
                        }

                    }
                    // Wrapped on its own so that a dismiss error does not skip storing the
                    // devices.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Clear then insert replaces the whole table, so devices removed on the server
                    // also disappear locally.
                    DeviceInformation.clear(getActivity());
                    DeviceInformation.insert(getActivity(), deviceInformationList);
                    //set the user and go to the main page

                    AppSettings.setLoggedIn(getActivity(), true);
                    // The logged-in flag is written before MainActivity starts; finishing the host
                    // activity removes the auth screens from the back stack.
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();


                } catch (Exception e) {
                    // Any exception in parsing or storing, including a malformed course string, is
                    // reported through the shared error handler and the user stays on this screen.
                    e.printStackTrace();
                    ResponseErrorHandler.handleError(response, getActivity());
                }


            }
        });

    }
    /**
     * Needs a non-empty code; it stores the code in requestParam, shows the loading dialog, and
     * picks the phone or email confirm call from the view's context.
     */
    private void sendActivationCode(View view, View button) {
        if (!TextUtils.isEmpty(codeInput.getText().toString())) {
            requestParam = codeInput.getText().toString();

            progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
            if (ResponseErrorHandler.isPhoneMode(view.getContext())) {
                confirmCode();
            }else{
                confirmEmailCode();
            }
        } else {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_enter_the_activation_code));

        }

    }
    /**
     * A phone field holding 1 to 10 characters is rejected with a hint; an empty field or one
     * longer than 10 characters resends only when canResend is true, and otherwise shows the
     * wait-ninety-seconds message.
     */
    private void retryCodeRequest(View view) {
        if (phoneInput.getText().length() <= 10 && !phoneInput.getText().toString().isEmpty()) {

            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_your_username_owner_mobile));
        } else if (canResend) {
            // The retry link is hidden at once so it cannot be tapped again while the request is
            // pending.
            retryText.setVisibility(View.GONE);
            progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
            resendCode();

        } else {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.you_can_get_the_code_every_ninety_seconds));

        }


    }

    /**
     * Logs in with the push token from AppSettings; a parsed reply stores the user info, token,
     * playback limits and credentials before loading the devices.
     */
    private void loginWithPhone(String username, String password) {
        pushToken = AppSettings.getPushToken(getContext());
        ApiClient.getInstance().login(username, password, pushToken).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    // The failure toast has its own try, so it still runs when dismissing the
                    // dialog throws.
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    Gson parser = new Gson();

                    // A body that is not a valid login JSON, or a null result, throws here and
                    // goes to the catch below.
                    LoginResModel loginResModel = parser.fromJson((String) response.body(),
                            LoginResModel.class);
                    UserInfoModel.insert(getActivity(), loginResModel.getUserInfo());

                    AppSettings.setToken(getActivity(), loginResModel.getToken());
                    AppSettings.setPlayBackMonthCount(getActivity(), loginResModel.getPlayBackMonthCount());
                    AppSettings.setUsername(getActivity(), username);
                    AppSettings.setPassword(getActivity(), password);
                    AppSettings.setMaxReplayDays(getActivity(), loginResModel.getPlayBackMaxWeek());
                    // The dialog stays up through this call; loadDevices dismisses it once the
                    // device list arrives or fails.
                    loadDevices(loginResModel.getToken());
                } catch (Exception e) {
                    // Any stored user info is removed, so a failed login does not leave a partial
                    // user behind.
                    UserInfoModel.clear(getActivity());
                    ResponseErrorHandler.handleError(response, getActivity());
                }

            }
        });


    }

    /**
     * Same flow as loginWithPhone through the email login endpoint, which receives the literal
     * "android" instead of a push token.
     */
    private void loginWithEmail(String username, String password) {

        ApiClient.getInstance().loginEmail(username, password,"android").enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                System.out.println("restEmQQQ: "+username);
                try {
                    Gson parser = new Gson();

                    LoginResModel loginResModel = parser.fromJson((String) response.body(),
                            LoginResModel.class);
                    UserInfoModel.insert(getActivity(), loginResModel.getUserInfo());

                    AppSettings.setToken(getActivity(), loginResModel.getToken());
                    AppSettings.setPlayBackMonthCount(getActivity(), loginResModel.getPlayBackMonthCount());
                    AppSettings.setUsername(getActivity(), username);
                    AppSettings.setPassword(getActivity(), password);
                    AppSettings.setMaxReplayDays(getActivity(), loginResModel.getPlayBackMaxWeek());
                    loadDevices(loginResModel.getToken());
                } catch (Exception e) {
                    UserInfoModel.clear(getActivity());
                    ResponseErrorHandler.handleError(response, getActivity());
                }

            }
        });


    }

    /**
     * Sends the encrypted phone number in requestParam; on 200 it switches the screen from number
     * entry to code entry and starts the countdown.
     */
    private void submitUsername() {
        ApiClient.getInstance().activateByPhone(requestParam).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {

                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        // The phone field is locked by turning off its focus instead of hiding it;
                        // the change-number button is the only way to edit it again.
                        changeNumberButton.setVisibility(View.VISIBLE);
                        submitButton.setVisibility(View.GONE);
                        phoneInput.setFocusable(false);
                        phoneInput.setFocusableInTouchMode(false);
                        retryText.setVisibility(View.GONE);
                        timerText.setVisibility(View.VISIBLE);
                        secondsLeft = 90;
                        restartCountdown();
                        codeInput.setVisibility(View.VISIBLE);
                        sendCodeButton.setVisibility(View.VISIBLE);

                    } else if (response.code() == 404) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else if (response.code() == 406) {
                        // After a 406 the pager moves to page index 2 with smooth scrolling, in
                        // addition to the error handling.
                        ResponseErrorHandler.handleError(response, getActivity());
                        ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(2, true); // LoginActivity or SplashActivity
                    } else if (response.code() == 403) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

    }

    /**
     * Schedules a task that ticks every 1000 ms starting at once. Each tick runs on the UI thread,
     * clears canResend, shows the time left as mm:ss and calls onCountdownFinished once
     * secondsLeft drops below zero.
     */
    private void startCountdown() {
        try {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks that fire after the fragment is detached do nothing, because
                    // getActivity() is then null.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                canResend = false;
                                // Minutes and seconds are taken before the decrement. For example,
                                // 90 gives minutes 1 and seconds 30, so "01:30" is shown and
                                // secondsLeft becomes 89.
                                int seconds = secondsLeft % 60;
                                int minutes = secondsLeft / 60;

                                secondsLeft--;
                                // Below one minute the decremented value is shown: 10 becomes 9
                                // and is shown as "00:09", while 0 becomes -1 and ends the
                                // countdown.
                                if (minutes == 0) {
                                    if (secondsLeft >= 10) {
                                        timerText.setText("00:" + String.valueOf(secondsLeft));
                                    } else if (secondsLeft < 10 & secondsLeft >= 0) {
                                        timerText.setText("00:" + String.valueOf("0" + secondsLeft));
                                    } else if (secondsLeft < 0) {
                                        onCountdownFinished();
                                    }
                                } else {
                                    // The minutes part is written as the fixed text "01" because a
                                    // countdown that starts at 90 never has more than one whole
                                    // minute.
                                    if (seconds < 10) {
                                        timerText.setText("01:" + String.valueOf("0" + seconds));
                                    } else {
                                        timerText.setText("01:" + String.valueOf(seconds));

                                    }

                                }

                            }

                        });
                    }
                }
            };

            // The exception is caught if the Timer has already been cancelled.
            timer.schedule(timerTask, 0, 1000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Cancels any running tick task, then creates a new Timer and schedules a fresh task, so only
     * the new task updates the timer text.
     */
    private void restartCountdown() {
        try {
            timer = new Timer();
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        timer = new Timer();
        startCountdown();
    }

    /**
     * Only in phone mode does it enable resending, swap the timer text for the retry link and
     * cancel the tick task.
     */
    private void onCountdownFinished() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ResponseErrorHandler.isPhoneMode(getContext())) {
                    canResend = true;
                    timerText.setVisibility(View.GONE);
                    retryText.setVisibility(View.VISIBLE);
                    timer = null;
                    timerTask.cancel();
                }
            }
        });


    }

    public void setListener(ActiveCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the layout, binds every view field, applies the page state, wires the buttons and
     * starts listening for the activation SMS.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_get_cod, container, false);

        codeInput = v.findViewById(R.id.cod);

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneInput = v.findViewById(R.id.et_phone_number);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        retryText = v.findViewById(R.id.retry);
        timerText = v.findViewById(R.id.tv_timer);
        changeNumberButton = v.findViewById(R.id.btn_change_number_phone);
        sendCodeButton = v.findViewById(R.id.btn_sendNumber);

        // The submit button is a material Button; the layout must provide all the ids used here,
        // or the later calls throw.
        submitButton = (com.rey.material.widget.Button) v.findViewById(R.id.submit);

        View.OnKeyListener homeKeyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Returning true consumes the Home key event for this view; every other key is
                // passed on.
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    return true;
                }
                return false;
            }
        };
        v.setOnKeyListener(homeKeyListener);
        // Must run after every view field is bound, because applyPageState changes their
        // visibility and can start the countdown.
        applyPageState();
        // One instance is captured by the submit handler and reused to encrypt every number
        // submitted from this view.
        GtcTracker tracker = new GtcTracker();


        sendCodeButton.setOnClickListener(button -> sendActivationCode(v, button));


        // Resending starts disabled until a countdown finishes or the visibility timer fires.
        canResend = false;

        retryText.setOnClickListener(button -> retryCodeRequest(button));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number must be longer than 10 characters. For example, an 11-character
                // number passes, while 10 characters shows the hint and sends nothing.
                if (phoneInput.getText().length() > 10) {
                    // encrypt username ===================================
                    requestParam = tracker.encrypt(phoneInput.getText().toString());

                    progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
                    submitUsername();

                } else {
                    ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_enter_the_username_number_owner_mobile));

                }
            }
        });


        // Outside phone mode there is no number to change and no countdown to show.
        if (!ResponseErrorHandler.isPhoneMode(v.getContext())) {
            changeNumberButton.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
        }
        // Returns the screen to number entry: it unlocks and shows the phone field, swaps the send
        // button for submit, stops the tick task, disables resending and hides the code, retry and
        // timer views.
        changeNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneInput.setVisibility(View.VISIBLE);
                phoneInput.setFocusable(true);
                phoneInput.setFocusableInTouchMode(true);
                sendCodeButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                changeNumberButton.setVisibility(View.GONE);
                try {
                    canResend = false;
                    timer = new Timer();
                    if (timerTask != null) {
                        timerTask.cancel();
                        timerTask = null;
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                codeInput.setVisibility(View.GONE);
                retryText.setVisibility(View.GONE);
                timerText.setVisibility(View.GONE);
            }
        });

        // Starts the Play Services SMS retriever; the success and failure listeners below are
        // empty, so only SMS messages delivered through the RxBus stream have any effect here.
        new SmsWatcher(v.getContext());
        Task<Void> task = SmsRetriever.getClient(v.getContext()).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });

        // SMS broadcast stream
        RxBus.getInstance()
                .observeSms()
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object nextEvent) {
                        handleMessage((String) nextEvent);
                    }

                    public void handleMessage(String event) {
                        // Removes all whitespace, then splits wherever a non-digit is followed by
                        // a digit. For example, "Code: 1234 thanks" becomes "Code:1234thanks",
                        // which splits into "Code:" and "1234thanks".
                        String[] smsWords = event.replaceAll("\\s", "").split("(?<=\\D)(?=\\d)");

                        boolean codeAssigned = false;

                        for (String word : smsWords) {
                            // The first piece with at least four digits wins, and its digits alone
                            // go into the code field; in the example that is 1234. Later pieces
                            // are ignored even if they also qualify.
                            if (!codeAssigned && (word.replaceAll("[^0-9]", "")).length() >= 4) {

                                codeInput.setText(word.replaceAll("[^0-9]", ""));
                                codeAssigned = true;
                            }
                        }
                    }
                });
        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up the views from the auth page saved in AppSettings; any value other than the two
     * checked leaves the layout defaults.
     */
    public void applyPageState() {
        String curPage = AppSettings.getAuthPage(getActivity());
        // "FirstPage" shows only number entry, hiding the code field, send button, retry link,
        // timer and change-number button.
        if (curPage.compareTo("FirstPage") == 0) {
            codeInput.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.GONE);
            retryText.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            changeNumberButton.setVisibility(View.GONE);
        } else {

             // "SignUp" skips number entry, because the code has already been requested, and
             // starts a fresh 90 second countdown with empty timer text.
             if (curPage.compareTo("SignUp") == 0) {
                submitButton.setVisibility(View.GONE);
                phoneInput.setVisibility(View.GONE);
                sendCodeButton.setVisibility(View.VISIBLE);
                retryText.setVisibility(View.GONE);
                timerText.setText("");
                secondsLeft = 90;
                restartCountdown();
            }
        }

    }

    /**
     * Each time the fragment becomes visible, a one-shot task enables resending after 90 seconds,
     * separately from the tick countdown; on the SignUp page the user is also asked to enter the
     * code.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                // A local Timer is used, so it is never cancelled through the fields and does not
                // replace the countdown timer.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    private void enableCodeRequest() {
                        canResend = true;
                    }

                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> enableCodeRequest());
                        }
                    }
                }, 90 * 1000);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The toast goes through the application context, so it does not depend on the host
            // activity.
            if (AppSettings.getAuthPage(getActivity()).compareTo("SignUp") == 0) {

                ToastUtils.showMessageRes(App.getAppContext(), R.string.please_enter_the_activation_code);
            }
        }
    }
}
