/*
 * Closes the overlay it was built with whenever the clicked view is tapped.
 */
package app.showcase.ui

import android.view.View
import app.res.OverlayView

internal class DismissListener(
    private val overlay: OverlayView
): View.OnClickListener {

    override fun onClick(view: View) {
        overlay.dismiss()
    }

}
