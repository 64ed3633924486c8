/*
 * Shows one business from search results as a card in a list. The item's identifier comes from the
 * business id, and its view type is a fixed id resource. createView narrows each inflated card
 * before bindView fills it. Binding loads the avatar and sets the name, services, region, distance
 * and badge icons, and hides the distance and badges when their data is missing.
 */
package ir.welveto.app.app.search.map

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JSearchBusinessDetail
import ir.welveto.app.util.distanceToUserFromList
import ir.welveto.app.util.formatDistanceUnit
import ir.welveto.app.util.gone
import ir.welveto.app.util.joinWithDots
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl

class BusinessItem(data: JSearchBusinessDetail) : DataItem<JSearchBusinessDetail>(data) {

    private val layoutResId: Int = R.layout.item_list_business_map
    private val idRes: Int = R.id.item_business_map

    init {
        // Hash of the business id widened to Long, so equal ids always give equal identifiers.
        identifier = data.id.hashCode().toLong()
    }

    override fun createView(context: Context, parent: ViewGroup?): View {
        val convertView = super.createView(context, parent)
        val layoutParams = convertView.layoutParams
        // Each card takes three quarters of the screen width
        layoutParams.width = (Resources.getSystem().displayMetrics.widthPixels * 0.75f).toInt()
        // Makes the new width take effect on the view that is already inflated.
        convertView.requestLayout()
        return convertView
    }

    override val layoutRes: Int get() {
        return layoutResId
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        data.apply {
            ImageLoader.instance.buildRequest(
                holder.context,
                avatar?.hash?.toMediaUrl(),
                placeholder = R.drawable.img_business_avatar_ph
            ).fit()
                .centerCrop()
                .into(holder.itemView.findViewById<ImageView>(ResourceIds.merchant_imageView))

            holder.itemView.findViewById<MyTextView>(ResourceIds.merchant_name_text).text = name
            // The badge shows only when isVerified is exactly true; false or null hide it.
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business_verified)
                .isVisible = isVerified == true
            // Service names are joined with dots; when services is null the text is set to null.
            holder.itemView.findViewById<MyLightTextView>(ResourceIds.merchant_cat_text).text = services?.let { list ->
                joinWithDots(list.map { it.name }.toCollection(ArrayList()))
            }
            holder.itemView.findViewById<MyMediumTextView>(ResourceIds.merchant_region_text).text =
                region?.name

            // A missing point gives a null Int, which formatDistanceUnit still receives. A blank
            // result hides the distance view instead of showing empty text.
            val distance = point?.distanceToUserFromList(holder.context)?.toInt().formatDistanceUnit(
                holder.context
            )
            if (distance.isNotBlank()) {
                holder.itemView.findViewById<MyTextView>(ResourceIds.tv_distance)
                    .apply {
                        text = distance
                        makeVisible()
                    }
            } else {
                holder.itemView.findViewById<MyTextView>(ResourceIds.tv_distance).gone()
            }
            // The card payment icon shows only for an active contract; a null contract hides it.
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_payment_card).isVisible =
                contract?.isActive == true


        }
    }

    /**
     * The view type reuses the card's id resource, so every business card shares one type.
     */
    override val type: Int get() {
        return idRes
    }

}
