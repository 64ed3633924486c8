/*
 * Shows a swipeable, full-screen album of the image media in a list of chat messages, opening on
 * the first image of a chosen message. onCreate builds one page fragment per image, so the adapter
 * exists before initViews binds it to the pager and wires the close, menu, share and save
 * controls. Each page change updates the sender title, the counter and a blurred backdrop, and
 * prefetches blurred copies of the neighbouring images. Share and save both look up the current
 * page's media and load it through the image loader into targets created in onAttach.
 */
package ir.welveto.app.app.chat

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.androidisland.ezpermission.EzPermission
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.ParallaxPageTransformer
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.ImageSaveTarget
import ir.welveto.app.helpers.ShareImageTarget
import ir.welveto.app.helpers.recycler.FragmentListPagerAdapter
import ir.welveto.app.models.JMedia
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum
import jp.wasabeef.picasso.transformations.BlurTransformation
import kotlinx.android.synthetic.main.fragment_chat_image_album.*
import java.lang.ref.WeakReference
import java.util.Locale

class ImageAlbumFragment : BaseFragment() {

    lateinit var pagerAdapter: FragmentListPagerAdapter<ImageMessageFragment>
    lateinit var shareTarget: ShareImageTarget
    lateinit var saveTarget: ImageSaveTarget
    /**
     * This is an index into the message list, not a pager page; setupPager turns it into a page
     * index by counting images.
     */
    private val currentIndex: Int
        get() {
            return arguments?.getInt("current_index", 0) ?: 0
        }
    private fun getMessages(): ArrayList<JMessage>? = arguments?.getParcelableArrayList("messages")

    /**
     * Read from the page fragment at the pager's current position, so it always matches the image
     * on screen.
     */
    private val currentMedia: JMedia?
        get() {
            return pagerAdapter.getItem(imagePager.currentItem).getMedia()
        }

    private fun getMediaAt(index: Int): JMedia? = pagerAdapter.getItem(index).getMedia()

    override fun getLayoutId(): Int = R.layout.fragment_chat_image_album

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both targets are created on attach, so they exist before any share or save click; the
        // save target keeps only a weak reference to the application context.
        shareTarget = ShareImageTarget(activity!!)
        saveTarget = ImageSaveTarget(WeakReference(activity?.applicationContext!!))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            val window = it.window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val decorView = window.decorView
                // Lays the content out behind the status bar and hides it; with sticky immersive
                // mode, a swipe shows the bars only for a short time.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadImages()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadImages() {
        // Non-image media are skipped, so page numbers count only images across all messages, in
        // order; messages with 2 and 1 images give pages 0 to 2.
        val adapterList = ArrayList<ImageMessageFragment>()
        getMessages()?.forEach { message ->
            message.media?.forEach {
                if (it.isImage) adapterList.add(ImageMessageFragment.newInstance(it))
            }
        }
        pagerAdapter = FragmentListPagerAdapter(childFragmentManager, adapterList)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupPager()
        close_text.setOnClickListener { activity?.finish() }
        menu_text.setOnClickListener { menu_expandable_layout.toggle() }
        //Share image
        share_container.setOnClickListener { currentMedia.let { shareMedia(it) };menu_expandable_layout.collapse() }
        //Save image
        save_container.setOnClickListener { currentMedia.let { saveWithPermission(it) };menu_expandable_layout.collapse() }

