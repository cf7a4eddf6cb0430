/*
 * Chains two 80 ms scale animations, down to 90% and back. The action runs from the second
 * animation's end callback, about 160 ms after the call.
 */
package util;

import android.view.View;

/** Click feedback for buttons (not android.view.ViewAnimationUtils). */
public class ViewAnimationUtils {

    /** Shrinks the view briefly and springs it back, then runs the action on the main thread. */
    public static void animateClick(final View view, final Runnable action) {
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction(
                () -> view.animate().scaleX(1f).scaleY(1f).setDuration(80).withEndAction(action));
    }
}
