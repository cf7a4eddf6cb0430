/*
 * Builds the form used both to register a new tracking device and to edit an existing one. It
 * switches to edit mode when a DeviceInformation arrives under the "info" argument. onCreateView
 * sets up text direction, the type spinner and the color button, and in edit mode it prefills the
 * inputs. A submit tap runs validateAndSubmit, which copies inputs into the string fields and
 * after a short delay calls saveDevice, which sends either registerDevice or updateDevice. Those
 * callbacks store the result locally through DeviceInformation and restart MainActivity, while the
 * shared submitEnabled flag keeps a second request from starting while one is in flight.
 */
package com.project.xenotictracker.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import api.ApiClient;
import api.ErrorMessages;

import com.project.xenotictracker.model.DeviceInfoResponse;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import com.project.xenotictracker.R;

import databinding.FragmentDeviceFormBinding;

import event.DeviceRegisteredEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.ColorPickerView;

import org.greenrobot.eventbus.EventBus;

import network.ResponseErrorHandler;

public class DeviceFormFragment extends Fragment {
    private FragmentDeviceFormBinding binding;
    private DialogFragment progressDialog;
    /**
     * Device being edited, read from the arguments; null means the form registers a new device,
     * and saveDevice branches on it.
     */
    private DeviceInformation deviceInfo;
    /**
     * Copy built in updateDevice from the form values plus the unchanged fields of deviceInfo,
     * then stored locally.
     */
    private DeviceInformation updatedDeviceInfo;

    /**
     * Set only by the one-argument constructor; when true the whole form is flipped around the Y
     * axis in onCreateView.
     */
    private boolean mirrored = false;
    /**
     * Cleared by saveDevice before a request and set back in every callback of registerDevice and
     * updateDevice, so taps made while a request runs are ignored.
     */
    private boolean submitEnabled = true;
    /**
     * Handler bound to the thread that creates the fragment, used by validateAndSubmit to run
     * saveDevice 200 ms after a valid tap.
     */
    private Handler handler = new Handler();

    /**
     * Form values copied in validateAndSubmit and sent by both requests; color instead comes from
     * the picker or from the device being edited.
     */
    private String deviceName;
    private String deviceType;
    private String imei;
    private String simNumber;
    private String color;
    /**
     * The three optional car fields start empty and are replaced only when their input has text,
     * so an untouched input sends an empty string rather than null.
     */
    private String carPlate = "";
    private String carOwner = "";
    private String carOwnerPhone = "";
    /**
     * Unlike the car fields it has no default, so it stays null when the owner mobile input is
     * left empty.
     */
    private String ownerMobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDeviceFormBinding.inflate(inflater, container, false);

        if (mirrored) {
            // The rotation angle is read from an integer resource rather than fixed here.
            binding.getRoot().setRotationY(getActivity().getResources().getInteger(R.integer.locale_mirror_flip3));
        }

