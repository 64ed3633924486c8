package ir.welveto.app.app.accountselection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.models.JBusiness

/**
 * The adapter to show [items] to the user.
 *
 * @param fragment       The fragment that is notified when an item is tapped.
 * @param selectedId     The id of the selected item as a [String], or null when no item is selected.
 */
internal class BusinessSelectionAdapter(private val fragment: BusinessSelectionFragment,
                               val items: ArrayList<JBusiness>,
                               private var selectedId:String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Only BusinessViewHolder is ever created in onCreateViewHolder, so this cast holds for
        // every row.
        val holder = viewHolder as BusinessViewHolder

        val item:JBusiness = items[position]
        // The radio mark compares ids with selectedId as it was passed in. If both are null, that
        // row also shows as selected. The first row is flagged so the holder can hide its address.
        holder.bind(item,item.id == selectedId,position == 0) {
            fragment.selectBusiness(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_account_selection, parent, false)
        return BusinessViewHolder(viewHolder)
    }


    override fun getItemCount(): Int {
        return items.size
    }
}
