/*
 * Binds one review row: the author name, the text, a smiley icon and color chosen from the
 * review's rate, and the creation time shown through DateHelper.formatTimeDifference. Side margins
 * and elevation are applied once in init, so bindReview only has to update content when the holder
 * is reused.
 */
package ir.welveto.app.app.reviews

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JReview
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.getRatingColor
import ir.welveto.app.util.getSmileyIcon

class ReviewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    init {
        applyListMargins()
        ViewCompat.setElevation(
                view.findViewById(R.id.review_item_container),
                dpToPxInContext(5, context).toFloat()
        )
    }

    private fun applyListMargins() {
        // The cast succeeds only if the container is the item's root view, since only then do its
        // layout params come from the RecyclerView.
        val layoutParams = (view.findViewById<RoundRectView>(R.id.review_item_container).layoutParams as RecyclerView.LayoutParams)
        layoutParams.leftMargin = context.resources.getDimension(R.dimen.list_item_margin).toInt()
        layoutParams.rightMargin = context.resources.getDimension(R.dimen.list_item_margin).toInt()
    }

    fun bindReview(review: JReview) {
        view.findViewById<MyLightTextView>(R.id.user_name_text).text = review.author.name
        view.findViewById<MyLightTextView>(R.id.user_review_text).text = review.text
        // The same rate value chooses both the icon here and its color on the next line, so both
        // always refer to the same rating level.
        view.findViewById<MyIconTextView>(R.id.review_icon_text).text = getSmileyIcon(review.rate, context)
        view.findViewById<MyIconTextView>(R.id.review_icon_text).setTextColor(ContextCompat.getColor(context, review.rate.getRatingColor()))
        view.findViewById<MyLightTextView>(R.id.review_time_text).text = DateHelper.formatTimeDifference(review.createdAt, context)
    }
}
