/*
 * Backs a square-tile media grid for CreatePostFragment: position 0 is an add tile and each later
 * position shows one MediaFile from mediaArray. Both kinds of tile route taps back to
 * fragment.addMediaFile: the add tile passes no argument and a media tile passes the tapped file.
 */
package ir.welveto.app.app.createpost

import android.view.LayoutInflater
import android.view.ViewGroup
import ir.welveto.app.R
import ir.welveto.app.models.view.MediaFile

class MediaGridAdapter(
    private val fragment: CreatePostFragment,
    val mediaArray: ArrayList<MediaFile> = arrayListOf()
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ImageAddViewHolder -> holder.setOnAddImageTap { fragment.addMediaFile() }
            // Position 0 is the add tile, so media items are shifted by one.
            is MediaViewHolder -> holder.bind(mediaArray[position - 1]) { file ->
                fragment.addMediaFile(file)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> ImageAddViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_add_image_square, parent, false)
            )
            2 -> MediaViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_image_square, parent, false)
            )
            else -> ImageAddViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_add_image_square, parent, false)
            )
        }
    }

    /**
     * One extra slot holds the add tile, so an empty list still shows 1 tile, and 3 files give 4
     * positions, with position 3 bound to mediaArray[2].
     */
    override fun getItemCount(): Int = mediaArray.size + 1

    /**
     * Type 1 marks the add tile and type 2 a media tile; onCreateViewHolder maps any other type to
     * the add tile.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 1
            else -> 2
        }
    }
}
