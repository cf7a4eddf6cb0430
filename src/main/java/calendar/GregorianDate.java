/*
 * Immutable holder for a Gregorian year, month and day.
 */
package calendar;

/** A Gregorian date; month 1-based. */
public class GregorianDate {
    /**
     * Stored as given with no range checks, so an impossible date such as day 31 of month 4 passes
     * through unchanged.
     */
    private final int year, month, day;

    public GregorianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }
}
