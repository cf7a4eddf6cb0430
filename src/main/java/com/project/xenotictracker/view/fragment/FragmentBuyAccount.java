/*
 * Lets the user pick one of their stored devices, a bank and a renewal price, then either opens a
 * purchase dialog or requests an emergency renewal for the device. onCreateView builds the device
 * spinner from locally stored DeviceInformation, disables every control, shows a RetryDialog and
 * starts loadBankList, whose reply fills the bank spinner and enables the controls again. Choosing
 * a device calls loadPrices, whose reply fills the price spinner with only the "normal" price
 * entries. The selection listeners write shared fields (deviceId, selectedBankId, selectedPriceId,
 * tax, payPrice, renewPeriodText) that submitPurchase and the renew button read later. When a
 * request fails, the retry dialog switches to its error state, and its retry callback sends the
 * request again.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.BankListModel;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.RenewPrice;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import network.ResponseErrorHandler;
import util.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import event.DeviceEvent;

public class FragmentBuyAccount extends Fragment {
    private Spinner bankSpinner, priceSpinner, deviceSpinner;
    private Button sendButton;
    private Button renewButton;
    /**
     * Each array is index-aligned with its spinner's positions; deviceNames keeps slot 0 for the
     * "select the device" prompt.
     */
    private String[] bankNames, deviceNames;
    private String[] priceTitles;
    private String[] priceTexts;
    private String[] priceTimes;
    /**
     * Shown by renewAccount and dismissed in both of its callbacks.
     */
    private DialogFragment loadingDialog;

    /**
     * Tax for the chosen price, copied from a RenewPrice and passed to the purchase dialog
     * together with payPrice.
     */
    private int tax;
    private Integer payPrice;
    /**
     * Same indices as deviceNames; slot 0 (the prompt) is never assigned, so it stays null.
     */
    private Boolean[] deviceExpired;
    private String deviceName;

    /**
     * deviceIdMap and deviceImeiMap are keyed by device name, so two devices with the same name
     * leave only the last one's id and IMEI.
     */
    private List devices = new ArrayList();
    private HashMap deviceIdMap = new HashMap();
    private HashMap deviceImeiMap = new HashMap();

    private String deviceImei;
    /**
     * priceIds is aligned with the price spinner and bankIds with the bank spinner, position for
     * position.
     */
    private Integer[] priceIds ;
    private Integer[] bankIds ;
    /**
     * Stays 0 until the bank spinner reports a selection.
     */
    private int selectedBankId;
    private Integer deviceId;
    /**
     * Id of the chosen price entry; as an int field it starts at 0.
     */
    private int selectedPriceId;
    /**
     * Set only when the selected price's time is "1_year"; any other time leaves the previous text
     * in place.
     */
    private String renewPeriodText = "";


    /**
     * Copied from deviceExpired when a device is selected; the renew button refuses an emergency
     * renewal while it is false.
     */
    private Boolean deviceRenewable = false;
    /**
     * Record which of the two requests last succeeded; loadPrices dismisses the retry dialog only
     * once the bank list has loaded.
     */
    Boolean bankListLoaded = false,priceListLoaded = false;
    /**
     * One dialog shared by the bank and price requests; each error path replaces its retry
     * listener.
     */
    RetryDialog retryDialog;

    public FragmentBuyAccount() {
    }


    /**
     * Sends an emergency renewal for the current deviceId, which the renew button has already
     * checked is non-null. A 403 reply is shown as the once-a-year limit, and every other status
     * code is reported as a success; only a transport failure reports that the renewal failed.
     */
    private void renewAccount() {
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.loading);

        final Call<String> call = ApiClient.getInstance().emergencyRenew(deviceId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                // The catch keeps a failing toast call, such as one made with a null activity
                // after the fragment is detached, from escaping the callback.
                try {
                    loadingDialog.dismiss();
                    if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                         ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.emergency_renewal_once_year));
                    } else {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.emergency_extension_was_successful));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                loadingDialog.dismiss();
                 ToastUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.emergency_renewal_failed));
            }
        });
    }

    @Subscribe
    public void getDate(final DeviceEvent event) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_acc, container, false);

        // Records this screen as current; onDestroyView sets it back to "first".
        AppSettings.setCurrentScreen(getActivity(), FragmentBuyAccount.class.getName());

        bankSpinner = (Spinner) view.findViewById(R.id.sp_bank_list);
        deviceSpinner = (Spinner) view.findViewById(R.id.spinnerDevice);
        priceSpinner = (Spinner) view.findViewById(R.id.sp_namePrice);
        sendButton = (Button) view.findViewById(R.id.send);
        renewButton = (Button) view.findViewById(R.id.btn_renew);

        // EventBus throws if the same subscriber registers twice, and onCreateView runs again
        // whenever the view is recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // disable all items until the bank list request responds
        bankSpinner.setEnabled(false);
        deviceSpinner.setEnabled(false);
        sendButton.setEnabled(false);
        renewButton.setEnabled(false);
        priceSpinner.setEnabled(false);

        devices = DeviceInformation.getAll(getActivity());

        // One extra slot for the prompt, so list entry j sits at spinner position j + 1; for
        // devices A and B the names are [prompt, A, B].
        deviceNames = new String[devices.size() + 1];
        deviceExpired = new Boolean[devices.size() + 1];

        deviceNames[0] = getActivity().getResources().getString(R.string.select_the_device);

        for (int j = 0; j < devices.size(); j++) {
            deviceExpired[j + 1] = ((DeviceInformation) devices.get(j)).getExpire();
            deviceNames[j + 1] = ((DeviceInformation) devices.get(j)).getDeviceName();
            deviceIdMap.put(((DeviceInformation) devices.get(j)).getDeviceName(),
                    ((DeviceInformation) devices.get(j)).getPkId());
            deviceImeiMap.put(((DeviceInformation) devices.get(j)).getDeviceName(),
                    ((DeviceInformation) devices.get(j)).getDeviceImei());
        }

        // Rows use right-to-left text direction for the "fa" and "ar" languages and left-to-right
        // for any other; the bank and price adapters do the same.
        final ArrayAdapter<String> adapterDevices =
                new ArrayAdapter<String>(getActivity(), R.layout.row_spn, deviceNames) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                            ((TextView) v).setTextDirection(View.TEXT_DIRECTION_RTL);
                        } else {
                            ((TextView) v).setTextDirection(View.TEXT_DIRECTION_LTR);
                        }
                        return v;
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                            ((TextView) v).setTextDirection(View.TEXT_DIRECTION_RTL);
                        } else {
                            ((TextView) v).setTextDirection(View.TEXT_DIRECTION_LTR);
                        }
                        return v;
                    }
                };
        adapterDevices.setDropDownViewResource(R.layout.row_spn_dropdown);
        deviceSpinner.setAdapter(adapterDevices);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedName = deviceNames[pos];
                deviceRenewable = deviceExpired[pos];
                // Position 0 is the prompt and is excluded. Any real device sets deviceId, IMEI
                // and name and then loads that device's prices; the else branch clears deviceId so
                // that submit and renew both refuse.
                if (deviceIdMap.get(selectedName) != null && pos > 0) {
                    deviceId = (Integer) deviceIdMap.get(selectedName);
                    deviceImei = (String) deviceImeiMap.get(selectedName);
                    deviceName = selectedName;
                    loadPrices(deviceId);
                }else
                    deviceId = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        sendButton.setOnClickListener((view1) -> { submitPurchase(view1); });

        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // setOnClickListener keeps only the last listener it was given, so this handler is the one
        // that runs.
        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check must come first: at position 0 deviceRenewable is null, and unboxing
                // it below would throw.
                if (deviceId == null) {
                     ToastUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.please_specify_the_device));
                    return;
                }

                if (!deviceRenewable) {
                    ToastUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.device_cannot_renewed_emergency));
                    return;
                }

                renewAccount();
            }
        });

        //Loading Bank List
        retryDialog = new RetryDialog(getContext());
        // A transparent window background shows only the dialog's own layout.
        retryDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // The dialog is shown before the request starts, so the callbacks can switch it to its
        // error or loading state, or dismiss it.
        retryDialog.show();
        loadBankList();

        return view;

    }

    /**
     * Requires a selected device. The bank name is read from the string resource "b_<id>", for
     * example bank id 5 gives "b_5". If that resource is missing, getIdentifier returns 0 and
     * getString throws.
     */
    private void submitPurchase(View view) {
        if (deviceId == null) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_specify_the_device));
            return;
        }
        if (selectedPriceId >= 0) {

            // The same name lookup is done in populateBankSpinner.
            int stringId = getResources().getIdentifier(String.format("b_%s", selectedBankId), "string", getActivity().getPackageName());

            String bankName = getResources().getString(stringId);

            // Hands every shared selection field to the purchase dialog, so each one must already
            // reflect the current spinners.
            DialogUtils.showBuyAccountDialog(getActivity().getSupportFragmentManager(), getActivity().getApplicationContext(),
                                             selectedPriceId, deviceId, selectedBankId, bankName, deviceName,renewPeriodText, tax, payPrice, deviceImei);

        } else
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.pleas_complete_all_items));
    }

    /**
     * Fetches the bank list. A 200 reply is parsed and shown, and the retry dialog is dismissed.
     * Any other status, or an exception while parsing or filling the spinner, shows the error
     * state with a retry that calls this method again.
     */
    final void loadBankList(){

        Call<String> call = ApiClient.getInstance().getRenewsBank();

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        bankListLoaded = true;
                        Gson jsonParser = new Gson();
                        // A TypeToken supplies the generic List<BankListModel> type, which erasure
                        // hides from Gson.
                        Type typeList = new TypeToken<List<BankListModel>>() {}.getType();
                        List<BankListModel> infoData = jsonParser.fromJson(response.body(), typeList);
                        populateBankSpinner(infoData);
                        if(priceListLoaded)
                            retryDialog.dismiss();
                        else
                        retryDialog.dismiss();
                    } else {
                        bankListLoaded = false;
                        retryDialog.showError();
                        // Each error replaces the previous retry listener, so one tap starts one
                        // new request.
                        retryDialog.setRetryListener(new RetryDialog.RetryCallback() {
                            @Override
                            public void onRetry() {
                                retryDialog.showLoading();
                                loadBankList();
                            }
                        });
                    }
                } catch (Exception e) {
                    bankListLoaded = false;
                    e.printStackTrace();
                    retryDialog.showError();
                    retryDialog.setRetryListener(new RetryDialog.RetryCallback() {
                        @Override
                        public void onRetry() {
                            retryDialog.showLoading();
                            loadBankList();
                        }
                    });
                }
                // Runs after every HTTP response, whether it succeeded or failed, but not in
                // onFailure.
                bankSpinner.setEnabled(true);
                deviceSpinner.setEnabled(true);
                sendButton.setEnabled(true);
                renewButton.setEnabled(true);
                priceSpinner.setEnabled(true);
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                bankListLoaded = false;
                retryDialog.showError();
                retryDialog.setRetryListener(new RetryDialog.RetryCallback() {
                    @Override
                    public void onRetry() {
                        retryDialog.showLoading();
                        loadBankList();
                    }
                });
             }
        });

    }

    /**
     * Fills bankIds and bankNames position for position, with each name coming from the "b_<id>"
     * string resource. A missing resource throws, and loadBankList's catch turns that into the
     * retry error. An empty list gives an empty spinner, and selectedBankId stays 0.
     */
    private void populateBankSpinner(List<BankListModel> infoData) {

        bankNames = new String[infoData.size()];
        bankIds = new Integer[infoData.size()];

        for (int i = 0; i < infoData.size(); i++) {
            bankIds[i] = infoData.get(i).getId();
            int stringId = getResources().getIdentifier(String.format("b_%s", bankIds[i]), "string", getActivity().getPackageName());
            String bankName = getResources().getString(stringId);
            bankNames[i] = bankName;
        }
        final ArrayAdapter<String> adapterBanks = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, bankNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_LTR);

                }
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_LTR);

                }
                return v;
            }
        };
        adapterBanks.setDropDownViewResource(R.layout.row_spn_dropdown);
        bankSpinner.setAdapter(adapterBanks);
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes bankIds, which has the same order as the adapter's bankNames.
                selectedBankId = bankIds[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Fetches the prices for one device. The parameter hides the field, so every retry reloads
     * prices for the device that was selected when this call was made, and it reloads the bank
     * list too. On success, the retry dialog is dismissed only if the bank list has also loaded.
     */
    final void loadPrices(final Integer deviceId) {

        Call<String> call = ApiClient.getInstance().getRenewPrices(deviceId);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                List<RenewPrice> infoData = null;
                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        Gson jsonParser = new Gson();
                        Type typeList = new TypeToken<List<RenewPrice>>() {
                        }.getType();
                        // An exception from parsing, or from populatePriceSpinner, falls through
                        // to the catch below and shows the retry error.
                        infoData = jsonParser.fromJson(response.body(), typeList);
                        populatePriceSpinner(infoData);
                        priceListLoaded = true;
                        if(bankListLoaded)
                            retryDialog.dismiss();
                    } else {
                        priceListLoaded = false;
                        retryDialog.showError();
                        retryDialog.setRetryListener(new RetryDialog.RetryCallback() {
                            @Override
                            public void onRetry() {
                                retryDialog.showLoading();
                                loadPrices(deviceId);
                                loadBankList();
                            }
                        });
                    }
                } catch (Exception e) {
                    priceListLoaded = false;
                    e.printStackTrace();
                    retryDialog.showError();
                    retryDialog.setRetryListener(new RetryDialog.RetryCallback() {
                        @Override
                        public void onRetry() {
                            retryDialog.showLoading();
                            loadPrices(deviceId);
                            loadBankList();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                priceListLoaded = false;
                retryDialog.showError();
                retryDialog.setRetryListener(new RetryDialog.RetryCallback() {
                    @Override
                    public void onRetry() {
                        retryDialog.showLoading();
                        loadPrices(deviceId);
                        loadBankList();
                    }
                });
            }
        });
    }

    /**
     * The four arrays have one slot per "normal" reply entry and stay index-aligned with those
     * entries and with the spinner.
     */
    final void populatePriceSpinner(List<RenewPrice> infoData) {
        // Filters the reply list in place. The selection listener later indexes this same list by
        // position, so it must stay aligned with the arrays. For example, a reply of [normal id 7,
        // other id 8] leaves one entry and gives priceIds [7].
        infoData.removeIf(price -> !"normal".equals(price.getType()));
        priceTitles = new String[infoData.size()];
        priceTimes = new String[infoData.size()];
        priceTexts = new String[infoData.size()];
        priceIds = new Integer[infoData.size()];

        for (int j = 0; j < infoData.size(); j++) {

            if (((RenewPrice) infoData.get(j)).getType().equals("normal")) {
                priceIds[j] = ((RenewPrice) infoData.get(j)).getId();
                priceTimes[j] = ((RenewPrice) infoData.get(j)).getTime();

                // Replaced only when the time is "1_year"; for example, pay price 120 gives "<p_1
                // text> (120)" in a left-to-right language.
                String packageTexts = "'";

                if (priceTimes[j].equals("1_year")) {
                    packageTexts = getString(R.string.p_1);
                }

                priceTitles[j] = renewPeriodText;

                if (!AppSettings.getLanguage(getActivity()).equals("fa") &&
                        !AppSettings.getLanguage(getActivity()).equals("ar")) {
                    priceTexts[j] = packageTexts + " (" + ((RenewPrice) infoData.get(j)).getPayPrice()
                            + ")";
                } else {
                    // For "fa" and "ar", the pay price's digits are converted by toPersianDigits
                    // before the label is built.
                    priceTexts[j] = packageTexts + " (" +
                            ResponseErrorHandler.toPersianDigits(((RenewPrice) infoData.get(j)).getPayPrice().toString()) + ")";
                }
            }

        }
        // Tax and pay price start from the first entry; a selection takes them from its entry. An
        // empty reply throws here, and the catch in loadPrices shows the retry error.
        tax = ((RenewPrice) infoData.get(0)).getTax();
        payPrice = ((RenewPrice) infoData.get(0)).getPayPrice();

        // Built over priceTexts, so spinner position pos matches priceIds, priceTimes and infoData
        // at pos.
        ArrayAdapter<String> adapterPrices = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, priceTexts) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_LTR);

                }
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_RTL);
                } else {
                    ((TextView) v).setTextDirection(View.TEXT_DIRECTION_LTR);

                }
                return v;
            }
        };
        adapterPrices.setDropDownViewResource(R.layout.row_spn_dropdown);
        priceSpinner.setAdapter(adapterPrices);
        priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Each selection takes id, tax and pay price from its own entry, replacing the
                // defaults taken from entry 0.
                selectedPriceId = priceIds[pos];
                tax = infoData.get(pos).getTax();
                payPrice = infoData.get(pos).getPayPrice();

                if (priceTimes[pos].equals("1_year")) {
                    renewPeriodText = getString(R.string.p_1);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    @Override
    public void onDestroyView() {
        // Clears the current-screen mark that onCreateView set.
        AppSettings.setCurrentScreen(getActivity(), "first");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Ends the registration made in onCreateView. The cast and call are wrapped in try, so a
        // null activity, or one that is not a MainActivity, only prints a stack trace.
        EventBus.getDefault().unregister(this);
        try {
            ((MainActivity) getActivity()).showDirectionButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    public void onResume() {
        super.onResume();
    }

}
