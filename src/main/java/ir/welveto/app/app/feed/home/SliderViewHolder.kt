/*
 * Shows a row of banner slides from a JSlider, turning each slide's cover hash into an image URL.
 * The whole row is hidden when there is no slider or when building the slides throws. The dark
 * background is set separately on every bind.
 */
package ir.welveto.app.app.feed.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.mySlider.MySlider
import ir.welveto.app.app.components.widgets.mySlider.SliderItem
import ir.welveto.app.models.JSlider
import ir.welveto.app.util.toMediaUrl

class SliderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Looked up once per holder. The bindSlider parameter shares this name, so the widget is
     * reached there as this.slider.
     */
    private val slider: MySlider = view.findViewById<MySlider>(ResourceIds.slider)!!

    fun bindSlider(
        slider: JSlider?,
        showDarkBackground: Boolean,
        onSliderClick: (index: Int, url: String?) -> Unit
    ) {


        if (slider == null || (slider.items?.isEmpty())!!) {
            view.visibility = View.GONE
        } else {
            try {
                val items = slider.items?.map {
                    // A cover with no hash gives an empty image URL instead of dropping the slide.
                    SliderItem(
                        it.cover.hash?.toMediaUrl() ?: "",
                        it.url
                    )
                }
                this.slider.configure(
                    items = items!!,
                    aspectRatio = 2.247191f,
                    onTap = onSliderClick,
                    sliderType = 0,
                    startPosition = 0,
                    showIndicatorShade = true
                )
                view.visibility = View.VISIBLE
            } catch (e: Exception) {
                view.visibility = View.GONE
            }
        }
        // Set on every bind, even when the row is hidden, so a reused holder does not keep an old
        // value.
        view.findViewById<View>(ResourceIds.dark_background_view).visibility =
            if (showDarkBackground) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }
}
