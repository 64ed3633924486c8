/*
 * Turns a stream of text edits into one delayed callback. Each text change cancels the pending
 * timer, afterTextChanged starts a new timer, and a timer that is not cancelled before it fires
 * delivers onDebouncedText on the main thread.
 */
package ir.welveto.app.helpers

import android.os.Handler
import android.os.Looper
import android.text.Editable
import java.util.Timer
import java.util.TimerTask

abstract class DebouncedTextWatcher(private val debounceMillis: Long) : SimpleTextWatcher() {
    var debounceTimer: Timer? = null
        private set
    val handler = Handler(Looper.getMainLooper())

    abstract fun onDebouncedText(text: String?)

    override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        val text = s?.toString()
        // Empty or null text skips the wait: erasing the field reports after 0 ms, while typed
        // text waits debounceMillis.
        val delay = if (text.isNullOrEmpty()) 0L else debounceMillis
        scheduleCallback(text, delay)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        super.onTextChanged(s, start, before, count)
        debounceTimer?.cancel()
    }

    private fun scheduleCallback(text: String?, delay: Long) {
        debounceTimer = Timer().also { timer ->
            timer.schedule(DebounceTask(this, text), delay)
        }
    }

    private class DebounceTask(
        private val watcher: DebouncedTextWatcher,
        private val text: String?,
    ) : TimerTask() {
        /**
         * This runs on the Timer's own background thread, so the callback is handed to the
         * main-looper handler before it reaches UI code.
         */
        override fun run() {
            // Deliver the callback on the main thread
            watcher.handler.post(DebounceTaskRunnable(this))
        }

        private class DebounceTaskRunnable(
            private val task: DebounceTask,
        ) : Runnable {
            override fun run() {
                task.watcher.onDebouncedText(task.text)
            }
        }
    }
}
