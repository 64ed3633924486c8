/*
 * Renders one document-type row: the type's icon and name, then either the server document's
 * status and image or a preview of a locally picked file. The fragment changes document and
 * filePath on an item and sets it back into the adapter to rebind it. Each bind first resets every
 * optional view, then the document block and the filePath block show what applies.
 */
package ir.welveto.app.app.business.validation

import android.annotation.SuppressLint
import com.squareup.picasso.Picasso
import ir.welveto.app.R
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JBDocument
import ir.welveto.app.models.JBDocumentType
import ir.welveto.app.util.getColorCompat
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toMediaUrl
import kotlinx.android.synthetic.main.item_business_validation.view.*
import java.io.File

class BusinessValidationItem(
    data: JBDocumentType,
    var document: JBDocument? = null,
    var filePath: String? = null
) : DataItem<JBDocumentType>(
    data
) {
    override val layoutRes: Int = R.layout.item_business_validation
    override val type: Int = R.id.item_business_validation

    init {
        // The identifier is the type id parsed as a Long, so the fragment can find this row again
        // with getAdapterPosition(identifier). A non-numeric id would fail here.
        identifier = data.id.toLong()
    }

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.ic_validation.text = data.icon
        holder.itemView.tv_validation.text = data.name
        // Row views are recycled, so the state left by a previous item is cleared. The pending
        // image request is cancelled so that an older load cannot land on this row.
        holder.itemView.tv_validation_status.gone()
        holder.itemView.cvg_validation_document.gone()
        holder.itemView.tv_validation_edit.gone()
        Picasso.get().cancelRequest(holder.itemView.img_validation)
        holder.itemView.img_validation.setImageDrawable(null)

        document?.let {
            holder.itemView.cvg_validation_document.makeVisible()
            holder.itemView.tv_validation_status.makeVisible()
            // Status 0 or null counts as in progress and shows the edit marker, the same test the
            // fragment uses to allow a new pick. Any other status is shown as active in green.
            if (it.status == 0 || it.status == null) {
                holder.itemView.tv_validation_edit.makeVisible()
                holder.itemView.tv_validation_status.text =
                    holder.context.getString(R.string.businessValidation_msg_inProgress)
                holder.itemView.tv_validation_status.setBackgroundColor(
                    holder.context.getColorCompat(R.color.background_gray_dark_transparent)
                )
            } else {
                holder.itemView.tv_validation_status.text =
                    holder.context.getString(R.string.businessValidation_msg_active)
                holder.itemView.tv_validation_edit.gone()
                holder.itemView.tv_validation_status.setTextColor(
                    holder.context.getColorCompat(R.color.text_white)
                )
                holder.itemView.tv_validation_status.setBackgroundColor(
                    holder.context.getColorCompat(R.color.background_green)
                )
            }
            ImageLoader.instance.buildRequest(
                context = holder.context,
                url = it.media?.hash?.toMediaUrl(),
                default = ""
            ).into(holder.itemView.img_validation)
        }
        // This block runs after the document block, so a picked photo replaces the server image
        // and hides the status label until it is uploaded.
        filePath?.let {
            holder.itemView.cvg_validation_document.makeVisible()
            holder.itemView.tv_validation_status.gone()
            Picasso.get().load(File(it))
                .into(holder.itemView.img_validation)
        }
    }
}
