/*
 * Converts the Gregorian day to Jalali once, in the constructor, and formats that stored result as
 * zero-padded text; Locale.US keeps the digits ASCII.
 */
package util;

import java.util.Locale;

import calendar.CalendarConverter;
import calendar.GregorianDate;
import calendar.JalaliDate;

/** A Gregorian date (month 1-based) as Jalali text "yyyy/MM/dd". */
public class DateConverter {
    private final JalaliDate date;

    public DateConverter(int year, int month, int day) {
        date = CalendarConverter.toJalali(new GregorianDate(year, month, day));
    }

    public String getFormattedDate() {
        return String.format(Locale.US, "%04d/%02d/%02d", date.getYear(), date.getMonth(), date.getDay());
    }
}
