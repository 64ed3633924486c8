/*
 * Fills one list row with a business and wires its tap. Each bind call looks up its views by id
 * and sets the name, region text, avatar, corner radius, radio icon and news badge. isFirst hides
 * the address line and changes the image corners. isSelected chooses between the full and the
 * empty radio icon.
 */
package ir.welveto.app.app.accountselection

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.util.formatInt
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.updateRadius

class BusinessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val rootView = itemView

    private val context = itemView.context

    fun bind(business: JBusiness,
             isSelected: Boolean,
             isFirst:Boolean,
             onTap: (JBusiness) -> Unit
    ) {

        itemView.findViewById<MyTextView>(ResourceIds.business_name_text).text = business.name
        itemView.findViewById<MyLightTextView>(ResourceIds.business_address_text).text = business.completeRegionString();
        itemView.findViewById<MyLightTextView>(ResourceIds.business_address_text).visibility = if (isFirst) View.GONE else View.VISIBLE

        // The URL is null when either the avatar or its hash is null; the placeholder drawable is
        // given as the error image.
        val url = business.avatar?.hash?.let { it.toMediaUrl() }

        ImageLoader.buildRequest(context, url,
                   errRes = R.drawable.img_business_avatar_ph)
            .into(itemView.findViewById<ImageView>(ResourceIds.avatar_imageView))

        // Posted so the radius is updated after the current layout pass. The callback looks the
        // view up again through rootView when it runs.
        itemView.findViewById<RoundRectView>(ResourceIds.merchant_image_container).post {
            rootView.findViewById<RoundRectView>(ResourceIds.merchant_image_container).updateRadius(!isFirst)
        }

        itemView.findViewById<MyIconTextView>(ResourceIds.region_radio_button_icon).text = context.getString(if (isSelected) R.string.icon_radio_button_full else R.string.icon_radio_button_empty)

        // The adapter's callback ignores this argument and selects its own captured item, which is
        // the same business.
        itemView.findViewById<LinearLayout>(ResourceIds.region_item_container).setOnClickListener {
            onTap(business)
        }

        // The badge count is formatted even when the badge is hidden, so its text always matches
        // the current business.
        itemView.findViewById<FrameLayout>(ResourceIds.cvg_badge_number).visibility = if(business.newsD > 0) View.VISIBLE else View.GONE
        itemView.findViewById<MyTextView>(ResourceIds.tv_badge_number).text = business.newsD.formatInt()


    }





}
