/*
 * Pairs a message type with an untyped, nullable payload.
 */
package ir.welveto.app.helpers

data class MessageEvent(
  val type: MessageType,
  val input: Any?,
)
