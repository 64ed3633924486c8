/*
 * Gives fixed Persian weekday names in full and short forms, both ordered Saturday through Friday.
 */
package ir.welveto.app.locale

class PersianWeekdayNames : WeekdayNames {
    private val weekdays = arrayOf(
        "شنبه",
        "یک‌شنبه",
        "دوشنبه",
        "سه‌شنبه",
        "چهارشنبه",
        "پنج‌شنبه",
        "جمعه"
    )

    /**
     * The short forms write the day number as a digit; Saturday and Friday stay unchanged.
     */
    private val shortWeekdays = arrayOf(
        "شنبه",
        "۱‌شنبه",
        "۲شنبه",
        "۳‌شنبه",
        "۴شنبه",
        "۵‌شنبه",
        "جمعه"
    )

    override fun getWeekdays(): Array<String> = weekdays
    override fun getShortWeekdays(): Array<String> = shortWeekdays
}
