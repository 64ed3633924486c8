/*
 * Hands out view ids, using the platform generator on API 17 and newer and its own atomic counter
 * before that.
 */
package ir.welveto.app.util

import android.os.Build
import android.view.View
import java.util.concurrent.atomic.AtomicInteger

// Generates unique view IDs
class ViewIdGenerator {
    companion object {
        private val counter = AtomicInteger(1)

        fun generateId(): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                View.generateViewId()
            } else {
                var result: Int
                var newValue: Int
                // Returns the value read, not the stored successor; the loop retries whenever
                // another thread moved the counter between get and compareAndSet, so no two
                // callers receive the same id.
                do {
                    result = counter.get()
                    newValue = result + 1
                    if (newValue > 0x00FFFFFF) { // Wrap around after the 24-bit limit
                        newValue = 1
                    }
                } while (!counter.compareAndSet(result, newValue))
                result
            }
        }
    }
}
