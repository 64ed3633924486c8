/*
 * A Material Chip that, when constructed, sets its typeface to the one FontCache.loadRegular
 * returns for its context, in normal style.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Typeface
import com.google.android.material.chip.Chip
import ir.welveto.app.app.components.FontCache

open class IconChip(context: Context) : Chip(context) {

    init {
        applyTypeface()
    }

    private fun applyTypeface() {
        val typeface = FontCache.loadRegular(context)
        setTypeface(typeface, Typeface.NORMAL)
    }


}
