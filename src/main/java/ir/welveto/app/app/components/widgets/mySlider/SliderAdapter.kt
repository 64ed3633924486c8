/*
 * Builds each slider page by inflating an item layout, loading its image through ImageLoader and
 * wiring a tap callback that receives the page index. When an item has a blur-quality string, a
 * low-quality request runs first, and its success or error callback starts the full-quality
 * request into the same ImageView. Background color, ImageBlur attachment and rounded corners are
 * applied per page before the view is added to the ViewPager. destroyItem removes that same view,
 * and isViewFromObject works only because instantiateItem returns the view itself as the page key.
 */
package ir.welveto.app.app.components.widgets.mySlider

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.squareup.picasso.Callback
import image.effects.blur.ImageBlur
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.util.dpToPxInContext

/**
 * sliderType, backgroundColor, blurEnabled and centerCrop are mutable and read inside
 * instantiateItem, so changing them affects only pages created afterwards.
 */
class SliderAdapter(
    private val context: Context,
    private val items: ArrayList<SliderItem>,
    var sliderType: Int?,
    var backgroundColor:Int? = null,
    var blurEnabled: Boolean = false,
    var centerCrop:Boolean = false,
    private val onTap: (position: Int) -> Unit
): PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val item = items[position]
        // The view is inflated with attachToRoot false because it is added to the pager explicitly
        // further down.
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_slider_item, container, false)
        if (backgroundColor != null){
            view.findViewById<ImageView>(ResourceIds.imageView).setBackgroundColor(backgroundColor!!)
        }
        // Show the low-quality image first, then swap in the full-quality one once it has loaded
        if (!item.imageBlurQuality.isNullOrBlank()) {
            val blurRequest = ImageLoader.buildRequest(context,item.imageLink,item.imageBlurQuality,null,centerCrop = centerCrop)
            blurRequest.noFade()
            // Both callbacks start the same full-quality request, so the full image still loads
            // when the preview fails.
            blurRequest.into(view.findViewById<ImageView>(ResourceIds.imageView), object : Callback {
                override fun onSuccess() {
                    val fullRequest = ImageLoader.buildRequest(context,item.imageLink,item.imageQuality,null,centerCrop = centerCrop)
                    // No placeholder is set, so nothing is drawn over the preview while the full
                    // image loads.
                    fullRequest.noPlaceholder()
                    fullRequest.into(view.findViewById<ImageView>(ResourceIds.imageView))
                }

                override fun onError(e: Exception) {
                    val fullRequest = ImageLoader.buildRequest(context,item.imageLink,item.imageQuality,null,centerCrop = centerCrop)
                    fullRequest.noPlaceholder()
                    fullRequest.into(view.findViewById<ImageView>(ResourceIds.imageView))

                }

            })
        } else {
            val request = ImageLoader.buildRequest(context,items[position].imageLink,items[position].imageQuality,null,centerCrop = centerCrop)
            request.noFade()
            request.into(view.findViewById<ImageView>(ResourceIds.imageView))

        }
        // Blur setup casts the context to BaseActivity, so enabling blur requires this adapter to be
        // built with that activity.
        if (blurEnabled) {
            val baseActivity = (context as BaseActivity)
            val request = ImageBlur.Builder(baseActivity)
            request.setOptionEnabled(false)
            request.setTarget(view.findViewById<ImageView>(ResourceIds.imageView))
            request.attach()
        }
        // The listener captures the position at creation time and passes it to onTap.
        view.setOnClickListener {
            onTap(position)
        }
        // Only a sliderType of exactly 0 gets rounded corners. A null or non-zero type leaves the
        // page unchanged.
        if (sliderType == 0)
            applyRoundCorners(view)

        (container as ViewPager).addView(view, 0)
        return view
    }

    /**
     * Sets all four corner radii to 50 and gives the page 20dp left and right margins. The cast
     * requires the container's layout params to be LinearLayout.LayoutParams. It is called before
     * addView, so the margins take effect on the first layout.
     */
    private fun applyRoundCorners(view: View){

        val roundCornerView = view.findViewById<RoundRectView>(ResourceIds.roundView_container)
        roundCornerView.topLeftRadius = 50F
        view.findViewById<RoundRectView>(ResourceIds.roundView_container).topRightRadius = 50F
        view.findViewById<RoundRectView>(ResourceIds.roundView_container).bottomLeftRadius = 50F
        view.findViewById<RoundRectView>(ResourceIds.roundView_container).bottomRightRadius = 50F
        val container = view.findViewById<FrameLayout>(ResourceIds.roundView_container)
        val params =
            container.layoutParams as LinearLayout.LayoutParams

        params.setMargins(20.dpToPxInContext(context),0,20.dpToPxInContext(context),0)
    }
    override fun getCount(): Int = items.size


    /**
     * Uses identity: a page matches only the exact view returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }
}
