package ir.welveto.overlay

import app.showcase.util.Dimens
import ir.welveto.app.util.dpToPx

// The bubble sits at the overlay elevation; sizes are given in dp.
object MenuStyle {
    fun elevation(): Float = Dimens.getLargeDimension()
}

object DpUtils {
    fun toPx(dp: Int) = dp.dpToPx()
}
