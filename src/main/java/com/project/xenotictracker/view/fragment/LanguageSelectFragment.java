/*
 * Shows four language rows (English, Arabic, Persian, Chinese), each with a radio button, and
 * switches the app's language after the user confirms. Tapping a row whose code differs from the
 * saved one checks only that radio, stores it in pendingRadio and opens a confirmation dialog.
 * Rejecting restores previousRadio, the radio matching the saved code when the view was built.
 * Confirming applies the locale, saves it and posts an event; the activity is then recreated,
 * either after the server accepts the change or, when opened from startup, one second later
 * without any server call.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.project.xenotictracker.App;
import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.util.Locale;

import com.project.xenotictracker.R;
import locale.LocaleHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

import org.greenrobot.eventbus.EventBus;

public class LanguageSelectFragment extends Fragment {


    /**
     * Each layout is a whole clickable row; the click listeners are set on these rows and not on
     * the radio buttons.
     */
    private RelativeLayout englishLayout, persianLayout, arabicLayout, chineseLayout;
    /**
     * previousRadio is assigned only in onCreateView and only when the saved code is "fa", "ar",
     * "en" or "zh"; pendingRadio is set by each row click just before the confirmation dialog
     * opens.
     */
    private RadioButton englishRadio, arabicRadio, persianRadio, chineseRadio, previousRadio, pendingRadio;
    /**
     * Chooses the branch in onConfirmed: false sends the change to the server, true skips the
     * server and recreates after a delay.
     */
    private boolean fromStartup;
    /**
     * Kept in a field so the asynchronous callbacks can dismiss the dialog that this method
     * showed.
     */
    private DialogFragment progressDialog;

    /**
     * The flag also goes into the arguments, so a fragment the system recreates (through the
     * no-argument constructor) keeps it.
     */
    public LanguageSelectFragment(boolean fromStartup) {
        this.fromStartup = fromStartup;
        Bundle arguments = new Bundle();
        arguments.putBoolean("fromStartup", fromStartup);
        setArguments(arguments);
    }

    /**
     * Leaves fromStartup false; onCreateView then reads the real value back from the arguments
     * bundle when one is present.
     */
    public LanguageSelectFragment() {
    }

    /**
     * Shows a progress dialog. A successful response dismisses it just before the restart; an
     * unsuccessful or failed one dismisses it and shows an error.
     */
    private void saveLanguageOnServer(final String language) {

        progressDialog = DialogUtils.showLoadingDialog(getActivity().getSupportFragmentManager(), R.string.pls_wait);

        // The request carries the saved token and user id together with the new language code,
        // such as "zh".
        ApiClient.getInstance().changeLanguage(AppSettings.getToken(getActivity())
                , AppSettings.getUserId(getActivity()), language).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                // applyLanguage has already run by this point, so when the server rejects the
                // change or the call fails, the new locale and saved code stay in place and only
                // the activity recreation is skipped.
                if (response.isSuccessful()) {

                    progressDialog.dismiss();
                    LocaleHelper.recreateActivity(getActivity());

                } else {
                    progressDialog.dismiss();
                    ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                }


            }

            @Override
            public void onFailure(Call call, Throwable t) {

                progressDialog.dismiss();
                ToastUtils.showMessageRes(getActivity(), R.string.error_failur_retrofit);
            }
        });

    }

    /**
     * Order matters here: the locale is set and the configuration is updated before the code is
     * saved, and the code is saved before `true` is posted on the default EventBus. Subscribers
     * that read AppSettings.getLanguage when they receive the Boolean event therefore already see
     * the new code.
     */
    private void applyLanguage(String language) {

        LocaleHelper.setLocale(new Locale(language), getActivity());
        LocaleHelper.updateConfiguration(App.getAppContext(), getActivity().getResources().getConfiguration());
        AppSettings.setLanguage(App.getAppContext(), language);
        EventBus.getDefault().post(true);

    }


    /**
     * The language argument is captured by the dialog listener, so the choice is applied only when
     * onConfirmed runs. Until then the radios show the pending choice.
     */
    private void confirmLanguageChange(String language) {

        DialogUtils.showSimpleDialog(getActivity().getSupportFragmentManager(), "",
                R.string.change_description, getActivity().getResources().getString(R.string.yes),
                getActivity().getResources().getString(R.string.cancel), false, false,
                new DialogActionListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onRejected() {

                        // Undoes the row click. The click had checked pendingRadio and unchecked
                        // the rest, so this puts the check back on the radio for the saved
                        // language.
                        previousRadio.setChecked(true);
                        pendingRadio.setChecked(false);
                    }

                    @Override
                    public void onClosed() {

                    }

                    @Override
                    public void onConfirmed() {

                        if (!fromStartup) {

                            applyLanguage(language);
                            saveLanguageOnServer(language);

                        } else {

                            // The startup path saves the language locally only and sends nothing
                            // to the server.
                            applyLanguage(language);

                            final Handler handler = new Handler();
                            // The activity is recreated 1000 ms after the new locale is applied.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    LocaleHelper.recreateActivity(getActivity());

                                }
                            }, 1000);

                        }

                    }
                });

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.language_select_new, container, false);
        // A bundle value overrides the field, so both the flag constructor and system recreation
        // through the no-argument constructor end up with the same flag.
        if (getArguments() != null)
            fromStartup = getArguments().getBoolean("fromStartup");

        englishRadio = rootView.findViewById(R.id.rbCheck1);
        arabicRadio = rootView.findViewById(R.id.rbCheck2);
        persianRadio = rootView.findViewById(R.id.rbCheck3);
        chineseRadio = rootView.findViewById(R.id.rbCheck4);

        englishLayout = rootView.findViewById(R.id.rlative1);
        arabicLayout = rootView.findViewById(R.id.rlative2);
        persianLayout = rootView.findViewById(R.id.rlative3);
        chineseLayout = rootView.findViewById(R.id.rlative4);

        // Exactly one radio is checked, the one matching the saved code, and it becomes
        // previousRadio. For example, a saved "ar" checks arabicRadio only. Any other code leaves
        // all four unchecked and previousRadio unset.
        if (AppSettings.getLanguage(getActivity()).equals("fa")) {

            englishRadio.setChecked(false);
            arabicRadio.setChecked(false);
            persianRadio.setChecked(true);
            previousRadio = persianRadio;
            chineseRadio.setChecked(false);

        } else if (AppSettings.getLanguage(getActivity()).equals("ar")) {

            englishRadio.setChecked(false);
            arabicRadio.setChecked(true);
            persianRadio.setChecked(false);
            chineseRadio.setChecked(false);
            previousRadio = arabicRadio;

        } else if (AppSettings.getLanguage(getActivity()).equals("en")) {

            englishRadio.setChecked(true);
            arabicRadio.setChecked(false);
            persianRadio.setChecked(false);
            chineseRadio.setChecked(false);
            previousRadio = englishRadio;

        } else if (AppSettings.getLanguage(getActivity()).equals("zh")) {

            englishRadio.setChecked(false);
            arabicRadio.setChecked(false);
            persianRadio.setChecked(false);
            chineseRadio.setChecked(true);
            previousRadio = chineseRadio;
        }

        englishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the row of the language that is already saved does nothing: no radio
                // changes and no dialog opens.
                if (AppSettings.getLanguage(getActivity()).equals("en"))
                    return;

                // The four radios are kept mutually exclusive by hand in each listener, so every
                // row click must set all four.
                englishRadio.setChecked(true);
                pendingRadio = englishRadio;
                arabicRadio.setChecked(false);
                persianRadio.setChecked(false);
                chineseRadio.setChecked(false);

                confirmLanguageChange("en");

            }
        });
        arabicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppSettings.getLanguage(getActivity()).equals("ar"))
                    return;

                englishRadio.setChecked(false);
                arabicRadio.setChecked(true);
                pendingRadio = arabicRadio;
                persianRadio.setChecked(false);
                chineseRadio.setChecked(false);

                confirmLanguageChange("ar");

            }
        });
        persianLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppSettings.getLanguage(getActivity()).equals("fa"))
                    return;

                englishRadio.setChecked(false);
                arabicRadio.setChecked(false);
                persianRadio.setChecked(true);
                pendingRadio = persianRadio;
                chineseRadio.setChecked(false);

                confirmLanguageChange("fa");

            }
        });
        chineseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppSettings.getLanguage(getActivity()).equals("zh"))
                    return;

                englishRadio.setChecked(false);
                arabicRadio.setChecked(false);
                persianRadio.setChecked(false);
                chineseRadio.setChecked(true);
                pendingRadio = chineseRadio;

                confirmLanguageChange("zh");

            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
