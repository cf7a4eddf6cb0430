package com.project.xenotictracker.view.activity;

import android.content.DialogInterface;

import com.project.xenotictracker.widget.ToastUtils;

import com.project.xenotictracker.R;

/**
 * Same rule as EndTimeDismissListener, used after the system time dialog. A same-day end time not
 * after the start time reopens the end picker.
 */
class EndTimeCheckListener implements DialogInterface.OnDismissListener {

    final ReplayNeshanActivity activity;

    EndTimeCheckListener(ReplayNeshanActivity activity) {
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
