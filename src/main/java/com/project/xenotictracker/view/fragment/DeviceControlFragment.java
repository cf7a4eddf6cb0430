/*
 * Runs a device-control screen for one tracker device. The first spinner lists the features that
 * the device's model offers, and picking one rebuilds a shared set of rows, fields, Enable,
 * Disable and Check radios, and a send-mode spinner for that feature. The radio listeners switch
 * on controlType to show or hide rows. Each screen's send handler validates its fields and closes
 * the shared requestIdle gate. A sender method then shows a wait dialog, installs a back-press
 * listener and enqueues a Retrofit call for the device's pkId. Most replies pass through
 * handleResponse and finishRequest, which clear the inputs, show the server's message and reopen
 * the gate; an alarm-interface screen adds a direction pad and a three-second hold that send fixed
 * car commands.
 */
package com.project.xenotictracker.view.fragment;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import api.DeviceApiClient;

import com.project.xenotictracker.model.BaseResponse;
import com.project.xenotictracker.model.DeletePhone;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.PhoneNumbers;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.PersianTextView;
import com.project.xenotictracker.widget.SmoothCheckBox;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.rey.material.widget.RadioButton;

import filter.ModelChecker;
import network.ResponseErrorHandler;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;

/**
 * The fragment needs a serialized DeviceInformation under the argument key "item", because
 * onCreateView reads it before binding any feature. It also needs a MainActivity host: onPause and
 * onResume cast the activity to set the title, and onDetach casts it inside a try. All request
 * state lives in fields of this one instance, so only one request is tracked at a time through
 * currentCall and waitDialog.
 */
public class DeviceControlFragment extends Fragment {

    /**
     * Identifies which feature screen is showing. onSelectionChanged assigns it after the matching
     * setup method has run, and the three radio listeners switch on it to decide which rows to
     * show or hide. SELECT is the state before any feature is chosen, and onCreateView starts with
     * it. The custom-commands entry assigns CONTROLOIL too, so the two screens share one value.
     */
    public enum ControlType {
        SELECT,
        EMERGENCY_NUMBERS,
        ORGINALPHONE,
        ALARMSPEED,
        VIBRATION_ALARM,
        MOVE_ALARM,
        ALARMCUTELECTRICITY,
        ALARMBATRY,
        CONTROLOIL,
        GMT,
        CREDITSIMCARD,
        X3,
        ACCALARM,
        DOORALARM
    }

    /**
     * Row containers shared by the feature screens. Each setup method turns them on or off, so
     * what a row holds depends on controlType at that moment. layoutContainer wraps the whole
     * feature area and is hidden while SELECT is chosen. layoutRemoveControl and layoutEnable are
     * toggled together by the radio listeners.
     */
    private LinearLayout container, layoutRemoveControl, layoutEnable, layoutDisableAndEnable, layoutContainer;
    /**
     * spinnerType lists the features from modelItems. spinnerType2 is the shared send-mode or
     * time-range picker, and each setup method replaces both its adapter and its selection
     * listener, so its meaning changes with the screen.
     */
    private Spinner spinnerType, spinnerType2;
    /**
     * Nothing shown here groups the radios; each listener unchecks the other radios by hand so
     * that one stays selected. radioX3 is made visible only by setupAlarmInterfaceView, and the
     * spinnerType listener hides it again on every feature change.
     */
    private RadioButton radioEnable, radioDisable, radioCheck, radioX3;
    /**
     * Shared input fields. editFirst holds a password, a command, a phone number, a distance or a
     * time depending on the screen. editSecond and editThird hold a second time, a speed or more
     * phone numbers, and editFourth holds the ACC alarm time.
     */
    private EditText editFirst, editSecond, editThird, editFourth, editFifth;
    /**
     * Delete flags for the three emergency numbers. Only the Disable branch of onPhoneNumbersClick
     * reads them, and handleResponse unchecks all three after a reply is read.
     */
    private SmoothCheckBox checkBoxOne, checkBoxTwo, checkBoxThree;
    /**
     * Direction pad of the alarm-interface screen. setupAlarmInterfaceView attaches its listeners,
     * and each button sends one fixed command through sendCarCommand.
     */
    private Button btnLeft, btnTop, btnRight, btnBottom, btnCenter;
    /**
     * counterText shows the count during the center-button hold and is hidden on most screen
     * changes. txtDisable, txtEnable and txtCheck hold the radio labels that each setup method
     * rewrites.
     */
    private TextView textStatus, titleRemove1, titleRemove2, titleRemove3,
                     nameText, txtDisable, txtEnable, txtCheck, txtDisableMenu, counterText;
    private PersianTextView imeiText;
    /**
     * Loading dialog of the request in flight. Each sender replaces it right before enqueuing.
     * finishRequest, some callbacks and the back-press listeners dismiss it, always through this
     * field, so they act on the latest dialog.
     */
    private DialogFragment waitDialog;
    private ConstraintLayout layoutMenu;
    /**
     * The feature-specific send button. Each setup method rebinds its click listener, so a tap
     * runs the send handler of the last screen that was built.
     */
    private com.rey.material.widget.Button sendButton;
    /**
     * Its image shows which direction was pressed. The callbacks of sendCarCommand, its back
     * listener, and the sendCustomCommand and sendDoorCommand callbacks put R.drawable.menu back.
     */
    private ImageButton menuButton;
    /**
     * More shared rows. layout4 holds the send-mode spinner row in the screens that show it,
     * layoutRadio1 to layoutRadio3 are the delete rows of the emergency screen, and
     * layoutDisableMenu is hidden by every setup.
     */
    private RelativeLayout layout1, layout2, layout3, layout4, layout5, layout0, layoutDisable, layoutEnableRadio, layoutRadio1,
            layoutRadio2, layoutRadio3, layoutCheck, layoutDisableMenu;
    /**
     * The device being controlled, read from the fragment arguments in onCreateView. Every request
     * passes its getPkId(), so it must be set before any handler runs.
     */
    private DeviceInformation device;
    /**
     * The most recently enqueued call. The senders assign it, and the back listeners read it only
     * when back is confirmed, so they cancel whichever call was stored last.
     */
    private Call currentCall;
    /**
     * Scroll container whose scroll listener ends a center-button hold on the alarm-interface
     * screen.
     */
    private ScrollView scrollView;

    /**
     * Durations in milliseconds used by the hold timer and the menu animations.
     * delayOneAndHalfSecond is derived as 1000 + 1000 / 2 = 1500, the shrink time used by
     * hideMenuLayout.
     */
    private final int delayOneSecond = 1000;
    private final int delayThreeSeconds = 3000;
    private final int delayOneAndHalfSecond = delayOneSecond + delayOneSecond / 2;
    private final int delayTwoSeconds = 2000;

    private final String valueOn = "1";
    /**
     * Fixed commands sent through x3Control by the direction pad. Top sends commandArm, left
     * commandDisarm, right commandSearch and bottom commandSilent. A completed three-second center
     * hold sends commandTrunk.
     */
    private final String commandArm = "ARMCAR#";
    private final String commandDisarm = "DISARMCAR#";
    private final String commandSilent = "SILENTCAR#";
    private final String commandSearch = "SEARCHCAR#";
    private final String commandTrunk = "TRUNKCAR#";
    private final String commandRsv1 = "RSV1CAR#";
    /**
     * Emergency numbers read from the three fields. onPhoneNumbersClick resets all three to empty
     * strings before reading, so an empty field is sent as an empty string.
     */
    private String numberOne = "", numberTwo = "", numberThree = "";
    /**
     * itemsBasic and itemsFull are send-mode lists whose item 0 is a prompt, so the spinner
     * listeners store position minus one. That gives modes 0 to 1 for itemsBasic and 0 to 2 for
     * itemsFull. modelItems is the feature list built for the device's model.
     */
    private String itemsBasic[], itemsFull[], modelItems[];
    private Object selectedItem;
    /**
     * Values picked in spinnerType2; null means the prompt is selected. sendModeOne serves
     * movement, sendModeTwo power cut, sendModeThree low battery and sendModeFour vibration.
     * sendModeFive serves the door, ACC and alarm-interface screens, noticeTimeIndex serves the
     * speed screen, and rangeDays with rangeCode serves the time zone.
     */
    private Integer rangeDays, noticeTimeIndex,
            sendModeOne, sendModeTwo, sendModeThree, sendModeFour, sendModeFive,
            rangeCode;
    /**
     * Text copied out of the fields before validation, so the checks and the request use the same
     * value. lastCommand keeps the command string last built by the door, car or ACC handler.
     */
    private String rangeUnit, phoneJson, deletePhoneJson, mobileNumber,
            displacementText, speedText, noticeTimeText, lastCommand;
    /**
     * requestIdle is one gate shared by all screens. It is true when no request is pending,
     * cleared when a send starts, and set back by each local rejection and by finishRequest.
     */
    private boolean deleteAnyFlag = false,
            passwordFlag = false,
            requestIdle = true,
            trunkPressed = false,
            isResumed = false;
    /**
     * Parsed times. firstTime and secondTime belong to the power-cut alarm and are zeroed on each
     * tap, so 0 means an empty field. accTime holds the ACC alarm time parsed from editFourth.
     */
    private int firstTime, secondTime, accTime;

    /**
     * Countdown started when the center button is pressed. It stays null until the first press,
     * which is why cancelTrunkTimer checks for null.
     */
    private CountDownTimer trunkTimer = null;
    /**
     * Counts ticks during the center hold. A value under 3 on release means the hold was too
     * short, and a hint toast is shown. onFinish sets it to 3.
     */
    private int pressCount = 0;
    /**
     * Current feature screen. onCreateView starts it as SELECT, and onSelectionChanged changes it.
     */
    private ControlType controlType;

    /**
     * Built once in the constructor and attached to the radios by the setup methods. The
     * spinnerType listener detaches all four before each rebuild, so a screen whose setup attaches
     * none keeps radios without listeners.
     */
    private CompoundButton.OnCheckedChangeListener
            checkListenerDisable, checkListenerEnable, checkListenerCheck, checkListenerAlarm;

