/*
 * Renders one album page. It reads its media from arguments and sets up the immersion bar with the
 * image as the title bar. It then loads the full image while a progress animation is shown, and
 * hides the animation when loading succeeds or fails.
 */
package ir.welveto.app.app.chat

import android.os.Bundle
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.EmptyPicassoCallback
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JMedia
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import kotlinx.android.synthetic.main.fragment_chat_image_message.*

class ImageMessageFragment : BaseFragment() {

    // ImageAlbumFragment reads this to get each page's title, backdrop, and share or save source.
    fun getMedia() : JMedia? {
        return arguments?.getParcelable("media")
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        com.gyf.immersionbar.ImmersionBar.with(requireActivity()).apply {
            statusBarDarkFont(false)
            titleBar(image)
            init()
        }
        val media = getMedia()

        // Shown before the request starts and hidden in both callbacks, so it never stays up after
        // loading ends, whatever the result.
        lottie_progress?.makeVisible()
        ImageLoader.instance.buildRequest(context!!, media?.hash?.toMediaUrl(),"").into(image, object : EmptyPicassoCallback(){
            override fun onSuccess() {
                lottie_progress?.invisible()
            }

            override fun onError(e: Exception?) {
                lottie_progress?.invisible()
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.fragment_chat_image_message

    companion object Factory {
        fun newInstance(media: JMedia) = ImageMessageFragment().apply {
            arguments = Bundle().apply {
                putParcelable("media", media)
            }
        }
    }
}
