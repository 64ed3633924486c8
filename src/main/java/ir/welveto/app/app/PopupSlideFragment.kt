/*
 * Shows one popup slide with a title and description, plus an image when the slide has media, or
 * otherwise a Lottie animation loaded from a URL that replays on tap. The slide is read from the
 * arguments in setUserVisibleHint, which must run before initViews. Views are looked up through a
 * per-fragment cache that is cleared in onDestroyView.
 */
package ir.welveto.app.app

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.airbnb.lottie.LottieAnimationView

import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.Popup.JPopupSlide
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import ir.welveto.app.util.toMediaUrl

class PopupSlideFragment : BaseFragment() {

    /**
     * Maps view ids to the views found for them; it is created on the first lookup and emptied
     * when the view is destroyed, so views from a destroyed layout are not reused.
     */
    private var viewCache: HashMap<Int, View>? = null

    override fun getLayoutId() = R.layout.fragment_item_popup

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Media takes precedence over animation; a slide with neither loads no image or animation.
        if (this.slide.media != null)
            ImageLoader.loadImage(context!!, this.slide.media?.hash?.toMediaUrl(), pictureTransformation = null, crossFade = true).into(this.findViewCached(R.id.iv_popup) as AppCompatImageView)
        else if (!this.slide.animation.isNullOrEmpty()) {
            (findViewCached(R.id.iv_popup) as AppCompatImageView).gone()
            (findViewCached(R.id.lottie_popup) as LottieAnimationView).makeVisible()
            (findViewCached(R.id.lottie_popup) as LottieAnimationView).setAnimationFromUrl(this.slide.animation)
            (findViewCached(R.id.lottie_popup) as LottieAnimationView).setSafeOnClickListener({
                (findViewCached(R.id.lottie_popup) as LottieAnimationView).playAnimation()
            })
            // A slide that became visible before its view existed starts playing here.
            if (userVisibleHint) (findViewCached(R.id.lottie_popup) as LottieAnimationView).playAnimation()
        }
        (findViewCached(R.id.tv_popup_title) as MyTextView).text = this.slide.title
        (findViewCached(R.id.tv_popup_description) as MyTextView).text = slide.description
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns the cached view or, on a miss, searches the current view and caches only non-null
     * results; before the view exists or after it is destroyed, the lookup returns null.
     */
    fun findViewCached(id: Int): View? {
        return (viewCache ?: HashMap<Int, View>().also {
            viewCache = it
        }).let {
            it[id] ?: view?.findViewById<View>(id)?.also { newView ->
                it[id] = newView
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.arguments?.let {
            // slide is assigned only here. Reading it before this runs throws
            // UninitializedPropertyAccessException.
            this.slide = it.getParcelable("bundle_slide_popup")!!
        }
        // When a slide with an animation becomes visible it plays again. The safe cast makes this
        // a no-op while the view does not exist yet, and initViews then starts the animation.
        if (isVisibleToUser) {
            // Only animation slides call playAnimation() on the Lottie view when they become visible.
            if (!this.slide.animation.isNullOrEmpty()) {
                (findViewCached(R.id.lottie_popup) as? LottieAnimationView)?.playAnimation()
            }
        }
    }

    private lateinit var slide: JPopupSlide

    companion object {
        /**
         * The slide goes in the arguments under "bundle_slide_popup", the key setUserVisibleHint reads back.
         */
        fun newInstance(slide: JPopupSlide): PopupSlideFragment {
            val f = PopupSlideFragment()
            val args = Bundle()
            args.putParcelable("bundle_slide_popup", slide)
            f.arguments = args
            return f
        }
    }

}
