/*
 * Checks the Jalali–Gregorian converter on fixed dates around Nowruz, the leap-year 30 Esfand and
 * month boundaries. It then walks every day from 1831-03-21 to the end of 2256, requiring each
 * Jalali date to follow the previous one and to convert back. The last test pins how two other
 * calendar classes and DateConverter number the parts of the same moment.
 */
package calendar;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

import datetime.PersianDateTime;
import persian.PersianCalendar;
import util.DateConverter;

public class CalendarConverterTest {

    /**
     * Both helpers render dates as unpadded year-month-day text, so results compare as plain
     * strings.
     */
    private static String gregorian(int year, int month, int day) {
        GregorianDate g = CalendarConverter.toGregorian(new JalaliDate(year, month, day));
        return g.getYear() + "-" + g.getMonth() + "-" + g.getDay();
    }

    private static String jalali(int year, int month, int day) {
        JalaliDate j = CalendarConverter.toJalali(new GregorianDate(year, month, day));
        return j.getYear() + "-" + j.getMonth() + "-" + j.getDay();
    }

    @Test
    public void convertsKnownDatesBothWays() {
        // Nowruz of the leap year 1403 and of the common year 1402
        assertEquals("2024-3-20", gregorian(1403, 1, 1));
        assertEquals("1403-1-1", jalali(2024, 3, 20));
        assertEquals("2023-3-21", gregorian(1402, 1, 1));
        assertEquals("1402-1-1", jalali(2023, 3, 21));
        // 30 Esfand only in a leap year
        assertEquals("2025-3-20", gregorian(1403, 12, 30));
        assertEquals("1403-12-30", jalali(2025, 3, 20));
        assertEquals("1404-1-1", jalali(2025, 3, 21));
        assertEquals(30, CalendarConverter.daysInMonth(1403, 12));
        assertEquals(29, CalendarConverter.daysInMonth(1402, 12));
        // From the 31-day months to the 30-day months, a new Gregorian year, a Gregorian leap day
        assertEquals("2024-9-21", gregorian(1403, 6, 31));
        assertEquals("1403-7-1", jalali(2024, 9, 22));
        assertEquals("1403-10-12", jalali(2025, 1, 1));
        assertEquals("1402-12-10", jalali(2024, 2, 29));
    }

    @Test
    public void everyDayFrom1831To2256RoundTripsInOrder() {
        // A UTC calendar has no daylight-saving shifts, and clear() zeroes the time fields, so
        // each add moves exactly one date.
        GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(1831, Calendar.MARCH, 21);
        // The walk starts on the day the test requires to be 1 Farvardin 1210.
        String expected = "1210-1-1";
        while (day.get(Calendar.YEAR) < 2257) {
            GregorianDate g = new GregorianDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
            JalaliDate j = CalendarConverter.toJalali(g);
            assertEquals(expected, j.getYear() + "-" + j.getMonth() + "-" + j.getDay());
            assertEquals(g.getYear() + "-" + g.getMonth() + "-" + g.getDay(), gregorian(j.getYear(), j.getMonth(), j.getDay()));
            // The next expected date is computed on its own. After the month's last day comes day
            // 1 of the next month, and after month 12 comes 1 Farvardin of the next year. For
            // example, 1402-12-29 is followed by 1403-1-1, because Esfand 1402 has 29 days.
            boolean monthEnd = j.getDay() == CalendarConverter.daysInMonth(j.getYear(), j.getMonth());
            expected = monthEnd ? (j.getMonth() == 12 ? (j.getYear() + 1) + "-1-1" : j.getYear() + "-" + (j.getMonth() + 1) + "-1")
                    : j.getYear() + "-" + j.getMonth() + "-" + (j.getDay() + 1);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Test
    public void momentsAnswerInJalaliParts() {
        // Noon local time keeps the moment inside 20 March 2024 in the default zone.
        long nowruz1403 = new GregorianCalendar(2024, Calendar.MARCH, 20, 12, 0).getTimeInMillis();
        PersianCalendar calendar = new PersianCalendar(nowruz1403);
        // These pin the numbering each class returns: PersianCalendar gives month 0 for Farvardin,
        // and PersianDateTime gives month 1 and day 0 for 1 Farvardin.
        assertEquals("1403-0-1", calendar.getPersianYear() + "-" + calendar.getPersianMonth() + "-" + calendar.getPersianDay());
        PersianDateTime dateTime = new PersianDateTime(nowruz1403);
        assertEquals("1403-1-0", dateTime.getYear() + "-" + dateTime.getMonth() + "-" + dateTime.getDay());
        // 2024-09-22 is 1 Mehr 1403, which is zero-padded as 1403/07/01.
        assertEquals("1403/07/01", new DateConverter(2024, 9, 22).getFormattedDate());
    }
}
