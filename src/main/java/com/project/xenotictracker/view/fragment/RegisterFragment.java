/*
 * Collects name, family name, a phone number or an email, an optional email and a password, then
 * registers through ApiClient. ResponseErrorHandler.isPhoneMode picks the mode twice: in
 * onCreateView to set up the inputs, and in submitRegistration to pick registerByPhone or
 * registerByEmail. submitRegistration validates the inputs in order, copies them into the string
 * fields and shows a loading dialog. The register methods then encrypt phone and password, enqueue
 * the call and dismiss that dialog in their callbacks. On HTTP 200 the login data goes to
 * AppSettings and the activity's ViewPager moves to page 4. An RxBus guide event can show a
 * delayed password guide once.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.RegisterWithEmailModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogUtils;
import com.project.xenotictracker.widget.dialog.PopupMessageDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;

import common.GuideDialog;
import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import guide.GuideView;

import com.google.gson.Gson;

import util.AppSettings;
import util.NetworkUtils;

import network.ResponseErrorHandler;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import bus.RxBus;

/**
 * Registration form. ResponseErrorHandler.isPhoneMode selects phone mode or email mode. In
 * email mode the mobileNumber field takes the email, and the separate email row is hidden.
 */
public class RegisterFragment extends Fragment {


    /**
     * In email mode mobileNumber holds the email address, and emailText is hidden.
     */
    private EditText mobileNumber, passwordCommon, emailText, family, name;
    private TextView iconeyeText;
    private Button btnregister;
    private DialogFragment progressDialog;
    private Call registerApiCall;
    private View view;
    /**
     * submitRegistration fills these from the inputs. The register methods then overwrite phone
     * and password with their encrypted form.
     */
    private String phone = "";
    private String email = "";
    private String pushToken = "";
    private String password = "";
    private String firstName = "";
    private String lastName = "";
    private String language = "";
    private RelativeLayout rlPassword, rlEmail;
    private RegisterListener mListener;
    /**
     * Tracks the eye toggle. false means the password is masked.
     */
    private boolean passwordVisible = false;
    private GuideView guideView;
    /**
     * Set in onSubscribe and disposed in onDestroyView.
     */
    private Disposable guideSubscription;

