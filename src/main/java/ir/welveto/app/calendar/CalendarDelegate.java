/*
 * Declares what a date picker exposes: setters for orientation, first day of week, range mode,
 * styling, listener and enabled state; calls that select, mark, reset or clear dates; and per-day
 * boolean queries such as isSelected, isInRange, isHoliday, isWeekend and isDisabledDate,
 * alongside layout queries like getRowCount and getOffsetDays.
 */
package ir.welveto.app.calendar;

import ir.welveto.app.calendar.listener.DatePickerCallback;
import ir.welveto.app.layout.Orientation;
import ir.welveto.app.layout.TextDirection;
import ir.welveto.app.calendar.impl.DateSelectionListener;
import java.util.TimeZone;

/**
 * Dates cross this interface as separate year, month and day ints; only getCalendar, getMinDate,
 * getMaxDate, getSelectedDate and getToday return calendar objects.
 */
public interface CalendarDelegate {

    void clearSelection();

    PersianCalendar getCalendar();

    /**
     * The returned DateSelection keeps its own year, month and day ints and writes each setDate
     * into its calendar, so its getters give the cached values rather than reading the calendar.
     */
    DateSelection getDateModel();

    PersianCalendar getMinDate();

    PersianCalendar getMaxDate();

    PersianCalendar getSelectedDate();

    TextDirection getLayoutDirection();

    void setMarkerStyle(DatePickerCallback callback);

    void setOrientation(Orientation orientation);

    void setFirstDayOfWeek(int firstDayOfWeek);

    void setRangeMode(boolean enabled);

    void setListener(DateSelectionListener listener);

    void setTodayHighlight(boolean enabled);

    void setShowWeekNumbers(boolean enabled);

    void setStyle(DatePickerCallback callback);

    void setEnabled(boolean enabled);

    void setCurrentDate(int year, int month, int day);

    /**
     * Each end of the range is given as a year and month only, with no day.
     */
    void setDateRange(int startYear, int startMonth, int endYear, int endMonth);

    void refreshView();

    void resetDate();

    void markDate(int year, int month, int day);

    void selectDate(int year, int month, int day);

    void selectRange(int year, int month, int day, int index);

    TimeZone getTimeZone();

    boolean isMultiSelect();

    boolean isDateSelectable(int year, int month, int day);

    boolean isRangeSelection();


    boolean isCurrentMonth();
    int getFirstDayOfWeek();

    boolean isLocked();

    boolean isMarked(int year, int month, int day);

    boolean isWeekend(int year, int month, int day);

    boolean isInRange(int year, int month, int day);

    boolean isSelected(int year, int month, int day);

    boolean isHoliday(int year, int month, int day);

    boolean isDisabledDate(int year, int month, int day);

    int getOffsetDays(int year, int month, int day);

    int getRowCount();

    String formatLabel(int value, String label);

    Orientation getOrientation();

    PersianCalendar getToday();
}
