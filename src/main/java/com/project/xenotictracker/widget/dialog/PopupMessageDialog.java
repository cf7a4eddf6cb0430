/*
 * Shows a popup with a title, an optional description, up to two labelled buttons, an icon or a
 * loading spinner, and an optional close button. configure stores the content, and bindViews
 * applies it when onCreateView builds the layout, so configure has to be called first. The
 * entrance is posted to play once the view is attached. Each button starts a 250 ms slide-out
 * whose animator listener dismisses the fragment when the animation ends. The DialogActionListener
 * hears the click at once and onClosed later, from onDismiss, while a PopupStateListener hears
 * pauses and system back presses.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.ObjectAnimator;
import com.rey.material.widget.ProgressView;

import com.project.xenotictracker.R;

import org.greenrobot.eventbus.ThreadMode;

import r8.BackPressEvent;
import util.AppSettings;
import util.ViewAnimationUtils;
import org.greenrobot.eventbus.Subscribe;

public class PopupMessageDialog extends BaseDialogFragment {
    /**
     * title, description and both labels each hold either a String, shown as is, or an Integer
     * string resource id that is resolved with getString; any other type throws ClassCastException
     * in bindViews.
     */
    private Object description;
    private Object title;
    private Object leftLabel;
    private Object rightLabel;
    private boolean closable;
    private boolean loading;
    private View rootView;
    private View balloon;
    /**
     * Only checked against null: any non-null tag hides the buttons container.
     */
    private String tag;
    private DialogActionListener listener;
    private PopupStateListener stateListener;
    private ObjectAnimator dismissAnimator;
    private String iconText;

    /**
     * Slides out over 250 ms and dismisses when the animation ends. The action listener hears only
     * the dismissal, as with a back press.
     */
    private void dismissWithSlide() {
        YoYo.with(Techniques.SlideOutDown)
                .duration(250)
                .withListener(new PopupSlideOutDismissListener(this))
                .playOn(rootView);
    }

    private void onRightButtonClick(View view) {
        try {
            YoYo.with(Techniques.SlideOutDown)
                    .duration(250)
                    .withListener(new PopupSlideOutDismissListener(this))
                    .playOn(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onRejected fires as soon as the slide-out starts, so it arrives about 250 ms before
        // onClosed.
        if (listener != null)
            listener.onRejected();
    }

    /**
     * Like the right button but reports onConfirmed, and its end listener logs any exception
     * thrown by dismiss().
     */
    private void onLeftButtonClick(View view) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(250)
                .withListener(new PopupSlideOutSafeListener(this))
                .playOn(rootView);
        if (listener != null)
            listener.onConfirmed();
    }

    private void onCloseClick(View view, View clickedView) {
        // dismissWithSlide is passed to ViewAnimationUtils.animateClick as the callback for the
        // close button's click animation.
        ViewAnimationUtils.animateClick(view, this::dismissWithSlide);
    }

    /**
     * Plays the entrance and tells the action listener that the popup is shown.
     */
    private void playBounceIn() {
        try {

            YoYo.with(Techniques.BounceInUp)
                    .playOn(rootView);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null)
            listener.onShown();
    }

    private void bindViews(View view) {
        balloon = view.findViewById(R.id.popup_balloon);

        // Casting the Object to int unboxes an Integer, so passing R.string.some_title shows that
        // resource's text.
        if (title != null) {
            String titleText = title instanceof String
                    ? (String) title
                    : this.getString((int) title);

            ((TextView) view.findViewById(R.id.popup_title)).setText(titleText);
        }

        if (description != null) {
            String descriptionText = description instanceof String
                    ? (String) description
                    : this.getString((int) description);

            TextView descriptionTextView = view.findViewById(R.id.popup_description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(descriptionText);
        }

        TextView rightButton = view.findViewById(R.id.popup_rightButton);
        // A null label hides the button, and it gets no click listener.
        if (rightLabel != null) {
            String rightLabelText = rightLabel instanceof String
                    ? (String) rightLabel
                    : this.getString((int) rightLabel);

            rightButton.setText(rightLabelText);
            rightButton.setOnClickListener(this::onRightButtonClick);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        TextView leftButton = view.findViewById(R.id.popup_leftButton);
        // For the languages fa and ar, the two buttons take each other's background selector.
        if (AppSettings.getLanguage(getActivity()).equals("fa") || AppSettings.getLanguage(getActivity()).equals("ar")) {
            leftButton.setBackground(getActivity().getResources().getDrawable(R.drawable.popup_right_btn_selector));
            rightButton.setBackground(getActivity().getResources().getDrawable(R.drawable.popup_left_btn_selector));
        }
        if (leftLabel != null) {
            String leftLabelText = leftLabel instanceof String
                    ? (String) leftLabel
                    : this.getString((int) leftLabel);

            leftButton.setText(leftLabelText);
            leftButton.setOnClickListener(this::onLeftButtonClick);
        } else
            leftButton.setVisibility(View.GONE);


        // Null or empty iconText falls back to the R.string.icon_warning text.
        if (!TextUtils.isEmpty(iconText))
            ((TextView) view.findViewById(R.id.popup_icon)).setText(iconText);
        else
            ((TextView) view.findViewById(R.id.popup_icon)).setText(getString(R.string.icon_warning));

        View closeButton = view.findViewById(R.id.popup_closeButton);
        if (closable)
            closeButton.setOnClickListener((event) -> onCloseClick(closeButton, event));
        else
            closeButton.setVisibility(View.GONE);

        // Loading mode swaps the icon for a spinning ProgressView and hides the title and buttons.
        // The popup then closes only through the close button, a back press, or a dismiss from
        // code.
        if (loading) {
            view.findViewById(R.id.popup_icon).setVisibility(View.GONE);
            ProgressView progressBar = view.findViewById(R.id.popup_loadingProgress);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.start();
            view.findViewById(R.id.popup_buttonsContainer).setVisibility(View.GONE);
            view.findViewById(R.id.popup_title).setVisibility(View.GONE);
            view.findViewById(R.id.popup_icon).setVisibility(View.GONE);
        }

        // Applied last, so it hides the buttons even when labels were configured.
        if (tag != null)
            view.findViewById(R.id.popup_buttonsContainer).setVisibility(View.GONE);
    }

    public void setStateListener(PopupStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setIconText(String iconText) {
        this.iconText = iconText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This Dialog reports the back press as true to the state listener before running the
        // default back handling. That default handling ends in onDismiss when the dialog closes.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (stateListener != null)
                    stateListener.onBackRequested(true);

                super.onBackPressed();
            }
        };
        return dialog;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress(BackPressEvent event) {
        throw null;
    }

    /**
     * Every dismissal reports onClosed, whether it came from a button, the close button or a
     * back press.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(dismissAnimator != null)
            dismissAnimator.cancel();

        super.onDismiss(dialog);

        if (listener != null)
            listener.onClosed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_popup_message, container);

        // Binding needs the host activity for strings and settings. Any exception is printed, and
        // the partly bound view is still returned.
        if (this.isAdded())
            try {
                bindViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Posting defers the entrance, and its onShown report, until the view is attached and laid
        // out.
        rootView.post(this::playBounceIn);

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return false;
            }
        });

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();

        // RemoteControlDialog uses this hook to dismiss its wait dialog.
        if (stateListener != null)
            stateListener.onPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Nothing here touches views: the values are read only when onCreateView calls bindViews.
     */
    public void configure(String tag, Object title, Object description, Object leftLabel, Object rightLabel, boolean closable, boolean loading, DialogActionListener listener) {
        this.tag = tag;
        this.title = title;
        this.description = description;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.closable = closable;
        this.loading = loading;
        this.listener = listener;
    }

    /**
     * In this code onBackRequested is only ever called with true.
     */
    public interface PopupStateListener {
        void onPaused();

        void onBackRequested(boolean requested);
    }
}
