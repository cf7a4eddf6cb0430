/*
 * Receives the platform picker's start time and stores it unpadded as "H:m:00" (9:05 gives
 * "9:5:00"). It appends that to the start label and sets startTimeOfDay in milliseconds since
 * midnight, which is 32,700,000 for 9:05.
 */
package com.project.xenotictracker.view.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final ReplayNeshanActivity activity;

    StartTimeSetListener(ReplayNeshanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        activity.startTimeValue = String.valueOf(hourOfDay) + ":"
                + String.valueOf(minute) + ":" + "00";
        activity.startDateText = activity.startDateText + "-" + activity.startTimeValue;
        activity.startDateView.setText(activity.startDateText);
        activity.startTimeOfDay = (hourOfDay * 60 * 60 * 1000) + (minute * 60 * 1000);
    }
}
