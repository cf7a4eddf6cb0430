/*
 * Dialog fragment for choosing between two map providers with a pair of radio buttons and a send
 * button; the pick is stored as the google-map-enabled setting. The caller runs
 * chooseDefaultProvider before showing, and onCreateView then inflates the layout and calls
 * bindViews. bindViews restores the saved choice and wires the buttons. Pressing send slides the
 * dialog out and writes the setting when the animation ends, while tapping the outer layout slides
 * it out and dismisses it without saving.
 */
package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.project.xenotictracker.App;
import com.rey.material.widget.Button;
import com.rey.material.widget.RadioButton;

import com.project.xenotictracker.R;
import util.AppSettings;

public class MapDialog extends BaseDialogFragment {

    private View rootView;
    private RadioButton googleRadio;
    private RadioButton neshanRadio;
    private Button sendButton;
    /**
     * Starts as google and is reset from settings by chooseDefaultProvider. The send handler only
     * checks it for null; the value it saves comes from the radio buttons.
     */
    private String selectedProvider = "google";
    private RelativeLayout parentLayout;

    /**
     * Listener for the neshan radio: when neshan becomes checked, google is unchecked. It mirrors
     * the google listener, so at most one button stays checked.
     */
    private void uncheckGoogle(final CompoundButton compoundButton, final boolean isChecked) {
        if (isChecked) {
            googleRadio.setChecked(false);
        }
    }

    private void animateDismiss(View view) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(250)
                .withListener(new MapDismissListener(this)).playOn(rootView);
    }

    private void animateEntrance() {
        try {
            YoYo.with(Techniques.BounceInUp)
                    .playOn(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        googleRadio = view.findViewById(R.id.google);
        neshanRadio = view.findViewById(R.id.neshan);
        sendButton = view.findViewById(R.id.send);
        parentLayout = view.findViewById(R.id.parent);
        // The saved choice is checked before the listeners are attached, so this first setChecked
        // does not trigger the unchecking logic.
        if (AppSettings.isGoogleMapEnabled(App.getAppContext())) {
            googleRadio.setChecked(true);
        } else {
            neshanRadio.setChecked(true);
        }
        googleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                if (isChecked) {
                    neshanRadio.setChecked(false);
                }
            }
        });
        neshanRadio.setOnCheckedChangeListener(
                (button, isChecked) -> uncheckGoogle(button, isChecked));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MapDialog.this.selectedProvider != null) {
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(250)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The setting comes from neshanRadio alone. Checked saves
                                    // false; anything else saves true, including the case where
                                    // neither button is checked.
                                    if (neshanRadio.isChecked()) {
                                        AppSettings.setGoogleMapEnabled(App.getAppContext(), false);
                                    } else {
                                        AppSettings.setGoogleMapEnabled(App.getAppContext(), true);
                                    }
                                    dismiss();
                                }
                            }).playOn(rootView);

                }
            }
        });
        parentLayout.setOnClickListener(view1 -> animateDismiss(view1));
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        rootView = layoutInflater.inflate(R.layout.map_dialog, viewGroup);
        // bindViews runs only while the fragment is attached; an exception there is printed and
        // the dialog still shows.
        if (isAdded()) {
            try {
                bindViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rootView.post(() -> animateEntrance());
        return rootView;
    }

    /**
     * Copies the saved setting into selectedProvider; showMapDialog calls this before showing.
     */
    public void chooseDefaultProvider() {
        if (AppSettings.isGoogleMapEnabled(App.getAppContext())) {
            selectedProvider = "google";
        } else {
            selectedProvider = "neshan";
        }
    }

    class MapDismissListener extends AnimatorListenerAdapter {

        final MapDialog dialog;

        MapDismissListener(final MapDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onAnimationEnd(final Animator animator) {
            dialog.dismiss();
        }

    }
}
