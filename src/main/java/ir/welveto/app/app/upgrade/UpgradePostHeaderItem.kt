/*
 * A list item that shows a post with a bracketed status label above it. bindView sets the label
 * from the post's status and then hands the post to PostViewHolder.bindPost for the rest of the
 * row. The view type is a resource id, which sets this row apart from other item kinds in the same
 * list.
 */
package ir.welveto.app.app.upgrade

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.feed.home.PostViewHolder
import ir.welveto.app.helpers.recycler.TextDataItem
import ir.welveto.app.models.JPost
import ir.welveto.app.util.getDynamicString

class UpgradePostHeaderItem(data: JPost) : TextDataItem<JPost>(data) {

    override val layoutRes: Int = R.layout.item_upgrade_post_header
    /**
     * Backs type with a resource id, so the row type cannot collide with another item class that
     * uses its own id.
     */
    private val typeId = R.id.item_upgrade_post_header

    override val type: Int get() {
        return typeId
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: PostViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val context = holder.context
        // Any status other than published or pending, including an unknown value, is labelled
        // rejected. The label is wrapped in parentheses, giving "(title)".
        when (data.status) {
            JPost.STATUS_PUBLISHED.id -> {
                holder.itemView.findViewById<MyTextView>(ResourceIds.tv_post_status)
                    .text = "(${getDynamicString(context, JPost.STATUS_PUBLISHED.title)})"
            }
            JPost.STATUS_PENDING.id -> {
                holder.itemView.findViewById<MyTextView>(ResourceIds.tv_post_status)
                    .text = "(${getDynamicString(context, JPost.STATUS_PENDING.title)})"
            }
            else -> {
                holder.itemView.findViewById<MyTextView>(ResourceIds.tv_post_status)
                    .text = "(${getDynamicString(context, JPost.STATUS_REJECTED.title)})"
            }
        }
        holder.bindPost(data, false, null)
    }
}
