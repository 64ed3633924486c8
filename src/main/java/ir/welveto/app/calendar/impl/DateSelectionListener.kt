/*
 * Turns a chosen date into a spoken announcement: it finds the accessibility manager through the
 * optional context and, only while accessibility is enabled, sends a TYPE_ANNOUNCEMENT event whose
 * text is the date.
 */
package ir.welveto.app.calendar.impl

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import ir.welveto.app.calendar.DateSelection

/**
 * Announces each selected day (year/month/day, month 1-based) to accessibility services.
 */
class DateSelectionListener(private val context: Context?) {
    fun onDateSelected(date: DateSelection) {
        // A null context or a missing service ends the call without any announcement.
        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return
        if (!manager.isEnabled) return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.text.add("${date.year}/${date.month + 1}/${date.day}")
        manager.sendAccessibilityEvent(event)
    }
}
