/*
 * Feeds a RecyclerView with reviews, or with one empty-state row when there are none. The list is
 * held by reference, so rows added to it by the fragment appear after notifyDataSetChanged. View
 * type 0 maps to MyReviewViewHolder and 1 to EmptyViewHolder. Taps on a business are passed back
 * to the fragment's openBusiness.
 */
package ir.welveto.app.app.businessreview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JReview

class MyReviewAdapter(private val fragment:MyReviewsFragment,
                      private val items:ArrayList<JReview>,
                      private val business:JBusiness?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // While the list is non-empty every position is a review, and otherwise the only position,
        // 0, is the empty-state row.
        if (items.size > 0)
            (viewHolder as MyReviewViewHolder)
                .bind(items[position], business){s -> fragment.openBusiness(s)}
        else
            (viewHolder as EmptyViewHolder).bind(R.string.my_review_err_no_item, R.string.icon_review)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The viewType comes from getItemViewType, and any value other than 0 inflates the empty
        // view.
        return if (viewType == 0)
            MyReviewViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_my_review, parent, false))
        else
            EmptyViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.include_empty_view, parent, false))
    }

    /**
     * An empty list still reports one row for the empty-state holder. getItemViewType and
     * onBindViewHolder choose the holder type by the same size check, so they stay in step.
     */
    override fun getItemCount() = if (items.size > 0) items.size else 1

    override fun getItemViewType(position: Int) = if (items.size > 0) 0 else 1

}
