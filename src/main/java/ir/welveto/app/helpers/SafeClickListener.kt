package ir.welveto.app.helpers

import android.os.SystemClock
import android.view.View

/**
 * Ignores clicks that come within interval ms of the last accepted one (double taps).
 */
class SafeClickListener(
    private val interval: Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < interval) return
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
