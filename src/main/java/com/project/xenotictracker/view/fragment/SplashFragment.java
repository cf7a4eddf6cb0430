/*
 * Landing screen whose buttons switch the host activity's pager to a tab, plus a chain of
 * first-run guide dialogs over those buttons. On the first view creation it shows the first guide
 * step not yet marked shown. Tapping a step marks it shown and, while prefs.guideCompleted is
 * false, opens the next step in the order login, activation, register, language. When
 * guideCompleted is true, tapping any step marks all four shown and ends the chain. A GuideEvent
 * from EventBus clears all four flags; the fragment registers in onCreateView and unregisters in
 * onDestroy.
 */
package com.project.xenotictracker.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.SplashActivity;

import common.GuideDialog;
import com.project.xenotictracker.R;

import prefs.PrefsHelper;

import util.AppSettings;
import util.NetworkUtils;
import util.ViewAnimationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.GuideEvent;

public class SplashFragment extends Fragment {
    /**
     * Looked up in onCreateView; the guide dialogs anchor to them and the click listeners animate
     * them.
     */
    private TextView registerButton, languageButton, loginButton, codeButton;
    private PrefsHelper prefs;
    /**
     * Captured in onCreateView so navigateToTab can reach the host's pager.
     */
    private Context hostContext;

    public SplashFragment() {

    }

