/*
 * Lets the signed-in user edit their profile. onCreateView fills the name, family, email, phone
 * and password fields from the UserInfoModel passed under "item" and from the decrypted stored
 * password. onSubmitClick validates those fields and copies them into the shared fields firstName,
 * lastName, email, cellPhone and password. The first submit goes to submitProfileUpdate; a 202
 * reply sets codeRequested and opens a code dialog, and after that, submits and codes that arrive
 * through codeReceiver go to submitWithVerificationCode. Both request methods read the shared
 * fields as the last submit left them, and on success they rewrite the locally stored user record.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.activity.SplashActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.rey.material.widget.Button;

import com.project.xenotictracker.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import event.ProfileChangedEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;
import util.NetworkUtils;

import network.ResponseErrorHandler;

import org.greenrobot.eventbus.EventBus;

public class EditProfileFragment extends Fragment {

    private Button submitButton;
    private EditText nameInput, familyInput, emailInput, phoneInput, passwordInput;
    /**
     * Profile taken from the arguments; both requests send its primary key to identify the
     * account.
     */
    private UserInfoModel userInfo;
    private TextView eyeIcon;
    private DialogFragment loadingDialog;
    /**
     * onSubmitClick copies the inputs into these fields, and the request methods and their
     * callbacks read them later. savedPassword holds the password as prefilled and is the baseline
     * for detecting a change. verificationCode holds the code from the broadcast.
     */
    private String firstName, lastName, email, cellPhone, password, verificationCode, savedPassword;
    /**
     * True while the password is shown as plain text; only togglePasswordVisibility changes it.
     */
    private boolean passwordVisible = false;
    /**
     * Decrypts the stored password for prefilling and encrypts the password and phone before they
     * are saved.
     */
    private GtcTracker tracker = new GtcTracker();
    private RelativeLayout phoneLayout;
    /**
     * initialPhone is the phone as first loaded, and currentPhone is the phone when the server
     * asked for a code; both are passed to the code dialog.
     */
    private String initialPhone, currentPhone;
    /**
     * Set on a 202 reply and never reset in this fragment, so every later submit takes the
     * verification path.
     */
    private boolean codeRequested = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);


        // Records this screen as current; onDestroyView sets it back to "first".
        AppSettings.setCurrentScreen(getActivity(), EditProfileFragment.class.getName());
        nameInput = view.findViewById(R.id.name);



        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
                {
                    s= ResponseErrorHandler.toPersianDigits(s.toString());
                }
                else
                {
                    s= ResponseErrorHandler.toLatinDigits(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailInput = view.findViewById(R.id.email);


        phoneInput = view.findViewById(R.id.phone);
        // For the fa and ar languages the phone, family and password fields run right to left; for
        // any other language they run left to right.
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
            phoneInput.setTextDirection(TextView.TEXT_DIRECTION_RTL);
        else
            phoneInput.setTextDirection(TextView.TEXT_DIRECTION_LTR);



        familyInput = view.findViewById(R.id.family);
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
            familyInput.setTextDirection(TextView.TEXT_DIRECTION_RTL);
        else
            familyInput.setTextDirection(TextView.TEXT_DIRECTION_LTR);
        familyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
                {
                    s= ResponseErrorHandler.toPersianDigits(s.toString());
                }
                else
                {
                    s= ResponseErrorHandler.toLatinDigits(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });



        passwordInput = view.findViewById(R.id.password);
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
            passwordInput.setTextDirection(TextView.TEXT_DIRECTION_RTL);
        else
            passwordInput.setTextDirection(TextView.TEXT_DIRECTION_LTR);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
                {
                    s=ResponseErrorHandler.toPersianDigits(s.toString());
                }
                else
                {
                    s=ResponseErrorHandler.toLatinDigits(s.toString());
                }            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        submitButton = view.findViewById(R.id.submit);
        eyeIcon = view.findViewById(R.id.iconeye);

        // Listens for codes sent under this action. onDestroyView removes the registration, so the
        // two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(codeReceiver,
                new IntentFilter("ACTIVITY_CODE_EDIT_PROFILE"));

        // If "item" is absent, userInfo is null: every field stays empty and savedPassword stays
        // null.
        userInfo = (UserInfoModel) getArguments().getSerializable("item");
        if (userInfo != null) {
            // Names are shown with Persian digits for fa or ar and with Latin digits otherwise.
            // The email is set only when it is non-empty.
            if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
            {
                nameInput.setText(ResponseErrorHandler.toPersianDigits(userInfo.getFirstName()));
            }
            else
            {
                nameInput.setText(ResponseErrorHandler.toLatinDigits(userInfo.getFirstName()));
            }            if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
            {
                familyInput.setText(ResponseErrorHandler.toPersianDigits(userInfo.getLastName()));
            }
            else
            {
                familyInput.setText(ResponseErrorHandler.toLatinDigits(userInfo.getLastName()));
            }            if (!TextUtils.isEmpty(userInfo.getEmail()))
                emailInput.setText(userInfo.getEmail());

                // The phone is always shown with Latin digits, whatever the language.
                phoneInput.setText(ResponseErrorHandler.toLatinDigits(userInfo.getCellPhone()));

            // The password field is prefilled with the decrypted stored password, using the
            // locale's digits. That text becomes savedPassword, which submitProfileUpdate compares
            // against after a successful update.
            if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar"))
            {
                passwordInput.setText(ResponseErrorHandler.toPersianDigits(tracker.decrypt(AppSettings.getPassword(getActivity()))));
            }
            else
            {
                passwordInput.setText(ResponseErrorHandler.toLatinDigits(tracker.decrypt(AppSettings.getPassword(getActivity()))));
            }            savedPassword = passwordInput.getText().toString();
        }

        eyeIcon.setOnClickListener(this::togglePasswordVisibility);
        submitButton.setOnClickListener(this::onSubmitClick);
        // Read after prefilling, so it holds the phone as loaded, not anything the user types
        // later.
        initialPhone = phoneInput.getText().toString();
        phoneLayout = view.findViewById(R.id.rl_phone);
        // Outside phone mode the field and its row are hidden but keep their prefilled text, so
        // the phone check in onSubmitClick still passes.
        if (!ResponseErrorHandler.isPhoneMode(view.getContext())) {
            phoneInput.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        AppSettings.setCurrentScreen(getActivity(), "first");
        // Without this, the receiver would outlive the view, and a late code would run
        // submitWithVerificationCode against a detached fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(codeReceiver);
        super.onDestroyView();
    }

    // Receives the verification code and resubmits the profile with it
    BroadcastReceiver codeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an intent carrying a non-null "code" extra triggers a resubmit; any other
            // broadcast is ignored.
            if (intent != null)
                if (intent.getStringExtra("code") != null) {
                    verificationCode = intent.getStringExtra("code");
                    submitWithVerificationCode();
                }
        }
    };

    /**
     * Sends the profile together with verificationCode through editUserAccount, using the fields
     * from the last onSubmitClick. Both passwords are first converted to Latin digits, so a
     * Persian-digit entry is sent in the same form as a Latin one.
     */
    private void submitWithVerificationCode() {
        password=ResponseErrorHandler.toLatinDigits(password);
        savedPassword=ResponseErrorHandler.toLatinDigits(savedPassword);
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                R.string.pls_wait);
        ApiClient.getInstance().
                editUserAccount(cellPhone, userInfo.getPkId(), password, email, firstName,
                        lastName, verificationCode).enqueue(new Callback() {
            // On failure only the loading dialog is closed; unlike submitProfileUpdate, no message
            // is shown.
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    loadingDialog.dismiss();
                    // Here any non-null body counts as success; submitProfileUpdate also checks
                    // the reply text.
                    if (response.body() != null) {
                        // Built before the encryption below, so the stored record holds the plain
                        // name, email and phone.
                        UserInfoModel userInfoModel = new UserInfoModel(
                                userInfo.getPkId(),
                                firstName,
                                lastName,
                                email,
                                cellPhone);


                        // The old record is removed before the insert below, so only the new one
                        // remains.
                        UserInfoModel.clear(getActivity());


                        // An empty password leaves the stored password unchanged.
                        if (!TextUtils.isEmpty(password)) {
                            password = tracker.encrypt(password);
                            AppSettings.setPassword(getActivity(), password);
                        }
                        // From here the cellPhone field holds ciphertext; onSubmitClick reloads it
                        // from the input before any later request.
                        cellPhone = tracker.encrypt(cellPhone);
                        AppSettings.setUsername(getActivity(), cellPhone);


                        UserInfoModel.insert(getActivity(), userInfoModel);


                       ToastUtils.showToast(getActivity(),
                             getActivity().getResources().
                                        getString(R.string.changes_successfully_registered_login_again));
                        // The host must be MainActivity or this cast throws, and the exception is
                        // only printed. logOut follows the message asking the user to log
                        // in again.
                        MainActivity parent = (MainActivity) getActivity();
                        parent.logOut();
                    } else {
                        ResponseErrorHandler.handleError(response, getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The code was already passed as an argument, so clearing it here leaves the queued
        // request unchanged. The next submit without a fresh broadcast reopens the code dialog.
        verificationCode = null;
    }

    /**
     * Sends the profile without a code through editUserProfile; the response code picks the path.
     * A 200 reply with the ok_res text saves locally, 202 asks for a code, 406 goes to the error
     * handler, and any other code only closes the dialog.
     */
    private void submitProfileUpdate() {
        password=ResponseErrorHandler.toLatinDigits(password);
        savedPassword=ResponseErrorHandler.toLatinDigits(savedPassword);
        loadingDialog = DialogUtils.showLoadingDialog(getFragmentManager(),
                R.string.pls_wait);
        ApiClient.getInstance().
                editUserProfile(cellPhone, userInfo.getPkId(), password, email,
                        firstName,
                        lastName).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    // On a network failure the user sees a server-connection message, and then the
                    // dialog is closed.
                    ToastUtils.showToast(getActivity(),
                            getActivity().getResources().
                                    getString(R.string.connected_server));
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {

                        // The body is cast to String. Only text equal to ok_res counts as success;
                        // any other 200 body goes to handleError.
                        String value = (String) response.body();
                        if (value.equals(getActivity().getResources().
                                getString(R.string.ok_res))) {

                            // As in the verification path, the record holds plain values. Here,
                            // though, the phone is not saved as the username.
                            UserInfoModel userInfoModel = new UserInfoModel(
                                    userInfo.getPkId(),
                                    firstName,
                                    lastName,
                                    email,
                                    cellPhone);

                            UserInfoModel.clear(getActivity());

                            if (!TextUtils.isEmpty(password)) {
                                // After this line password holds ciphertext, which is why the
                                // check below reads the input field instead.
                                password = tracker.encrypt(password);
                                AppSettings.setPassword(getActivity(), password);
                            }

                            UserInfoModel.insert(getActivity(), userInfoModel);


                            // savedPassword was converted to Latin digits before the request, so
                            // this compares like with like. For example, a prefilled "۱۲۳۴۵۶" left
                            // unchanged becomes "123456" on both sides and counts as no change.
                            // Any difference clears the session and returns to the splash screen;
                            // an empty field changes nothing.
                            if (!TextUtils.isEmpty(passwordInput.getText().toString()) && !savedPassword.equals(ResponseErrorHandler.toLatinDigits(passwordInput.getText().toString()))) {
                                ToastUtils.showToast(getActivity(),
                                        getActivity().getResources().
                                                getString(R.string.you_need_login_again_after_changing_your_password));
                                clearUserData();
                                openSplash();
                            } else {
                                ToastUtils.showToast(getActivity(),
                                        getActivity().getResources().
                                                getString(R.string.changes_successfully_recorded));

                            }
                            // Posted on both branches so listeners can reload the profile; then
                            // the back action leaves this screen.
                            EventBus.getDefault().post(new ProfileChangedEvent());
                            getActivity().onBackPressed();


                        } else {

                            ResponseErrorHandler.handleError(response,
                                    getActivity());
                        }
                    }
                    else if(response.code()==202)
                    {
                        // Shows the re-activation message for 7000 ms before the code dialog
                        // opens.
                        ToastUtils.showTimedMessage(getActivity(),
                                getActivity().getResources().
                                        getString(R.string.re_active_txt),7000);
                        // From now on onSubmitClick takes the code path. currentPhone keeps the
                        // number typed at this moment, so if the user changed the number, the
                        // dialog gets both the old and the new one.
                        codeRequested = true;
                        currentPhone = phoneInput.getText().toString();
                        DialogUtils.showActiveCodeDialog(getActivity().getSupportFragmentManager(), getActivity(),initialPhone, currentPhone);
                    }

                    else if (response.code() == 406) {
                        ResponseErrorHandler.handleError(response,
                                getActivity());
                    }
                    // Reached after every branch that does not throw, including codes this method
                    // does not handle, such as 500.
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void openSplash() {
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are finished instead
        // of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A null transformation shows the text plainly and PasswordTransformationMethod masks it; the
     * eye icon text is swapped to match the current state.
     */
    private void togglePasswordVisibility(View view) {
        if (!passwordVisible) {
            passwordInput.setTransformationMethod(null);
            eyeIcon.setText(getActivity().getResources().
                    getString(R.string.icon_eye_cross));

            passwordVisible = true;
        } else {
            passwordInput.setTransformationMethod(new PasswordTransformationMethod());
            eyeIcon.setText(getActivity().getResources().
                    getString(R.string.icon_eye));
            passwordVisible = false;
        }
    }

    /**
     * Checks name, family, email, phone and then password, stopping with a toast at the first
     * failure. Each shared field is assigned only once its own check has passed.
     */
    private void onSubmitClick(View view) {
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            ToastUtils.showToast(getContext(),
                    getActivity().getResources().
                            getString(R.string.please_enter_name));
            return;
        }
        firstName = nameInput.getText().toString();

        if (TextUtils.isEmpty(familyInput.getText().toString())) {
            ToastUtils.showToast(getContext(),
                    getActivity().getResources().
                            getString(R.string.please_enter_last_name));
            return;
        } else {
            lastName = familyInput.getText().toString();

            // Email is optional. When filled, it must pass isValidEmail; otherwise the toast adds
            // an example address from resources and the submit stops.
            if (!TextUtils.isEmpty(emailInput.getText().toString())) {
                email = emailInput.getText().toString();
                if (!NetworkUtils.isValidEmail(emailInput.getText().toString())) {
                    ToastUtils.showToast(getContext(),
                            getActivity().getResources().
                                    getString(R.string.entered_email_not_valid) + "\n " +
                                    (getActivity().getResources().
                                            getString(R.string.example)) +
                                    getString(R.string.contact_us_mail_info));
                    return;
                }
            }
        }

        // An empty phone shows a toast and ends the method through the else branch without sending
        // anything.
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {

            ToastUtils.showToast(getContext(),
                    getActivity().getResources().
                            getString(R.string.enter_phone_number));
        } else {
            cellPhone = phoneInput.getText().toString();


            // A non-empty password needs at least 6 characters: "12345" is rejected and "123456"
            // is accepted. An empty field sets password to null.
            if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                password = passwordInput.getText().toString();
                if (password.length() < 6) {
                    ToastUtils.showToast(getActivity(),
                            getActivity().getResources().
                                    getString(R.string.erro_password));
                    return;
                }
            } else {
                password = null;
            }

            // Once a code has been requested, submits go to submitWithVerificationCode with the code
            // instead of the plain profile update.
            if (!codeRequested)
                submitProfileUpdate();
            else {
                // In code mode with no code yet, the dialog reopens; with a non-empty code, the
                // request is resent. An empty-string code does nothing.
                if (verificationCode == null)
                    DialogUtils.showActiveCodeDialog(getActivity().getSupportFragmentManager(), getActivity(), initialPhone, currentPhone);
                else if (verificationCode.length() > 0)
                    submitWithVerificationCode();
            }
        }

    }

    /**
     * Wipes the local user record, token, login, activation and verification flags, device
     * information, alarms, tickets and stored notifications, sets first-run to true and cancels
     * all shown notifications. If any step throws, the exception is printed and the remaining
     * steps are skipped.
     */
    private void clearUserData() {
        try {
            UserInfoModel.clear(getActivity());
            AppSettings.setToken(getActivity(), "");
            AppSettings.setLoggedIn(getActivity(), false);
            DeviceInformation.clear(getActivity());
            AppSettings.setActivated(getActivity(), false);
            AppSettings.setVerified(getActivity(), false);
            AppSettings.setFirstRun(getActivity(), true);
            Alarm.clear(getActivity());
            Ticket.clear(getActivity());
            NotificationModel.clear(getActivity());
            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
