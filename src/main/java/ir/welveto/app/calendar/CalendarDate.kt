/*
 * Plain holder for a year, month and day; only the month cannot be reassigned.
 */
package ir.welveto.app.calendar

class CalendarDate(var year: Int, val month: Int, var day: Int)
