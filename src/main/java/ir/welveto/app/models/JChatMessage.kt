/*
 * Pairs a chat message with a display date; both are optional and default to null.
 */
package ir.welveto.app.models

import ir.welveto.app.helpers.CalendarDisplayDate

data class JChatMessage(var message: JMessage? = null, var date: CalendarDisplayDate? = null)
