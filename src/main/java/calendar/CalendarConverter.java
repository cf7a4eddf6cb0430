/*
 * Converts both ways through a single day count. toGregorian turns a Jalali date into days since
 * the epoch and splits that into 400-year Gregorian eras, and toJalali does the reverse. Both use
 * farvardin1 and monthStart for the Jalali year and month offsets.
 */
package calendar;

/**
 * Jalali ↔ Gregorian through day numbers counted from 0000-03-01 (proleptic Gregorian). Jalali
 * years follow the arithmetic 33-year leap cycle, which matches the astronomical calendar for the
 * Jalali years 1210-1634 (Gregorian 1831-2256).
 */
public final class CalendarConverter {
    /** Day number of 1 Farvardin 1 (622-03-22). */
    private static final int EPOCH = 227200;

    private CalendarConverter() { }

    public static GregorianDate toGregorian(JalaliDate date) {
        int n = EPOCH + farvardin1(date.getYear()) + monthStart(date.getMonth()) + date.getDay() - 1;
        // Splits the days into a 146097-day era (400 years) and a year within it; years here start
        // on 1 March, so the leap day falls at year end.
        int doe = n % 146097, yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100), mp = (5 * doy + 2) / 153;
        // mp 0 is March, and mp 10 and 11 are January and February of the next calendar year,
        // hence the +1 on the year below.
        int month = mp < 10 ? mp + 3 : mp - 9;
        return new GregorianDate(n / 146097 * 400 + yoe + (month <= 2 ? 1 : 0), month, doy - (153 * mp + 2) / 5 + 1);
    }

    public static JalaliDate toJalali(GregorianDate date) {
        // January and February count as months 13 and 14 of the previous year, so the shifted year
        // y starts on 1 March.
        int m = date.getMonth(), y = date.getYear() - (m <= 2 ? 1 : 0), yoe = y % 400;
        int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + date.getDay() - 1;
        int days = y / 400 * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - EPOCH;
        // A 33-year cycle has 12053 days (33 × 365 + 8); days 0, which is 1 Farvardin 1, gives
        // year 1.
        int year = 1 + (33 * days + 3) / 12053, dayOfYear = days - farvardin1(year);
        // Months 1 to 7 start at multiples of 31, with month 7 covering days 186 to 215; from day
        // 216 the months are 30 days long after a 6-day offset.
        int month = dayOfYear < 216 ? dayOfYear / 31 + 1 : (dayOfYear - 6) / 30 + 1;
        return new JalaliDate(year, month, dayOfYear - monthStart(month) + 1);
    }

    /** Days in a Jalali month (1-based): 31, 30, and 29 or 30 for Esfand. */
    public static int daysInMonth(int year, int month) {
        // 336 is the days in the first eleven months (6 × 31 + 5 × 30), so Esfand gets 29 or 30
        // days from the year's length.
        return month <= 6 ? 31 : month < 12 ? 30 : farvardin1(year + 1) - farvardin1(year) - 336;
    }

    /** Days from 1 Farvardin 1 to 1 Farvardin of the year. */
    private static int farvardin1(int year) { return 365 * (year - 1) + (8 * year + 21) / 33; }

    /**
     * Days before the month's first day: 31 per month up to month 7, then 30 per month plus 6, so
     * month 8 starts at day 216.
     */
    private static int monthStart(int month) { return month <= 7 ? 31 * (month - 1) : 30 * (month - 1) + 6; }
}
