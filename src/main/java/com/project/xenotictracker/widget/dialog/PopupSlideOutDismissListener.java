/*
 * Animator listener that dismisses the given popup when its slide-out ends; exceptions from
 * dismiss propagate.
 */
package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PopupSlideOutDismissListener extends AnimatorListenerAdapter {
    final PopupMessageDialog dialog;

    PopupSlideOutDismissListener(PopupMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        dialog.dismiss();
    }
}
