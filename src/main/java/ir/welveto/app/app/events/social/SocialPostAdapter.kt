/*
 * Shows a list of social posts in one of three layouts, chosen from the list state rather than the
 * row position. Posts appear as full rows, or as grid tiles when grouped is true, and a single
 * empty-state row is shown when there are no posts and showEmpty is set. Selection state is read
 * from the selected id list, and every checkbox toggle is sent to the fragment's view model.
 * Expanded text and slider position are written onto the post objects themselves.
 */
package ir.welveto.app.app.events.social

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.businessdetail.sections.SmallPostViewHolder
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.app.components.ManagedGroup
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.helpers.LineMovementMethod
import ir.welveto.app.models.social.JSocialPost
import ir.welveto.app.util.makeVisible

class SocialPostAdapter(
    private val fragment: SocialPostsFragment,
    private val items: ArrayList<JSocialPost> = ArrayList(),
    private val selected: ArrayList<String>,
    private val socialMediaName: String = "",
    var grouped: Boolean,
    var showEmpty: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Writes the slider position onto the post in items, so the index stays with the item and not
     * with whichever holder shows it.
     */
    private class MediaSliderListener(
        private val post: JSocialPost
    ) : (Int) -> Unit {

        fun setSliderIndex(idx: Int) {
            post.mediaSliderIndex = idx
        }

        override fun invoke(idx: Int) {
            setSliderIndex(idx)
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Type 1 is a full post, 2 is a grouped tile and 1001 is the empty view. These match the
        // values getItemViewType returns.
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_social_post, parent, false)
                view.findViewById<MyLightTextView>(ResourceIds.tv_post_description)
                    .setMovementMethod(LineMovementMethod())
                return PostViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_social_small_post, parent, false)
                view.findViewById<ManagedGroup>(ResourceIds.social_post_view_group).makeVisible()
                return SocialPostViewHolder(view)
            }
            1001 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.include_empty_view, parent, false)
                return EmptyViewHolder(view)
            }
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_small_post, parent, false)
        return SmallPostViewHolder(view)
    }

    /**
     * With no items, showEmpty alone decides between one empty row and nothing. For example, 0
     * posts with showEmpty true gives a count of 1.
     */
    override fun getItemCount(): Int = if (items.size > 0) {
        items.size
    } else {
        if (showEmpty) {
            1
        } else {
            0
        }
    }

    /**
     * Every row gets the same type. The type depends only on whether items is empty and on
     * grouped.
     */
    override fun getItemViewType(position: Int): Int {
        if (items.size > 0) {
            return if (grouped) {
                2
            } else {
                1
            }
        } else {
            return 1001
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        when (holder) {
            is PostViewHolder -> bindIndividualViewHolder(holder, position)
            is SocialPostViewHolder -> bindGroupViewHolder(holder, position)
            is EmptyViewHolder -> bindNoResultViewHolder(holder, position)
        }

    }

    private fun bindNoResultViewHolder(viewHolder: EmptyViewHolder, i: Int) {
        viewHolder.bind(R.string.err_no_item, R.string.icon_smiley_sad)
    }

    private fun refreshItem(i: Int) {
        // The non-null payload lets RecyclerView rebind the existing holder rather than swap in a
        // new one for the change animation.
        notifyItemChanged(i, Unit)
    }

    private fun bindGroupViewHolder(
        viewHolder: SocialPostViewHolder,
        i: Int
    ) {
        val item = items[i]
        // The toggle goes only to the view model and does not change selected here.
        return viewHolder.bind(
            item,
            selected.contains(item.id), { socialPostId ->
                fragment.viewModel.toggleSelectedPost(socialPostId)
            }
        )
    }

    private fun bindIndividualViewHolder(
        parentHolder: PostViewHolder,
        i: Int
    ) {
        val item = items[i]
        return parentHolder.bind(
            item,
            selected.contains(item.id),
            socialMediaName,
            i,
            { idx, u ->
                item.isShowMoreExpanded = u
                refreshItem(idx)
            },
            MediaSliderListener(item), { tag, view ->
                fragment.push(MyPostsFragment.newInstance(tag))
            }, { socialPostId ->
                fragment.viewModel.toggleSelectedPost(socialPostId)
            }
        )
    }

}
