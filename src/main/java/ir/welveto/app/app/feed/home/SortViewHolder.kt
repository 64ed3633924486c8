package ir.welveto.app.app.feed.home

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.ResourceIds
import ir.welveto.app.models.JSort

class SortViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Kept as a field so chip clicks report the key of the most recently bound data.
     */
    private lateinit var sorts: JSort

    // The options of the chip adapter attached to the list.
    private var shownOptions: List<JSort.SortOption>? = null


    fun bindSort(
        data: JSort, sortStyleTab: ((open: Boolean) -> Unit),
        sortOptionTab: ((type: String, value: String) -> Unit)
    ) {
        sorts = data
        val sortAdapter = SortChipsAdapter(
            data.values, sorts.selectedValue
        )
        val recyclerView: RecyclerView = itemView.findViewById(ResourceIds.rv_sort_home)
        // Only on the first bind is the adapter attached, the current selection reported and the
        // toggle listener set. A rebind with other options attaches the new adapter in its place;
        // the same options keep the attached one and the chip the user picked.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = sortAdapter

            // A null selectedValue is reported as the string "null".
            sortOptionTab.invoke(sorts.key,data.selectedValue.toString())
            // The open state is captured by the listener, so it persists for the life of this
            // holder and flips the icon between 0 and 90 degrees.
            var open = false
            itemView.findViewById<AppCompatImageView>(ResourceIds.ic_sort).setOnClickListener {
                if (open) {
                    sortStyleTab.invoke(false)
                    itemView.findViewById<AppCompatImageView>(ResourceIds.ic_sort).rotation = 0f
                    open = false
                } else {
                    sortStyleTab.invoke(true)
                    itemView.findViewById<AppCompatImageView>(ResourceIds.ic_sort).rotation = 90f
                    open = true
                }
            }

        }else{
            if (data.values != shownOptions) recyclerView.adapter = sortAdapter
            sortAdapter.notifyDataSetChanged()
        }
        shownOptions = data.values
        sortAdapter.setOnChipsClick(object :SortChipsAdapter.OnChipClickListener{
            override fun onChipClick(option: JSort.SortOption) {

                sortOptionTab.invoke(sorts.key,option.value.toString())
            }
        })



    }
}
