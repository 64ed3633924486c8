/*
 * Feeds a RecyclerView with one rate header followed by one row per review. Position 0 is always
 * the header, and position n shows reviews[n - 1]. The adapter keeps a reference to the list the
 * fragment mutates, so new data arrives through notifyDataSetChanged and not through a setter.
 * Only the rate is swapped in, through setRate.
 */
package ir.welveto.app.app.businessreview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.reviews.ReviewHolder
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JReview

class ReviewListAdapter(
    context: Context,
    private val reviews: ArrayList<JReview>,
    private var rate: JRate?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val HEADER_TYPE = 1
        const val REVIEW_TYPE = 2
    }

    /**
     * Only stores the value. The header shows it at its next bind, such as after
     * notifyDataSetChanged.
     */
    fun setRate(rate: JRate?) {
        this.rate = rate
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RateHeaderViewHolder) {
            holder.bindRate(rate)
        } else if (holder is ReviewHolder) {
            // position 0 is the rate header, so reviews start at position 1
            val review = reviews[position - 1]
            holder.bindReview(review)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            HEADER_TYPE -> {
                return RateHeaderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_my_bus_review_header, parent, false)
                )
            }
            REVIEW_TYPE -> {
                return ReviewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_list_review
                        , parent, false)
                )
            }
            else -> {
                // getItemViewType returns only the two known types. Any other type still gets a
                // review row.
                return ReviewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_list_review
                        , parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        // The +1 is the header, so an empty list still yields 1 item and the header row stays
        // bound.
        return reviews.size + 1
    }

    /**
     * Must stay in step with the position - 1 offset in onBindViewHolder, or reviews would shift
     * by one row.
     */
    override fun getItemViewType(position: Int): Int {
        when {

            position == 0 -> {
                return HEADER_TYPE
            }
            else -> {
                return REVIEW_TYPE
            }
        }
    }


}
