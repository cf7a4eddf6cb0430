/*
 * Pins down NetworkUtils date handling. parseDate reads an ISO instant ending in Z as UTC, and
 * both date-time with a space and plain dates in the default time zone. It gives null for null,
 * unparsable or out-of-range input. formatPersianDate renders a Jalali date and time in Persian
 * digits.
 */
package util;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NetworkUtilsTest {

    @Test
    public void parsesServerDatesAndRejectsOthers() {
        // The Z suffix gives a fixed instant whatever the default time zone is, whereas the two
        // following cases are compared with local GregorianCalendar values.
        assertEquals(1740419540000L, NetworkUtils.parseDate("2025-02-24T17:52:20.000000Z").getTime());
        assertEquals(new GregorianCalendar(2025, Calendar.FEBRUARY, 24, 17, 52, 20).getTimeInMillis(),
                NetworkUtils.parseDate("2025-02-24 17:52:20").getTime());
        assertEquals(new GregorianCalendar(2026, Calendar.JANUARY, 5).getTimeInMillis(), NetworkUtils.parseDate("2026-01-05").getTime());
        assertNull(NetworkUtils.parseDate(null));
        assertNull(NetworkUtils.parseDate("not a date"));
        // Month 13 and hour 99 are rejected rather than rolled over, so parsing is strict.
        assertNull(NetworkUtils.parseDate("2025-13-45 99:00:00"));
    }

    @Test
    public void formatsJalaliDateWithPersianDigits() {
        // 21 March 2025 is 1 Farvardin 1404.
        long millis = new GregorianCalendar(2025, Calendar.MARCH, 21, 9, 5).getTimeInMillis();
        // The expected output shows zero-padded two-digit month, day, hour and minute in the
        // layout year/month/day hour:minute.
        assertEquals("\u06F1\u06F4\u06F0\u06F4/\u06F0\u06F1/\u06F0\u06F1 \u06F0\u06F9:\u06F0\u06F5", NetworkUtils.formatPersianDate(millis));
    }
}
