/*
 * Binds a date separator row in the chat list. It joins year, month and day with slashes, shows
 * them with Persian digits, and passes taps on the rounded container to the given callback.
 */
package ir.welveto.app.app.chat

import android.view.View
import android.widget.TextView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.CalendarDisplayDate
import ir.welveto.app.util.toPersianNum

class MessageTimeViewHolder(private val view: View) : ChatMessageHolder(view) {
    fun bindTime(jdfDate: CalendarDisplayDate, onTap: () -> Unit) {
        val textView: TextView = view.findViewById<MyLightTextView>(ResourceIds.message_time_text)
        val dateText = "${jdfDate.year}/${jdfDate.month}/${jdfDate.dayOfMonth}"
        // The text is shown with its digits converted to Persian.
        textView.text = dateText.toPersianNum()
        val container = view.findViewById<RoundRectView>(ResourceIds.time_container)
        // Each bind replaces the previous listener, so a reused holder calls only the latest
        // callback.
        container.setOnClickListener { onTap() }
    }
}
