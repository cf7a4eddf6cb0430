/*
 * Drives the Jalali date picker dialog under Robolectric by clicking its text views and buttons,
 * recording every callback in one list. Each dialog is shown through the framework
 * FragmentManager, and pending transactions run at once so getDialog is ready. One assertion
 * checks the order and content of three sessions: a day chosen after paging one month on, a
 * disallowed day that is ignored, and a cancel.
 */
package com.project.xenotictracker.datetimepicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.project.xenotictracker.datetimepicker.date.DatePickerDialogView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import persian.PersianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private AlertDialog show(DialogFragment picker) {
        picker.show(activity.getFragmentManager(), "picker");
        activity.getFragmentManager().executePendingTransactions();
        return (AlertDialog) picker.getDialog();
    }

    /**
     * Depth-first search clicks every TextView whose text equals the label exactly, so a label
     * shown twice would be clicked twice.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
    }

    private DatePickerDialogView datePicker() {
        // The month is passed 0-based, so 1403, 0, 1 opens on 1 Farvardin 1403, and the listener
        // reports the month the same way.
        DatePickerDialogView picker = DatePickerDialogView.newInstance(
                (view, y, m, d) -> events.add(y + "-" + m + "-" + d), 1403, 0, 1);
        // Earliest day 10 Farvardin 1403 (2024-03-29)
        picker.setMinDate(new PersianCalendar(new GregorianCalendar(2024, Calendar.MARCH, 29, 12, 0).getTimeInMillis()));
        picker.setOnCancelListener(d -> events.add("cancel"));
        picker.setOnDismissListener(d -> events.add("dismiss"));
        return picker;
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the posted callbacks and the dismissal run before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void datePickerHandsBackTheChosenJalaliDayWithZeroBasedMonth() {
        AlertDialog dialog = show(datePicker());
        // ">" pages to the next month, so "15" is 15 Ordibehesht, reported as 1403-1-15.
        click(dialog.getWindow().getDecorView(), ">");
        click(dialog.getWindow().getDecorView(), "15");
        ok(dialog);
        // A day before the minimum can't be picked; the opening day moves up to the minimum.
        dialog = show(datePicker());
        // Day 5 falls before the minimum day 10, so the click changes nothing and OK returns
        // 1403-0-10.
        click(dialog.getWindow().getDecorView(), "5");
        ok(dialog);
        dialog = show(datePicker());
        // The negative button fires cancel and then dismiss, as the final list records.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[1403-1-15, dismiss, 1403-0-10, dismiss, cancel, dismiss]", events.toString());
    }
}
