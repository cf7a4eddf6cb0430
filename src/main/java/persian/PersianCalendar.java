/*
 * GregorianCalendar subclass whose Persian getters convert the held Gregorian date on every call,
 * in the calendar's default time zone.
 */
package persian;

import java.util.GregorianCalendar;

import calendar.CalendarConverter;
import calendar.GregorianDate;
import calendar.JalaliDate;

/** A moment (now, or given millis) that also answers in Jalali parts; month 0-based. */
public class PersianCalendar extends GregorianCalendar {

    public PersianCalendar() { }

    public PersianCalendar(long millis) { setTimeInMillis(millis); }

    public int getPersianYear() { return jalali().getYear(); }

    public int getPersianMonth() { return jalali().getMonth() - 1; }

    public int getPersianDay() { return jalali().getDay(); }

    private JalaliDate jalali() {
        // Calendar.MONTH is 0-based, so adding 1 gives the 1-based month GregorianDate receives.
        // The time of day plays no part.
        return CalendarConverter.toJalali(new GregorianDate(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH)));
    }
}
