package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Same as PopupSlideOutDismissListener, but exceptions from dismiss() are logged instead of propagating.
 */
class PopupSlideOutSafeListener extends AnimatorListenerAdapter {
    final PopupMessageDialog dialog;

    PopupSlideOutSafeListener(PopupMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
