/*
 * Returns a single hint for the post's purchase button, or an empty list when
 * fragment.purchaseView is null. The explicit throw sends the null case through the same
 * catch-and-print path the other builders use.
 */
package ir.welveto.app.app.fragmentmap

import app.showcase.model.ShowcaseItemData
import ir.welveto.app.R
import ir.welveto.app.app.createpost.SinglePostFragment

object SinglePostShowcase {
    fun build(fragment: SinglePostFragment): ArrayList<ShowcaseItemData> {
        val showcaseList = ArrayList<ShowcaseItemData>()
        try {
            val purchaseView = fragment.purchaseView ?: throw NullPointerException()
            showcaseList.add(ShowcaseItemData(purchaseView, fragment.getLocalizedString(R.string.showcase_msg_post_buy_button), gravity = 2))

        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return showcaseList
    }
}
