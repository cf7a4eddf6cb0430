/*
 * Receives the platform picker's end time and stores it unpadded as "H:m:00" (9:05 gives
 * "9:5:00"). It appends that to the end label and sets endTimeOfDay in milliseconds since
 * midnight, which is 32,700,000 for 9:05.
 */
package com.project.xenotictracker.view.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final ReplayNeshanActivity activity;

    EndTimeSetListener(ReplayNeshanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        activity.endTimeValue = String.valueOf(hourOfDay) + ":"
                + String.valueOf(minute) + ":" + "00";
        activity.endDateText = activity.endDateText + "-" + activity.endTimeValue;
        activity.endDateView.setText(activity.endDateText);
        activity.endTimeOfDay = (hourOfDay * 60 * 60 * 1000) + (minute * 60 * 1000);
    }
}
