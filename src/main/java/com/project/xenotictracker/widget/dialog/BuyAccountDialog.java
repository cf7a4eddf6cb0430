/*
 * Shows a purchase summary for a device plan and starts payment. The constructor fills in the
 * plan, coupon, period and display values; creating the view writes them into labels after their
 * bold captions and wires Cancel and Pay. Pay shows a loading dialog and calls renewDevice with
 * the user id from MainActivity. A 200 body is parsed into BuyModel and its URL opened with
 * ACTION_VIEW, while 400 and 403 produce error messages. The dialog itself closes one second after
 * Pay, whatever state the request is in.
 */
package com.project.xenotictracker.widget.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.reflect.TypeToken;
import com.project.xenotictracker.model.BuyModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.rey.material.widget.Button;

import java.lang.reflect.Type;

import api.ApiClient;

import com.google.gson.Gson;

import network.ResponseErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

public class BuyAccountDialog extends BaseDialogFragment {

  /**
   * Sent to renewDevice together with months and couponId, which may be null.
   */
  private int planId;
  private Integer couponId;
  private int months;

  private String gateway;
  /**
   * Created for each purchase request and dismissed in both callbacks.
   */
  private DialogFragment loadingDialog;
  private String deviceName;
  private String duration;
  private int vatPercent;
  private Integer price;
  private String deviceCode;
  private Boolean enabledFlag = false;

  private void bindViews(View rootView) {
    TextView nameDevice = rootView.findViewById(R.id.nameDevice);
    // Each label keeps its layout text as a caption, rendered through Html.fromHtml, followed by
    // four spaces and the value.
    nameDevice.setText(Html.fromHtml("<b>" + nameDevice.getText() + "</b> ") + "    " + deviceName);
    TextView txtPrice = rootView.findViewById(R.id.txtPrice);
    String language = AppSettings.getLanguage(getActivity());
    // The default price text is used for any language code other than en, zh and ar; every version
    // puts the price first and vatPercent inside.
    String customName = price + " \u062a\u0648\u0645\u0627\u0646 (\u0628\u0647 \u0647\u0645\u0631\u0627\u0647  " + vatPercent
        + " \u062f\u0631\u0635\u062f \u0645\u0627\u0644\u06cc\u0627\u062a \u0627\u0631\u0632\u0634 \u0627\u0641\u0632\u0648\u062f\u0647) ";
    // For example, price 150000 and vatPercent 9 in en give "150000 Tomans (Including  9 % Value
    // Added Tax) ".
    if (language.equals("en")) {
      customName = price + " Tomans (Including  " + vatPercent + " % Value Added Tax) ";
    } else if (language.equals("zh")) {
      customName = price + " Tomans (\u5305\u62ec  " + vatPercent + " \u7684\u589e\u503c\u7a0e) ";
    } else if (language.equals("ar")) {
      customName = price + " \u062a\u0648\u0645\u0627\u0646(\u0628\u0645\u0627 \u0641\u064a \u0630\u0644\u0643 \u0636\u0631\u064a\u0628\u0629 \u0627\u0644\u0642\u064a\u0645\u0629 \u0627\u0644\u0645\u0636\u0627\u0641\u0629"
          + vatPercent + " ( ";
    }
    txtPrice.setText(Html.fromHtml("<b>" + txtPrice.getText() + "</b> ") + "    " + customName);
    TextView txtDuration = rootView.findViewById(R.id.duration);
    txtDuration.setText(
        Html.fromHtml("<b>" + txtDuration.getText() + "</b> ") + "    " + duration);
    TextView codeDevice = rootView.findViewById(R.id.codeDevice);
    codeDevice.setText(
        Html.fromHtml("<b>" + codeDevice.getText() + "</b> ") + "    " + deviceCode);
    TextView gatewayTextView = rootView.findViewById(R.id.payateway);
    gatewayTextView.setText(
        Html.fromHtml("<b>" + gatewayTextView.getText() + "</b> ") + "    " + gateway);
    Button cancel = rootView.findViewById(R.id.cancel);
    Button pay = rootView.findViewById(R.id.btn_pay);
    RelativeLayout popupLayout = rootView.findViewById(R.id.parentAll);
    // Swallow clicks on the background so the dialog is not closed by them
    popupLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    // Cancel only closes the dialog; no request is made.
    cancel.setOnClickListener(view -> BuyAccountDialog.this.onCancelClick(view));
    pay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Pay queues the request, then closes the dialog 1000 ms later through a Handler on the
        // main thread, without waiting for the answer.
        requestPurchase();
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
          public void run() {
            dismiss();
          }
        }, 1000);
      }
    });
  }

  private void onCancelClick(View view) {
    dismiss();
  }

  private void requestPurchase() {
    loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.loading);

    // The host must be MainActivity: its userInfo supplies the user id, and any other host fails
    // the cast.
    ApiClient.getInstance()
        .renewDevice(((MainActivity) getActivity()).userInfo.getPkId(), planId, couponId, months)
        .enqueue(new Callback<String>() {
          @Override
          public void onFailure(Call<String> call, Throwable throwable) {
            try

            {
              // A network failure only removes the loading dialog; no message is shown.
              loadingDialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onResponse(Call<String> call, Response<String> response) {
            try {
              loadingDialog.dismiss();
              if (response.code() == 200) {
                Gson gson = new Gson();
                Type type = new TypeToken<BuyModel>() {
                }.getType();
                // The body is a JSON string mapped onto BuyModel, and its url is opened in
                // whatever app handles ACTION_VIEW for it.
                BuyModel buyModel = gson.fromJson(response.body(), type);
                Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(buyModel.getUrl()));
                getActivity().startActivity(i);

              } else if (response.code() == 400) {
                ResponseErrorHandler.handleError(response, getActivity());
              } else if (response.code() == 403) {
                try {
                  // On a 403 the error body's JSON is shown as a toast when it parses, and the
                  // response message is shown after it either way. Codes other than 200, 400 and
                  // 403 end with only the loading dialog closed.
                  JSONObject jObjError = new JSONObject(response.errorBody().string());
                  ToastUtils.showToast(getActivity(), jObjError.toString());
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                ToastUtils.showToast(getActivity(), response.message());
              }
            } catch (Exception e) {
              // Any exception raised while handling the answer is printed and dropped.
              e.printStackTrace();
            }
          }
        });
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Back presses and outside touches cannot cancel the dialog and the keyboard starts hidden, so
    // only Cancel or Pay closes it.
    if (getDialog() != null) {
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      getDialog().setCancelable(false);
      getDialog().setCanceledOnTouchOutside(false);
    }
    View rootView = inflater.inflate(R.layout.dialog_buy_account, container);
    bindViews(rootView);
    return rootView;
  }

  /**
   * Used when the system recreates the fragment; all fields then keep their defaults, such as
   * planId 0 and a null price.
   */
  public BuyAccountDialog() {
  }

  public BuyAccountDialog(int planId, Integer couponId, int months, String gateway,
      String deviceName, String duration, int vatPercent, Integer price,
      String deviceCode) {
    this.planId = planId;
    this.couponId = couponId;
    this.months = months;
    this.gateway = gateway;
    this.deviceName = deviceName;
    this.duration = duration;
    this.vatPercent = vatPercent;
    this.price = price;
    this.deviceCode = deviceCode;
  }
}
