/*
 * Binds one business search result into a list row. It loads the avatar image, then fills in the
 * name, the verified badge, the service names and the region from the `JSearchBusinessDetail`.
 * Every view is looked up by id on each bind.
 */
package ir.welveto.app.app.feed.post

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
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
import ir.welveto.app.util.joinWithDots
import ir.welveto.app.util.toMediaUrl

class BusinessResultItem(data: JSearchBusinessDetail) : DataItem<JSearchBusinessDetail>(data) {
    override val layoutRes: Int = R.layout.item_list_search_result
    override val type: Int = R.id.item_search_result

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        val request = ImageLoader.buildRequest(
            holder.context,
            data?.avatar?.hash?.toMediaUrl(),
            placeHolder = R.drawable.img_business_avatar_ph
        )
        // The image is scaled to the view's size and center-cropped, with the placeholder shown
        // until it loads.
        request.fit()
        request.centerCrop()
        request.into(holder.itemView.findViewById<ImageView>(ResourceIds.merchant_imageView))
        holder.itemView.findViewById<MyTextView>(ResourceIds.merchant_name_text).text = data?.name
        // Only an explicit true shows the badge. A null or false flag removes it from the layout.
        holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business_verified).visibility =
            if (data.isVerified == true) View.VISIBLE else View.GONE
        holder.itemView.findViewById<MyLightTextView>(ResourceIds.merchant_cat_text).text =
            data?.services?.map { it.name }?.run {
                filterNotNullTo(ArrayList<String>()).joinWithDots()
            }
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.merchant_region_text).text = data?.region?.name
    }

}
