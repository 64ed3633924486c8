package ir.welveto.app.calendar

/**
 * Colors of the day picker, as color ints.
 */
interface DayPickerColors {
    val headerColor: Int
    val defaultTextColor: Int
    val selectedTextColor: Int
    val highlightColor: Int
    val todayColor: Int
    val holidayColor: Int
    val weekdayTextColor: Int
    val dayTextColor: Int
    val rangeColor: Int
    val weekendTextColor: Int
}
