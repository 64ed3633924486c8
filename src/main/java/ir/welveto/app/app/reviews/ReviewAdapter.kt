/*
 * Lists reviews under a single rate summary header: position 0 always holds the RateHeaderHolder,
 * and each later position shows reviewList[position - 1], so the row count is one more than the
 * number of reviews. The header's submit button calls back into the fragment to open the review
 * form.
 */
package ir.welveto.app.app.reviews

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.review.BusinessReviewFragment
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JReview

class ReviewAdapter(
    private val fragment: BusinessReviewFragment,
    context: Context,
    private val reviewList: ArrayList<JReview>,
    private var rate: JRate

) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RateHeaderHolder) {
            holder.bindRate(rate) { fragment.openSubmitReview() }
        } else if (holder is ReviewHolder) {
            // Shifted by one for the header: position 1 shows reviewList[0].
            holder.bindReview(reviewList[position - 1])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val rateHeaderView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_review_header, parent, false)
                RateHeaderHolder(rateHeaderView)
            }
            2 -> {
                val reviewView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_review, parent, false)
                ReviewHolder(reviewView)
            }
            else -> {
                val reviewView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_review, parent, false)
                ReviewHolder(reviewView)
            }
        }
    }

    /**
     * Only stores the value; the header shows it after it is bound again, for example after the
     * caller notifies the adapter.
     */
    fun setRate(rate:JRate){
        this.rate = rate
    }

    override fun getItemCount(): Int {
        // Even with no reviews there is one row, so the header always shows.
        return reviewList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 1 else 2
    }
}
