package ir.welveto.app.calendar

import ir.welveto.app.layout.TextDirection

/**
 * The calendar used for left-to-right layouts; copies and new instances stay of this type.
 */
class GregorianCalendar2 : PersianCalendar2() {
    override fun newCalendar(): PersianCalendar = GregorianCalendar2()

    override fun clone(): Any = GregorianCalendar2().also { it.setDate(year, month, getDay()) }

    override fun getLayoutDirection() = TextDirection.LTR
}
