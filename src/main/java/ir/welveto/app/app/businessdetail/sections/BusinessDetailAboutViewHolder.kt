/*
 * Fills the about section of a business detail list. bind stores the business and a click
 * callback, then shows or hides the description, address, distance and static map parts depending
 * on which fields are present. When the business has a point, the map image, its more button and
 * the location rows all run the same callback. Without a point, the map, the distance row and the
 * button are hidden.
 */
package ir.welveto.app.app.businessdetail.sections

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.models.completeRegionString
import ir.welveto.app.util.distanceToUserFromList
import ir.welveto.app.util.formatDistanceLabel
import ir.welveto.app.util.gone

class BusinessDetailAboutViewHolder(private val view: View) : RecyclerView.ViewHolder(view),
    OnMapReadyCallback {
    private lateinit var businessDetail: JBusinessDetail
    /**
     * Null until bind runs. The click listeners set in bindAddressAndMap assert that it is
     * non-null, so bind must set it before any click can happen.
     */
    private var onMoreMapClick: (() -> Unit)? = null

    fun bind(business: JBusinessDetail, onMoreMapClick: () -> Unit) {
        businessDetail = business
        this.onMoreMapClick = onMoreMapClick
        bindDescription()
        bindAddressAndMap()
    }

    private fun bindDescription() {
        // A null or empty description hides the whole container instead of showing blank text.
        if (businessDetail.description.isNullOrEmpty()) {
            val descriptionView = itemView.findViewById<LinearLayout>(ResourceIds.description_container)
            descriptionView.visibility = View.GONE
        } else {
            val descriptionText = itemView.findViewById<MyLightTextView>(ResourceIds.tv_post_description)
            descriptionText.text = businessDetail.description
        }
    }

    private fun bindAddressAndMap() {

        val addressText = itemView.findViewById<MyLightTextView>(ResourceIds.address_text)
        addressText.text = businessDetail.completeRegionString()
        // Checks the text after it is set on the view, so a region string that is blank also hides
        // the address row.
        if (addressText.text.isNullOrBlank()) {
            itemView.findViewById<LinearLayout>(ResourceIds.cvg_address).gone()
        }

        // Null when the business has no point or the distance call returns null. toInt truncates
        // toward zero, so 1234.9 becomes 1234. formatDistanceLabel receives this value even when
        // it is null.
        val distance = businessDetail.point?.distanceToUserFromList(itemView.context)?.toInt()
        val distanceText = itemView.findViewById<MyLightTextView>(ResourceIds.distance_text)
        distanceText.text = formatDistanceLabel(distance, itemView.context!!)

        if (businessDetail.point != null) {
            ImageLoader.buildRequest(itemView.context, businessDetail.mapLink, "", null).into(itemView.findViewById<ImageView>(ResourceIds.staticMapImageView))
            itemView.findViewById<View>(ResourceIds.map_more_button)
                .setOnClickListener { onMoreMapClick!!.invoke() }
            itemView.findViewById<LinearLayout>(ResourceIds.location_detail_container)
                .setOnClickListener { onMoreMapClick!!.invoke() }
            itemView.findViewById<RoundRectView>(ResourceIds.map_section_container_roundRect)
                .setOnClickListener { onMoreMapClick!!.invoke() }


        } else {
            itemView.findViewById<FrameLayout>(ResourceIds.cvg_map).gone()
            itemView.findViewById<LinearLayout>(ResourceIds.cvg_distance_text).gone()
            itemView.findViewById<View>(ResourceIds.map_more_button).gone()
        }
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        TODO("Not yet implemented")
    }
}
