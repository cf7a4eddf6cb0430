/*
 * Shows a four-language picker as a dialog fragment that bounces in and highlights the saved
 * language. A tap on the already-saved language just closes it; any other tap slides it out,
 * switches the app locale, saves the choice and recreates the host activity. onCreateView binds
 * the labels and layouts first, then setupListeners wires the taps; the labels must be bound first
 * because every row handler recolors them. The host activity must be passed in through setActivity
 * before a different language is picked, since the locale update and the recreate both use it.
 * Tapping the outer layout slides the dialog out and dismisses it without changing anything.
 */
package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.project.xenotictracker.App;

import java.util.Locale;

import com.project.xenotictracker.R;
import locale.LocaleHelper;
import util.AppSettings;

public class LanguageDialog extends BaseDialogFragment {

    /**
     * Root of the inflated layout; every slide-in and slide-out animation plays on it.
     */
    private View rootView;
    private RelativeLayout persianLayout;
    private RelativeLayout englishLayout;
    private RelativeLayout arabicLayout;
    private RelativeLayout chineseLayout;
    private RelativeLayout parentLayout;
    private TextView persianLabel;
    private TextView englishLabel;
    private TextView arabicLabel;
    private TextView chineseLabel;
    /**
     * Host activity set by setActivity. Its configuration is used for the locale update, and it is
     * the activity recreated after a switch; a null value makes those steps throw inside the
     * animation-end callback.
     */
    private Activity activity;

    /**
     * Writes the language-chosen flag only once; when the flag is already true the write is
     * skipped.
     */
    private void markLanguageSet() {
        if (!AppSettings.isLanguageSet(App.getAppContext())) {
            AppSettings.setLanguageSet(App.getAppContext(), true);
        }
    }

