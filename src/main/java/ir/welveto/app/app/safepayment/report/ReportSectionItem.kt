/*
 * Binds one report-section entry to a list row by showing its name, and shows the arrow icon only
 * when the entry has children. Its view type is the menu id resource, so every ReportSectionItem
 * shares one view type and one layout.
 */
package ir.welveto.app.app.safepayment.report

import android.annotation.SuppressLint
import ir.welveto.app.R
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.JReportSection
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.item_list_report.view.*

class ReportSectionItem(
    data: JReportSection.Items
) : DataItem<JReportSection.Items>(data) {

    private val layoutResId = R.layout.item_list_report
    private val menuId = R.id.item_report_menu

    override val type get() = menuId
    override val layoutRes get() = layoutResId

    @SuppressLint("MissingSuperCall")
    override fun bindView(viewHolder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(viewHolder, payloads)
        viewHolder.itemView.tv_reportTitle.text = data.name
        // Both branches set visibility because a reused row may still carry the other state from a
        // previous entry.
        if (data.hasChild) viewHolder.itemView.arrow_icon.makeVisible() else viewHolder.itemView.arrow_icon.gone()
    }
}
