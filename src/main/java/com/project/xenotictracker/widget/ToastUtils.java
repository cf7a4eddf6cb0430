/*
 * Wraps Android Toast so that every entry point shows nothing when the context is null.
 * showTimedMessage stretches one long toast past its usual length by showing the same Toast again
 * from a CountDownTimer, then cancelling it.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

/** Toasts; a null context (a callback after its screen closed) shows nothing. */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        if (context != null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int stringRes, int duration) {
        if (context != null) Toast.makeText(context, stringRes, duration).show();
    }

    public static void showMessageRes(Context context, int stringRes) {
        showToast(context, stringRes, Toast.LENGTH_SHORT);
    }

    /** Keeps the text on screen for about that long by showing it again until the time is up. */
    public static void showTimedMessage(Context context, String text, int millis) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // The timer ticks about every 3.5 s and re-shows the toast each time. onFinish cancels it,
        // so the text goes when millis run out rather than when the last long toast would end.
        new CountDownTimer(millis, 3500) {
            @Override
            public void onTick(long left) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }
}