        /*
         * with FA or AR language the device name is written
         * from right to left
         */

        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            // Right-to-left for fa and ar; other languages get left-to-right plus the bundled Aleo
            // font, loaded from assets each time the view is created.
            binding.deviceNameInput.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            binding.deviceNameInput.setTextDirection(View.TEXT_DIRECTION_LTR);
            binding.deviceNameInput.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Aleo-Regular.otf"));
        }

        /*
         * with FA or AR language the sim card number is written
         * from right to left
         */

        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            binding.simNumberInput.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            binding.simNumberInput.setTextDirection(View.TEXT_DIRECTION_LTR);
            binding.simNumberInput.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Aleo-Regular.otf"));
        }

        if (getArguments() != null) {
            // A non-null value switches the form into edit mode: fields are prefilled below and
            // saveDevice calls updateDevice instead of registerDevice.
            deviceInfo = (DeviceInformation) getArguments().getSerializable("info");
        }

        binding.colorPickerButton.setOnClickListener(this::onColorPickerClick);

        // Touching the spinner hides the soft keyboard that the text inputs may have left open.
        binding.deviceTypeSpinner.setOnTouchListener(this::hideKeyboardOnTouch);

        //set Arrays To Device Type Spinner
        String[] deviceTypes = new String[]{
                getActivity().getResources().getString(R.string.devic_type),
                getActivity().getResources().getString(R.string.car),
                getActivity().getResources().getString(R.string.bus),
                getActivity().getResources().getString(R.string.motor),
                getActivity().getResources().getString(R.string.taxi),
                getActivity().getResources().getString(R.string.truck),
                getActivity().getResources().getString(R.string.etc),
        };

        // Index 0 holds the prompt text and indices 1 to 6 match the cases in onItemSelected and
        // in the edit prefill switch, so this order must stay in step with both.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, deviceTypes);
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);

        binding.deviceTypeSpinner.setAdapter(adapter);

        binding.deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner index to the type code sent to the server. Position 0 is the
                // prompt and has no case, so it leaves deviceType as it was; validateAndSubmit
                // rejects a type that is still empty.
                switch (position) {
                    case 1:
                        deviceType = "car";
                        break;
                    case 2:
                        deviceType = "bus";
                        break;
                    case 3:
                        deviceType = "motor";
                        break;
                    case 4:
                        deviceType = "taxi";
                        break;
                    case 5:
                        deviceType = "truck";
                        break;
                    case 6:
                        deviceType = "other";
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // fill fields when the form is for editing
        if (deviceInfo != null) {
            if (!TextUtils.isEmpty(deviceInfo.getDeviceName())) {
                binding.deviceNameInput.setText(deviceInfo.getDeviceName());
            }
            if (!TextUtils.isEmpty(deviceInfo.getCarPelak())) {
                binding.carPlateInput.setText(deviceInfo.getCarPelak());
            }
            if (!TextUtils.isEmpty(deviceInfo.getDevicePhone())) {
                binding.simNumberInput.setText(deviceInfo.getDevicePhone());
            }
            if (!TextUtils.isEmpty(deviceInfo.getCarOwnerPhone())) {
                binding.carOwnerPhoneInput.setText(deviceInfo.getCarOwnerPhone());
            }
            if (!TextUtils.isEmpty(deviceInfo.getCarOwnerCellPhone())) {
                binding.ownerMobileInput.setText(deviceInfo.getCarOwnerCellPhone());
            }
            if (!TextUtils.isEmpty(deviceInfo.getDeviceImei())) {
                binding.imeiInput.setText(deviceInfo.getDeviceImei());
            }

            // Selecting the matching index makes the spinner report the selection to
            // onItemSelected, which sets deviceType, so this relies on the adapter and listener
            // set above. A type not listed here leaves the spinner on the prompt.
            if (!TextUtils.isEmpty(deviceInfo.getDeviceType())) {
                switch (deviceInfo.getDeviceType()) {
                    case "car":
                        binding.deviceTypeSpinner.setSelection(1);

                        break;
                    case "bus":
                        binding.deviceTypeSpinner.setSelection(2);

                        break;
                    case "motor":
                        binding.deviceTypeSpinner.setSelection(3);

                        break;
                    case "taxi":
                        binding.deviceTypeSpinner.setSelection(4);

                        break;
                    case "truck":
                        binding.deviceTypeSpinner.setSelection(5);

                        break;
                    case "other":
                        binding.deviceTypeSpinner.setSelection(6);

                        break;
                }
            }

            if (!TextUtils.isEmpty(deviceInfo.getColor())) {
                color = deviceInfo.getColor();
                // Stored colors may lack the leading # because the picker saves
                // Integer.toHexString output; for example "ff3366cc" is parsed as "#ff3366cc", an
                // opaque ARGB color. The empty check above ensures substring has a character to
                // read.
                if (color.substring(0, 1).equals("#")) {
                    applyColor(Color.parseColor(color));
                } else {
                    applyColor(Color.parseColor("#" + color));
                }
            }

            if (!TextUtils.isEmpty(deviceInfo.getCarOwner())) {
                binding.carOwnerInput.setText(deviceInfo.getCarOwner());
            }

            // The IMEI can't be changed when editing; updateDevice does not send it and only
            // reuses the shown value for the local copy.
            binding.imeiInput.setEnabled(false);

        }

        binding.submitButton.setOnClickListener(this::validateAndSubmit);

        return binding.getRoot();
    }

    /**
     * Sends a new device to the server with the current form values and the logged-in user's id.
     * On 200 the reply is stored as a local DeviceInformation, a success toast is shown,
     * MainActivity is restarted and a DeviceRegisteredEvent is posted; other codes go to
     * ResponseErrorHandler or a generic message.
     */
    private void registerDevice() {
        // The loading dialog is kept in a field so whichever callback runs can dismiss it.
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), getActivity().getResources().getString(R.string.pls_wait));

        // Assumes the host is MainActivity with userInfo loaded; the cast fails with any other
        // host.
        int userId = ((MainActivity) getActivity()).userInfo.getPkId();
        ApiClient.getInstance().addDevice(userId,
                deviceName, deviceType, imei, simNumber, color,
                carPlate, carOwner, carOwnerPhone, ownerMobile)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {

                        try {
                            // A failure toast appears only when the device is offline; other
                            // failures just close the dialog.
                            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                                com.project.xenotictracker.widget.ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                            }

                            progressDialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                        // Set outside the try, so a failed request still lets the user submit
                        // again.
                        submitEnabled = true;
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {

                            if (response.code() == 200) {
                                // The body is cast to String, so the call must deliver its payload
                                // as raw JSON text, which Gson then maps onto DeviceInfoResponse.
                                String jsonString = (String) response.body();

                                // converting response to json object
                                Gson parser = new Gson();
                                // The local record takes the server's values for identity, owner
                                // and connection fields, and fixed literals for the rest: 0, two
                                // numeric strings, empty strings and true.
                                DeviceInfoResponse infoResponse = parser.fromJson(jsonString, DeviceInfoResponse.class);

                                // creating local object of device info

                                DeviceInformation.insert(getActivity(),
                                        new DeviceInformation(
                                                infoResponse.getId(),
                                                infoResponse.getUserId(),
                                                infoResponse.getDeviceName(),
                                                infoResponse.getDeviceModel(),
                                                infoResponse.getDeviceType(),
                                                infoResponse.getDeviceImei(),
                                                infoResponse.getDevicePhone(),
                                                infoResponse.getCarPelak(),
                                                infoResponse.getCarOwner(),
                                                infoResponse.getCarOwnerPhone(),
                                                infoResponse.getCarOwnerCellPhone(),
                                                infoResponse.getColor(),
                                                infoResponse.getExpireDate(),
                                                infoResponse.getDeviceIp(),
                                                infoResponse.getDevicePort(),
                                                infoResponse.getIsConnected(),
                                                0,
                                                "32.4279",
                                                "53.6880",
                                                infoResponse.getExpire(),
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                true,
                                                "",
                                                ""
                                        ));


                                com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(),
                                        getActivity().getResources().getString(R.string.device_successfully_registered));

                                // Restarts MainActivity in a fresh task so it reloads with the
                                // newly inserted device. The registration event is posted after the
                                // restart is requested.
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                // NEW_TASK with CLEAR_TASK discards the existing task, so the old
                                // MainActivity and this fragment are finished rather than kept on
                                // the back stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                // Posted right after startActivity; only subscribers registered at
                                // that moment receive it.
                                EventBus.getDefault().post(new DeviceRegisteredEvent(true));

                            } else if (response.code() == 404) {
                                // 404, 406 and 400 are all passed to ResponseErrorHandler along
                                // with the response; any other code shows a generic message.
                                ResponseErrorHandler.handleError(response, getActivity());

                            } else if (response.code() == 406) {
                                ResponseErrorHandler.handleError(response, getActivity());

                            } else if (response.code() == 400) {
                                ResponseErrorHandler.handleError(response, getActivity());

                            } else {
                                com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(),
                                        ErrorMessages.describeError("", getActivity()));
                            }

                            // Reached for every handled code, and the catch below dismisses too,
                            // so an exception while parsing or storing still closes the dialog.
                            progressDialog.dismiss();

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();

                        }

                        submitEnabled = true;
                    }
                });
    }

    /**
     * MULTIPLY multiplies each channel of the background drawable by the chosen color, so white
     * pixels take the color and black pixels stay black; the result becomes the color button's
     * background.
     */
    private void applyColor(int colorCode) {
        Drawable background = getActivity().getResources().getDrawable(R.drawable.login_text_background);
        background.setColorFilter(new PorterDuffColorFilter(colorCode, PorterDuff.Mode.MULTIPLY));
        binding.colorPickerButton.setBackgroundDrawable(background);
    }

    /**
     * Sends the edited values for the device's primary key, without the IMEI. On 200 the local
     * record is rebuilt from the form plus the old record, the device list and info change flags
     * are set in AppSettings, and MainActivity is restarted in a fresh task.
     */
    private void updateDevice() {

        // submit update
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), getActivity().getResources().getString(R.string.pls_wait));

        ApiClient.getInstance().editDevice(deviceInfo.getPkId(),
                deviceName, deviceType, simNumber, color,
                carPlate, carOwner, carOwnerPhone, ownerMobile)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {

                        try {
                            progressDialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        submitEnabled = true;

                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {

                            if (response.code() == 200) {

                                // Deleting the row for this key and then inserting the rebuilt
                                // object replaces the stored record.
                                DeviceInformation.clearWithPk(getActivity(), deviceInfo.getPkId());

                                // creating local object of device info
                                updatedDeviceInfo = new DeviceInformation(
                                        deviceInfo.getPkId(),
                                        deviceInfo.getUserId(),
                                        deviceName,
                                        deviceInfo.getDeviceModel(),
                                        deviceType,
                                        imei,
                                        simNumber,
                                        carPlate,
                                        carOwner,
                                        carOwnerPhone,
                                        ownerMobile,
                                        color,
                                        deviceInfo.getExpireDate(),
                                        deviceInfo.getDeviceIp(),
                                        deviceInfo.getDevicePort(),
                                        deviceInfo.getIsConnected(),
                                        deviceInfo.getLocationId(),
                                        deviceInfo.getLat(),
                                        deviceInfo.getLng(),
                                        deviceInfo.getExpire(),
                                        deviceInfo.getSpeed(),
                                        deviceInfo.getDateUpdate(),
                                        deviceInfo.getGps(),
                                        deviceInfo.getAcc(),
                                        deviceInfo.getTimeOffline(),
                                        deviceInfo.getInFreeSupport(),
                                        deviceInfo.getModelName(),
                                        deviceInfo.getHasDev());

                                DeviceInformation.insert(getActivity(), updatedDeviceInfo);

                                AppSettings.setDeviceListChanged(getActivity(), true);
                                AppSettings.setDeviceInfoChanged(getActivity(), true);

                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (response.code() == 400) {
                                ResponseErrorHandler.handleError(response, getActivity());

                            } else {
                                // 400 and 502 go to ResponseErrorHandler; every other non-200 code
                                // shows the generic message.
                                if (response.code() == 502) {
                                    ResponseErrorHandler.handleError(response, getActivity());

                                } else {
                                    com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(),
                                            ErrorMessages.describeError("", getActivity()));
                                }

                            }

                            progressDialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        // Runs after the try and catch, so the next submit is allowed whatever
                        // happened while handling the response.
                        submitEnabled = true;
                    }
                });
    }

    private void onColorPickerClick(View v) {
        showColorPicker();
    }

    /**
     * Returns false so the touch is not consumed and the spinner still opens its dropdown; the
     * name input's window token identifies the window whose keyboard is closed.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent event) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.deviceNameInput.getWindowToken(), 0);
        return false;

    }

    /**
     * Picks register or update from deviceInfo, and either path needs a network connection and an
     * idle form. submitEnabled is cleared before the request, so further taps are ignored until a
     * callback resets it. Offline, only a toast is shown and the flag is untouched.
     */
    private void saveDevice() {
        if (deviceInfo == null) {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (submitEnabled) {
                    submitEnabled = false;
                    registerDevice();
                }

            } else {

                ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));

            }

        } else {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                if (submitEnabled) {
                    submitEnabled = false;
                    updateDevice();
                }

            } else {

                ToastUtils.showToast(getContext(), getActivity().getResources().getString(R.string.error_failur_retrofit));

            }

        }
    }

    /**
     * Checks inputs in a fixed order and stops at the first problem with a toast: name, SIM number
     * (present, then format), IMEI, owner mobile format if given, device type, then color. Only
     * when all pass is saveDevice scheduled on the handler.
     */
    private void validateAndSubmit(View v) {
        if (!TextUtils.isEmpty(binding.deviceNameInput.getText().toString())) {
            deviceName = binding.deviceNameInput.getText().toString();
            if (!TextUtils.isEmpty(binding.simNumberInput.getText().toString())) {
                simNumber = binding.simNumberInput.getText().toString();
                // The SIM number must pass isValidPhoneNumber: "01234567890" passes, while
                // "1234567890" (no leading 0) and "012345678901" (twelve digits) fail.
                if (!isValidPhoneNumber(simNumber)) {
                    com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.err_mess_invalid_format_sim_card_number));
                    return;
                }

                if (!TextUtils.isEmpty(binding.imeiInput.getText().toString())) {
                    imei = binding.imeiInput.getText().toString();

                    // Each optional field is copied only when filled, so an empty input keeps
                    // whatever value the field already holds.
                    if (!TextUtils.isEmpty(binding.carOwnerPhoneInput.getText().toString())) {
                        carOwnerPhone = binding.carOwnerPhoneInput.getText().toString();

                    }

                    if (!TextUtils.isEmpty(binding.carOwnerInput.getText().toString())) {
                        carOwner = binding.carOwnerInput.getText().toString();

                    }

                    if (!TextUtils.isEmpty(binding.carPlateInput.getText().toString())) {
                        carPlate = binding.carPlateInput.getText().toString();

                    }

                    if (!TextUtils.isEmpty(binding.ownerMobileInput.getText().toString())) {
                        ownerMobile = binding.ownerMobileInput.getText().toString();
                        // Owner mobile is optional, but when given it must have the same
                        // eleven-digit form as the SIM number.
                        if (!isValidPhoneNumber(ownerMobile)) {
                            com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.err_mess_invalid_format_owner_mobile_number));
                            return;
                        }

                    }

                    // deviceType is set only through the spinner listener, so this fails until a
                    // type other than the prompt has been chosen.
                    if (TextUtils.isEmpty(deviceType)) {
                        com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.specify_device_type));
                        return;
                    }

                    // color is set by the picker or, when editing, from the stored device color.
                    if (TextUtils.isEmpty(color)) {
                        com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.specify_color));
                        return;
                    }

                    // saveDevice then performs the network and double-submit checks.
                    handler.postDelayed(() -> saveDevice(), 200);

                } else {
                    com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_imei_number_inside_device));

                }

            } else {
                com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_sim_card_number_inside_device));

            }

        } else {
            com.project.xenotictracker.widget.ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.enter_device_name));

        }
    }

    /**
     * Opens a flower-style wheel picker without an alpha slider, starting from the app's blue.
     * Only the positive button acts, storing the pick as hex and tinting the button; the
     * live-selection listener and the back button do nothing.
     */
    private void showColorPicker() {
        ColorPickerDialogBuilder.with(getActivity())
                .setTitle(R.string.color_selection)
                .initialColor(getActivity().getResources().getColor(R.color.blue_app))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .showAlphaSlider(false)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton(getActivity().getResources().getString(R.string.selection), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                        // toHexString adds no # and keeps the alpha byte, so 0xFF3366CC becomes
                        // "ff3366cc"; onCreateView prepends the # when this value comes back in
                        // edit mode.
                        color = Integer.toHexString(selectedColor);
                        applyColor(selectedColor);

                    }

                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .build()
                .show();

    }

    /**
     * The regex anchors a 0 followed by exactly ten digits, so only eleven-digit strings starting
     * with 0 match; null returns false.
     */
    public boolean isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            return phoneNumber.matches("^0\\d{10}$");
        }
        return false;
    }

    /**
     * Stores the flag that onCreateView reads to decide whether to flip the layout.
     */
    public DeviceFormFragment(boolean mirrored) {
        this.mirrored = mirrored;

    }

    /**
     * A fragment the framework recreates is built through this constructor, so mirrored is false
     * then.
     */
    public DeviceFormFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {

        // Shows the host's direction button again; any exception, such as a host that isn't
        // MainActivity, is only printed.
        try {
            ((MainActivity) getActivity()).showDirectionButton();

        } catch (Exception e) {
            e.printStackTrace();

        }

        super.onDetach();

    }
}
