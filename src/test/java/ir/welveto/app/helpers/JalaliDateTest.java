/*
 * Checks how the app turns dates into text: Gregorian days converted to Jalali "year/month/day"
 * strings, the display date switching calendars with the dictionary's language, and the relative
 * "time ago" text. Each case builds its input directly and asserts the exact string.
 */
package ir.welveto.app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import ir.welveto.app.MyApplication;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Persian (Jalali) dates the app shows on posts, orders and the date picker. */
@RunWith(RobolectricTestRunner.class)
public class JalaliDateTest {

    @After
    public void stopKoin() {
        // Koin keeps one global context that outlives a test, so it is stopped after each test and
        // nothing is left behind for the next test's application.
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    /**
     * The month is one-based here, while GregorianCalendar's month is zero-based, hence m - 1. The
     * hour is fixed at noon so the calendar day does not depend on the hour.
     */
    private static Calendar day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d, 12, 0);
    }

    private static String jalali(int y, int m, int d) {
        // toDateString gives year/month/day without zero padding, as in "1401/1/1".
        return new CalendarDisplayDate(false, day(y, m, d)).toDateString();
    }

    @Test
    public void dateShownFollowsTheDictionaryCalendar() {
        Context ctx = RuntimeEnvironment.getApplication();
        Date nowruz = day(2021, 3, 21).getTime();
        ((MyApplication) ctx).getDictionary().putLanguage("persian");
        // The same instant is shown in whichever calendar the dictionary was last set to, so each
        // assertion follows its own putLanguage call.
        assertEquals("1 فروردین 1400", DateHelper.INSTANCE.toDynamicCalendarDate(nowruz, ctx).toDisplayString());
        ((MyApplication) ctx).getDictionary().putLanguage("gregorian");
        assertEquals("21 March 2021", DateHelper.INSTANCE.toDynamicCalendarDate(nowruz, ctx).toDisplayString());
    }

    @Test
    public void monthAndLeapYearEdges() {
        assertEquals("1399/12/30", jalali(2021, 3, 20));   // 1399 is leap: Esfand has 30 days
        assertEquals("1400/12/29", jalali(2022, 3, 20));   // 1400 is not
        // One day after the last day of 1400 is month 1, day 1 of the next year.
        assertEquals("1401/1/1", jalali(2022, 3, 21));
        assertEquals("1400/6/31", jalali(2021, 9, 22));    // first six months have 31 days
        assertEquals("1400/7/1", jalali(2021, 9, 23));
        assertEquals("1400/7/30", jalali(2021, 10, 22));   // then 30
        assertEquals("1400/8/1", jalali(2021, 10, 23));
        assertEquals("1402/12/10", jalali(2024, 2, 29));   // Gregorian leap day
        // 1403 is leap like 1399, so Esfand again reaches day 30.
        assertEquals("1403/12/30", jalali(2025, 3, 20));
        assertEquals("1404/1/1", jalali(2025, 3, 21));
    }

    @Test
    public void timeAgoText() {
        Context ctx = RuntimeEnvironment.getApplication();
        // 5 * 60 * 1000L is 300000 ms before now, which is formatted as whole minutes.
        Date fiveMinutesAgo = new Date(System.currentTimeMillis() - 5 * 60 * 1000L);
        assertEquals("5 minutes ago", DateHelper.INSTANCE.formatTimeDifference(fiveMinutesAgo, ctx));
        // A null date gives null, not an empty string.
        assertNull(DateHelper.INSTANCE.formatTimeDifference(null, ctx));
    }
}
