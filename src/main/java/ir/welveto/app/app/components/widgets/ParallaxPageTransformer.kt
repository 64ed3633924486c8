package ir.welveto.app.app.components.widgets

import android.view.View
import androidx.viewpager.widget.ViewPager
import ir.welveto.app.R

class ParallaxPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Only pages that are at least partly visible move their image at half the page speed
        if (position >= -1 && position <= 1) {
            // At position 0.5 on a 1080 px page the image shifts by -270 px, so it lags behind the
            // page.
            page.findViewById<View>(R.id.image).translationX = -position * page.width / 2
        }
    }

}
