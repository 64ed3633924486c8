package ir.welveto.app.calendar

import ir.welveto.app.layout.TextDirection

/**
 * The calendar used for left-to-right layouts; copies and new instances stay of this type.
 */
class GregorianCalendarImpl : PersianCalendarImpl() {
    override fun newCalendar(): PersianCalendar = GregorianCalendarImpl()

    override fun clone(): Any = GregorianCalendarImpl().also { it.setDate(year, month, getDay()) }

    override fun getLayoutDirection() = TextDirection.LTR
}
