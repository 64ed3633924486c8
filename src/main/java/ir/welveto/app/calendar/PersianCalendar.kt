/*
 * Declares what a Persian calendar object must offer: reading, setting and adding int-keyed
 * fields, conversion to and from epoch milliseconds, display names and text direction, and date
 * comparisons. Because it extends Serializable, implementing objects can be written with Java
 * serialization.
 */
package ir.welveto.app.calendar

import ir.welveto.app.layout.TextDirection
import java.io.Serializable
import java.util.TimeZone

interface PersianCalendar : Serializable {

    fun get(field: Int): Int
    fun set(field: Int, value: Int)
    val firstDayOfWeek: Int
    fun getDisplayName(field: Int, style: String): String
    fun getLayoutDirection(): TextDirection
    val monthName: String
    fun getDayOfWeekName(): String
    fun getFormattedDate(): String
    fun add(field: Int, value: Int)
    fun getDaysInMonth(month: Int, year: Int): Int
    fun setDate(year: Int, month: Int, day: Int)
    fun getTimeInMillis(): Long
    fun setTimeInMillis(timeInMillis: Long)
    fun copy(): PersianCalendar
    fun newCalendar(): PersianCalendar
    fun getWeekOfYear(): Int
    /**
     * The result is nullable, so callers must handle a null calendar.
     */
    fun parse(datePart: String): PersianCalendar?
    fun withDate(year: Int, month: Int, day: Int): PersianCalendar
    fun nextYear(i: Int): PersianCalendar
    fun previousYear(i: Int): PersianCalendar
    val year: Int
    val month: Int
    fun getDay(): Int
    fun isWeekend(year: Int, month: Int, day: Int): Boolean
    fun clone(): Any?
    fun isBefore(other: PersianCalendar?): Boolean
    /**
     * Like isBefore, this takes a nullable calendar, so implementations must accept a null
     * argument.
     */
    fun isAfter(other: PersianCalendar?): Boolean
    /**
     * Compares against a plain CalendarDate rather than another PersianCalendar.
     */
    fun isSameDate(other: CalendarDate): Boolean
    fun isBeforeDate(other: CalendarDate): Boolean
    fun setTimeZone(tz: TimeZone?)
}