    private void showActivationGuide() {
        GuideDialog.show(getActivity(),
                codeButton,
                getActivity().getResources().getString(R.string.guide_activation_button_title),
                getActivity().getResources().getString(R.string.guide_activation_button_description),
                new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        // guideCompleted is read when the step is tapped, not when it is shown, so
                        // a change in between decides whether the chain continues.
                        if (!prefs.guideCompleted) {
                            // The flag is stored before the next step opens, so if the chain is
                            // broken off later this step still counts as seen.
                            AppSettings.setActivationGuideShown(getActivity(), true);
                            showRegisterGuide();
                        } else {
                            AppSettings.setLoginGuideShown(getActivity(), true);
                            AppSettings.setLanguageGuideShown(getActivity(), true);
                            AppSettings.setRegisterGuideShown(getActivity(), true);
                            AppSettings.setActivationGuideShown(getActivity(), true);
                        }
                    }
                },
                new GuideDialog.GuideDismissListener() {
                });
    }

    private void showLanguageGuide() {
        GuideDialog.show(getActivity(),
                languageButton,
                getActivity().getResources().getString(R.string.guide_language_button_title),
                getActivity().getResources().getString(R.string.choose_language_app),
                new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!prefs.guideCompleted) {
                            // Last step of the chain, so with guideCompleted false only its own
                            // flag is set and nothing else opens.
                            AppSettings.setLanguageGuideShown(getActivity(), true);
                        } else {
                            AppSettings.setLoginGuideShown(getActivity(), true);
                            AppSettings.setLanguageGuideShown(getActivity(), true);
                            AppSettings.setRegisterGuideShown(getActivity(), true);
                            AppSettings.setActivationGuideShown(getActivity(), true);
                        }
                    }
                },
                new GuideDialog.GuideDismissListener() {
                });
    }

    private void showLoginGuide() {
        GuideDialog.show(getActivity(),
                loginButton,
                getActivity().getResources().getString(R.string.guide_login_button_title),
                getActivity().getResources().getString(R.string.guide_login_button_description),
                new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!prefs.guideCompleted) {
                            AppSettings.setLoginGuideShown(getActivity(), true);
                            // Login leads to activation; activation then leads to register, and
                            // register to language.
                            showActivationGuide();
                        } else {
                            AppSettings.setLoginGuideShown(getActivity(), true);
                            AppSettings.setLanguageGuideShown(getActivity(), true);
                            AppSettings.setRegisterGuideShown(getActivity(), true);
                            AppSettings.setActivationGuideShown(getActivity(), true);
                        }
                    }
                },
                new GuideDialog.GuideDismissListener() {
                });
    }

    private void showRegisterGuide() {
        GuideDialog.show(getActivity(),
                registerButton,
                getActivity().getResources().getString(R.string.guide_sign_button_title),
                getActivity().getResources().getString(R.string.guide_sign_button_description),
                new GuideDialog.GuideClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!prefs.guideCompleted) {
                            AppSettings.setRegisterGuideShown(getActivity(), true);
                            showLanguageGuide();
                        } else {
                            AppSettings.setLoginGuideShown(getActivity(), true);
                            AppSettings.setLanguageGuideShown(getActivity(), true);
                            AppSettings.setRegisterGuideShown(getActivity(), true);
                            AppSettings.setActivationGuideShown(getActivity(), true);
                        }
                    }
                },
                new GuideDialog.GuideDismissListener() {
                });

    }

    /**
     * position goes to the host's pager unchanged. A LoginActivity host uses its viewPager and any
     * other host is cast to SplashActivity. A host of another type throws ClassCastException,
     * which is caught and only logged, so the click does nothing.
     */
    private void navigateToTab(int position) {
        try {
            if (hostContext instanceof LoginActivity) {
                ((LoginActivity) hostContext).viewPager.setCurrentItem(position, true);
            } else {
                ((SplashActivity) hostContext).getViewPager().setCurrentItem(position, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe
    public void onGuideEvent(GuideEvent event) {
        // Marks every step unseen. onCreateView only offers the guide while isIntroShown is false,
        // and this handler leaves that flag as it is.
        AppSettings.setLoginGuideShown(getActivity(), false);
        AppSettings.setActivationGuideShown(getActivity(), false);
        AppSettings.setLanguageGuideShown(getActivity(), false);
        AppSettings.setRegisterGuideShown(getActivity(), false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_fragment, container, false);

        registerButton = view.findViewById(R.id.register);
        languageButton = view.findViewById(R.id.gotoLang);
        loginButton = view.findViewById(R.id.login);
        codeButton = view.findViewById(R.id.gotoCod);
        // guideCompleted is read from this helper in every guide click handler.
        prefs = new PrefsHelper(getActivity());
        hostContext = getActivity();
        // The guard matters because onCreateView can run several times for one instance, while
        // EventBus throws if the same subscriber registers twice. The matching unregister is in
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimationUtils.animateClick(loginButton, new Runnable() {
                    @Override
                    public void run() {
                        // The tab numbers are handed to the host pager as they are: login goes to
                        // 2, language to 5, register to 1 and code to 4.
                        navigateToTab(2);
                    }
                });
            }
        });

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimationUtils.animateClick(languageButton, new Runnable() {
                    @Override
                    public void run() {
                        navigateToTab(5);
                    }
                });
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimationUtils.animateClick(registerButton, new Runnable() {
                    @Override
                    public void run() {
                        navigateToTab(1);
                        // Runs only in the register path, after the pager switch.
                        bus.RxBus.getInstance().publishGuide(4);
                    }
                });
            }
        });

        // Checked once per view creation, so if the network comes back later the two buttons stay
        // hidden until the view is rebuilt.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            codeButton.setVisibility(View.GONE);
            languageButton.setVisibility(View.GONE);
        }
        AppSettings.setAuthPage(getActivity(), "FirstPage");
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAnimationUtils.animateClick(codeButton, new Runnable() {
                    @Override
                    public void run() {
                        navigateToTab(4);
                    }
                });
            }
        });

        if (!AppSettings.isIntroShown(getActivity())) {
            // The flag is set before a guide is shown, so a rebuilt view does not start the guide
            // again even if this one is broken off.
            AppSettings.setIntroShown(getActivity(), true);

            // Show only the first guide step that has not been seen yet
            if (!AppSettings.isLoginGuideShown(getActivity())) {
                showLoginGuide();
            } else if (!AppSettings.isRegisterGuideShown(getActivity())) {
                showRegisterGuide();
            } else if (!AppSettings.isActivationGuideShown(getActivity())) {
                // Example: with login and register already marked shown and activation not, the
                // guide starts at activation. Tapping it with guideCompleted false then opens
                // register again and then language, because the chain order differs from this
                // check order.
                showActivationGuide();
            } else if (!AppSettings.isLanguageGuideShown(getActivity())) {
                showLanguageGuide();
            }
        }
        // Set when onCreateView finishes, after any guide dialog has been started.
        AppSettings.setCurrentScreen(getActivity(), "finish");
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the guarded register in onCreateView. It is done in onDestroy, not
        // onDestroyView, so the subscription outlives view rebuilds.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
