/*
 * Recurses through a message in 4000-character steps; both String extensions forward to it,
 * passing their receiver as the tag or as the message.
 */
package ir.welveto.app.util

fun logLongMessage(tag: String, message: String) {
    if (message.length > 4000) {
        logLongMessage(tag,message.substring(4000))
    }
}

@JvmName("logLongMessageOfReceiver")
fun String.logLongMessage(message: String) = logLongMessage(this, message)

fun String.logLongMessage() = logLongMessage("", this)
