/*
 * Callback with one method that the day picker view and the controller call with a DateSelection.
 */
package ir.welveto.app.calendar.listener

import ir.welveto.app.calendar.DateSelection

interface DatePickerCallback {
    fun onDateSelected(date: DateSelection)
}
