/*
 * Builds the time picker's body from two NumberPickers, hours 0–23 and minutes 0–59, separated by
 * a colon. TimePickerDialogView reads the package-visible hours and minutes fields when OK is
 * pressed. In 12-hour mode only the hour labels change, so getValue still returns a 24-hour value.
 */
package com.project.xenotictracker.datetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/** The time picker's clock view: an hour and a minute selector side by side. */
public class RadialPickerLayout extends FrameLayout {
    final NumberPicker hours, minutes;

    RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24Hour) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        hours = selector(row, 23, hourOfDay);
        TextView colon = new TextView(context);
        colon.setText(":");
        row.addView(colon);
        minutes = selector(row, 59, minute);
        if (!is24Hour) {
            String[] names = new String[24];
            // Value 0 gives (0 + 11) % 12 + 1 = 12, shown as "12 AM", and value 13 gives 1 PM. The
            // array holds 24 labels, one for each value from 0 to 23.
            for (int h = 0; h < 24; h++) names[h] = (h + 11) % 12 + 1 + (h < 12 ? " AM" : " PM");
            hours.setDisplayedValues(names);
        }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static NumberPicker selector(LinearLayout row, int max, int value) {
        NumberPicker picker = new NumberPicker(row.getContext());
        // The range is set before the value because setValue clamps to the current range.
        picker.setMaxValue(max);
        picker.setValue(value);
        // Values change by scrolling only, so getValue is current when OK is pressed.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        row.addView(picker);
        return picker;
    }
}
