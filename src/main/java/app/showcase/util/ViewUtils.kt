/*
 * Adds two View and Drawable helpers: one closes the keyboard for the view's window, and one tints
 * a drawable in an API-level-appropriate way.
 */
package app.showcase.util

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorInt

internal fun View.hideSoftInput() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

internal fun Drawable.setCompatColorFilter(@ColorInt color: Int) {
    // Both branches use SRC_ATOP, which tints only the drawable's drawn pixels.
    // BlendModeColorFilter exists only from Android Q onward.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    } else {
        colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
    }
}
