/*
 * Declares a Parcelable date limit, so it can be written to an Android Parcel, that answers
 * whether a year, month and day is selectable and takes range ends as year and month only.
 */
package ir.welveto.app.calendar;

import android.os.Parcelable;

public interface DateRangeLimiter extends Parcelable {
    boolean isSelectable(int year, int month, int day);

    PersianCalendar copyOf(PersianCalendar Calendar);

    PersianCalendar getCurrentDate();

    PersianCalendar getWeekdayShortName();

    void setRange(int startYear, int startMonth, int endYear, int endMonth);

    int getDaysInWeek();
}
