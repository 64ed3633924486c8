/*
 * Renders sort options as a row of chips, highlighting the one whose value matches selectedValue.
 * A chip click reports the option to the registered listener, moves selectedValue to it and
 * rebinds every chip, so only the new match stays highlighted.
 */
package ir.welveto.app.app.feed.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.models.JSort

class SortChipsAdapter(private val models: List<JSort.SortOption>, private var selectedValue: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)



    interface OnChipClickListener {
        fun onChipClick(sortOption: JSort.SortOption)
    }

    /**
     * Because this is lateinit, setOnChipsClick must be called before any chip is clicked, or the
     * click throws UninitializedPropertyAccessException.
     */
    private lateinit var setOnChipsClick: OnChipClickListener

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChipViewHolder) {
            // Bind the data to the views in the item layout
            holder.itemView.findViewById<MyTextView>(R.id.txt_title).text = models[position].name

            // The match is by value, so two options sharing a value would both be highlighted.
            if (selectedValue == models[position].value) {
                holder.itemView.findViewById<MyTextView>(R.id.txt_title).setBackgroundResource(R.drawable.sh_rounded_bordered_orange_background)

                holder.itemView.findViewById<MyTextView>(R.id.txt_title).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_white))
            }
            else {
                // Both branches set the background and text colour because views are recycled;
                // without the else, a reused chip could keep the orange selected look.
                holder.itemView.findViewById<MyTextView>(R.id.txt_title).setBackgroundResource(R.drawable.sh_rounded_bordered_white_background)


                holder.itemView.findViewById<MyTextView>(R.id.txt_title).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.text_black_white
                    )
                )
            }


            // The listener runs before selectedValue changes, so the adapter still holds the old
            // selection during the callback.
            holder.itemView.setOnClickListener {
                setOnChipsClick.onChipClick(models[position])
                selectedValue = models[position].value
                notifyDataSetChanged()
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chips_sort, parent, false)
        return ChipViewHolder(itemView)
    }

    fun setOnChipsClick(setOnChipsClick: OnChipClickListener) {
        this.setOnChipsClick = setOnChipsClick
    }

    override fun getItemCount(): Int {
        return models.size
    }
}
