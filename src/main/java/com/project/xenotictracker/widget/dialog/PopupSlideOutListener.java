package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Dismisses the popup once the slide-out ends. Exceptions from dismiss() propagate.
 */
class PopupSlideOutListener extends AnimatorListenerAdapter {
    final PopupMessageDialog dialog;

    PopupSlideOutListener(PopupMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        dialog.dismiss();
    }
}
