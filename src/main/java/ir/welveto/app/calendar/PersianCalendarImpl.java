/*
 * Extends GregorianCalendar, so date arithmetic and lenient overflow are Gregorian, while year,
 * month (0-based) and day are mirrored in private ints that getYear, getMonth and getDay return.
 * Weekday and month names come from static arrays fetched once at class load and shared by every
 * instance. withDate, nextYear, previousYear, parse and clone each build a fresh instance and set
 * its date, so results carry the default time zone rather than this one's. equals, hashCode and
 * isSameDate go by the cached ints; isAfter, isBefore and isBeforeDate compare instants.
 */
package ir.welveto.app.calendar;

import ir.welveto.app.locale.MonthNames;
import ir.welveto.app.locale.SystemMonthNames;
import ir.welveto.app.locale.SystemWeekdayNames;
import ir.welveto.app.locale.WeekdayNames;
import ir.welveto.app.layout.TextDirection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GregorianCalendar with cached year, month and day. The caches are refreshed by setDate,
 * set(int,int), setTimeInMillis and setTimeZone. resetToToday overwrites them from the clock without moving the
 * underlying time.
 */
public class PersianCalendarImpl extends GregorianCalendar implements PersianCalendar{
    private int year;
    private int month;
    private int day;
    private int offset = 0;


    public static final WeekdayNames weekdaySource = new SystemWeekdayNames();
    public static final MonthNames monthSource = new SystemMonthNames();
    public static final String[] monthNames = monthSource.getMonths();
    public static final String[] weekdayShortNames = weekdaySource.getShortWeekdays();
    public static final String[] weekdayLongNames = weekdaySource.getWeekdays();

    private String twoDigits(int n) {
        return (n<10 ? "0" : "") + n;
    }
    private void syncFields(){
        this.year = get(Calendar.YEAR);
        this.month = get(Calendar.MONTH);
        this.day = get(Calendar.DAY_OF_MONTH);
    }
    private static Locale defaultLocale() {
        return new Locale("ps");
    }

    public PersianCalendarImpl() {
        super(TimeZone.getDefault(), defaultLocale());
    }


    @Override
    public PersianCalendar withDate(int year, int month, int day) {
        // newCalendar supplies the instance, so it starts at the current time of day and only its
        // date is replaced.
        PersianCalendar version = newCalendar();
        version.setDate(year, month, day);
        return version;
    }

    @Override
    public String getFormattedDate() {
        return this.getWeekdayShortName() + " " + this.day + " " + this.getMonthName();
    }

    @Override
    public String getDayOfWeekName() {
        // Sunday to Thursday have DAY_OF_WEEK values 1 to 5, equal to their table index; Saturday
        // (7) maps to 0 and Friday (6) falls to the default, index 6.
        switch(this.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY:
                return weekdayLongNames[1]; 
            case Calendar.MONDAY:
                return weekdayLongNames[2];
            case Calendar.TUESDAY:
                return weekdayLongNames[3];
            case Calendar.WEDNESDAY:
                return weekdayLongNames[4];
            case Calendar.THURSDAY:
                return weekdayLongNames[5];
            case Calendar.SATURDAY:
                return weekdayLongNames[0];
            default:
                return weekdayLongNames[6];
        }

    }

    @Override
    public String getMonthName() {
        return monthNames[this.month];
    }

    @Override
    public PersianCalendar nextYear(int years){
        PersianCalendar version = newCalendar();
        version.setDate(this.getYear()+1,this.getMonth(),this.getDay());
        return version;
    }

    @Override
    public PersianCalendar previousYear(int years) {
        PersianCalendar version = newCalendar();
        version.setDate(this.getYear()-1,this.getMonth(),this.getDay());
        return version;
    }

