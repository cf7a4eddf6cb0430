/*
 * Static helpers used by screens after network calls. handleError turns a failed reply's text into
 * a toast through ErrorMessages. The digit helpers map between Latin and Persian or Arabic-Indic
 * digits by a code-point offset. showErrorDialog and dismissDialog manage a single shared Play
 * services dialog held in a static field.
 */
package network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.project.xenotictracker.widget.ToastUtils;
import com.project.xenotictracker.widget.dialog.DialogActionListener;
import com.project.xenotictracker.widget.dialog.DialogUtils;

import java.io.IOException;

import api.ErrorMessages;
import com.project.xenotictracker.R;
import retrofit2.Response;
import util.AppSettings;

/** Shows server errors and converts digits between Latin and Persian/Arabic forms. */
public class ResponseErrorHandler {

    /**
     * Holds only the most recently shown dialog. dismissDialog closes it and clears the field.
     */
    private static DialogFragment playServicesDialog;

    /** Toasts the message for the server's error code in a failed or empty reply. */
    public static void handleError(Response<?> response, Activity activity) {
        // A finishing activity or a missing reply shows nothing at all.
        if (activity == null || activity.isFinishing() || response == null) return;
        String text = null;
        try {
            // The error body is read first; only when there is none does the success body's
            // toString stand in. If reading fails, text stays null and describeError is still
            // called with null.
            if (response.errorBody() != null) text = response.errorBody().string();
            else if (response.body() != null) text = response.body().toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ToastUtils.showToast(activity, ErrorMessages.describeError(text, activity));
    }

    /** Accounts use phone number and SMS code in release mode, e-mail in test mode. */
    public static boolean isPhoneMode(Context context) {
        // Same flag as AppSettings.isReleaseMode, so it reads true until test mode is stored.
        return AppSettings.isReleaseMode(context);
    }

    public static String toPersianDigits(String text) {
        // Only '0' to '9' move; everything else, including digits already in Persian, is kept.
        return shiftDigits(text, '0', '9', '\u06F0');
    }

    /** Persian and Arabic-Indic digits become Latin ones. */
    public static String toLatinDigits(String text) {
        // Two passes: Persian digits first, then Arabic-Indic. Latin digits and other characters
        // pass through, so a second call changes nothing.
        return shiftDigits(shiftDigits(text, '\u06F0', '\u06F9', '0'), '\u0660', '\u0669', '0');
    }

    private static String shiftDigits(String text, char from, char to, char zero) {
        // Null in gives null out, so callers can pass an unread field directly.
        if (text == null) return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (chars[i] >= from && chars[i] <= to) chars[i] = (char) (zero + chars[i] - from);
        return new String(chars);
    }

    /** Asks the user to install or update Google Play services; OK opens its store page (as ReplayNeshanActivity does). */
    public static void showErrorDialog(final Activity activity) {
        // The cast to FragmentActivity reaches the support fragment manager, so callers must pass
        // one.
        playServicesDialog = DialogUtils.showSimpleDialog(((FragmentActivity) activity).getSupportFragmentManager(),
                R.string.update_play_services_title, R.string.update_play_services_desc, R.string.ok, R.string.cancel,
                false, false, new DialogActionListener() {
                    public void onShown() {
                    }

                    public void onClosed() {
                    }

                    public void onRejected() {
                    }

                    public void onConfirmed() {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                        } catch (ActivityNotFoundException e) {
                            // When no app handles market links, a long toast explains instead of
                            // crashing.
                            ToastUtils.showToast(activity, R.string.no_market_installed, Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    public static void dismissDialog(Activity activity) {
        // The field is cleared even when the dialog was already detached, so a stale reference is
        // not kept.
        if (playServicesDialog != null && playServicesDialog.isAdded()) playServicesDialog.dismiss();
        playServicesDialog = null;
    }
}