    /**
     * Looks up the four row layouts again, plus the outer parent layout, which is bound only here.
     * It then highlights the saved language and installs one click handler per row.
     */
    private void setupListeners(View view) {
        // Bind views and initialize highlight based on current language
        englishLayout = view.findViewById(R.id.english);
        persianLayout = view.findViewById(R.id.persian);
        parentLayout = view.findViewById(R.id.parent);
        arabicLayout = view.findViewById(R.id.arabic);
        chineseLayout = view.findViewById(R.id.chini);

        // Only the codes fa, en, ar and zh get a highlight; any other saved code leaves every row
        // unhighlighted. Labels are not recolored at this point, only on a tap.
        final String currentLang = AppSettings.getLanguage(this.getActivity());
        if (currentLang.equals("fa")) persianLayout.setBackgroundColor(Color.parseColor("#26A69A"));
        else if (currentLang.equals("en"))
            englishLayout.setBackgroundColor(Color.parseColor("#26A69A"));
        else if (currentLang.equals("ar")) arabicLayout.setBackgroundColor(Color.parseColor("#26A69A"));
        else if (currentLang.equals("zh")) chineseLayout.setBackgroundColor(Color.parseColor("#26A69A"));

        // Each row handler follows the same order. It recolors all four labels, highlights the
        // tapped row and clears the other three backgrounds. It switches language only if the
        // saved language differs from the tapped one.
        englishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                persianLabel.setTextColor(Color.parseColor("#000000"));
                arabicLabel.setTextColor(Color.parseColor("#000000"));
                chineseLabel.setTextColor(Color.parseColor("#000000"));
                englishLabel.setTextColor(Color.parseColor("#ffffff"));

                englishLayout.setBackgroundColor(Color.parseColor("#26A69A"));

                chineseLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                arabicLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                persianLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                // Tapping the current language only closes the dialog, with no locale reload.
                if (AppSettings.getLanguage(LanguageDialog.this.getActivity()).equals("en")) {
                    LanguageDialog.this.dismiss();
                    return;
                }
                // Slides the dialog out over 250 ms. The locale change, the save and the recreate
                // all run only after the animation ends.
                YoYo.with(Techniques.SlideOutDown)
                        .duration(250)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The locale is applied to the application context and to the
                                // activity's configuration before the code is saved. The saved
                                // code is what the next open of this dialog reads for its
                                // highlight and its early-dismiss check.
                                LocaleHelper.setLocale(new Locale("en"), App.getAppContext());
                                LocaleHelper.updateConfiguration(App.getAppContext(), activity.getResources().getConfiguration());
                                AppSettings.setLanguage(App.getAppContext(), "en");
                                markLanguageSet();
                                // new Handler() binds to the looper of the thread that runs this
                                // animation callback.
                                final Handler handler = new Handler();
                                // The recreate is posted 150 ms later, while the dismiss below
                                // runs at once, so the dialog is dismissed before the activity is
                                // rebuilt.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LocaleHelper.recreateActivity(activity);
                                    }
                                }, 150);
                                LanguageDialog.this.dismiss();
                            }
                        }).playOn(rootView);

            }
        });
        // Same flow as the English row, selecting and saving fa.
        persianLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishLabel.setTextColor(Color.parseColor("#000000"));
                arabicLabel.setTextColor(Color.parseColor("#000000"));
                chineseLabel.setTextColor(Color.parseColor("#000000"));
                persianLabel.setTextColor(Color.parseColor("#ffffff"));

                englishLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                chineseLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                arabicLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                persianLayout.setBackgroundColor(Color.parseColor("#26A69A"));

                // Same early dismiss as the English row.
                if (AppSettings.getLanguage(LanguageDialog.this.getActivity()).equals("fa")) {
                    LanguageDialog.this.dismiss();
                    return;
                }
                YoYo.with(Techniques.SlideOutDown)
                        .duration(250)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                LocaleHelper.setLocale(new Locale("fa"), App.getAppContext());
                                LocaleHelper.updateConfiguration(App.getAppContext(), activity.getResources().getConfiguration());
                                AppSettings.setLanguage(App.getAppContext(), "fa");
                                markLanguageSet();
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LocaleHelper.recreateActivity(activity);
                                    }
                                }, 150);
                                LanguageDialog.this.dismiss();
                            }
                        }).playOn(rootView);
            }
        });

        // Same flow as the English row, selecting and saving ar.
        arabicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                persianLabel.setTextColor(Color.parseColor("#000000"));
                englishLabel.setTextColor(Color.parseColor("#000000"));
                chineseLabel.setTextColor(Color.parseColor("#000000"));
                arabicLabel.setTextColor(Color.parseColor("#ffffff"));

                englishLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                chineseLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                arabicLayout.setBackgroundColor(Color.parseColor("#26A69A"));
                persianLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                // Same early dismiss as the English row.
                if (AppSettings.getLanguage(LanguageDialog.this.getActivity()).equals("ar")) {
                    LanguageDialog.this.dismiss();
                    return;
                }
                YoYo.with(Techniques.SlideOutDown)
                        .duration(250)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                LocaleHelper.setLocale(new Locale("ar"), App.getAppContext());
                                LocaleHelper.updateConfiguration(App.getAppContext(), activity.getResources().getConfiguration());
                                AppSettings.setLanguage(App.getAppContext(), "ar");
                                markLanguageSet();
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LocaleHelper.recreateActivity(activity);
                                    }
                                }, 150);
                                LanguageDialog.this.dismiss();
                            }
                        }).playOn(rootView);
            }
        });

        // Same flow as the English row, selecting and saving zh.
        chineseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                persianLabel.setTextColor(Color.parseColor("#000000"));
                arabicLabel.setTextColor(Color.parseColor("#000000"));
                englishLabel.setTextColor(Color.parseColor("#000000"));
                chineseLabel.setTextColor(Color.parseColor("#ffffff"));

                englishLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                chineseLayout.setBackgroundColor(Color.parseColor("#26A69A"));
                arabicLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                persianLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                // Same early dismiss as the English row.
                if (AppSettings.getLanguage(LanguageDialog.this.getActivity()).equals("zh")) {
                    LanguageDialog.this.dismiss();
                    return;
                }
                YoYo.with(Techniques.SlideOutDown)
                        .duration(250)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                LocaleHelper.setLocale(new Locale("zh"), App.getAppContext());
                                LocaleHelper.updateConfiguration(App.getAppContext(), activity.getResources().getConfiguration());
                                AppSettings.setLanguage(App.getAppContext(), "zh");
                                markLanguageSet();
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LocaleHelper.recreateActivity(activity);
                                    }
                                }, 150);
                                LanguageDialog.this.dismiss();
                            }
                        }).playOn(rootView);
            }
        });
        // Tapping outside the rows closes the dialog without touching the locale or the settings.
        parentLayout.setOnClickListener(view1 -> animateDismiss(view1));
    }

    /**
     * Plays the same 250 ms slide-out on rootView, and LanguageDismissListener dismisses the
     * dialog when it ends.
     */
    private void animateDismiss(View view) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(250)
                .withListener(new LanguageDismissListener(this)).playOn(rootView);
    }

    /**
     * Called by showLanguageDialog before showing; the activity given here is the one recreated
     * after a switch.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Bounce-in entrance. Any exception from the animation library is printed, and the dialog
     * stays up without the effect.
     */
    private void animateEntrance() {
        try {
            YoYo.with(Techniques.BounceInUp)
                    .playOn(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layouts and labels are bound here, before setupListeners runs, so the click handlers
        // find the labels already set.
        rootView = inflater.inflate(R.layout.language_dialog, container);
        englishLayout = rootView.findViewById(R.id.english);
        persianLayout = rootView.findViewById(R.id.persian);
        arabicLayout = rootView.findViewById(R.id.arabic);
        chineseLayout = rootView.findViewById(R.id.chini);

        persianLabel = rootView.findViewById(R.id.tv_persian);
        englishLabel = rootView.findViewById(R.id.tv_english);
        arabicLabel = rootView.findViewById(R.id.tv_arbic);
        chineseLabel = rootView.findViewById(R.id.tv_chini);

        // Listeners are wired only while the fragment is attached. An exception during wiring is
        // printed, and the dialog stays shown with whatever was wired before the failure.
        if (isAdded()) {
            try {
                setupListeners(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posting runs the entrance animation on a later pass of the UI thread's queue, after this
        // method has returned the view.
        rootView.post(() -> animateEntrance());

        return rootView;
    }


    /**
     * Dismisses the given dialog when the slide-out animation ends; it is used for the outer-area
     * tap.
     */
    class LanguageDismissListener extends AnimatorListenerAdapter {

        final LanguageDialog dialog;

        LanguageDismissListener(final LanguageDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onAnimationEnd(final Animator animator) {
            dialog.dismiss();
        }

    }
}
