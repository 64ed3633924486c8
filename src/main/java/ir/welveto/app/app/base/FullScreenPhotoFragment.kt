/*
 * Shows a swipeable set of images full screen, with a collapsible menu to share or save the image
 * currently on screen. newInstance packs the items and the starting index into arguments, and
 * initViews configures the slider from them and wires the back, menu, share and save controls.
 * onAttach builds the share and save image targets and onStart clears their temporary directories.
 * Sharing or saving loads the current image url through ImageLoader into the matching target.
 * currentIndex, kept up to date by the slider's page callback, decides which item is used.
 */
package ir.welveto.app.app.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.androidisland.ezpermission.EzPermission
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.mySlider.MySlider
import ir.welveto.app.app.components.widgets.mySlider.SliderItem
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.ImageSaveTarget
import ir.welveto.app.helpers.ShareImageTarget
import net.cachapa.expandablelayout.ExpandableLayout
import java.lang.ref.WeakReference

class FullScreenPhotoFragment : BaseFragment() {


    companion object {

        /**
         * The same two keys are read back by getSliderItems and getSliderIndex; the index becomes
         * the slider's start position.
         */
        fun newInstance(sliderItems: ArrayList<SliderItem>, tappedIndex: Int) =
            FullScreenPhotoFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("bundle_key_slider_items", sliderItems)
                    putInt("bundle_key_slider_index", tappedIndex)
                }
            }
    }

    /**
     * Bundle.getInt defaults to 0, so this returns 0 when the key is absent and null only when
     * there are no arguments.
     */
    fun getSliderIndex(): Int? {
        return arguments?.getInt(
            "bundle_key_slider_index"
        )
    }

    fun getSliderItems(): ArrayList<SliderItem>? {
        return arguments?.getParcelableArrayList(
            "bundle_key_slider_items"
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupMenuListeners() {
        // The menu icon toggles the menu open or closed, while every other control below only
        // collapses it.
        requireView().findViewById<MyIconTextView>(ResourceIds.tv_ic_menu).setOnClickListener {
            requireView().findViewById<ExpandableLayout>(ResourceIds.menu_expandable_layout).toggle()
        }

        requireView().findViewById<MyIconTextView>(ResourceIds.tv_ic_back)
            .setOnClickListener {
                pop()
            }

        // Each menu action starts its image load first and then collapses the menu.
        requireView().findViewById<ConstraintLayout>(ResourceIds.share_container)
            .setOnClickListener {
                shareViaIntent(currentImageUrl())
                requireView().findViewById<ExpandableLayout>(ResourceIds.menu_expandable_layout)
                    .collapse()
            }
        requireView().findViewById<ConstraintLayout>(ResourceIds.save_container)
            .setOnClickListener {
                saveToGallery(currentImageUrl())
                (requireView().findViewById<ExpandableLayout>(ResourceIds.menu_expandable_layout))
                    .collapse()
            }

        // Without items the slider is left unconfigured, and currentImageUrl then returns an empty
        // string.
        if (getSliderItems() != null) {
            requireView().findViewById<MySlider>(ResourceIds.post_image_slider)
                .configure(
                    items = getSliderItems()!!,
                    aspectRatio = -1f,
                    onTap = { _, _ ->
                        requireView().findViewById<ExpandableLayout>(ResourceIds.menu_expandable_layout)
                            .collapse()
                    },
                    sliderType = 1,
                    startPosition = getSliderIndex(),
                    backgroundColor = ContextCompat.getColor(context!!, R.color.background_black),
                    onPageSelectedListener = {
                        currentIndex = it
                    }
                )


        }


        // Returning false leaves the touch unconsumed, so normal touch handling continues after
        // the menu collapses.
        requireView().findViewById<View>(ResourceIds.touch_intercept_view)
            .setOnTouchListener { _, _ ->
                (requireView().findViewById<ExpandableLayout>(ResourceIds.menu_expandable_layout))
                    .collapse()
                false
            }

    }


    /**
     * Stays 0 until onPageSelectedListener first fires, even when startPosition is different.
     */
    var currentIndex: Int = 0
    /**
     * The item's redirectLink serves as the image url; the empty string covers a missing or empty
     * item list.
     */
    private fun currentImageUrl(): String {
        return if (getSliderItems().isNullOrEmpty()) "" else getSliderItems()?.get(currentIndex)?.redirectLink
            ?: ""
    }

    /**
     * The image is loaded only when both storage permissions are granted. The when checks granted
     * first, so a partial grant takes the first branch and shows the same error toast as a denial
     * or a permanent denial.
     */
    private fun saveToGallery(url: String) {
        EzPermission.with(appContext!!)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .request { granted, denied, permanentlyDenied ->
                when {
                    granted.isNotEmpty() -> {
                        if (granted.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && granted.contains(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            ImageLoader.buildRequest(context!!, url, null, null, false)
                                .into(saveTarget)
                        } else {
                            showToastRes(R.string.err_permission)
                        }
                    }
                    denied.isNotEmpty() -> {
                        showToastRes(R.string.err_permission)
                    }
                    permanentlyDenied.isNotEmpty() -> {
                        showToastRes(R.string.err_permission)
                    }
                }
            }
    }

    private fun shareViaIntent(url: String) {
        ImageLoader.buildRequest(context!!, url, null, null, false).into(shareTarget)
    }

    /**
     * Both targets are assigned in onAttach, before any view exists, so the click handlers can
     * always use them.
     */
    lateinit var shareTarget: ShareImageTarget
    lateinit var saveTarget: ImageSaveTarget

    /**
     * The save target holds the application context through a WeakReference, while the share
     * target gets the activity itself.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        shareTarget = ShareImageTarget(activity!!)
        saveTarget = ImageSaveTarget(WeakReference(activity?.applicationContext!!))
    }

    /**
     * This runs on every start, not just the first, so leftovers from earlier shares or saves are
     * removed each time the screen returns.
     */
    override fun onStart() {
        super.onStart()
        ShareImageTarget.clearTmpDir(activity!!)
        ImageSaveTarget.clearTmpDir(activity!!)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        eventListener = CameraGalleryPicker(this)
        setupMenuListeners()
    }

    /**
     * Black, matching the slider background set in setupMenuListeners.
     */
    @ColorInt
    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(context!!, R.color.background_black)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_full_screen_photo
    }

    @StringRes
    override fun getScreenNameRes(): Int {
        return R.string.screen_full_screen_photo
    }


}
