/*
 * Reads a date held by CalendarDate in either its default or its alternate calendar and formats it
 * as text. A flag set at construction decides, for each getter, which of the parent's paired
 * methods gives the answer.
 */
package ir.welveto.app.helpers;

import java.util.Calendar;

public class CalendarDisplayDate extends CalendarDate {
    Boolean useAlternate = false;

    public CalendarDisplayDate(Boolean useAlternate){
        this.useAlternate = useAlternate;
    }

    public CalendarDisplayDate(Boolean useAlternate, Calendar calendar){
        super(calendar);
        this.useAlternate = useAlternate;
    }

    public String getMonthName() {
        if (useAlternate) {
            return super.getAlternateMonthName();
        } else {
            return super.getDefaultMonthName();
        }
    }

    public int getDayOfMonth() {
        if (useAlternate) {
            return super.getAlternateDayOfMonth();
        } else {
            return super.getDefaultDayOfMonth();
        }
    }

    public int getMonth() {
        if (useAlternate) {
            return super.getAlternateMonth();
        } else {
            return super.getDefaultMonth();
        }
    }

    public int getYear() {
        if (useAlternate) {
            return super.getAlternateYear();
        } else {
            return super.getDefaultYear();
        }
    }

    /** Numeric form, e.g. "1403/1/1". */
    public String toDateString() {
        // Month and day are not zero-padded, so single-digit parts stay one character long.
        return getYear() + "/" + getMonth() + "/" + getDayOfMonth();
    }

    /** Day and month name, e.g. "1 Farvardin". */
    public String toDateText() {
        return getMonthName();
    }

    /** Day, month name and year, e.g. "1 Farvardin 1403". */
    public String toDisplayString() {
        // The parts are joined with one space, and getYear follows the same flag as the month
        // name.
        return getMonthName() + " " + getYear();
    }
}
