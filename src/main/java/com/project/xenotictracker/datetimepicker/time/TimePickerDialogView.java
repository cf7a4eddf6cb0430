/*
 * Keeps the starting time and the listeners given through newInstance and setOnDismissListener.
 * onCreateDialog builds a RadialPickerLayout seeded with them and wraps it in an AlertDialog. OK
 * reads the hour (0–23) and the minute from the pickers at click time and passes them, with the
 * layout, to OnTimeSetListener. Cancel has no handler, so it only closes the dialog. Either way,
 * onDismiss then forwards to the optional dismiss listener.
 */
package com.project.xenotictracker.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** Time picker dialog: hour and minute selectors; OK hands them to OnTimeSetListener. */
public class TimePickerDialogView extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * These are starting values only; they are not updated while the user scrolls.
     */
    private int hourOfDay, minute;
    private boolean is24Hour;

    public static TimePickerDialogView newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24Hour) {
        TimePickerDialogView view = new TimePickerDialogView();
        view.listener = listener;
        view.hourOfDay = hourOfDay;
        view.minute = minute;
        view.is24Hour = is24Hour;
        return view;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) { this.dismissListener = dismissListener; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RadialPickerLayout clock = new RadialPickerLayout(getActivity(), hourOfDay, minute, is24Hour);
        // The hour reaches the listener in 24-hour form even when the labels show AM/PM.
        return new AlertDialog.Builder(getActivity()).setView(clock)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        listener.onTimeSet(clock, clock.hours.getValue(), clock.minutes.getValue()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss listener is optional and runs after the fragment's own dismiss handling.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
