/*
 * Feeds a RecyclerView with one header row followed by one row per comment, so adapter positions
 * are offset by one from commentList indices. getItemViewType marks position 0 as type 1,
 * onCreateViewHolder turns type 1 into a CommentHeaderViewHolder and every other type into a
 * CommentViewHolder, and onBindViewHolder fills whichever holder it gets. Taps become navigation
 * on the CommentListFragment passed in: hashtags in the header push MyPostsFragment, and author
 * taps push BusinessDetailFragment for that author's id.
 */
package ir.welveto.app.app.comment.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.comment.CommentListFragment
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.helpers.LineMovementMethod
import ir.welveto.app.models.ICommentHeader
import ir.welveto.app.models.JComment

/**
 * commentList is read by reference, so rows added to it by the owner appear after a notify call;
 * commentCount is only shown in the header and is independent of commentList.size.
 */
class CommentAdapter(
    private val fragment: CommentListFragment,
    context: Context,
    private val commentList: ArrayList<JComment>,
    private val commentHeader: ICommentHeader,
    var commentCount: Int = 0
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CommentHeaderViewHolder -> holder.bindHeader(commentHeader, commentCount) { tag, view ->
                fragment.push(MyPostsFragment.newInstance(tag))
            }
            is CommentViewHolder -> {
                // position 0 is the header, so comments start at index position - 1
                val comment = commentList[position - 1]
                holder.bindComment(comment) {
                    // The comment is captured per bind, so a reused holder navigates to the author
                    // of the comment it currently shows.
                    fragment.push(BusinessDetailFragment.newInstance(comment.author.id), false)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                CommentHeaderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_comment_header, parent, false)
                ).also {
                    val textView =
                        it.itemView.findViewById<MyLightTextView>(ResourceIds.business_description_text)
                    // Set once when the holder is created, so rebinding the header does not
                    // reassign the movement method.
                    textView.movementMethod = LineMovementMethod()
                }
            }
            2 -> {
                CommentViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_comment, parent, false)
                )
            }
            else -> {
                CommentViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_comment, parent, false)
                )
            }
        }
    }

    /**
     * The extra row is the header; an empty commentList still gives a count of 1, showing just the
     * header.
     */
    override fun getItemCount(): Int = commentList.size + 1

    override fun getItemViewType(position: Int): Int {
        // For example, with 3 comments, positions 0..3 give types 1, 2, 2, 2, and position 3 binds
        // commentList[2].
        return if (position == 0) 1 else 2
    }

}
