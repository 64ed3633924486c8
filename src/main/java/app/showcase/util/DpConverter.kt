/*
 * Converts dp to pixels using the system display density, truncating the result: 19 dp at density
 * 2.625 gives 49.875, which becomes 49.
 */
package app.showcase.util

import android.content.res.Resources
import android.util.TypedValue

internal val Number.toPx: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()
