/*
 * Gives a five-button remote that sends text commands for one device through DeviceApiClient. Four
 * buttons send on click, and the center button sends the trunk command only after a three-second
 * hold counted by a CountDownTimer. The ready flag lets one request run at a time: each trigger
 * clears it before sending, and every completion path sets it again. sendCommand shows a wait
 * dialog, hooks that dialog's pause and back events to dismiss it (back also cancels the call),
 * and enqueues the request. Its callbacks reset the menu image and show the server's message only
 * while the fragment is resumed.
 */
package com.project.xenotictracker.widget.dialog;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import api.DeviceApiClient;

import com.project.xenotictracker.model.BaseResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.widget.ToastUtils;

import com.project.xenotictracker.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import util.NetworkUtils;
import network.ResponseErrorHandler;

public class RemoteControlDialog extends BaseDialogFragment {
    /**
     * Passed unchanged to x3Control: top sends arm, left disarm, right search, bottom silent, and
     * a completed center hold sends trunk.
     */
    private final String armCommand = "ARMCAR#";
    private final String disarmCommand = "DISARMCAR#";
    private final String silentCommand = "SILENTCAR#";
    private final String searchCommand = "SEARCHCAR#";
    private final String trunkCommand = "TRUNKCAR#";
    private final String rsv1Command = "RSV1CAR#";
    DeviceInformation deviceInfo;
    private View rootView;
    private Button topButton;
    private Button leftButton;
    private Button rightButton;
    private Button centerButton;
    private Button bottomButton;
    private ConstraintLayout layoutRoot;
    private ImageButton menuButton;
    /**
     * The most recent request, kept so that a back press on the wait dialog can cancel it.
     */
    private Call call;
    private DialogFragment progressDialog;
    /**
     * Callbacks update the UI only while this is true. onPause clears it.
     */
    private boolean isResumed = false;
    private TextView counterText;
    /**
     * Counts timer ticks during a center hold. onFinish sets it to 3, which marks the hold as
     * complete.
     */
    private int pressCount = 0;
    private boolean pressing = false;
    /**
     * True when no request is in flight. Every trigger tests and clears it first, so taps made
     * while a request runs are ignored.
     */
    private boolean ready = true;
    private CountDownTimer trunkTimer = null;

    /** Used by the framework when it recreates the dialog; deviceInfo comes back from the arguments. */
    public RemoteControlDialog() {
    }

    /**
     * Also stores the device in the arguments under "deviceInfo", so onCreateView reads it back
     * after the framework recreates the fragment.
     */
    public RemoteControlDialog(DeviceInformation deviceInfo) {
        super();
        this.deviceInfo = deviceInfo;
        Bundle args = new Bundle();
        args.putSerializable("deviceInfo", deviceInfo);
        setArguments(args);
    }

