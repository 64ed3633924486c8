/*
 * Fills one review row. When a business is passed, it shows the business avatar, name, address
 * with an optional distance, and a tap handler on the merchant block. It always shows the review
 * text, a smiley icon colored by the rate, and the formatted posting time.
 */
package ir.welveto.app.app.businessreview

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JReview
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.util.distanceToUserFromList
import ir.welveto.app.util.formatInt
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getRatingColor
import ir.welveto.app.util.getSmileyIcon
import ir.welveto.app.util.toMediaUrl

class MyReviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val context : Context = view.context

    /**
     * The business argument is only tested for null, and the block below reads every business
     * field from review.business. When business is null these views are not touched, so they keep
     * what the layout or an earlier bind of this recycled row left in them.
     */
    fun bind(review:JReview, business:JBusiness?, onBusinessTap: (String)->Unit) {

        business?.run {
            itemView.findViewById<ImageView>(R.id.business_imageView).run {
                val imgUrl = review.business.avatar?.hash?.toMediaUrl()
                ImageLoader.buildRequest(context, imgUrl, defPlace = R.drawable.img_business_avatar_ph)
                    .into(this)
            }

            itemView.findViewById<MyTextView>(R.id.business_name_text).run {
                text = review.business.name
            }
            // Adds " | <distance> <meter unit>" only when the region has a point and the distance
            // to the user can be computed. Otherwise the suffix is empty and the address stands alone.
            val distanceString =
                review.business.region?.point?.distanceToUserFromList(context)?.run { " | ${
                    this.toInt().formatInt()} ${context.getDynamicString(R.string.all_unit_meter)}"
                } ?: ""
            // toInt truncates the distance, so 1234.9 meters reaches formatInt as 1234, and the
            // suffix follows completeRegionString with nothing between them.
            val addressString = "${review.business.completeRegionString()}$distanceString"

            itemView.findViewById<MyMediumTextView>(R.id.business_address_text).apply {
                text = addressString
            }

            itemView.findViewById<ConstraintLayout>(R.id.merchant_container_constraint).apply {
                // The listener is set again on every bind, so a recycled row opens the business it
                // now shows. The !! throws when the review's business has no id.
                setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        onBusinessTap(review.business.id!!)
                    }
                })
            }
        }

        itemView.findViewById<MyLightTextView>(R.id.user_review_text).apply {
            text = review.text
        }
        // The icon text and its color are set through two lookups of the same view. Both are
        // derived from review.rate.
        itemView.findViewById<MyIconTextView>(R.id.review_icon_text).apply {
            text =  getSmileyIcon(review.rate, context)
        }
        itemView.findViewById<MyIconTextView>(R.id.review_icon_text).apply {
            setTextColor(ContextCompat.getColor(context, review.rate.getRatingColor()))
        }
        itemView.findViewById<MyLightTextView>(R.id.review_time_text).apply {
            // createdAt is formatted by DateHelper with this row's context.
            text = DateHelper.formatTimeDifference(review.createdAt, context)
        }



    }

}
