/*
 * Looks up the device form's text inputs, type spinner and two buttons once, right after
 * inflation, and keeps them in public final fields. Fragments then read views without repeated
 * findViewById. Instances come only from inflate, which ties one binding to one inflated view
 * tree.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.project.xenotictracker.R;

/** View binding of layout fragment_device_form, written by hand (the build generates none). */
public class FragmentDeviceFormBinding {
    private final View root;
    public final EditText deviceNameInput, simNumberInput, carPlateInput, carOwnerPhoneInput, ownerMobileInput, imeiInput, carOwnerInput;
    public final Spinner deviceTypeSpinner;
    /**
     * Typed as plain View, so any view class in the layout fits. Cast them before using
     * button-specific methods.
     */
    public final View colorPickerButton, submitButton;

    /**
     * Each lookup yields null if its id is absent from the inflated tree. The fields are not
     * checked here.
     */
    private FragmentDeviceFormBinding(View root) {
        this.root = root;
        deviceNameInput = root.findViewById(R.id.deviceNameInput);
        simNumberInput = root.findViewById(R.id.simNumberInput);
        carPlateInput = root.findViewById(R.id.carPlateInput);
        carOwnerPhoneInput = root.findViewById(R.id.carOwnerPhoneInput);
        ownerMobileInput = root.findViewById(R.id.ownerMobileInput);
        imeiInput = root.findViewById(R.id.imeiInput);
        carOwnerInput = root.findViewById(R.id.carOwnerInput);
        deviceTypeSpinner = root.findViewById(R.id.deviceTypeSpinner);
        colorPickerButton = root.findViewById(R.id.colorPickerButton);
        submitButton = root.findViewById(R.id.submitButton);
    }

    /**
     * With attach true, the inflater adds the form to parent and returns parent. Root and all
     * lookups then work on parent instead of the form's own root.
     */
    public static FragmentDeviceFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new FragmentDeviceFormBinding(inflater.inflate(R.layout.fragment_device_form, parent, attach));
    }

    public View getRoot() {
        return root;
    }
}
