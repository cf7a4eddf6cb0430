/*
 * Shows one Jalali month as a grid of day cells inside an AlertDialog and reports the chosen date
 * through OnDateSetListener only when OK is pressed. newInstance and setMinDate fill the fields
 * before onCreateDialog builds the views. onCreateDialog clamps the start date and then calls
 * fillMonth. fillMonth redraws the title and grid each time a navigation button changes
 * shownYear/shownMonth or a day tap changes year/month/day. Tapping a day only moves the
 * highlight. Dates are packed into single integers, so checking a day against minDate takes one
 * comparison.
 */
package com.project.xenotictracker.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import calendar.CalendarConverter;
import calendar.GregorianDate;
import calendar.JalaliDate;
import persian.PersianCalendar;

/** Jalali date picker: a month grid with month navigation, an earliest day, OK and cancel. Months are 0-based outside. */
public class DatePickerDialogView extends DialogFragment {
    /**
     * Indexed by shownMonth - 1, so it must hold exactly twelve entries in calendar order.
     */
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    /**
     * One character per header cell, in the same Saturday-first column order that fillMonth uses
     * to count the leading blanks.
     */
    private static final String WEEK_DAYS = "شیدسچپج";

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialogView view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Called only from the OK button, never from a day tap.
     */
    private OnDateSetListener listener;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;
    // Months 1-based inside; dates compared as year * 10000 + month * 100 + day.
    private int year, month, day, shownYear, shownMonth, minDate;
    private TextView title;
    private GridLayout grid;

    public static DatePickerDialogView newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialogView view = new DatePickerDialogView();
        view.listener = listener;
        view.year = year;
        // The caller's 0-based month becomes 1-based here, so 6 is stored as 7; the OK button
        // subtracts 1 again.
        view.month = month + 1;
        view.day = day;
        return view;
    }

    public void setMinDate(PersianCalendar min) {
        // PersianCalendar's month is 0-based, hence the + 1. For example, year 1402, month index 6
        // and day 15 give 14020715. If this is never called, minDate stays 0, so no day is dimmed
        // and no start date is clamped.
        minDate = min.getPersianYear() * 10000 + (min.getPersianMonth() + 1) * 100 + min.getPersianDay();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) { this.cancelListener = cancelListener; }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) { this.dismissListener = dismissListener; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // A start date before minDate is moved up to minDate and split back out by division:
        // 14020715 / 10000 = 1402, / 100 % 100 = 7, % 100 = 15. This runs only when the dialog is
        // built, so setMinDate must be called first to affect the start date.
        if (year * 10000 + month * 100 + day < minDate) {
            year = minDate / 10000;
            month = minDate / 100 % 100;
            day = minDate % 100;
        }
        // The grid opens on the selected date's month; navigation changes only
        // shownYear/shownMonth, never the selection.
        shownYear = year;
        shownMonth = month;
        LinearLayout bar = new LinearLayout(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        bar.addView(navigation(context, "<", -1));
        // Zero width with weight 1 lets the title fill the space left between the two buttons.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(navigation(context, ">", 1));
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(grid);
        // title and grid must exist before fillMonth runs, because it writes into both.
        fillMonth();
        // OK converts back to a 0-based month. Cancel goes through dialog.cancel(), so onCancel
        // and then onDismiss reach the optional listeners.
        return new AlertDialog.Builder(context).setView(root)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onDateSet(this, year, month - 1, day))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the fragment's own cancel handling, on the Cancel button or a back press; the
        // listener is optional.
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }

    private Button navigation(Context context, String text, int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            // Counting months from year 0 lets one step cross a year boundary. Going back from
            // 1402/1 gives 1402 * 12 + 0 - 1 = 16823, which is year 1401 and month 16823 % 12 + 1
            // = 12. Going forward from 1401/12 gives 16824, which is 1402/1.
            int months = shownYear * 12 + shownMonth - 1 + step;
            shownYear = months / 12;
            shownMonth = months % 12 + 1;
            fillMonth();
        });
        return button;
    }

    private void fillMonth() {
        Context context = grid.getContext();
        // The grid is rebuilt from scratch on every call, so headers, blanks and days never pile
        // up across redraws.
        grid.removeAllViews();
        title.setText(MONTHS[shownMonth - 1] + " " + shownYear);
        for (int i = 0; i < 7; i++) grid.addView(cell(context, String.valueOf(WEEK_DAYS.charAt(i))));
        // The first day of the Jalali month is converted to Gregorian so its weekday can be read
        // from GregorianCalendar, which takes a 0-based month, hence getMonth() - 1.
        GregorianDate first = CalendarConverter.toGregorian(new JalaliDate(shownYear, shownMonth, 1));
        // Columns start on Saturday: DAY_OF_WEEK 7 (Saturday) → 0, 1 (Sunday) → 1 ... 6 (Friday) → 6.
        int blanks = new GregorianCalendar(first.getYear(), first.getMonth() - 1, first.getDay()).get(Calendar.DAY_OF_WEEK) % 7;
        // A first day on a Monday (DAY_OF_WEEK 2) leaves two empty cells, so day 1 lands in the
        // third column.
        for (int i = 0; i < blanks; i++) grid.addView(cell(context, ""));
        // The number of day cells comes from CalendarConverter.daysInMonth for the shown Jalali
        // month.
        for (int d = 1; d <= CalendarConverter.daysInMonth(shownYear, shownMonth); d++) {
            TextView cell = cell(context, String.valueOf(d));
            // This copy of d is needed because the click lambda can capture only an effectively
            // final value.
            final int picked = d;
            // Days that pack to less than minDate are dimmed and get no click listener, so they
            // can never become the selection.
            if (shownYear * 10000 + shownMonth * 100 + d < minDate) {
                cell.setAlpha(0.3f);
            } else {
                // A tap only records the selection and redraws to move the highlight; the shown
                // month stays put and the listener is not called.
                cell.setOnClickListener(v -> {
                    year = shownYear;
                    month = shownMonth;
                    day = picked;
                    fillMonth();
                });
            }
            // The highlight appears only while the shown month contains the selected date, so it
            // disappears after navigating to another month.
            if (shownYear == year && shownMonth == month && d == day) {
                cell.setBackgroundColor(0xFF00897B);
                cell.setTextColor(Color.WHITE);
            }
            grid.addView(cell);
        }
    }

    private static TextView cell(Context context, String text) {
        TextView cell = new TextView(context);
        // 40 density-independent pixels are converted to pixels; at density 2.0 each cell is at
        // least 80 px square.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setMinWidth(size);
        cell.setMinHeight(size);
        return cell;
    }
}
