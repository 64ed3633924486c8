/*
 * Builds a full-size view that blocks all clicks and focus behind a cover colour. Its tag lets it
 * be found again later. Its 19 dp elevation keeps it one dp below the overlay.
 */
package app.showcase.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.res.ColorResources

internal object CoverViewFactory {
    fun createCoverView(context: Context): View {
        return View(context).apply {
            isClickable = true
            isFocusable = true
            setBackgroundColor(ContextCompat.getColor(context, ColorResources.showcase_cover_background))
            tag = "showcase_cover_view_tag"
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            ViewCompat.setElevation(this, Dimens.getSmallDimension())
        }
    }
}
