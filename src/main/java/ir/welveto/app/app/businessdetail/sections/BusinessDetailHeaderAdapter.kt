/*
 * Adapter with exactly one item: the about header of a business, shown inside the about fragment.
 * Each created view gets its marker image from the business's service icon. Binding passes the
 * business to the about view holder with a callback that calls the fragment's showAboutContent.
 */
package ir.welveto.app.app.businessdetail.sections

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.business.about.BusinessAboutFragment
import ir.welveto.app.helpers.MarkerIconFactory
import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.util.fromHexToColor
import ir.welveto.app.util.getColorCompat

class BusinessDetailHeaderAdapter(
    private val businessDetail: JBusinessDetail,
    private val fragment: BusinessAboutFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the view itself.
        val view = layoutInflater.inflate(R.layout.item_list_business_about_header, parent, false)
        val markerView: ImageView = view.findViewById(ResourceIds.markerImageView)
        bindMarkerIcon(markerView)
        return BusinessDetailAboutViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BusinessDetailAboutViewHolder) {
            holder.bind(businessDetail) {
                fragment.showAboutContent()
            }
        }
    }

    override fun getItemCount(): Int {
        return 1
    }

    private fun bindMarkerIcon(view: ImageView){
        // Falls back to the default marker color resource when there is no service or no color.
        // The fragment must be attached here, since its context is asserted non-null.
        val color : Int = businessDetail.properService?.color?.fromHexToColor() ?: fragment.context!!.getColorCompat(R.color.map_marker_default)
        val markerIcon = businessDetail.properService?.ic ?: ""
        val markerIconBitmap = MarkerIconFactory.createMarkerBitmap(fragment.context!!, markerIcon)
        view.setImageBitmap(markerIconBitmap)
    }
}
