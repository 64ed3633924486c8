/*
 * Removes a MessageEvent from the default EventBus sticky cache, with a Java-callable form.
 */
package ir.welveto.app.helpers

import org.greenrobot.eventbus.EventBus

fun MessageEvent.removeSticky() {
    EventBus.getDefault().removeStickyEvent(this)
}

@JvmName("removeStickyOf")
fun removeSticky(event: MessageEvent) = event.removeSticky()
