/*
 * Holds one picked day as year, month and day ints beside a PersianCalendar used for conversions.
 * Setters store the ints, then write them into the calendar; the no-date constructor instead loads
 * the calendar from the clock and copies its fields back. toDate and toMidnightDate rewrite the
 * calendar from the ints before reading its instant, so changes made to that calendar through
 * another reference do not reach the result.
 */
package ir.welveto.app.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateSelection {

    private PersianCalendar calendar;
    int day;
    int month;
    int year;

    public DateSelection(int year, int month, int day, TimeZone timeZone, PersianCalendar calendar) {
        this.calendar = calendar;
        setDate(year, month, day);
    }

    public DateSelection(TimeZone timeZone, PersianCalendar calendar) {
        this.calendar = calendar;
        long now = System.currentTimeMillis();
        this.syncFromMillis(now);
    }

    private void syncFromMillis(long millis) {
        this.calendar.setTimeInMillis(millis);
        this.month = this.calendar.getMonth();
        this.year = this.calendar.getYear();
        this.day = this.calendar.getDay();
    }

    public int getDay() {
        return this.day;
    }

    public int getMonth() {
        return this.month;
    }

    public CalendarDate toDateValue() {
        return new CalendarDate(this.year, this.month, this.day);
    }

    public int getYear() {
        return this.year;
    }

    public void setFrom(DateSelection other) {
        this.year = other.year;
        this.month = other.month;
        this.day = other.day;
        this.calendar.setDate(this.year, this.month, this.day);
    }

    /**
     * Swaps only the reference; the stored ints reach the new calendar at the next setDate,
     * setFrom or conversion call.
     */
    public void setCalendar(PersianCalendar calendar) {
        this.calendar = calendar;
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.calendar.setDate(year, month, day);
    }

    public Date toDate() {
        this.calendar.setDate(this.getYear(), this.getMonth(), this.getDay());
        return new Date(this.calendar.getTimeInMillis());
    }

    public Date toMidnightDate(boolean nextDay) {
        this.calendar.setDate(this.getYear(), this.getMonth(), this.getDay());
        this.calendar.set(Calendar.MILLISECOND, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        // HOUR and AM_PM are set after HOUR_OF_DAY, so Calendar resolves the hour from them; both
        // zero still mean midnight.
        this.calendar.set(Calendar.HOUR, 0);
        this.calendar.set(Calendar.AM_PM, 0);
        if(nextDay) {
            // Adding to DAY_OF_MONTH rolls over month and year: from 31 December the result is
            // midnight on 1 January.
            this.calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return new Date(this.calendar.getTimeInMillis());
    }
}
