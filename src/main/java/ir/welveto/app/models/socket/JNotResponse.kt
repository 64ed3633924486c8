/*
 * Wraps a notification payload with a title and subtitle, and defines the string constants that
 * JNotData's event and type values can be compared against.
 */
package ir.welveto.app.models.socket

/**
 * Title and subtitle default to empty strings but are nullable, so an explicit null is kept; data
 * has no default and must be supplied.
 */
data class JNotResponse(var title: String? = "", var subtitle: String? = "", var data: JNotData) {
    companion object {
        const val TYPE_MESSAGE = "message"

        const val EVENT_IS_TYPING = "isTyping"
        const val EVENT_NEW = "new"
        const val EVENT_SUBMITTED= "submitted"
        const val EVENT_PIN= "pin"
        const val EVENT_BROADCAST = "broadcast"
        const val TYPE_POPUP = "popup"
        const val TYPE_NEWS = "news"
        const val TYPE_DIALOG = "dialog"
        const val TYPE_REQUEST = "request"
        const val EVENT_EDITED = "edited"
        const val EVENT_REMOVED = "removed"
        const val EVENT_ACCEPTED = "accepted"
        const val EVENT_RESPONSE_ACCEPTED = "responseAccepted"
        const val EVENT_SEEN = "seen"
        const val EVENT_MESSAGE_M_SEEN = "mSeen"
        /**
         * This holds the same value as TYPE_MESSAGE, so a check must know whether it reads event
         * or type.
         */
        const val EVENT_MESSAGE = "message"
        const val EVENT_MESSAGE_MUTE = "mute"
        const val EVENT_SHOW = "show"
    }
}