    /**
     * The English locale keeps digits parsed as ASCII; the format is lenient by default, so
     * "2024-13-01" is read as 1 January 2025.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    @Override
    public PersianCalendar parse(String mustSplit) {
        try {
            Date date = dateFormat.parse(mustSplit);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            PersianCalendar version = new PersianCalendarImpl();
            version.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // setTimeInMillis overwrites the instant set by setDate and refreshes the cached
            // fields, so the result holds the parsed local midnight rather than the current time
            // of day.
            version.setTimeInMillis(c.getTimeInMillis());
            return version;

        } catch (ParseException e) {
            // On a ParseException the trace is printed and null is returned, so callers must check
            // for null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PersianCalendar newCalendar() {
        return new PersianCalendarImpl();
    }

    @Override
    public PersianCalendar copy() {
        return (PersianCalendar) clone();
    }

    @Override
    public int getDaysInMonth(int month, int year) {
        // month is 0-based: (1, 2023) gives 28 and (1, 2024) gives 29.
        Calendar c = new GregorianCalendar(year, month, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    public boolean isAfter(PersianCalendar date){
        // The comparison is by full instant: c2 keeps the time of day it was created with, so when
        // both hold the same date the answer depends on the two times of day.
        PersianCalendarImpl c2 = new PersianCalendarImpl();
        c2.setDate(date.getYear(), date.getMonth(), date.getDay());

        return this.after(c2);
    }

    @Override
    public boolean isBefore(PersianCalendar date){
        PersianCalendarImpl c2 = new PersianCalendarImpl();
        c2.setDate(date.getYear(), date.getMonth(), date.getDay());

        return this.before(c2);
    }

    @Override
    public void setDate(int year, int month, int day) {
        // The caches are read back through get rather than copied from the arguments, so they hold
        // the values as GregorianCalendar normalized them.
        this.set(year, month, day);
        this.year = this.get(Calendar.YEAR);
        this.month = this.get(Calendar.MONTH);
        this.day = this.get(Calendar.DAY_OF_MONTH);
    }

    public void resetToToday() {
        Calendar c = Calendar.getInstance();
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
        this.day = c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public Object clone() {
        Calendar pc = new PersianCalendarImpl();
        pc.set(this.year, this.month, this.day);
        return pc;
    }

    @Override
    public boolean equals(Object calendar) {
        if(!(calendar instanceof PersianCalendar)) {
            return false;
        }
        PersianCalendar cal = (PersianCalendar)calendar;
        // Only the cached year, month and day are compared, so calendars on the same date but with
        // different times or zones are equal.
        return cal.getYear() == this.getYear() && cal.getMonth() == this.getMonth() && cal.getDay() == this.getDay();
    }

    @Override
    public int getDay() {
        return this.day;
    }

    @Override
    public int getFirstDayOfWeek() {
        // Read from a new default Calendar, so it follows the default locale, not this instance's
        // locale or any first day set on it.
        return Calendar.getInstance().getFirstDayOfWeek();
    }

    @Override
    public TextDirection getLayoutDirection() {
        return TextDirection.LTR;
    }

    @Override
    public int getMonth() {
        return this.month;
    }

    @Override
    public int getYear() {
        return this.year;
    }

    @Override
    public int hashCode() {
        // Uses the same cached fields as equals, so equal instances hash alike; for 1 January 2024
        // (month 0, day 1) it is 17*31*2024*11*14 = 164,263,792.
        return 17 * 31 * (this.year) * (11 + this.month) * (13 + this.day);
    }

    @Override
    public boolean isWeekend(int year, int month, int day){
        // Checks a new default Calendar set to the given date, not this instance; month is 0-based
        // and only Saturday and Sunday count.
        Calendar c2 = Calendar.getInstance();
        c2.set(year, month, day);
        int dow = c2.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }
    @Override
    public String getDisplayName(int i, String s) {
        return s + " " + i;
    }
    @Override
    public boolean isBeforeDate(CalendarDate date) {
        PersianCalendarImpl c2 = new PersianCalendarImpl();
        c2.setDate(date.getYear(), date.getMonth(), date.getDay());

        return this.before(c2);
    }
    public String toPersianString() {
        // The month is printed 0-based, so 5 March 2024 becomes 2024/02/05.
        return this.twoDigits(this.year) + "/" + this.twoDigits(this.getMonth()) + "/" + this.twoDigits(this.day);
    }

    @Override
    public void set(int i, int j) {
        // syncFields reads through get, which makes GregorianCalendar recompute its fields at
        // once, so overflow shows immediately: set(DAY_OF_MONTH, 32) in January caches month 1 and
        // day 1.
        super.set(i,j);
        this.syncFields();
    }

    @Override
    public void setTimeInMillis(long m) {
        super.setTimeInMillis(m);
        this.syncFields();
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        super.setTimeZone(timeZone);
        this.syncFields();
    }


    @Override
    public boolean isSameDate(CalendarDate date) {
        return this.getYear() == date.getYear() && this.getMonth() == date.getMonth() && this.getDay() == date.getDay();
    }
    @Override
    public String toString() {
        String str = super.toString();
        return str.substring(0, str.length()-1)+",PersianDate=" + this.toPersianString() + "]";
    }

    @Override
    public int getWeekOfYear() {
        return offset;
    }


    // Looks up the weekday name for Calendar.DAY_OF_WEEK; the name table starts with Saturday.
    public String getWeekdayShortName() {
        switch(this.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY:
                return weekdayShortNames[1];
            case Calendar.MONDAY:
                return weekdayShortNames[2];
            case Calendar.TUESDAY:
                return weekdayShortNames[3];
            case Calendar.WEDNESDAY:
                return weekdayShortNames[4];
            case Calendar.THURSDAY:
                return weekdayShortNames[5];
            case Calendar.SATURDAY:
                return weekdayShortNames[0];
            default:
                return weekdayShortNames[6];
        }
    }
}