    /**
     * Only builds the four listeners. Their bodies read view fields that onCreateView assigns, and
     * they are attached only by setup methods that run after those fields are set.
     */
    public DeviceControlFragment() {
        // Runs when Check is selected. It shrinks the menu and unchecks the other radios; their
        // listeners then do nothing because isChecked is false. It then hides the input rows the
        // current screen does not need for a status query.
        checkListenerCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hideMenuLayout();
                    radioEnable.setChecked(false);
                    radioDisable.setChecked(false);
                    radioX3.setChecked(false);
                    // Each case hides or shows only the rows it names. Rows not named keep the
                    // visibility left by the setup method or by an earlier radio.
                    switch (controlType) {
                        case EMERGENCY_NUMBERS:
                            layoutRadio1.setVisibility(View.VISIBLE);
                            layoutRadio2.setVisibility(View.VISIBLE);
                            layoutRadio3.setVisibility(View.VISIBLE);
                            layoutRemoveControl.setVisibility(View.GONE);
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.GONE);
                            layout3.setVisibility(View.GONE);
                            layout4.setVisibility(View.GONE);
                            break;
                        case ALARMSPEED:
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.GONE);
                            layout4.setVisibility(View.GONE);
                            break;
                        case VIBRATION_ALARM:
                            layout4.setVisibility(View.GONE);
                            break;
                        case MOVE_ALARM:
                            layout4.setVisibility(View.GONE);
                            layout1.setVisibility(View.GONE);
                            break;
                        case ALARMCUTELECTRICITY:
                            layoutRemoveControl.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            layout4.setVisibility(View.GONE);
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.GONE);
                            break;
                        case ALARMBATRY:
                            layout4.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            break;
                        case CONTROLOIL:
                            layout1.setVisibility(View.GONE);
                            break;
                        case GMT:
                            layout4.setVisibility(View.GONE);
                            break;
                        // On the alarm-interface screen checkListenerAlarm hid the send button, so
                        // choosing Check makes it visible again.
                        case X3:
                            layout4.setVisibility(View.GONE);
                            sendButton.setVisibility(View.VISIBLE);
                            break;
                        case ACCALARM:
                            layout4.setVisibility(View.GONE);
                            layout0.setVisibility(View.GONE);
                            break;
                        case DOORALARM:
                            layout4.setVisibility(View.GONE);
                            break;
                        // SELECT, ORGINALPHONE and CREDITSIMCARD have no case and land here, which
                        // hides the whole feature area and the hold counter.
                        default:
                            layoutContainer.setVisibility(View.GONE);
                            counterText.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };

        // Runs when Disable is selected. On the emergency screen it swaps the number fields for
        // the three delete rows. Most other screens hide their parameter rows because disabling
        // sends no values. On the time-zone screen onSelectionChanged hides the Disable row, so
        // there is no GMT case.
        checkListenerDisable = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hideMenuLayout();
                    radioCheck.setChecked(false);
                    radioEnable.setChecked(false);
                    radioX3.setChecked(false);
                    switch (controlType) {
                        case EMERGENCY_NUMBERS:
                            layoutRadio1.setVisibility(View.VISIBLE);
                            layoutRadio2.setVisibility(View.VISIBLE);
                            layoutRadio3.setVisibility(View.VISIBLE);
                            layoutRemoveControl.setVisibility(View.VISIBLE);
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.GONE);
                            layout3.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            break;
                        case ALARMSPEED:
                            layoutRemoveControl.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.GONE);
                            layout4.setVisibility(View.GONE);
                            break;
                        case VIBRATION_ALARM:
                            layout4.setVisibility(View.GONE);
                            break;
                        case MOVE_ALARM:
                            layoutRemoveControl.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            layout4.setVisibility(View.GONE);
                            layout1.setVisibility(View.GONE);
                            break;
                        case ALARMCUTELECTRICITY:
                            layoutRemoveControl.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            layout4.setVisibility(View.GONE);
                            layout1.setVisibility(View.GONE);
                            layout2.setVisibility(View.GONE);
                            break;
                        case ALARMBATRY:
                            layout4.setVisibility(View.GONE);
                            layoutEnable.setVisibility(View.GONE);
                            break;
                        // The power-control screen keeps editFirst's row visible under Disable,
                        // because onPasswordSubmit also sends the password when disabling.
                        case CONTROLOIL:
                            layoutRemoveControl.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.GONE);
                            layout1.setVisibility(View.VISIBLE);
                            break;
                        // The send button comes back after radioX3 hid it, and the send-mode row
                        // is hidden because CAR,OFF# carries no mode.
                        case X3:
                            sendButton.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.GONE);
                            break;
                        case ACCALARM:
                            layout4.setVisibility(View.GONE);
                            layout0.setVisibility(View.GONE);
                            break;
                        case DOORALARM:
                            layout4.setVisibility(View.GONE);
                            break;
                        // SELECT, ORGINALPHONE, GMT and CREDITSIMCARD land here and hide the
                        // feature area and the hold counter.
                        default:
                            layoutContainer.setVisibility(View.GONE);
                            counterText.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };
        // Runs when Enable is selected. It first calls onSelectionChanged, which reruns the
        // current screen's setup and so clears the fields and resets spinnerType2. The switch then
        // shows the parameter rows that the enable command reads.
        checkListenerEnable = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onSelectionChanged();
                    hideMenuLayout();
                    radioCheck.setChecked(false);
                    radioDisable.setChecked(false);
                    radioX3.setChecked(false);
                    switch (controlType) {
                        // The emergency screen shows the three number fields and hides the delete
                        // rows, the send-mode row and editFourth.
                        case EMERGENCY_NUMBERS:
                            layoutRadio1.setVisibility(View.GONE);
                            layoutRadio2.setVisibility(View.GONE);
                            layoutRadio3.setVisibility(View.GONE);
                            layoutRemoveControl.setVisibility(View.GONE);
                            layout1.setVisibility(View.VISIBLE);
                            layout2.setVisibility(View.VISIBLE);
                            layout3.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.GONE);
                            editFourth.setVisibility(View.GONE);
                            break;
                        case ALARMSPEED:
                            layoutRemoveControl.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            layout1.setVisibility(View.VISIBLE);
                            layout2.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.VISIBLE);
                            break;
                        case VIBRATION_ALARM:
                            layout4.setVisibility(View.VISIBLE);
                            break;
                        case MOVE_ALARM:
                            layoutRemoveControl.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.VISIBLE);
                            layout1.setVisibility(View.VISIBLE);
                            break;
                        case ALARMCUTELECTRICITY:
                            layoutRemoveControl.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.VISIBLE);
                            layout1.setVisibility(View.VISIBLE);
                            layout2.setVisibility(View.VISIBLE);
                            break;
                        case ALARMBATRY:
                            layout4.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            break;
                        // On the power-control screen Enable needs only the password row; the
                        // send-mode row stays hidden.
                        case CONTROLOIL:
                            layoutRemoveControl.setVisibility(View.VISIBLE);
                            layoutEnable.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.GONE);
                            layout1.setVisibility(View.VISIBLE);
                            break;
                        case GMT:
                            layout4.setVisibility(View.VISIBLE);
                            break;
                        // On the alarm-interface screen Enable shows the send-mode row that
                        // onCarAlarmClick reads for CAR,ON.
                        case X3:
                            sendButton.setVisibility(View.VISIBLE);
                            layout4.setVisibility(View.VISIBLE);
                            break;
                        // The ACC screen shows layout0 and layout4 together; they hold editFourth
                        // and the send-mode spinner read by onAccAlarmClick.
                        case ACCALARM:
                            layout4.setVisibility(View.VISIBLE);
                            layout0.setVisibility(View.VISIBLE);
                            break;
                        case DOORALARM:
                            layout4.setVisibility(View.VISIBLE);
                            break;
                        // Same fallback as in the other listeners: features without a case hide
                        // the whole feature area.
                        default:
                            layoutContainer.setVisibility(View.GONE);
                            counterText.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };

        // Attached only to radioX3, on the alarm-interface screen. It hides the send button, the
        // send-mode row and the hold counter, then shows the direction pad with showMenuLayout. It
        // unchecks the other three radios, so only the pad sends commands while it is selected.
        checkListenerAlarm = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    counterText.setVisibility(View.GONE);
                    counterText.setText("");
                    sendButton.setVisibility(View.GONE);
                    layout4.setVisibility(View.GONE);
                    showMenuLayout();
                    radioCheck.setChecked(false);
                    radioDisable.setChecked(false);
                    radioEnable.setChecked(false);
                }
            }
        };
    }

    /**
     * Send handler of the movement screen. Enable needs a distance from 100 to 1000 and a send
     * mode. Check queries the stored value with requestAlarmStatus, and Disable sends no values.
     * Each local rejection reopens requestIdle so the user can try again.
     */
    private void onDisplacementAlarmClick(View view) {
        // Cleared before the gate check so an old value from an earlier tap is not reused.
        displacementText = "";
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    if (!TextUtils.isEmpty(editFirst.getText().toString()))
                        displacementText = editFirst.getText().toString();

                    try {
                        // The mode check comes second in this condition but first in the else, so
                        // with both missing the user is asked for the send mode. Example: text
                        // "250" with sendModeOne 1 sends 250 in mode 1, while "50" gets the range
                        // toast.
                        if (!TextUtils.isEmpty(displacementText) && sendModeOne != null) {
                            if (Integer.valueOf(displacementText) >= 100 &&
                                    Integer.valueOf(displacementText) <= 1000) {
                                sendDisplacementRequest(Integer.parseInt(
                                        displacementText),
                                        true,
                                        sendModeOne);
                            } else {
                                requestIdle = true;
                                ToastUtils.showToast(getActivity(), getString(
                                        R.string.number_entered_not_between_100_1000));
                            }
                        } else {
                            if (sendModeOne == null) {
                                requestIdle = true;
                                ToastUtils.showToast(getActivity(),
                                        getString(R.string.specify_how_to_send));
                            } else if (TextUtils.isEmpty(displacementText)) {
                                ToastUtils.showToast(getActivity(),
                                        getString(R.string.specify_amount_displacement));
                                requestIdle = true;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Reached when the text does not parse as an int. Digits beyond the int
                        // range, such as "12345678901", throw here as well.
                        requestIdle = true;
                        e.printStackTrace();
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.number_entered_between_100_1000));
                    }
                } else if (radioCheck.isChecked()) {
                    requestAlarmStatus();
                } else if (radioDisable.isChecked()) {
                    // Disable passes a null distance and a null mode with enable false.
                    sendDisplacementRequest(null, false, null);
                }
            } else {
                // Without a network the gate is reopened at once and nothing is enqueued.
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Send handler of the door-open screen. Each radio builds one command string, keeps it in
     * lastCommand and sends it through sendDoorCommand. Example: spinner position 2 gives
     * sendModeFive 1 and the command "DOORALM,ON,1#". This handler neither reads nor sets
     * requestIdle before sending.
     */
    private void onDoorAlarmClick(View view) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (radioEnable.isChecked()) {
                //command: DOORALM,ON,1#
                if (sendModeFive != null) {
                    lastCommand = "DOORALM,ON,"+sendModeFive+"#";
                    sendDoorCommand(lastCommand);
                } else {
                    ToastUtils.showToast(getActivity(),
                            getString(R.string.specify_how_to_send));
                }
            } else if (radioCheck.isChecked()) {
                lastCommand = "DOORALM#";
                sendDoorCommand(lastCommand);
            } else if (radioDisable.isChecked()) {
                lastCommand = "DOORALM,OFF#";
                sendDoorCommand(lastCommand);
            }
        } else {
            ToastUtils.showToast(getContext(), getActivity()
                    .getResources().getString(R.string.error_failur_retrofit));
        }
    }

    /**
     * Send handler of the power-cut screen. Enable parses two times and needs a send mode. Check
     * reads the stored setting with requestSecurityState, and Disable sends all nulls with enable
     * false.
     */
    private void onTwoTimeAlarmClick(View view) {
        // The reset makes an empty field read as 0, which the checks below treat as not entered. A
        // typed 0 is treated the same way.
        firstTime = secondTime = 0;
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    try {
                        if (!TextUtils.isEmpty(editFirst.getText().toString()))
                            firstTime = Integer.valueOf(editFirst.getText().toString());
                    } catch (NumberFormatException e) {
                        requestIdle = true;
                        e.printStackTrace();
                        ToastUtils.showToast(getActivity(), getString(
                                R.string.first_time_between_2_and_60_seconds));
                        return;
                    }

                    try {
                        if (!TextUtils.isEmpty(editSecond.getText().toString()))
                            secondTime = Integer.valueOf(editSecond.getText().toString());
                    } catch (NumberFormatException e) {
                        requestIdle = true;
                        e.printStackTrace();

                        ToastUtils.showToast(getActivity(), getString(
                                R.string.second_time_between_1_and_3600_seconds));
                        return;
                    }

                    // Both times must be non-zero and a mode chosen before the ranges are checked.
                    // Example: 5 and 120 with a mode pass. A first time of 1 fails the 2 to 60
                    // check, and a second time of 4000 fails the 1 to 3600 check.
                    if (firstTime != 0 && secondTime != 0 && sendModeTwo != null) {
                        if (firstTime < 2 || firstTime > 60) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(), getString(
                                    R.string.first_time_between_2_and_60_seconds));
                        } else if (secondTime < 1 || secondTime > 3600) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(), getString(
                                    R.string.second_time_between_1_and_3600_seconds));
                        } else
                            sendTwoTimeAlarm(true, firstTime, secondTime, sendModeTwo);
                    } else {
                        // Missing inputs are reported one at a time: the mode first, then the
                        // first time, then the second time.
                        if (sendModeTwo == null) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.specify_how_to_send));
                        } else if (firstTime == 0) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.specify_first_time));
                        } else if (secondTime == 0) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.specify_second_time));
                        }
                    }
                } else if (radioCheck.isChecked()) {
                    requestSecurityState();
                } else if (radioDisable.isChecked()) {
                    // Disable sends enable false with null times and mode.
                    sendTwoTimeAlarm(false, null, null, null);

                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Send handler of the over-speed screen. Enable reads the notice time from editFirst and the
     * speed from editSecond and needs noticeTimeIndex. Check reads the stored setting with
     * requestSiteSettings, and Disable sends nulls.
     */
    private void onSpeedAlarmClick(View view) {
        noticeTimeText = "";
        speedText = "";
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    if (!TextUtils.isEmpty(editFirst.getText().toString()))
                        noticeTimeText = editFirst.getText().toString();

                    if (!TextUtils.isEmpty(editSecond.getText().toString()))
                        speedText = editSecond.getText().toString();

                    if (!TextUtils.isEmpty(speedText) && !TextUtils.isEmpty(noticeTimeText)
                            && noticeTimeIndex != null) {

                        try {
                            // Each range check returns early, so sendSpeedAlarm runs only with a
                            // notice time from 5 to 600 and a speed from 1 to 255. Example: notice
                            // 30 and speed 120 pass, while speed 0 or 300 is rejected.
                            if (Integer.valueOf(noticeTimeText) >= 5 && Integer.valueOf(noticeTimeText) <= 600) {
                                //valid
                            } else {
                                requestIdle = true;
                                ToastUtils.showToast(getActivity(),
                                       getString(R.string.warning_time_should_between_5_and_600_seconds));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            requestIdle = true;
                            e.printStackTrace();
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.warning_time_should_between_5_and_600_seconds));
                            return;
                        }

                        try {
                            if (Integer.valueOf(speedText) >= 1 && Integer.valueOf(speedText) <= 255) {
                                //valid
                            } else {
                                requestIdle = true;
                                ToastUtils.showToast(getActivity(),
                                        getString(R.string.speed_should_between_1_and_255));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            requestIdle = true;
                            e.printStackTrace();
                            ToastUtils.showToast(getActivity(), getString(R.string.speed_should_between_1_and_255));
                            return;
                        }
                        // Argument order is the speed, then the notice time, then the chosen
                        // index, matching the parameters of sendSpeedAlarm.
                        sendSpeedAlarm(true, Integer.parseInt(speedText), Integer.parseInt(noticeTimeText), noticeTimeIndex);
                    } else {
                        // Missing inputs are reported one at a time: notice time first, then
                        // speed, then the send mode.
                        if (TextUtils.isEmpty(noticeTimeText)) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.time_send_notice_empty));
                        } else if (TextUtils.isEmpty(speedText)) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.speed_limit_empty));
                        } else if (noticeTimeIndex == null) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.specify_how_to_send));
                        }
                    }
                } else if (radioCheck.isChecked()) {
                    // Check sends no values; the reply message is shown by handleResponse.
                    requestSiteSettings();
                } else if (radioDisable.isChecked()) {
                    sendSpeedAlarm(false, null, null, null);
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * This handles the time-zone screen. Enable needs a range picked in spinnerType2. Any other
     * radio clears all three range fields, resets the spinner, and sends changeGmt with the flag
     * set to true.
     */
    private void onSetRangeClick(View view) {
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    // rangeDays stays null until spinnerType2 is moved off its prompt, so it tells
                    // whether a range was picked.
                    if (rangeDays != null) {
                        sendRangeRequest();
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.please_specify_range));
                    }
                } else {
                    // These resets happen before sending, so sendRangeRequestWithFlag reads an
                    // empty unit and null code and days. Resetting the spinner also runs its
                    // listener, which sets rangeDays to null again.
                    rangeDays = null;
                    rangeCode = null;
                    rangeUnit = "";
                    spinnerType2.setSelection(0);
                    sendRangeRequestWithFlag();
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Send handler of the vibration screen. Enable needs sendModeFour. Check calls
     * requestRelayState, which reads getVibration, and Disable sends enable false with no mode.
     */
    private void onSendModeSelectClick(View view) {
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    if (sendModeFour != null) {
                        sendModeRequest(true, sendModeFour);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.specify_how_to_send));
                    }
                } else if (radioCheck.isChecked()) {
                    requestRelayState();
                } else if (radioDisable.isChecked()) {
                    sendModeRequest(false, null);
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Send handler of the original-number screen. Enable needs a non-empty number that
     * NetworkUtils.isValidMobileNumber accepts. Check reads the number back with
     * requestDeviceSettings, and Disable sends an empty number with delete true.
     */
    private void onOriginalNumberClick(View view) {
        mobileNumber = "";
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    if (!TextUtils.isEmpty(editFirst.getText().toString())) {
                        if (NetworkUtils.isValidMobileNumber(editFirst.getText().toString())) {
                            mobileNumber = editFirst.getText().toString();
                            // When saving, the delete flag is passed as null rather than false.
                            sendMobileNumber(mobileNumber, null);
                        } else {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.mobile_number_entered_incorrect));
                        }
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.mobile_number_not_entered));
                    }
                } else if (radioCheck.isChecked()) {
                    requestDeviceSettings();
                } else if (radioDisable.isChecked()) {
                    sendMobileNumber("", true);
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Send handler of the alarm-interface send button. It builds CAR commands the way
     * onDoorAlarmClick builds DOORALM ones, but behind the requestIdle gate. Example: spinner
     * position 1 gives sendModeFive 0 and the command "CAR,ON,0#".
     */
    private void onCarAlarmClick(View view) {
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    //command : CAR,ON,1#
                    if (sendModeFive != null) {
                        lastCommand = "CAR,ON,"+sendModeFive+"#";
                        sendCarCommand(lastCommand);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.specify_how_to_send));
                    }
                } else if (radioCheck.isChecked()) {
                    lastCommand = "CAR#";
                    sendCarCommand(lastCommand);
                } else if (radioDisable.isChecked()) {
                    lastCommand = "CAR,OFF#";
                    sendCarCommand(lastCommand);
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Sends a built ACC command string through sendAccAlarm. Unlike the generic senders it checks
     * the status code itself. A 200 reply goes to handleResponse after a JSON check, a 204 reply
     * goes to ResponseErrorHandler, and any other code only closes the dialog.
     */
    private void sendCustomCommand(String command) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));
        cancelOnBack();
        // The call is stored before enqueuing, so the back listener installed just above cancels
        // this call.
        currentCall = DeviceApiClient.getInstance().sendAccAlarm(
                device.getPkId(),
                command);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                // A "Socket closed" failure leaves the wait dialog and the menu image untouched.
                // On a confirmed back press, the listener from cancelOnBack has already
                // dismissed the dialog before cancelling.
                if (!t.getMessage().equals("Socket closed")) {
                    menuButton.setImageResource(R.drawable.menu);
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                // The menu image and dialog are reset before the code is inspected, so each reply
                // that reaches here ends the wait state.
                menuButton.setImageResource(R.drawable.menu);
                waitDialog.dismiss();
                try {
                    if (response.code() == 200) {
                        waitDialog.dismiss();
                        // parsed only to make sure the body is valid JSON
                        new JSONObject((String) response.body());
                        handleResponse(response);
                    } else if (response.code() == 204) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is only logged. requestIdle is already true, and no
                    // message is shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the soft keyboard when the feature spinner is touched. Returning false lets the
     * spinner still receive the touch and open.
     */
    private boolean onSpinnerOneTouch(View view, MotionEvent motionEvent) {
        NetworkUtils.hideKeyboard(getActivity(), getView());
        return false;
    }

    /**
     * Same as onSpinnerOneTouch, for the send-mode spinner.
     */
    private boolean onSpinnerTwoTouch(View view, MotionEvent motionEvent) {
        NetworkUtils.hideKeyboard(getActivity(), getView());
        return false;
    }

    /**
     * The three delete rows forward taps to their checkboxes, so tapping anywhere on a row flips
     * its box.
     */
    private void toggleCheckBoxOne(View view) {
        checkBoxOne.setChecked(!checkBoxOne.isChecked());
    }

    private void toggleCheckBoxTwo(View view) {
        checkBoxTwo.setChecked(!checkBoxTwo.isChecked());
    }

    private void toggleCheckBoxThree(View view) {
        checkBoxThree.setChecked(!checkBoxThree.isChecked());
    }

    /**
     * Sends the low-battery alarm setting through lowBatteryAlarm. Both outcomes clear
     * sendModeThree and put spinnerType2 back on its prompt, so the next Enable needs a fresh
     * choice.
     */
    private void sendAlarmModeRequest(Boolean enable, Integer mode) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().lowBatteryAlarm(
                enable,
                device.getPkId(),
                mode);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                // In onFailure finishRequest runs before the reset, while onResponse resets first
                // and then calls handleResponse. Either way the dialog is closed and the gate
                // reopened.
                finishRequest(true, t.getMessage());
                sendModeThree = null;
                spinnerType2.setSelection(0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                sendModeThree = null;
                spinnerType2.setSelection(0);
                handleResponse(response);
            }
        });
    }

    /**
     * Sends the text of the custom-command field through sendManualCommand. The command comes
     * before the pkId in this call, unlike most other endpoints here.
     */
    private void sendRawCommand(String command) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().sendManualCommand(
                command,
                device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Saves or clears the original number with setCenterNumber. onOriginalNumberClick passes the
     * number with delete null to save, and an empty string with delete true to clear.
     */
    private void sendMobileNumber(String number, Boolean delete) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().setCenterNumber(
                number,
                delete,
                device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Sends the movement alarm through movingAlarm. Enable passes the distance and mode, and
     * disable passes nulls with enable false.
     */
    private void sendDisplacementRequest(Integer displacement, Boolean enable, Integer mode) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().movingAlarm(
                displacement,
                enable,
                device.getPkId(),
                mode);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // The gate is set false here, but finishRequest, called here and at the end of
                // handleResponse, sets it true again, so it ends open.
                requestIdle = false;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = false;
                handleResponse(response);
            }
        });
    }

    /**
     * Makes the direction pad visible and grows it toward 90 percent scale over delayTwoSeconds,
     * 2000 ms. The X and Y animators are started one after the other and run side by side.
     */
    private void showMenuLayout() {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(layoutMenu, "scaleX", 0.9f);
        scaleXAnimator.setDuration(delayTwoSeconds);
        scaleXAnimator.start();

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(layoutMenu, "scaleY", 0.9f);
        scaleYAnimator.setDuration(delayTwoSeconds);
        scaleYAnimator.start();

        layoutMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the over-speed alarm through overSpeedAlarm. The parameter named timeMinute receives
     * the notice time exactly as typed, and index receives noticeTimeIndex.
     */
    private void sendSpeedAlarm(Boolean enable, Integer speed, Integer timeMinute, Integer index) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().overSpeedAlarm(
                enable,
                device.getPkId(),
                speed,
                timeMinute,
                index);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // As in sendDisplacementRequest, finishRequest reopens the gate after this false.
                requestIdle = false;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = false;
                handleResponse(response);
            }
        });
    }

    /**
     * Shrinks the direction pad to 0.001 scale over 1500 ms. Visibility is left unchanged, so the
     * pad stays in the layout at near-zero size until a setup method or the spinner listener sets
     * it GONE.
     */
    private void hideMenuLayout() {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(layoutMenu, "scaleX", 0.001f);
        scaleXAnimator.setDuration(delayOneAndHalfSecond);
        scaleXAnimator.start();

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(layoutMenu, "scaleY", 0.001f);
        scaleYAnimator.setDuration(delayOneAndHalfSecond);
        scaleYAnimator.start();
    }

    /**
     * Sends the power-cut alarm through powerOffAlarm, with both times and the mode, or with all
     * nulls and enable false. Both outcomes clear sendModeTwo and reset spinnerType2 to its
     * prompt.
     */
    private void sendTwoTimeAlarm(Boolean enable, Integer time1, Integer time2, Integer mode) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().powerOffAlarm(
                enable,
                device.getPkId(),
                time1,
                time2,
                mode);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
                sendModeTwo = null;
                spinnerType2.setSelection(0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                sendModeTwo = null;
                spinnerType2.setSelection(0);
                handleResponse(response);
            }
        });
    }

    /**
     * This method cancels nothing immediately. It installs a listener on DialogUtils.lastDialog. A
     * confirmed back press on that dialog dismisses waitDialog and cancels currentCall. Every
     * sender calls it after showing its wait dialog and before assigning currentCall. The listener
     * reads currentCall only when back is pressed, so it cancels the call created right after this
     * method, not an earlier one.
     */
    private void cancelOnBack() {
        // If no popup was recorded, no listener is installed, and a back press cannot cancel the
        // call.
        if (DialogUtils.lastDialog != null) {
            DialogUtils.lastDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    // When the popup pauses, only the wait dialog is closed. The call keeps
                    // running, and its callback still reopens the gate.
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void onBackRequested(boolean ok) {
                    if (ok) {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        // isExecuted is true once enqueue has been called on this call, so cancel
                        // is skipped for a call that was never enqueued.
                        if (currentCall.isExecuted()) {
                            currentCall.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the encrypted password through remoteControl. passwordFlag is read here, so
     * onPasswordSubmit must set it before calling: false for Enable and true for Disable.
     */
    private void sendPasswordRequest(String encryptedPassword) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().remoteControl(
                passwordFlag,
                device.getPkId(),
                encryptedPassword);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Saves or deletes emergency numbers through editSosNumbers. The pkId comes from the caller
     * rather than from device; the only caller passes device.getPkId().
     */
    private void sendDeleteNumbers(String json, String deleteJson, Integer pkId) {

        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().editSosNumbers(json, deleteJson, pkId);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Sends the picked range through changeGmt with null as the fourth argument.
     * sendRangeRequestWithFlag passes true in that position instead.
     */
    private void sendRangeRequest() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().changeGmt(
                rangeUnit,
                rangeCode,
                rangeDays,
                null,
                device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Called for Check and Disable on the time-zone screen after the range fields are cleared. It
     * differs from sendRangeRequest only in the true fourth argument.
     */
    private void sendRangeRequestWithFlag() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().changeGmt(
                rangeUnit,
                rangeCode,
                rangeDays, true,
                device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Sends the vibration alarm through vibrationAlarm, then clears sendModeFour and resets
     * spinnerType2 on either outcome. finishRequest sets requestIdle back to true after the false
     * set in each callback.
     */
    private void sendModeRequest(Boolean enable, Integer mode) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().vibrationAlarm(
                enable,
                device.getPkId(),
                mode);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = false;
                sendModeFour = null;
                spinnerType2.setSelection(0);
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = false;
                sendModeFour = null;
                spinnerType2.setSelection(0);
                handleResponse(response);
            }
        });

    }

    /**
     * Common end of a request. It reopens the gate, closes the wait dialog and, when showToast is
     * set, reports a server problem; a "Socket closed" message gets no toast. The gate is set
     * first, so it reopens even if dismiss or the message check throws, and the catch only logs.
     */
    private void finishRequest(boolean showToast, String errorMessage) {
        try {
            requestIdle = true;
            waitDialog.dismiss();
            // handleResponse calls finishRequest(false, ""), so no toast is shown there. The
            // failure callbacks pass true together with the Throwable's message.
            if (showToast && !errorMessage.equals("Socket closed"))
                ToastUtils.showToast(getActivity(), getString(R.string.problem_with_server));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The direction pad, the trunk hold and the alarm-interface send button all use this method.
     * It hides the trunk counter and clears trunkPressed before sending. It installs its own back
     * listener instead of calling cancelOnBack.
     */
    private void sendCarCommand(String command) {
        // Hiding the counter and clearing trunkPressed stop the scroll listener from treating a
        // finished hold as still active.
        counterText.setVisibility(View.GONE);
        trunkPressed = false;
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        // This is the same back and pause handling as cancelOnBack, with one addition. On
        // a confirmed back press it also restores the menu image, because the direction buttons
        // set a pressed image that only the reply or this listener resets.
        if (DialogUtils.lastDialog != null) {
            DialogUtils.lastDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {
                @Override
                public void onPaused() {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void onBackRequested(boolean ok) {
                    if (ok) {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        menuButton.setImageResource(R.drawable.menu);
                        if (currentCall.isExecuted()) {
                            currentCall.cancel();
                        }
                    }
                }
            });
        }

        // x3Control carries both the fixed pad commands and the CAR strings built by
        // onCarAlarmClick.
        currentCall = DeviceApiClient.getInstance().x3Control(
                device.getPkId(),
                command);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                // Failure UI is skipped while paused, for "Socket closed" and for a call cancelled
                // by back; requestIdle is released either way, so the pad can send again.
                if (!t.getMessage().equals("Socket closed") && isResumed && !call.isCanceled()) {
                    menuButton.setImageResource(R.drawable.menu);
                    waitDialog.dismiss();
                    ToastUtils.showToast(getActivity(), getString(
                            R.string.no_esponse_from_server_try_again));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The reply's UI work runs only while resumed. Replies that arrive after onPause
                // are dropped silently until onResume sets the flag again; a call cancelled by a
                // confirmed back press gets onFailure instead. requestIdle is still released below
                // in every case.
                if (isResumed) {
                    menuButton.setImageResource(R.drawable.menu);
                    waitDialog.dismiss();
                    try {
                        if (response.code() == 200) {
                            waitDialog.dismiss();
                            // parsed only to make sure the body is valid JSON
                            new JSONObject((String) response.body());
                            handleResponse(response);
                        } else if (response.code() == 204) {
                            ResponseErrorHandler.handleError(response, getActivity());
                        } else {
                            // Any code other than 200 or 204 is reported to the user as an
                            // unusable reply.
                            DialogUtils.showMessageDialog(getFragmentManager(),
                                    getString(R.string.appropriate_message_not_received_try_again),
                                    getActivity());
                        }
                    } catch (JSONException e) {
                        // A 200 reply that is not JSON gets the same message, and requestIdle is
                        // set again below.
                        requestIdle = true;
                        e.printStackTrace();
                        DialogUtils.showMessageDialog(getFragmentManager(),
                                getString(R.string.appropriate_message_not_received_try_again),
                                getActivity());
                    }
                }
                requestIdle = true;
            }
        });
    }

    /**
     * Sends a DOORALM command through doorAlarm. Its callbacks work like those of
     * sendCustomCommand: the gate reopens on both, and only 200 and 204 replies are inspected.
     */
    private void sendDoorCommand(String command) {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.pls_wait));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().doorAlarm(
                device.getPkId(),
                command);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                if (!t.getMessage().equals("Socket closed")) {
                    menuButton.setImageResource(R.drawable.menu);
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                menuButton.setImageResource(R.drawable.menu);
                waitDialog.dismiss();
                try {
                    if (response.code() == 200) {
                        waitDialog.dismiss();
                        // parsed only to make sure the body is valid JSON
                        new JSONObject((String) response.body());
                        handleResponse(response);
                    } else if (response.code() == 204) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Status query of the low-battery screen. It reads getBatteryLow for the device and shows the
     * result through handleResponse. The dialog uses the loading text, while the senders use the
     * please-wait text.
     */
    private void requestDeviceInfo() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getBatteryLow(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the original-number screen, read with getCenterNumber and shown through
     * handleResponse.
     */
    private void requestDeviceSettings() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getCenterNumber(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the movement screen, read with getDisplacement. finishRequest reopens the
     * gate after the false set in each callback.
     */
    private void requestAlarmStatus() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getDisplacement(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = false;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = false;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the power-control screen, read with getOilStatus. onPasswordSubmit calls it
     * for Check.
     */
    private void requestAlarmNotify() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getOilStatus(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the over-speed screen, read with getOverSpeed. finishRequest reopens the
     * gate after the false set here.
     */
    private void requestSiteSettings() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getOverSpeed(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = false;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = false;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the power-cut screen, read with getPowerOff.
     */
    private void requestSecurityState() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getPowerOff(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the emergency-number screen, read with getSosNumbers.
     */
    private void requestEmergencyList() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getSosNumbers(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = true;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = true;
                handleResponse(response);
            }
        });
    }

    /**
     * Status query of the vibration screen, read with getVibration. The gate ends open through
     * finishRequest.
     */
    private void requestRelayState() {
        waitDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                getActivity().getResources().getString(R.string.loading));

        cancelOnBack();

        currentCall = DeviceApiClient.getInstance().getVibration(device.getPkId());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                requestIdle = false;
                finishRequest(true, t.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                requestIdle = false;
                handleResponse(response);
            }
        });
    }

    /**
     * Builds the power-control screen: one plain-text field for the password, no send-mode row,
     * and the send button wired to onPasswordSubmit. The radio listeners are attached before
     * radioEnable is checked, so checking it can run checkListenerEnable.
     */
    private void setupPowerControlView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        editFirst.setHint(getActivity().getResources().getString(R.string.password));
        layout4.setVisibility(View.GONE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        // radioCheck may still be checked from the previous screen, because the spinnerType
        // listener does not uncheck radios.
        if (!radioCheck.isChecked()) {
            layoutEnable.setVisibility(View.VISIBLE);
        } else {
            layoutEnable.setVisibility(View.GONE);
        }
        editFirst.setText("");
        layout3.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        layout1.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        textStatus.setVisibility(View.GONE);
        layoutRadio1.setVisibility(View.GONE);
        editFirst.setInputType(InputType.TYPE_CLASS_TEXT);
        txtDisable.setText(getActivity().getResources().getString(R.string.deactive));
        txtEnable.setText(getActivity().getResources().getString(R.string.active));
        txtCheck.setText(getActivity().getResources().getString(R.string.check_status));
        // If radioEnable was not already checked, this fires checkListenerEnable, which calls
        // onSelectionChanged and runs this setup a second time. On that pass radioEnable is
        // already checked, so the nesting goes no deeper.
        radioEnable.setChecked(true);
        // With radioEnable checked just above, the first branch sets the rows: the password row
        // visible, the other field rows hidden.
        if (radioEnable.isChecked()) {
            layoutRemoveControl.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layoutRemoveControl.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {

            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }

        sendButton.setOnClickListener(this::onPasswordSubmit);
    }

    /**
     * Builds the ACC alarm screen: editFourth for the time, spinnerType2 with itemsBasic so
     * sendModeFive is 0 or 1, and the send button wired to onAccAlarmClick. The direction pad and
     * radioX3 are hidden.
     */
    private void setupAccAlarmView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        editSecond.setVisibility(View.GONE);
        editFirst.setVisibility(View.GONE);
        editThird.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.VISIBLE);
        editFourth.setVisibility(View.VISIBLE);
        layoutEnable.setVisibility(View.VISIBLE);
        textStatus.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        editFourth.setText("");
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        radioX3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);

        txtDisable.setText(getString(R.string.deactive));
        txtEnable.setText(getString(R.string.active));
        txtCheck.setText(getString(R.string.check_status));
        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layoutEnable.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);
            layout0.setVisibility(View.VISIBLE);
        } else {
            layout4.setVisibility(View.GONE);
            layout0.setVisibility(View.GONE);
        }

        // Spinner rows are laid out right to left for the fa and ar languages and left to right
        // otherwise, both in the closed view and in the dropdown. The same adapter pattern repeats
        // in each setup and in onCreateView.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                itemsBasic) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        // Position 0 is the prompt, so positions 1 and 2 become modes 0 and 1.
        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeFive = i - 1;
                } else {
                    sendModeFive = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onAccAlarmClick);
    }

    /**
     * Builds the custom-command screen: one text field with a Done action, and the send button
     * wired to onCustomCommandClick. No radio listeners are attached here, and the spinnerType
     * listener has just removed the old ones.
     */
    private void setupCustomCommandView() {
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.VISIBLE);
        layoutEnable.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.GONE);
        layout0.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        txtDisable.setText(getString(R.string.deactive));
        txtEnable.setText(getString(R.string.active));
        txtCheck.setText(getString(R.string.check_status));
        editFirst.setInputType(InputType.TYPE_CLASS_TEXT);
        editFirst.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editFirst.setHint(getString(R.string.custom_commands));
        sendButton.setOnClickListener(this::onCustomCommandClick);
    }

    /**
     * Builds the emergency-number screen with three phone fields, each hinted with its slot
     * number, and the send button wired to onPhoneNumbersClick. The delete rows and their titles
     * are prepared here but are shown only when Disable is chosen.
     */
    private void setupEmergencyNumberView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        titleRemove1.setText(getActivity().getResources().getString(R.string.delete_first_item));
        titleRemove2.setText(getActivity().getResources().getString(R.string.delete_the_second_item));
        titleRemove3.setText(getActivity().getResources().getString(R.string.delete_third_number));
        layout4.setVisibility(View.GONE);
        editThird.setVisibility(View.VISIBLE);
        editSecond.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        editFirst.setHint(getResources().getString(R.string.emergency_number) + " 1");
        editSecond.setHint(getResources().getString(R.string.emergency_number) + " 2");
        editThird.setHint(getResources().getString(R.string.emergency_number) + " 3");
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);
        layout3.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        layoutDisableMenu.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        layoutRadio1.setVisibility(View.VISIBLE);
        textStatus.setVisibility(View.GONE);
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        // Phone keyboards for all three fields. The Next actions move focus down the fields, and
        // Done on the third closes the keyboard.
        editFirst.setInputType(InputType.TYPE_CLASS_PHONE);
        editSecond.setInputType(InputType.TYPE_CLASS_PHONE);
        editThird.setInputType(InputType.TYPE_CLASS_PHONE);
        editFirst.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editSecond.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editThird.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtDisable.setText(getActivity().getResources().getString(R.string.clear_number));
        txtEnable.setText(getActivity().getResources().getString(R.string.save_number));
        txtCheck.setText(getActivity().getResources().getString(R.string.check_number));
        radioEnable.setChecked(true);

        if (radioEnable.isChecked()) {
            layoutRadio1.setVisibility(View.GONE);
            layoutRadio2.setVisibility(View.GONE);
            layoutRadio3.setVisibility(View.GONE);
            layoutRemoveControl.setVisibility(View.GONE);
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.VISIBLE);
            layout3.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layoutRadio1.setVisibility(View.VISIBLE);
            layoutRadio2.setVisibility(View.VISIBLE);
            layoutRadio3.setVisibility(View.VISIBLE);
            layoutRemoveControl.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layoutRadio1.setVisibility(View.VISIBLE);
            layoutRadio2.setVisibility(View.VISIBLE);
            layoutRadio3.setVisibility(View.VISIBLE);
            layoutRemoveControl.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            spinnerType2.setVisibility(View.GONE);
        }

        sendButton.setOnClickListener(this::onPhoneNumbersClick);
    }

    /**
     * Builds the low-battery screen: a warning text, a three-item send-mode spinner stored in
     * sendModeThree, and the send button wired to onAlarmSendClick. No parameter fields are shown
     * because Enable needs only the mode.
     */
    private void setupLowBatteryView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        textStatus.setVisibility(View.VISIBLE);
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        textStatus.setText(getActivity().getResources().getString(R.string.warning_internal_battery_charge_low));
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        txtDisable.setText(getString(R.string.deactive));
        txtEnable.setText(getString(R.string.active));
        txtCheck.setText(getString(R.string.check_status));

        // Three entries with a prompt first, so sendModeThree is 0 or 1.
        String[] items = new String[]{
                getString(R.string.send_via),
                getString(R.string.site),
                getString(R.string.site_sMS)};


        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                items) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layout4.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layout4.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layout4.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeThree = i - 1;
                } else {
                    sendModeThree = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onAlarmSendClick);
    }

    /**
     * Builds the movement screen. editFirst takes the distance as a number, itemsFull gives
     * sendModeOne values 0 to 2, and the send button calls onDisplacementAlarmClick.
     */
    private void setupMovementView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        editFirst.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editFirst.setHint(getActivity().getResources().getString(R.string.movement_rate));
        editFirst.setInputType(InputType.TYPE_CLASS_NUMBER);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        txtDisable.setText(getActivity().getResources().getString(R.string.deactive));
        txtEnable.setText(getActivity().getResources().getString(R.string.active));
        txtCheck.setText(getActivity().getResources().getString(R.string.check_status));

        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layoutRemoveControl.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layoutRemoveControl.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layoutRemoveControl.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                itemsFull) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);


        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeOne = i - 1;
                } else {
                    sendModeOne = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        sendButton.setOnClickListener(this::onDisplacementAlarmClick);
    }

    /**
     * Builds the door-open screen: only the send-mode row, with itemsFull so sendModeFive is 0 to
     * 2, and the send button wired to onDoorAlarmClick. The pad and radioX3 are hidden.
     */
    private void setupDoorAlarmView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.GONE);
        layout1.setVisibility(View.GONE);
        editSecond.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        radioX3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);

        txtDisable.setText(getString(R.string.deactive));
        txtEnable.setText(getString(R.string.active));
        txtCheck.setText(getString(R.string.check_status));

        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                itemsFull) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layout4.setVisibility(View.VISIBLE);
        } else if (radioDisable.isChecked()) {
            layout4.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layout4.setVisibility(View.GONE);
        }

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeFive = i - 1;
                } else {
                    sendModeFive = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onDoorAlarmClick);
    }

    /**
     * Builds the power-cut screen: two number fields for the two times, a warning text, a
     * four-item send-mode spinner stored in sendModeTwo, and the send button wired to
     * onTwoTimeAlarmClick.
     */
    private void setupPowerCutView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        editSecond.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.VISIBLE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.VISIBLE);
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        editFirst.setInputType(InputType.TYPE_CLASS_NUMBER);
        editSecond.setInputType(InputType.TYPE_CLASS_NUMBER);
        editFirst.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editSecond.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtDisable.setText(getActivity().getResources().getString(R.string.deactive));
        txtEnable.setText(getActivity().getResources().getString(R.string.active));
        txtCheck.setText(getActivity().getResources().getString(R.string.check_status));
        textStatus.setText(getActivity().getResources().getString(R.string.warning_power_device_cut_off));
        editFirst.setHint(getActivity().getResources().getString(R.string.tme_1_2_seconds_to_60_seconds));
        editSecond.setHint(getActivity().getResources().getString(R.string.tme_2_2_seconds_to_60_seconds));

        // Four entries with a prompt first, so sendModeTwo ranges from 0 to 2.
        String[] items = new String[]{
                getString(R.string.send_via),
                getString(R.string.site),
                getString(R.string.site_sMS),
                getString(R.string.site_phone_call_sms)};
        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layoutRemoveControl.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.VISIBLE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layoutRemoveControl.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layoutRemoveControl.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }


        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                items) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeTwo = i - 1;
                } else {
                    sendModeTwo = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onTwoTimeAlarmClick);
    }

    /**
     * Builds the over-speed screen: notice time in editFirst, speed in editSecond, and a
     * three-item spinner whose choice becomes noticeTimeIndex 0 or 1. The send button calls
     * onSpeedAlarmClick.
     */
    private void setupSpeedAlarmView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.VISIBLE);
        editFirst.setVisibility(View.VISIBLE);
        editSecond.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.VISIBLE);
        editFirst.setText("");
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        txtDisable.setText(getActivity().getResources().getString(R.string.deactive));
        txtEnable.setText(getActivity().getResources().getString(R.string.active));
        txtCheck.setText(getActivity().getResources().getString(R.string.check_status));
        editFirst.setHint(getActivity().getResources().getString(R.string.notice_time_5_to_600_seconds));
        editSecond.setHint(getActivity().getResources().getString(R.string.speed_1_to_255_km));
        editFirst.setInputType(InputType.TYPE_CLASS_NUMBER);
        editSecond.setInputType(InputType.TYPE_CLASS_NUMBER);
        editSecond.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");

        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layoutRemoveControl.setVisibility(View.VISIBLE);
            layoutEnable.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.VISIBLE);
            layout4.setVisibility(View.VISIBLE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layoutRemoveControl.setVisibility(View.GONE);
            layoutEnable.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }

        String[] items = new String[]{
                getString(R.string.send_via),
                getString(R.string.site),
                getString(R.string.site_sMS)};

        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                items) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    noticeTimeIndex = i - 1;
                } else {
                    noticeTimeIndex = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onSpeedAlarmClick);
    }

    /**
     * Builds the time-zone screen: no fields, only a spinner of two ranges that fills rangeDays,
     * rangeCode and rangeUnit, and the send button wired to onSetRangeClick.
     */
    private void setupTimeZoneView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);

        txtDisable.setText(getString(R.string.deactive));
        txtEnable.setText(getString(R.string.active));
        txtCheck.setText(getString(R.string.check_status));

        String[] items = new String[]{
                getString(R.string.select_time_range),
                getString(R.string.first_six_months_),
                getString(R.string.second_six_months)};


        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                items) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layout4.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 stores days 30, code 4 and unit "E"; position 2 stores days 30, code
                // 3 and unit "E". The prompt clears only rangeDays, the field onSetRangeClick
                // checks, so Enable never sends a leftover code or unit.
                if (i != 0) {
                    switch (i) {
                        case 1:
                            rangeDays = 30;
                            rangeCode = 4;
                            rangeUnit = "E";
                            break;
                        case 2:
                            rangeDays = 30;
                            rangeCode = 3;
                            rangeUnit = "E";
                            break;
                        default:
                            break;
                    }
                } else {
                    rangeDays = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onSetRangeClick);
    }

    /**
     * Builds the vibration screen: only the send-mode row, with itemsFull so sendModeFour is 0 to
     * 2, and the send button wired to onSendModeSelectClick.
     */
    private void setupVibrationView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.VISIBLE);
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        txtDisable.setText(getString(R.string.deactive));
        txtEnable.setText(getString(R.string.active));
        txtCheck.setText(getString(R.string.check_status));


        radioEnable.setChecked(true);
        if (radioEnable.isChecked()) {
            layout4.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioDisable.isChecked()) {
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layout4.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                itemsFull) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeFour = i - 1;
                } else {
                    sendModeFour = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onSendModeSelectClick);
    }

    /**
     * Builds the original-number screen: one phone field with a Done action, a delete title, and
     * labels for save, clear and check. The send button is set GONE here, while its click listener
     * is still bound to onOriginalNumberClick.
     */
    private void setupOriginalNumberView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        requestIdle = true;
        sendButton.setVisibility(View.GONE);
        editFirst.setHint(getActivity().getResources().getString(R.string.original_number));
        titleRemove1.setText(getActivity().getResources().getString(R.string.delete_original_number));
        layout4.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        layout1.setVisibility(View.VISIBLE);
        textStatus.setVisibility(View.GONE);
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);
        layoutDisableMenu.setVisibility(View.GONE);
        editFirst.setInputType(InputType.TYPE_CLASS_PHONE);
        txtDisable.setText(getActivity().getResources().getString(R.string.clear_number));
        txtEnable.setText(getActivity().getResources().getString(R.string.save_number));
        txtCheck.setText(getActivity().getResources().getString(R.string.check_number));
        editFirst.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editFirst.setText("");
        editSecond.setText("");
        editThird.setText("");
        radioEnable.setChecked(true);

        if (radioCheck.isChecked() || radioEnable.isChecked()) {

        } else if (radioDisable.isChecked()) {

        }

        sendButton.setOnClickListener(this::onOriginalNumberClick);
    }

    /**
     * Reads the reply body as a String and parses it with Gson into BaseResponse. On success it
     * clears all four fields and the three delete boxes and shows the server's message. A null
     * body makes Gson return null and getMessage throw, so error replies land in the catch: 500
     * shows a retry toast, and other codes go to ResponseErrorHandler.
     */
    private void handleResponse(Response response) {
        try {
            Gson parser = new Gson();
            BaseResponse base = parser.fromJson(
                    (String) response.body(),
                    BaseResponse.class);
            editFirst.setText("");
            editSecond.setText("");
            editThird.setText("");
            editFourth.setText("");
            checkBoxOne.setChecked(false);
            checkBoxTwo.setChecked(false);
            checkBoxThree.setChecked(false);
            DialogUtils.showMessageDialog(getFragmentManager(), base.getMessage(), getActivity());
        } catch (Exception e) {
            if (response.code() == 500) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(
                        R.string.server_problem_try_again));
            } else {
                try {
                    ResponseErrorHandler.handleError(response, getActivity());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Runs after either path, closing the wait dialog and reopening requestIdle without a
        // toast.
        finishRequest(false, "");
    }

    /**
     * Maps the selected feature label to a setup method and a ControlType by comparing it with the
     * localized strings, so the labels from ModelChecker must match these resources exactly.
     * controlType is assigned only after setup returns.
     */
    private void onSelectionChanged() {
        selectedItem = spinnerType.getSelectedItem();

        if (selectedItem.equals(getActivity().getResources().getString(R.string.select))) {
            layoutContainer.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            controlType = ControlType.SELECT;

        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.emergency_numbers))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupEmergencyNumberView();
            controlType = ControlType.EMERGENCY_NUMBERS;
        } else if (selectedItem.equals("is not access")) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupOriginalNumberView();
            controlType = ControlType.ORGINALPHONE;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.unauthorized_speed_warning))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupSpeedAlarmView();
            controlType = ControlType.ALARMSPEED;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.vibration_warning))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupVibrationView();
            controlType = ControlType.VIBRATION_ALARM;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.movement_alert))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupMovementView();
            controlType = ControlType.MOVE_ALARM;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.power_cut_warning))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupPowerCutView();
            controlType = ControlType.ALARMCUTELECTRICITY;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.low_battery_alert))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupLowBatteryView();
            controlType = ControlType.ALARMBATRY;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.disconnect_reconnect_vehicle_power))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupPowerControlView();
            controlType = ControlType.CONTROLOIL;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.change_device_time_zone))) {
            layoutContainer.setVisibility(View.VISIBLE);
            layoutDisable.setVisibility(View.GONE);
            layoutMenu.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
            setupTimeZoneView();
            controlType = ControlType.GMT;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.custom_commands))) {
            // This screen hides the Enable/Disable and Check rows and reuses CONTROLOIL as its
            // type.
            layoutContainer.setVisibility(View.VISIBLE);

            layoutDisableAndEnable.setVisibility(View.GONE);
            layoutCheck.setVisibility(View.GONE);

            layoutCheck.setVisibility(View.GONE);
            layoutMenu.setVisibility(View.GONE);
            layoutDisable.setVisibility(View.GONE);
            controlType = ControlType.CONTROLOIL;
            counterText.setVisibility(View.GONE);
            setupCustomCommandView();
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.alarm_interface))) {
            // The setup shows a message dialog each time this entry is chosen.
            layoutContainer.setVisibility(View.VISIBLE);
            setupAlarmInterfaceView();
            counterText.setVisibility(View.GONE);
            counterText.setText("");
            controlType = ControlType.X3;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.acc_warning))) {
            layoutContainer.setVisibility(View.VISIBLE);
            setupAccAlarmView();
            counterText.setVisibility(View.GONE);
            controlType = ControlType.ACCALARM;
        } else if (selectedItem.equals(getActivity().getResources().getString(R.string.door_open_alert))) {
            layoutContainer.setVisibility(View.VISIBLE);
            setupDoorAlarmView();
            counterText.setVisibility(View.GONE);
            controlType = ControlType.DOORALARM;
        } else if (selectedItem.equals("13")) {

        }
    }

    /**
     * Builds the alarm-interface screen: radioX3 for the direction pad, a three-item spinner
     * stored in sendModeFive, the send button wired to onCarAlarmClick, and listeners for the four
     * direction buttons and the center hold. radioEnable is not checked here, so the send-mode row
     * follows whichever radio is already checked.
     */
    private void setupAlarmInterfaceView() {
        radioEnable.setOnCheckedChangeListener(checkListenerEnable);
        radioCheck.setOnCheckedChangeListener(checkListenerCheck);
        radioDisable.setOnCheckedChangeListener(checkListenerDisable);
        String message = getString(R.string.use_feature_purchased_device);
        DialogUtils.showMessageDialog(getFragmentManager(),
                message,
                getActivity());
        requestIdle = true;
        layout5.setVisibility(View.GONE);
        layoutEnableRadio.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        layout4.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.GONE);
        editFourth.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
        editFirst.setText("");
        editSecond.setText("");
        layoutRadio1.setVisibility(View.GONE);
        layoutRadio2.setVisibility(View.GONE);
        layoutRadio3.setVisibility(View.GONE);

        radioX3.setVisibility(View.VISIBLE);

        txtDisable.setText(getString(R.string.disable_alarm_notifications));
        txtEnable.setText(getString(R.string.enable_alarm_notifications));
        txtCheck.setText(getString(R.string.status_of_alarm_notifications));

        layoutDisableMenu.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);

        // radioX3 gets checkListenerAlarm; the spinnerType listener removes it again on the next
        // feature change.
        radioX3.setOnCheckedChangeListener(checkListenerAlarm);

        String[] items = new String[]{
                getString(R.string.send_via),
                getString(R.string.site),
                getString(R.string.site_sMS)};


        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                items) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType2.setAdapter(adapter);
        spinnerType2.setSelection(0);

        if (radioEnable.isChecked()) {
            layout4.setVisibility(View.VISIBLE);
        } else if (radioDisable.isChecked()) {
            layout4.setVisibility(View.GONE);
        } else if (radioCheck.isChecked()) {
            layout4.setVisibility(View.GONE);
        }

        spinnerType2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    sendModeFive = i - 1;
                } else {
                    sendModeFive = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendButton.setOnClickListener(this::onCarAlarmClick);

        // Direction buttons send the remote car commands

        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each direction button follows the same order: check and close the gate, check
                // the network, show the pressed image, then send. Without a network the gate is
                // reopened and nothing is sent.
                if (requestIdle) {
                    requestIdle = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        // The pressed image stays until sendCarCommand's reply, failure or back
                        // listener resets it.
                        menuButton.setImageResource(R.drawable.menu_button_click_top);
                        sendCarCommand(commandArm);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getContext(), getActivity()
                               .getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestIdle) {
                    requestIdle = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_left);
                        sendCarCommand(commandDisarm);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getContext(), getActivity()
                               .getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestIdle) {
                    requestIdle = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_right);
                        sendCarCommand(commandSearch);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getContext(), getActivity()
                                .getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });

        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestIdle) {
                    requestIdle = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_bottom);
                        sendCarCommand(commandSilent);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getContext(), getActivity()
                               .getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }
        });

        // The center button's touch listener below consumes down, up and cancel, so the hold logic
        // drives the button, not this click listener.
        btnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing starts the three-second countdown, and releasing or cancelling stops
                // it. If fewer than three ticks were counted at release, a hint toast asks for a
                // longer press.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        trunkPressed = true;
                        counterText.setVisibility(View.VISIBLE);
                        counterText.setText("");
                        pressCount = 0;
                        startTrunkTimer();
                        return true;

                    case MotionEvent.ACTION_UP:
                        trunkPressed = false;
                        counterText.setVisibility(View.GONE);
                        counterText.setText("");
                        cancelTrunkTimer();
                        // Example: releasing after a single tick leaves pressCount at 1, so the
                        // hint shows and nothing is sent. A completed hold sets pressCount to 3 in
                        // onFinish, so release then shows no hint.
                        if (pressCount < 3) {
                            ToastUtils.showToast(getContext(), getActivity()
                                    .getResources().getString(
                                            R.string.trunk_long_click));
                        }
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        trunkPressed = false;
                        counterText.setVisibility(View.GONE);
                        counterText.setText("");
                        cancelTrunkTimer();
                        if (pressCount < 3) {
                            ToastUtils.showToast(getContext(), getActivity()
                                    .getResources().getString(
                                            R.string.trunk_long_click));
                        }
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        // setOnScrollChangeListener exists only from API 23, so on older versions scrolling does
        // not end a hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    counterText.setVisibility(View.GONE);
                    counterText.setText("");
                    // pressCount is zeroed before the check below, so a hold ended by scrolling
                    // always shows the hint toast.
                    pressCount = 0;
                    if (trunkPressed) {
                        trunkPressed = false;
                        cancelTrunkTimer();
                        if (pressCount < 3) {
                            ToastUtils.showToast(getContext(), getActivity()
                                    .getResources().getString(
                                            R.string.trunk_long_click));
                        }
                    }
                }
            });
        }
    }

    /**
     * Send handler of the power-control screen. Enable and Disable both encrypt the typed password
     * with GtcTracker and send it through sendPasswordRequest; they differ only in passwordFlag.
     * Check calls requestAlarmNotify.
     */
    private void onPasswordSubmit(View view) {
        if (requestIdle) {
            requestIdle = false;
            if (radioEnable.isChecked()) {

                String password;
                String encPassword;
                // Set before sendPasswordRequest reads it.
                passwordFlag = false;

                if (!TextUtils.isEmpty(editFirst.getText().toString())) {
                    password = editFirst.getText().toString();
                    encPassword = new GtcTracker().encrypt(password);
                    sendPasswordRequest(encPassword);
                } else {
                    ToastUtils.showToast(getActivity(), getActivity()
                        .getResources().getString(R.string.enter_your_password));
                }
            } else if (radioCheck.isChecked()) {
                requestAlarmNotify();

            } else if (radioDisable.isChecked()) {

                String password;
                String encPassword;

                if (!TextUtils.isEmpty(editFirst.getText().toString())) {
                    password = editFirst.getText().toString();
                    encPassword = new GtcTracker().encrypt(password);
                    passwordFlag = true;
                    sendPasswordRequest(encPassword);
                } else {
                    requestIdle = true;
                    ToastUtils.showToast(
                            getActivity(),
                            getActivity().getResources().getString(R.string.enter_your_password));
                }
            }
        } else {
            // When the gate is closed, a tap reopens it instead of sending, so the following tap
            // is handled normally.
            requestIdle = true;
        }
    }

    /**
     * Send handler of the ACC alarm screen. Enable parses editFourth, requires 5 to 60 and a send
     * mode, and builds "ACCALM,ON,mode,time#"; Disable and Check send fixed strings. All go
     * through sendCustomCommand. Example: mode 1 and time 30 give "ACCALM,ON,1,30#".
     */
    private void onAccAlarmClick(View view) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (radioEnable.isChecked()) {

                try {
                    // An empty or non-numeric field throws here, so it is reported as a missing
                    // time.
                    accTime = Integer.valueOf(editFourth.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtils.showToast(getActivity(), getString(R.string.enter_time));
                    return;
                }

                if (radioEnable.isChecked()) {
                    // Example: 3 or 90 fails this range and only shows a toast.
                    if (accTime >= 5 && accTime <= 60) {
                        if (sendModeFive != null) {
                            lastCommand = "ACCALM,ON," + sendModeFive + "," + accTime + "#";
                            sendCustomCommand(lastCommand);

                        } else {
                            ToastUtils.showToast(getActivity(),
                                    getString(R.string.specify_how_to_send));
                        }
                    } else {
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.time_should_not_more_60_less_than_1));
                    }
                }
            } else if (radioDisable.isChecked()) {
                lastCommand = "ACCALM,OFF#";
                sendCustomCommand(lastCommand);
            } else if (radioCheck.isChecked()) {
                lastCommand = "ACCALM#";
                sendCustomCommand(lastCommand);
            } else {
                // Reached only when no radio is checked.
                ToastUtils.showToast(getActivity(), getString(R.string.enter_notification_time));
            }
        } else {
            ToastUtils.showToast(getContext(), getActivity()
                    .getResources().getString(R.string.error_failur_retrofit));
        }
    }

    /**
     * The field text is sent unchanged through sendManualCommand.
     */
    private void onCustomCommandClick(View view) {
        if (requestIdle) {
            // The gate closes only once there is text to send; an empty field leaves it open.
            if (!TextUtils.isEmpty(editFirst.getText().toString())) {
                requestIdle = false;
                sendRawCommand(editFirst.getText().toString());
            } else {
                requestIdle = true;
                ToastUtils.showToast(
                        getActivity(),
                        getString(R.string.no_command_entered));
            }
        }
    }

    /**
     * Send handler of the emergency-number screen. Enable sends up to three numbers as
     * PhoneNumbers JSON. Disable sends a DeletePhone JSON marking which boxes are checked. Check
     * reads the list with requestEmergencyList.
     */
    private void onPhoneNumbersClick(View view) {
        Gson parser = new Gson();
        // The numbers and both JSON strings are cleared on every tap, before the gate check.
        numberOne = numberTwo = numberThree = deletePhoneJson = phoneJson = "";
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (!radioCheck.isChecked()) {
                    if (!radioDisable.isChecked()) {
                        if (!TextUtils.isEmpty(editFirst.getText().toString()))
                            numberOne = editFirst.getText().toString();
                        if (!TextUtils.isEmpty(editSecond.getText().toString()))
                            numberTwo = editSecond.getText().toString();
                        if (!TextUtils.isEmpty(editThird.getText().toString()))
                            numberThree = editThird.getText().toString();
                        // At least one field must be filled, and empty ones are sent as empty
                        // strings. Example: with only the second field filled, PhoneNumbers gets
                        // "", that number, and "".
                        if (TextUtils.isEmpty(numberOne) && TextUtils.isEmpty(numberTwo)
                                && TextUtils.isEmpty(numberThree)) {
                            requestIdle = true;
                            ToastUtils.showToast(getActivity(), getActivity()
                               .getResources().getString(R.string.at_least_one_number_must_be_entered));
                        } else {
                            phoneJson = parser.toJson(
                                    new PhoneNumbers(
                                            numberOne,
                                            numberTwo,
                                            numberThree));
                            // Exactly one of the two JSON strings is non-empty per request, and
                            // that tells editSosNumbers whether to save or delete.
                            deletePhoneJson = "";
                            sendDeleteNumbers(phoneJson, deletePhoneJson, device.getPkId());
                        }
                    } else {
                        // Each checkbox becomes the matching number flag on DeletePhone.
                        DeletePhone phone = new DeletePhone();
                        if (checkBoxOne.isChecked()) {
                            phone.setNumber1(true);
                            deleteAnyFlag = true;
                        } else {
                            phone.setNumber1(false);
                            requestIdle = true;
                        }
                        if (checkBoxTwo.isChecked()) {
                            phone.setNumber2(true);
                            deleteAnyFlag = true;
                        } else {
                            phone.setNumber2(false);
                            requestIdle = true;
                        }
                        if (checkBoxThree.isChecked()) {
                            phone.setNumber3(true);
                            deleteAnyFlag = true;
                        } else {
                            phone.setNumber3(false);
                            requestIdle = true;
                        }
                        phoneJson = "";

                        if (deleteAnyFlag) {
                            deletePhoneJson = parser.toJson(phone);
                        }

                        // The delete request is sent only when the JSON was built, that is when
                        // deleteAnyFlag is true.
                        if (!TextUtils.isEmpty(deletePhoneJson)) {
                            sendDeleteNumbers(phoneJson, deletePhoneJson, device.getPkId());
                        }
                    }
                } else {
                    requestEmergencyList();
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Send handler of the low-battery screen. Enable needs sendModeThree, Check calls
     * requestDeviceInfo, and Disable sends enable false with no mode.
     */
    private void onAlarmSendClick(View view) {
        if (requestIdle) {
            requestIdle = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (radioEnable.isChecked()) {
                    if (sendModeThree != null) {
                        sendAlarmModeRequest(true, sendModeThree);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getActivity(),
                                getString(R.string.specify_how_to_send));
                    }
                } else if (radioCheck.isChecked()) {
                    requestDeviceInfo();
                } else if (radioDisable.isChecked()) {
                    sendAlarmModeRequest(false, null);
                }
            } else {
                requestIdle = true;
                ToastUtils.showToast(getContext(), getActivity()
                        .getResources().getString(R.string.error_failur_retrofit));
            }
        }
    }

    /**
     * Inflates the layout, binds the views, reads the device from the arguments and fills
     * spinnerType with the features of its model. Choosing a feature resets the shared rows and
     * calls onSelectionChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);
        // Records this screen as current; onDestroyView sets it back to "first".
        AppSettings.setCurrentScreen(getActivity(), DeviceControlFragment.class.getName());
        this.container = view.findViewById(R.id.container);

        // Item 0 of both lists is a prompt; the spinner listeners map positions 1 and up to modes
        // 0 and up.
        itemsBasic = new String[]{
                getActivity().getResources().getString(R.string.send_via),
                getActivity().getResources().getString(R.string.site),
                getActivity().getResources().getString(R.string.site_sMS)};

        itemsFull = new String[]{
                getActivity().getResources().getString(R.string.send_via),
                getActivity().getResources().getString(R.string.site),
                getActivity().getResources().getString(R.string.site_sMS),
                getActivity().getResources().getString(R.string.site_phone_call_sms)};

        spinnerType = view.findViewById(R.id.spinnerType);
        spinnerType2 = view.findViewById(R.id.spinnerType2);
        layoutEnable = view.findViewById(R.id.parentEnable);
        layoutDisableAndEnable = view.findViewById(R.id.parentDisableAndEnable);
        layoutContainer = view.findViewById(R.id.linearLayoutContainer);
        layout1 = view.findViewById(R.id.parent1);
        layout2 = view.findViewById(R.id.parent2);
        layout3 = view.findViewById(R.id.parent3);
        layout4 = view.findViewById(R.id.parent4);
        layout5 = view.findViewById(R.id.parent5);
        layoutDisable = view.findViewById(R.id.parentDisable);
        layoutEnableRadio = view.findViewById(R.id.parentEnableRadio);
        layout0 = view.findViewById(R.id.parent0);
        layoutRadio1 = view.findViewById(R.id.parentRadio1);
        layoutRadio2 = view.findViewById(R.id.parentRadio2);
        layoutRadio3 = view.findViewById(R.id.parentRadio3);
        layoutCheck = view.findViewById(R.id.parentCheck);
        layoutRemoveControl = view.findViewById(R.id.parentRemoveControl);
        editFirst = view.findViewById(R.id.edit1);
        editSecond = view.findViewById(R.id.edit2);
        editThird = view.findViewById(R.id.edit3);
        editFourth = view.findViewById(R.id.edit4);
        editFifth = view.findViewById(R.id.edit5);
        checkBoxOne = view.findViewById(R.id.radio1);
        checkBoxTwo = view.findViewById(R.id.radio2);
        checkBoxThree = view.findViewById(R.id.radio3);
        radioEnable = view.findViewById(R.id.radioEnable);
        radioCheck = view.findViewById(R.id.radioCheck);
        radioDisable = view.findViewById(R.id.radioDisable);
        btnLeft = view.findViewById(R.id.btn_left);
        btnTop = view.findViewById(R.id.btn_top);
        btnRight = view.findViewById(R.id.btn_right);
        btnBottom = view.findViewById(R.id.btn_bottom);
        btnCenter = view.findViewById(R.id.btn_center);
        layoutMenu = view.findViewById(R.id.layout_menu);
        textStatus = view.findViewById(R.id.text);
        titleRemove1 = view.findViewById(R.id.removeTitle1);
        titleRemove2 = view.findViewById(R.id.removeTitle2);
        titleRemove3 = view.findViewById(R.id.removeTitle3);
        nameText = view.findViewById(R.id.name);
        txtDisable = view.findViewById(R.id.txtDisable);
        txtEnable = view.findViewById(R.id.txtEnable);
        txtCheck = view.findViewById(R.id.txtCheck);
        imeiText = view.findViewById(R.id.imei);
        sendButton = view.findViewById(R.id.send);
        menuButton = view.findViewById(R.id.img_btn_menu);
        scrollView = view.findViewById(R.id.scroll);
        txtDisableMenu = view.findViewById(R.id.txtDisableMenu);
        radioX3 = view.findViewById(R.id.radio_x3);
        layoutDisableMenu = view.findViewById(R.id.parentDisableMenu);
        counterText = view.findViewById(R.id.tv_counter);
        // The argument key "item" must hold a serialized DeviceInformation, whose pkId identifies
        // the device in every request.
        device = (DeviceInformation) getArguments().getSerializable("item");
        ModelChecker checker = new ModelChecker(getContext());

        // The feature list depends on the model name, so spinnerType offers only the entries that
        // ModelChecker returns for it.
        modelItems = checker.getModelItems(device.getModelName());
        // Uses smaller title, IMEI and name text for the en and zh languages.
        if (AppSettings.getLanguage(getActivity()).equals("en") || AppSettings.getLanguage(getActivity()).equals("zh")) {
            TextView txtTitle = view.findViewById(R.id.txt);
            txtTitle.setTextSize(12);
            imeiText.setTextSize(12);
            nameText.setTextSize(12);
        }

        if (device != null) {
            imeiText.setText(device.getDeviceImei());
            nameText.setText(
                    getActivity()
                            .getResources()
                            .getString(R.string.name_divise)
                            + " "
                            + device.getDeviceName());
        }

        // Starts as SELECT so the radio listeners have a value to switch on before a feature is
        // chosen.
        controlType = ControlType.SELECT;

        spinnerType.setOnTouchListener((view1, event) -> onSpinnerOneTouch(view1, event));

        spinnerType2.setOnTouchListener((view1, event) -> onSpinnerTwoTouch(view1, event));

        ArrayAdapter featureAdapter = new ArrayAdapter(getActivity(),
                R.layout.row_spn,
                modelItems) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    mView.setTextDirection(View.TEXT_DIRECTION_RTL);
                } else
                    mView.setTextDirection(View.TEXT_DIRECTION_LTR);
                return mView;
            }
        };
        featureAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerType.setAdapter(featureAdapter);

        layoutRadio1.setOnClickListener((View view1) -> toggleCheckBoxOne(view1));
        layoutRadio2.setOnClickListener((View view1) -> toggleCheckBoxTwo(view1));
        layoutRadio3.setOnClickListener((View view1) -> toggleCheckBoxThree(view1));

        // On each selection, the rows and fields are reset and all radio listeners removed before
        // onSelectionChanged. The setup method then starts from a known layout and attaches its
        // own listeners.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                layoutDisableAndEnable.setVisibility(View.VISIBLE);
                layoutDisable.setVisibility(View.VISIBLE);
                layoutCheck.setVisibility(View.VISIBLE);
                layoutEnableRadio.setVisibility(View.GONE);
                layout0.setVisibility(View.GONE);
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.GONE);
                layout3.setVisibility(View.GONE);
                layout4.setVisibility(View.GONE);
                layout5.setVisibility(View.GONE);
                // With the listeners removed, screens whose setup attaches none, such as custom
                // commands, keep radios that change nothing.
                radioCheck.setOnCheckedChangeListener(null);
                radioDisable.setOnCheckedChangeListener(null);
                radioEnable.setOnCheckedChangeListener(null);
                radioX3.setOnCheckedChangeListener(null);
                textStatus.setVisibility(View.GONE);
                editFirst.setText("");
                editSecond.setText("");
                editThird.setText("");
                editFourth.setText("");
                layoutRadio1.setVisibility(View.GONE);
                layoutRadio2.setVisibility(View.GONE);
                layoutRadio3.setVisibility(View.GONE);
                radioX3.setVisibility(View.GONE);
                layoutDisableMenu.setVisibility(View.GONE);
                layoutMenu.setVisibility(View.GONE);
                onSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return view;
    }

    /**
     * Stops the hold countdown if one was started. A cancelled CountDownTimer runs neither onTick
     * nor onFinish afterwards.
     */
    void cancelTrunkTimer() {
        if (trunkTimer != null) {
            trunkTimer.cancel();
        }
    }

    /**
     * Starts a 3000 ms countdown that ticks every 1000 ms. Each tick raises pressCount and shows
     * it while it is below 4. When the countdown ends, commandTrunk is sent through the same gate
     * and network check as the direction buttons.
     */
    void startTrunkTimer() {
        trunkTimer = new CountDownTimer(delayThreeSeconds, delayOneSecond) {

            @Override
            public void onFinish() {
                // Setting 3 here keeps the release handler from showing the too-short hint after a
                // completed hold.
                pressCount = 3;
                if (requestIdle) {
                    requestIdle = false;
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        menuButton.setImageResource(R.drawable.menu_button_click_middle);
                        sendCarCommand(commandTrunk);
                    } else {
                        requestIdle = true;
                        ToastUtils.showToast(getContext(), getActivity()
                                .getResources().getString(R.string.error_failur_retrofit));
                    }
                }
            }

            public void onTick(long millisUntilFinished) {
                if (++pressCount < 4) {
                    counterText.setText(String.valueOf(pressCount));
                }
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // Clears the current-screen marker set in onCreateView.
        AppSettings.setCurrentScreen(getActivity(), "first");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Asks the host to show its direction button again. Any exception from the cast or the
        // call is only logged, so detaching goes on.
        try {
            ((MainActivity) getActivity()).showDirectionButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // isResumed gates the reply handling in sendCarCommand, so replies that arrive while
        // paused skip their UI work. The title reverts to the device-list text.
        isResumed = false;
        ((MainActivity) getActivity()).setTitleText(getString(R.string.list_of_device));
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-enables the reply handling in sendCarCommand and sets the control title.
        isResumed = true;
        ((MainActivity) getActivity()).setTitleText(getString(R.string.control));
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
