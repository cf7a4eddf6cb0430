/*
 * Fills the device spinner from the locally stored devices and the bank spinner from the
 * getRenewsBank reply. The send button calls recharge, which checks that an amount and a bank are
 * given. It then sends the user id, the amount, the operator name, the device phone number and the
 * bank id to the server. A 200 reply is read as BuyModel and its url is opened with ACTION_VIEW;
 * other codes go to ResponseErrorHandler.
 */
package com.project.xenotictracker.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.BankListModel;
import com.project.xenotictracker.model.BuyModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import network.ResponseErrorHandler;
import com.project.xenotictracker.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SIM-card recharge of a device: device, operator, amount and bank go to /api/rechargeDevice, and
 * the payment page of the reply opens, as in BuyAccountDialog.
 */
public class RechargeFragment extends Fragment {
    private List<DeviceInformation> devices;
    /**
     * Starts empty, and until the bank reply arrives the bank spinner has no adapter, so its
     * selected position is -1.
     */
    private List<BankListModel> banks = new ArrayList<>();
    private Spinner deviceSpinner, operatorSpinner, bankSpinner;
    private EditText priceInput;

    public RechargeFragment() {
    }

    public RechargeFragment(Context context) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        deviceSpinner = view.findViewById(R.id.spinnerDevice);
        operatorSpinner = view.findViewById(R.id.sp_operator);
        bankSpinner = view.findViewById(R.id.sp_bank_list);
        priceInput = view.findViewById(R.id.et_price);
        // Spinner positions match list indexes because names is built in the order of devices;
        // recharge relies on this to pick the device.
        devices = DeviceInformation.getAll(getActivity());
        List<String> names = new ArrayList<>();
        for (DeviceInformation device : devices) names.add(device.getDeviceName());
        deviceSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_spn, names));
        ApiClient.getInstance().getRenewsBank().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // getActivity is null once the fragment is detached, so a late reply is dropped
                // before any resource is touched.
                if (response.code() != 200 || getActivity() == null) return;
                banks = new Gson().fromJson(response.body(), new TypeToken<List<BankListModel>>() {}.getType());
                List<String> labels = new ArrayList<>();
                // Each bank id needs a string resource named b_ plus the id; id 3, for example,
                // needs b_3. getIdentifier returns 0 when none exists, and getString then throws
                // Resources.NotFoundException.
                for (BankListModel bank : banks)
                    labels.add(getString(getResources().getIdentifier("b_" + bank.getId(), "string", getActivity().getPackageName())));
                bankSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_spn, labels));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
        view.findViewById(R.id.send).setOnClickListener(v -> recharge());
        return view;
    }

    private void recharge() {
        // The bank check also fails while the bank spinner has no adapter or an empty one, because
        // its position is then -1.
        if (TextUtils.isEmpty(priceInput.getText()) || bankSpinner.getSelectedItemPosition() < 0) {
            ToastUtils.showToast(getActivity(), getString(R.string.pleas_complete_all_items));
            return;
        }
        // The device spinner's position indexes devices directly, so a device must be selected.
        DeviceInformation device = devices.get(deviceSpinner.getSelectedItemPosition());
        // Integer.valueOf throws NumberFormatException for text that is not a whole number, such
        // as 12.5, and the host activity must be a MainActivity for the cast.
        ApiClient.getInstance().updateUser(((MainActivity) getActivity()).userInfo.getPkId(),
                Integer.valueOf(priceInput.getText().toString()), operatorSpinner.getSelectedItem().toString(),
                device.getDevicePhone(), banks.get(bankSpinner.getSelectedItemPosition()).getId()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (getActivity() == null) return;
                // Only code 200 opens the payment page: the url from the BuyModel body is parsed
                // as a URI and handed to whatever app can view it.
                if (response.code() == 200)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new Gson().fromJson(response.body(), BuyModel.class).getUrl())));
                else
                    ResponseErrorHandler.handleError(response, getActivity());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // On a network failure only a toast is shown, and only while the fragment is still
                // attached.
                if (getActivity() != null)
                    ToastUtils.showToast(getActivity(), getString(R.string.error_failur_retrofit));
            }
        });
    }
}
