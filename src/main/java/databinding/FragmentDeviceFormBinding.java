package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import res.IdRes;
import res.LayoutRes;

/** View binding of layout fragment_device_form, written by hand (the build generates none). */
public class FragmentDeviceFormBinding {
    private final View root;
    public final EditText deviceNameInput, simNumberInput, carPlateInput, carOwnerPhoneInput, ownerMobileInput, imeiInput, carOwnerInput;
    public final Spinner deviceTypeSpinner;
    public final View colorPickerButton, submitButton;

    private FragmentDeviceFormBinding(View root) {
        this.root = root;
        deviceNameInput = root.findViewById(IdRes.deviceNameInput);
        simNumberInput = root.findViewById(IdRes.simNumberInput);
        carPlateInput = root.findViewById(IdRes.carPlateInput);
        carOwnerPhoneInput = root.findViewById(IdRes.carOwnerPhoneInput);
        ownerMobileInput = root.findViewById(IdRes.ownerMobileInput);
        imeiInput = root.findViewById(IdRes.imeiInput);
        carOwnerInput = root.findViewById(IdRes.carOwnerInput);
        deviceTypeSpinner = root.findViewById(IdRes.deviceTypeSpinner);
        colorPickerButton = root.findViewById(IdRes.colorPickerButton);
        submitButton = root.findViewById(IdRes.submitButton);
    }

    public static FragmentDeviceFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new FragmentDeviceFormBinding(inflater.inflate(LayoutRes.fragment_device_form, parent, attach));
    }

    public View getRoot() {
        return root;
    }
}