    /**
     * Both overrides read the language on every call. A row is drawn right-to-left for "fa" or
     * "ar" and left-to-right otherwise.
     */
    private void initializeSpinnerCountryCode() {
        List<String> data = new ArrayList<>();
        data.add(getContext().getResources().getString(R.string.iran));
        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.row_spn, data) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                            view.setTextDirection(View.TEXT_DIRECTION_RTL);
                        } else {
                            view.setTextDirection(View.TEXT_DIRECTION_LTR);
                        }

                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                            v.setTextDirection(View.TEXT_DIRECTION_RTL);
                        } else {
                            v.setTextDirection(View.TEXT_DIRECTION_LTR);
                        }
                        return v;
                    }
                };
    }

    /**
     * Expects submitRegistration to have validated and filled the fields and created
     * progressDialog, which both callbacks dismiss.
     */
    private void registerByPhone() {

        GtcTracker tracker = new GtcTracker();
        // Encryption replaces the field values, so the encrypted phone and password are what get
        // sent and later saved as username and password.
        phone = tracker.encrypt(phone);
        password = tracker.encrypt(password);
        pushToken = AppSettings.getPushToken(getContext());
        language = AppSettings.getLanguage(getContext());
        // email holds the optional email row's text if it was ever filled, and stays empty
        // otherwise.
        registerApiCall = ApiClient.getInstance().register(phone, password, email, firstName, pushToken, lastName, "android", language);
        registerApiCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Any exception here is only printed. This includes getActivity returning null
                // after the fragment detaches.
                try {
                    progressDialog.dismiss();
                    // 200 is success, 406 a duplicate phone number and 502 a server save error.
                    // Any other code shows the generic text from ErrorMessages.describeError.
                    if (response.code() == 200) {
                        AppSettings.setRegistered(getActivity(), true);
                        AppSettings.setLoggedIn(getActivity(), true);
                        AppSettings.setPassword(getActivity(), password);
                        AppSettings.setUsername(getActivity(), phone);
                        // Index 4 is a page position in the activity's ViewPager with id pager.
                        // The cast fails if that view is not a ViewPager, and the catch below only
                        // prints it.
                        AppSettings.setAuthPage(getActivity(), "SignUp");
                        ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(4); // LoginActivity or SplashActivity

                    } else if (response.code() == 406) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.duplicate_phone_number));

                    } else if (response.code() == 502) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.system_error_when_saving_information));

                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, Throwable e) {
                try {
                    // A toast appears only when the message is not "Socket closed" and no network
                    // is available. In every other case the failure is silent, but the dialog is
                    // still dismissed.
                    if (!"Socket closed".equals(e.getMessage())) {
                        if (!NetworkUtils.isNetworkAvailable(getContext())) {
                            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                        }

                    }
                    progressDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * In email mode, phone carries the email typed into mobileNumber, and the email field is not
     * sent.
     */
    private void registerByEmail() {
        GtcTracker tracker = new GtcTracker();
        phone = tracker.encrypt(phone);
        password = tracker.encrypt(password);
        pushToken = AppSettings.getPushToken(getContext());
        language = AppSettings.getLanguage(getContext());
        registerApiCall = ApiClient.getInstance().registerEmail(firstName, lastName, phone, password, pushToken, "android", language);
        registerApiCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    progressDialog.dismiss();
                    if (response.code() == 200) {
                        // The body is cast to String and parsed with Gson. If the cast or parse
                        // fails, the catch only prints it, and the dialog is already dismissed one
                        // line above.
                        RegisterWithEmailModel registerWithEmailModel = new Gson().fromJson((String) response.body(), RegisterWithEmailModel.class);
                        AppSettings.setToken(getActivity(), registerWithEmailModel.getToken());
                        AppSettings.setPlayBackMonthCount(getActivity(), registerWithEmailModel.getPlayBackMonthCount());
                        // The max replay days setting receives getPlayBackMaxWeek's value
                        // unchanged.
                        AppSettings.setMaxReplayDays(getActivity(), registerWithEmailModel.getPlayBackMaxWeek());
                        AppSettings.setRegistered(getActivity(), true);
                        AppSettings.setLoggedIn(getActivity(), true);
                        AppSettings.setPassword(getActivity(), password);
                        AppSettings.setUsername(getActivity(), phone);
                        AppSettings.setAuthPage(getActivity(), "SignUp");
                        ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(4);

                    } else if (response.code() == 406) {
                        // The same 406 code maps to duplicate_email here and to
                        // duplicate_phone_number in phone mode.
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.duplicate_email));
                    } else if (response.code() == 502) {
                        ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.system_error_when_saving_information));

                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Throwable e) {
                try {
                    if (!"Socket closed".equals(e.getMessage())) {
                        if (!NetworkUtils.isNetworkAvailable(getContext())) {
                            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
                        }
                    }
                    progressDialog.dismiss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

    }

    private void showPasswordGuide() {
        // The guide opens 300 ms later, anchored on the password row. If the activity is gone by
        // then, the exception is caught and printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    guideView = GuideDialog.show(
                            getActivity(),
                            rlPassword,
                            getActivity().getResources().getString(R.string.guide_password_text_title),
                            getActivity().getResources().getString(R.string.guide_password_text_description),
                            new GuideDialog.GuideClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The guide is recorded as shown only when the user clicks it.
                                    // The dismiss listener is empty, so closing the guide another
                                    // way leaves the flag unset.
                                    AppSettings.setPasswordGuideShown(getActivity(), true);
                                }
                            }, new GuideDialog.GuideDismissListener() {
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }, 300);
    }

    /**
     * Skips by clicking the guide's own skip button. This does nothing if no guide was ever
     * created.
     */
    public void skipGuide() {
        if (guideView != null) {
            guideView.getmMessageView().getBtn_skip().performClick();
        }
    }


    public void setRegisterListener(RegisterListener listener) {
        this.mListener = listener;

    }


    /**
     * Checks run in order: name, family name, mobileNumber, optional email, password, then
     * network. The first failure shows a toast and returns before any request. For example,
     * "abc12" has 5 characters and is rejected, while "abc123" passes.
     */
    public void submitRegistration() {

        if (!TextUtils.isEmpty(name.getText().toString())) {
            firstName = name.getText().toString();
        } else {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_enter_name));
            return;
        }
        if (!TextUtils.isEmpty(family.getText().toString())) {
            lastName = family.getText().toString();
        } else {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_enter_last_name));
            return;
        }

        // The toast asks for a phone number or an email, depending on the same mode flag that
        // picks the register method.
        if (TextUtils.isEmpty(mobileNumber.getText().toString())) {

            if (ResponseErrorHandler.isPhoneMode(view.getContext())) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.pls_write_mobile));
            } else {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.pls_write_email));
            }

            return;
        } else {
            phone = mobileNumber.getText().toString();

        }
        // An empty email field leaves email as it was.
        if (!NetworkUtils.isNullOrEmpty(emailText.getText().toString())) {
            email = emailText.getText().toString();
        }
        if (!TextUtils.isEmpty(passwordCommon.getText().toString())) {
            if (passwordCommon.getText().toString().length() < 6) {
                ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.password_must_least_characters_long));
                return;
            }
            password = passwordCommon.getText().toString();
        } else {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.please_enter_password));
            return;
        }


        // Connectivity is checked before the loading dialog, so no dialog appears while offline.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ToastUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_failur_retrofit));
            return;
        }

        // The state listener is attached to DialogUtils.lastDialog, and only when that is not
        // null.
        progressDialog = DialogUtils.showLoadingDialog(getFragmentManager(), R.string.pls_wait);
        PopupMessageDialog popupMessageDialog = DialogUtils.lastDialog;

        if (popupMessageDialog != null) {
            popupMessageDialog.setStateListener(new PopupMessageDialog.PopupStateListener() {

                @Override
                public void onPaused() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                }

                @Override
                public void onBackRequested(boolean loading) {
                    // With loading false, back is ignored here.
                    if (loading) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // registerApiCall is assigned by registerByPhone or registerByEmail, which
                        // run just below this listener. isExecuted becomes true once the call is
                        // enqueued.
                        if (registerApiCall.isExecuted()) {
                            registerApiCall.cancel();
                        }


                    }
                }
            });
        }

        // Uses the view's context, so the view must already be inflated.
        if (ResponseErrorHandler.isPhoneMode(view.getContext())) {

            registerByPhone();
        } else {

            registerByEmail();
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because submitRegistration reads its context for isPhoneMode.
        view = inflater.inflate(R.layout.register_fragment, container, false);
        rlPassword = view.findViewById(R.id.relativeLayoutPassowrd);
        mobileNumber = view.findViewById(R.id.mobileNumber);

        // Persian and Arabic get right-to-left input, and every other language left-to-right.
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            mobileNumber.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            mobileNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        mobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordCommon = view.findViewById(R.id.password);
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            passwordCommon.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            passwordCommon.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        passwordCommon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emailText = view.findViewById(R.id.email);
        emailText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        family = view.findViewById(R.id.family);
        family.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        name = view.findViewById(R.id.name);
        // The font is loaded from assets on every view creation and applies only to the name
        // field.
        Typeface nameFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Aleo-Regular.otf");
        name.setTypeface(nameFont);

        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
                    ResponseErrorHandler.toPersianDigits(s.toString());
                } else {
                    ResponseErrorHandler.toLatinDigits(s.toString());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        iconeyeText = view.findViewById(R.id.iconeye);
        btnregister = view.findViewById(R.id.register);
        rlEmail = view.findViewById(R.id.rl_email);
        initializeSpinnerCountryCode();
        iconeyeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // A null transformation shows the password as plain text, and a new
                // PasswordTransformationMethod masks it again. The icon text swaps each time.
                if (!passwordVisible) {
                    passwordCommon.setTransformationMethod(null);
                    iconeyeText.setText(getActivity().getResources().getString(R.string.icon_eye_cross));
                    passwordVisible = true;
                } else {
                    passwordCommon.setTransformationMethod(new PasswordTransformationMethod());
                    iconeyeText.setText(getActivity().getResources().getString(R.string.icon_eye));
                    passwordVisible = false;
                }

            }
        });


        btnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();

            }
        });

        // On the first event, mark it handled and show the password guide unless it was already shown
        RxBus.getInstance().observeGuide().subscribe(new Observer<Object>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable subscription) {
                // Stored so onDestroyView can end the subscription when the view goes away.
                guideSubscription = subscription;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object value) {
                handleEvent((Integer) value);
            }

            public void handleEvent(Integer event) {
                // The handled flag lives in AppSettings, not in this fragment, so later events and
                // new instances skip the guide for as long as AppSettings keeps the flag. The
                // event value itself is not used.
                if (!AppSettings.isRegisterEventHandled(getActivity())) {
                    AppSettings.setRegisterEventHandled(getActivity(), true);
                    if (!AppSettings.isPasswordGuideShown(getActivity())) {
                        showPasswordGuide();
                    }
                }

            }
        });
        // Email mode turns mobileNumber into an email input with an email hint and a 200 character
        // limit, and hides the separate email row.
        if (!ResponseErrorHandler.isPhoneMode(view.getContext())) {
            mobileNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mobileNumber.setHint(view.getResources().getString(R.string.email_user));
            mobileNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            rlEmail.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
        }

        return view;

    }

    @Override
    public void onDestroyView() {
        // Disposes the RxBus subscription before the view is torn down, so handleEvent does not
        // run on a destroyed view.
        guideSubscription.dispose();
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        // Clears all five inputs every time the fragment resumes, so anything typed is lost when
        // the user leaves and returns. The null checks cover a resume before onCreateView has
        // assigned the fields.
        super.onResume();
        try {
            if (mobileNumber != null)
                mobileNumber.setText("");
            if (passwordCommon != null)
                passwordCommon.setText("");
            if (emailText != null)
                emailText.setText("");
            if (family != null)
                family.setText("");
            if (name != null)
                name.setText("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Nothing calls onCreated; setRegisterListener only stores the instance.
     */
    public interface RegisterListener {

        void onCreated(String password, String phone);
    }


}
