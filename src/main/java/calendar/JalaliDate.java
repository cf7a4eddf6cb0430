/*
 * Immutable holder for a Jalali year, month and day.
 */
package calendar;

/** A Jalali (Solar Hijri) date; month 1-based. */
public class JalaliDate {
    /**
     * Not validated; toGregorian simply adds the day, so a day past daysInMonth spills into the
     * next month.
     */
    private final int year, month, day;

    public JalaliDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }
}
