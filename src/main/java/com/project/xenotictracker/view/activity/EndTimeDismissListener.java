/*
 * Runs when an end time picker closes. If start and end fall on the same day and the end time is
 * not later than the start time (for example 10:00 to 09:30), it shows a toast, resets the end
 * label and reopens the end date picker; otherwise it does nothing.
 */
package com.project.xenotictracker.view.activity;

import android.content.DialogInterface;

import com.project.xenotictracker.widget.ToastUtils;

import com.project.xenotictracker.R;

class EndTimeDismissListener implements DialogInterface.OnDismissListener {

    final ReplayNeshanActivity activity;

    EndTimeDismissListener(ReplayNeshanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.startDateMillis == activity.endDateMillis && activity.endTimeOfDay <= activity.startTimeOfDay) {
            ToastUtils.showToast(activity, activity.getString(R.string.end_tim_must));
            activity.pickerCancelled = false;
            activity.endDateView.setText(activity.getString(R.string.end_date));
            activity.showEndDatePicker();
        }
    }
}
