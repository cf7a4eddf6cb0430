/*
 * Sends a password-reset request by phone number or by email, with
 * ResponseErrorHandler.isPhoneMode choosing the mode. onCreateView turns the single input into an
 * email field with a 200-character limit when not in phone mode. onSubmitClicked ignores empty
 * input, shows a loading dialog and calls the matching request. Both callbacks close that dialog;
 * a 200 shows a success toast and moves the activity's ViewPager to page 2, a 404 shows a
 * not-found toast and other codes get a generic error.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.project.xenotictracker.R;

import network.ResponseErrorHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends Fragment {

    private Button submitButton;
    private EditText emailOrPhoneInput;
    /**
     * Assigned in onSubmitClicked before either request starts, then dismissed by that request's
     * callbacks.
     */
    private DialogFragment progressDialog;

    /**
     * A 404 here always reports an unknown phone number, without checking the mode again.
     */
    private void resetPasswordByPhone(String phone) {
        ApiClient.getInstance().forgetPassword(phone).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        // Needs a ViewPager with id pager in the host activity; if it is missing,
                        // the resulting exception is caught and only printed.
                        ToastUtils.showToast(getActivity(), getString(R.string.forgot_pass_success));
                        ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(2); // LoginActivity or SplashActivity
                    } else if (response.code() == 404) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.phone_number_not_available));
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A 404 checks the mode again and reports an unknown phone number or an unknown email,
     * whichever mode is now set.
     */
    private void resetPasswordByEmail(String email) {
        ApiClient.getInstance().forgetPasswordEmail(email).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        ToastUtils.showToast(getActivity(), getString(R.string.forgot_pass_success));
                        ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(2);
                    } else if (response.code() == 404) {
                        if (ResponseErrorHandler.isPhoneMode(getContext())) {
                            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.phone_number_not_available));
                        } else {
                            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.email_not_available));
                        }
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An empty field does nothing and shows no toast. The mode is read at click time from the
     * inflated root's context, so it follows the current setting.
     */
    private void onSubmitClicked(View root, View v) {
        if (!TextUtils.isEmpty(this.emailOrPhoneInput.getText().toString())) {
            this.progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
            if (ResponseErrorHandler.isPhoneMode(root.getContext())) {
                resetPasswordByPhone(this.emailOrPhoneInput.getText().toString());
            } else {
                resetPasswordByEmail(this.emailOrPhoneInput.getText().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        this.submitButton = view.findViewById(R.id.submit);
        this.emailOrPhoneInput = view.findViewById(R.id.mobile);
        // The lambda passes the inflated view so onSubmitClicked can read the mode from its
        // context.
        this.submitButton.setOnClickListener(v -> onSubmitClicked(view, v));

        // If email mode, configure the input
        if (!ResponseErrorHandler.isPhoneMode(view.getContext())) {
            this.emailOrPhoneInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            this.emailOrPhoneInput.setHint(view.getResources().getString(R.string.email_user));
            this.emailOrPhoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            TextView describeText = view.findViewById(R.id.tv_describe);
            describeText.setVisibility(View.GONE);
        }

        return view;
    }
}
