/*
 * Returns two hints for the create post screen, the media container and then the service section,
 * in that order; unlike the other builders it catches nothing, so a missing view or id throws
 * NullPointerException to the caller.
 */
package ir.welveto.app.app.fragmentmap

import android.widget.FrameLayout
import android.widget.LinearLayout
import app.showcase.model.ShowcaseItemData
import ir.welveto.app.R
import ir.welveto.app.app.createpost.CreatePostFragment

object CreatePostShowcase {
    fun build(fragment: CreatePostFragment): ArrayList<ShowcaseItemData> {
        return arrayListOf(
                ShowcaseItemData(fragment.view?.findViewById<LinearLayout>(R.id.media_container)!!, fragment.getLocalizedString(R.string.showcase_msg_create_post_image), gravity = 1),
                ShowcaseItemData(fragment.view?.findViewById<FrameLayout>(R.id.cvg_service)!!, fragment.getLocalizedString(R.string.showcase_msg_create_post_service), gravity = 1)
        )
    }
}