        touch_intercept_view.setOnTouchListener { _, _ -> menu_expandable_layout.collapse();false }
    }

    private fun setupPager() {
        val pager = imagePager
        pager.adapter = pagerAdapter
        // Keeps two pages on each side of the current one alive, so nearby images stay loaded
        // while swiping.
        pager.offscreenPageLimit = 2
        pager.setPageTransformer(false, ParallaxPageTransformer())
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                updatePage(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }


            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Start page: media count of all messages before the selected one
        pager.currentItem = getMessages()?.let { messages -> (0 until currentIndex).sumBy { messages[it].media?.count { m -> m.isImage } ?: 0 } } ?: 0
        // The title and counter are set directly for the starting page; the blurred backdrop is
        // loaded only in updatePage. Example start page: currentIndex 2 with image counts 3 and 1
        // gives page 4.
        updateTitle(pager.currentItem)
        updateCounter(pager.currentItem)
    }

    private fun updatePage(to: Int) {
        updateTitle(to)
        updateCounter(to)

        val media = getMediaAt(to)
        // The backdrop is the current image, downscaled to 300x300 and blurred.
        ImageLoader.instance.getPicasso(context!!)
                .load(media?.hash?.toMediaUrl())
                .resize(300, 300)
                .transform(BlurTransformation(activity!!))
                .into(blurImage)

        // fetch() only warms the cache for the neighbouring backdrops, so they show quickly after
        // a swipe; the bounds checks keep the index between 0 and count - 1.
        if (to > 0) {
            val prevMedia = getMediaAt(to - 1)
            ImageLoader.instance.getPicasso(context!!)
                    .load(prevMedia?.hash?.toMediaUrl())
                    .resize(300, 300)
                    .transform(BlurTransformation(activity!!))
                    .fetch()
        }

        if (to < pagerAdapter.count - 1) {
            val nextMedia = getMediaAt(to + 1)
            ImageLoader.instance.getPicasso(context!!)
                    .load(nextMedia?.hash?.toMediaUrl())
                    .resize(300, 300)
                    .transform(BlurTransformation(activity!!))
                    .fetch()
        }
    }

    private fun updateTitle(to: Int) {
        // Walks the messages in order and subtracts each one's image count until a message
        // contains the page. For page 3 with counts 2, 0, 3: remaining becomes 1, then stays 1,
        // then 1 < 3 picks the third sender. A page past all the images gives a null title.
        var remaining = to
        tv_title.text = getMessages()?.firstOrNull { message ->
            val images = message.media?.count { it.isImage } ?: 0
            (remaining < images).also { if (!it) remaining -= images }
        }?.from?.name
    }

    private fun updateCounter(to: Int) {
        // The counter is 1-based, so page 0 of 5 shows 1/5. Locale.US keeps the digits ASCII
        // before toPersianNum converts them.
        number_text.text = String.format(Locale.US, "%d/%d", to + 1, pagerAdapter.count).toPersianNum()
    }

    private fun shareMedia(media: JMedia?) = ImageLoader.instance.buildRequest(context!!, media?.hash?.toMediaUrl()).into(shareTarget)

    private fun saveWithPermission(media: JMedia?) {
        // The image is saved only when both storage permissions are granted; every other outcome
        // shows the same error toast.
        EzPermission.with(appContext!!)
                .permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request { granted, denied, permanentlyDenied ->
                    if (granted.isNotEmpty()) {
                        if (granted.contains(android.Manifest.permission.READ_EXTERNAL_STORAGE) && granted.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            ImageLoader.instance.buildRequest(context!!, media?.hash?.toMediaUrl()).into(saveTarget)
                        else
                            showToastRes(R.string.err_permission)
                    } else if (denied.isNotEmpty()) showToastRes(R.string.err_permission)
                    else if (permanentlyDenied.isNotEmpty()) showToastRes(R.string.err_permission)
                }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the share target's temporary directory when the fragment is destroyed.
        ShareImageTarget.clearTmpDir(activity!!)
    }

    companion object Factory {
        /**
         * The messages are copied into an ArrayList so they can be stored as a parcelable list;
         * currentIndex indexes into this list.
         */
        fun newInstance(currentIndex: Int, messages: Collection<JMessage>) = ImageAlbumFragment().apply {
            arguments = Bundle().apply {
                putInt("current_index", currentIndex)
                putParcelableArrayList("messages", ArrayList<JMessage>().apply { addAll(messages) })
            }
        }
    }
}
