/*
 * Static factories that build each dialog fragment, hand it its arguments through setters or
 * constructors, and show it through one shared helper. Every factory creates a new fragment and
 * passes it to showFragment with the caller's FragmentManager. Each factory returns the fragment
 * even when it could not be shown, so callers can keep it and dismiss it later. The popup-message
 * factories all funnel into showConfigDialog, which also records the dialog in the shared static
 * lastDialog; no factory keeps any other state between calls.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.project.xenotictracker.model.DeviceInformation;

public abstract class DialogUtils {

    /**
     * Most recent PopupMessageDialog built by showConfigDialog, and so by showSimpleDialog,
     * showTitledDialog and showLoadingDialog too. It is assigned before showing, so it changes
     * even when the FragmentManager is null or show fails. The other dialog types never touch it.
     */
    public static PopupMessageDialog lastDialog;

    /**
     * Both numbers and the context are handed to the dialog before it is shown, so they are
     * already set when the fragment is added.
     */
    public static DialogFragment showActiveCodeDialog(final FragmentManager fragmentManager,
                                                final Context context, final String oldPhone, final String newPhone) {
        ActiveCodeDialog dialog = new ActiveCodeDialog();
        dialog.setPhones(oldPhone, newPhone, context);
        showFragment(dialog, fragmentManager);
        return dialog;
    }

    public static DialogFragment showMessageDialog(final FragmentManager fragmentManager, String msg, Context context) {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(msg, context);
        showFragment(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Shared show step for every factory. A null FragmentManager silently skips showing. Any
     * exception thrown by show is printed and swallowed, so callers never see a failure and still
     * get the unshown fragment back.
     */
    private static void showFragment(final DialogFragment dialog, FragmentManager fragmentManager) {
        // Appending the current millisecond count gives each show its own tag, for example
        // showDialog12345, so a second dialog does not reuse an earlier one's tag.
        final String tag = "showDialog" + System.currentTimeMillis();
        if (fragmentManager != null) {
            try {
                dialog.show(fragmentManager, tag);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static DialogFragment showBuyAccountDialog(final FragmentManager fragmentManager,
                                                      final Context context,
                                                      final int planId,
                                                      final Integer refCodeId,
                                                      final int type,
                                                      final String label,
                                                      final String plan_name,
                                                      final String details,
                                                      final int amount,
                                                      final Integer extraId,
                                                      final String extraText) {
        // All plan values go in through the constructor rather than through setters.
        final BuyAccountDialog buyAccountDialog = new BuyAccountDialog(planId, refCodeId, type, label, plan_name, details, amount, extraId, extraText);
        showFragment(buyAccountDialog, fragmentManager);
        return buyAccountDialog;
    }

    /**
     * Same as showTitledDialog with no icon. The empty icon text fails the isEmpty check in
     * showConfigDialog, so setIconText is never called.
     */
    public static DialogFragment showSimpleDialog(final FragmentManager fragmentManager, final Object title,
                                                  final Object message
            , final Object buttonTitleLeft, final Object buttonTitleRight,
                                                  final boolean closable, final boolean loading,
                                                  final DialogActionListener listener) {
        return showConfigDialog(fragmentManager, null, title, message, "",
                buttonTitleLeft, buttonTitleRight, closable, loading, listener);
    }

    public static DialogFragment showTitledDialog(final FragmentManager fragmentManager, final Object title, final Object message, final String iconText, final Object buttonTitleLeft, final Object buttonTitleRight, final boolean closable, final boolean loading, final DialogActionListener dialogActionListener) {
        return showConfigDialog(fragmentManager, null, title, message, iconText,
                buttonTitleLeft, buttonTitleRight, closable, loading, dialogActionListener);
    }

    /**
     * Builds a PopupMessageDialog, configures it with the tag, texts, button titles, flags and
     * listener, and then shows it. Title, message and button titles are typed Object, so the forms
     * they accept are decided inside configure.
     */
    public static DialogFragment showConfigDialog(final FragmentManager fragmentManager,
                                                  final String tag,
                                                  final Object title,
                                                  final Object message,
                                                  final String iconText,
                                                  final Object titleLeft,
                                                  final Object titleRight,
                                                  final boolean closable,
                                                  final boolean loading,
                                                  final DialogActionListener listener) {
        final PopupMessageDialog popupMessageDialog = new PopupMessageDialog();
        lastDialog = popupMessageDialog;
        // The icon is set only for text that is non-null and non-empty. Both a null and the empty
        // string from showSimpleDialog leave setIconText uncalled.
        if (!TextUtils.isEmpty(iconText)) {
            popupMessageDialog.setIconText(iconText);
        }
        popupMessageDialog.configure(tag, title, message, titleLeft, titleRight, closable, loading, listener);
        showFragment(popupMessageDialog, fragmentManager);
        return popupMessageDialog;
    }

    /**
     * The context must be an Activity; any other Context makes this cast throw ClassCastException
     * before anything is shown.
     */
    public static DialogFragment showLanguageDialog(final FragmentManager fragmentManager, final Context context) {
        final LanguageDialog languageDialog = new LanguageDialog();
        languageDialog.setActivity((Activity) context);
        showFragment(languageDialog, fragmentManager);
        return languageDialog;
    }

    public static DialogFragment showLoadingDialog(final FragmentManager fragmentManager, final Object message) {
        // Shows the message under a spinner, with no title, buttons, close button or listener.
        return showSimpleDialog(fragmentManager, null, message, null, null, false, true, null);
    }

    public static DialogFragment showMapDialog(final FragmentManager fragmentManager) {
        final MapDialog mapDialog = new MapDialog();
        // Copies the saved map-provider choice into the dialog before it is shown.
        mapDialog.chooseDefaultProvider();
        showFragment(mapDialog, fragmentManager);
        return mapDialog;
    }

    public static DialogFragment showDeviceDialog(final FragmentManager fragmentManager, final
                                                  Context context, final DeviceInformation deviceInformation) {
        final RemoteControlDialog remoteControlDialog = new RemoteControlDialog(deviceInformation);
        showFragment(remoteControlDialog, fragmentManager);
        return remoteControlDialog;
    }

    /**
     * Callback, alarm type, mode and name are set on the dialog before show.
     */
    public static DialogFragment showSafeZoneDialog(final FragmentManager fragmentManager, final SafeZoneOptionsCallback callback, final Integer alarmType, final String mode, final String name) {
        final SafeZoneDialog safeZoneDialog = new SafeZoneDialog();
        safeZoneDialog.setOptions(callback, alarmType, mode, name);
        showFragment(safeZoneDialog, fragmentManager);
        return safeZoneDialog;
    }

    public static DialogFragment showUpdateDialog(final FragmentManager fragmentManager, final String version, final ResultCallback resultCallback, final Boolean force) {
        UpdateDialog updateDialog = new UpdateDialog(force);
        updateDialog.setMessage(version, resultCallback);
        // force must be non-null, because unboxing a null Boolean here throws
        // NullPointerException. A forced update cannot be cancelled by the back key or an outside
        // tap, so the user has to act through the dialog itself.
        if (force) {
            updateDialog.setCancelable(false);
        }
        showFragment(updateDialog, fragmentManager);
        return updateDialog;
    }

}
