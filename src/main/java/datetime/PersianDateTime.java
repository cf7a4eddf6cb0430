/*
 * Snapshot of a moment's Jalali year, month and day, taken once through persian.PersianCalendar.
 */
package datetime;

import persian.PersianCalendar;

/** Jalali parts of a moment in the device's time zone. Month 1-based; day counted from 0 (callers add 1). */
public class PersianDateTime {
    private final int year, month, day;

    public PersianDateTime(long millis) {
        PersianCalendar calendar = new PersianCalendar(millis);
        year = calendar.getPersianYear();
        // Adding 1 undoes the minus 1 in PersianCalendar.getPersianMonth, giving JalaliDate's own
        // month value.
        month = calendar.getPersianMonth() + 1;
        // One less than PersianCalendar's day, so 5 there becomes 4 here.
        day = calendar.getPersianDay() - 1;
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }
}