    /**
     * ready is restored before anything that can throw, so a missing wait dialog or a null message
     * only prints a stack trace. A "Socket closed" message never shows the server-problem toast.
     */
    private void finishRequest(boolean showError, String errorMessage) {
        try {
            ready = true;
            progressDialog.dismiss();
            if (showError && !errorMessage.equals("Socket closed"))
                ToastUtils.showToast(getActivity(), getString(R.string.problem_with_server));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body must be a String holding a BaseResponse JSON, whose message is shown in a dialog.
     * If parsing or showing fails, a 500 code shows a retry toast and other codes go to
     * ResponseErrorHandler. Either way finishRequest then restores ready and dismisses the wait
     * dialog again.
     */
    private void handleResponse(Response response) {
        try {
            BaseResponse baseResponse = new Gson().fromJson((String) response.body(), BaseResponse.class);
            DialogUtils.showMessageDialog(getFragmentManager(), baseResponse.getMessage(), getActivity());
        } catch (Exception e) {
            if (response.code() == 500)
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.server_problem_try_again));
            else
                try {
                    ResponseErrorHandler.handleError(response, getActivity());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
        }
        finishRequest(false, "");
    }

    private void bindButtons() {
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same pattern applies to all four buttons. Claim ready, and if the network is
                // up, show the pressed-direction menu image until a callback resets it, then send.
                // If the network is down, give ready back at once and show the connection-error
                // toast.
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_top);
                        sendCommand(armCommand);
                    } else {
                        ready = true;
                        ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_left);
                        sendCommand(disarmCommand);
                    } else {
                        ready = true;
                        ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_right);
                        sendCommand(searchCommand);
                    } else {
                        ready = true;
                        ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_bottom);
                        sendCommand(silentCommand);
                    } else {
                        ready = true;
                        ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Center presses are handled only here. Returning true for down, up and cancel consumes
        // the gesture, so the empty click listener above is never reached.
        centerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Each press starts over: the count clears, the counter shows empty, and a new
                    // three-second timer starts.
                    case MotionEvent.ACTION_DOWN:
                        pressing = true;
                        counterText.setVisibility(View.VISIBLE);
                        counterText.setText("");
                        pressCount = 0;
                        startTrunkTimer();
                        return true;
                    // Releasing cancels the timer so onFinish cannot send. If the count is still
                    // under 3, the hold ended too early and the long-press hint is shown. After a
                    // finished hold the count is 3, so no hint appears.
                    case MotionEvent.ACTION_UP:
                        pressing = false;
                        counterText.setVisibility(View.GONE);
                        counterText.setText("");
                        cancelTrunkTimer();
                        if (pressCount < 3) {
                            ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.trunk_long_click));
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        pressing = false;
                        counterText.setVisibility(View.GONE);
                        counterText.setText("");
                        cancelTrunkTimer();
                        if (pressCount < 3) {
                            ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.trunk_long_click));
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private void sendCommand(String command) {
        counterText.setVisibility(View.GONE);
        pressing = false;
        // The loading popup is kept so that the callbacks, finishRequest and the state listener
        // below can dismiss it.
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), getActivity().getResources().getString(R.string.pls_wait));
        // Hooks into DialogUtils.lastDialog, the PopupMessageDialog last shown through
        // DialogUtils. Pausing that popup dismisses the wait dialog but leaves the request
        // running.
        if (DialogUtils.lastDialog != null)
            DialogUtils.lastDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onBackRequested(boolean requested) {
                    // Back on the wait dialog cancels the request; the cancelled call's callback
                    // leaves the UI alone, and later commands update it again.
                    if (requested) {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        menuButton.setImageResource(R.drawable.menu);
                        // After enqueue, isExecuted is true, so this cancels the request that is
                        // in flight. Its onFailure then sees isCanceled and skips the UI.
                        if (call.isExecuted()) {
                            call.cancel();
                        }
                    }
                }
            });
        // The request carries the device's primary key and the command string.
        call = DeviceApiClient.getInstance().x3Control(deviceInfo.getPkId(), command);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                ready = true;
                // A "Socket closed" failure, a cancelled call, or one while paused, skips the UI.
                // ready is restored either way.
                if (!"Socket closed".equals(t.getMessage()) && !call.isCanceled())
                    if (isResumed) {
                        menuButton.setImageResource(R.drawable.menu);
                        progressDialog.dismiss();
                        ToastUtils.showToast(getActivity(), getString(R.string.no_esponse_from_server_try_again));
                    }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // While paused, the response is dropped without any UI work, but ready is still
                // restored below.
                if (isResumed) {
                    menuButton.setImageResource(R.drawable.menu);
                    progressDialog.dismiss();
                    try {
                        // A 200 body must parse as a JSONObject before handleResponse shows it;
                        // otherwise the JSONException branch shows the generic "try again"
                        // message. A 204 goes to ResponseErrorHandler, and every other code gets
                        // the generic message.
                        if (response.code() == 200) {
                            progressDialog.dismiss();
                            // validates that the body is JSON before handling it
                            new JSONObject((String) response.body());
                            handleResponse(response);
                        } else if (response.code() == 204) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else
                            DialogUtils.showMessageDialog(getFragmentManager(), getString(R.string.appropriate_message_not_received_try_again), getActivity());
                    } catch (JSONException e) {
                        ready = true;
                        e.printStackTrace();
                        DialogUtils.showMessageDialog(getFragmentManager(), getString(R.string.appropriate_message_not_received_try_again), getActivity());
                    }
                }
                // Runs on every path that gets here, paused or not, so the next button press is
                // accepted.
                ready = true;
            }
        });
    }

    void cancelTrunkTimer() {
        if(trunkTimer != null)
            trunkTimer.cancel();
    }

    void startTrunkTimer() {
        // Three-second countdown with one-second ticks. The center release cancels it, and
        // onFinish fires only if the button is still held.
        trunkTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onFinish() {
                // Setting 3 here tells the later release that the hold was long enough. The send
                // then follows the same ready and network checks as the other buttons.
                pressCount = 3;
                if (ready) {
                    ready = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_middle);
                        sendCommand(trunkCommand);
                    } else {
                        ready = true;
                        ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // The check against 4 keeps the displayed count between 1 and 3.
                pressCount++;
                if (pressCount < 4)
                    counterText.setText(String.valueOf(pressCount));
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Re-reads the device from the arguments, which cover both construction and recreation by
        // the framework.
        deviceInfo = (DeviceInformation) getArguments().getSerializable("deviceInfo");
        rootView = inflater.inflate(R.layout.remote_dialog, container);
        leftButton = rootView.findViewById(R.id.btn_left);
        topButton = rootView.findViewById(R.id.btn_top);
        rightButton = rootView.findViewById(R.id.btn_right);
        bottomButton = rootView.findViewById(R.id.btn_bottom);
        centerButton = rootView.findViewById(R.id.btn_center);
        menuButton = rootView.findViewById(R.id.img_btn_menu);
        counterText = rootView.findViewById(R.id.tv_counter);
        bindButtons();
        setCancelable(true);
        layoutRoot = rootView.findViewById(R.id.ly_parent);
        // Tapping the background layout outside the buttons closes the remote.
        layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
    }
}
