/*
 * Shows a list of social media, each followed by its connections, as one recycler list with two
 * row types: 0 for a media row and 1 for a connection row. getItemViewType turns a position into
 * list indices and stores them in currentMediaIndex and currentConnectionIndex. onBindViewHolder
 * calls it first and then reads those fields, so each bind depends on that call order. The row
 * count comes from setItemCount rather than from the list, and swipe rows are tracked per
 * connection.
 */
package ir.welveto.app.app.events.social

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import ir.welveto.app.R
import ir.welveto.app.models.social.JSocialMedia

class SocialMediaAdapter(
    private val fragment: SocialSelectionFragment,
    private val socialMediaList: ArrayList<JSocialMedia>,
    private var itemCount: Int = 0
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewBinderHelper = ViewBinderHelper().apply {
        // Opening one swipe row closes any other open row.
        setOpenOnlyOne(true)
    }

    private var currentMediaIndex = 0
    private var currentConnectionIndex = 0

    fun setItemCount(itemCount: Int) {
        this@SocialMediaAdapter.itemCount = itemCount
    }

    fun getSocialMediaList() : ArrayList<JSocialMedia> {
        return socialMediaList
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Called only to set the index fields; its return value is ignored.
        getItemViewType(position)
        if (holder is SocialMediaViewHolder) {
            // Bounds guards skip binding when the stored indices fall outside the list, leaving
            // the row's earlier content.
            if (currentMediaIndex < socialMediaList.size) {
                holder.bind(socialMediaList[currentMediaIndex]) {
                    fragment.connectSocialMedia(it.type)
                }
            }
        } else if (holder is SocialConnectionViewHolder) {
            if (currentMediaIndex < socialMediaList.size && currentConnectionIndex < socialMediaList[currentMediaIndex].childSocialConnections.size) {
                val socialConnection = socialMediaList[currentMediaIndex].childSocialConnections[currentConnectionIndex]
                val socialMediaName = socialMediaList[currentMediaIndex].name
                val swipeRevealLayout = holder.itemView.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
                // Binding and then closing by the socialConnect key makes a recycled row start
                // closed.
                viewBinderHelper.bind(swipeRevealLayout, socialConnection.socialConnect)
                viewBinderHelper.closeLayout(socialConnection.socialConnect)
                holder.bind(
                    socialConnection,
                    socialMediaName,
                    onTap = { fragment.openSocialPosts(socialConnection, socialMediaName) },
                    onDeleteTap = { fragment.viewModel.deleteSocialConnection(socialConnection.socialConnect) }
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 inflates the connection layout; any other type inflates the media layout.
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_social_account_selection, parent, false)
            SocialConnectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_social_media_selection, parent, false)
            SocialMediaViewHolder(view)
        }
    }

    override fun getItemCount(): Int = itemCount

    // Each social media row is followed by the rows of its connections
    override fun getItemViewType(position: Int): Int {
        // For example, media A with two connections and media B with none give: position 0 as type
        // 0 for A, positions 1 and 2 as type 1 for A's connections 0 and 1, and position 3 as type
        // 0 for B.
        var currentTotal = 0
        for (i in socialMediaList.indices) {
            val mediaSize = 1 + socialMediaList[i].childSocialConnections.size
            if (position == currentTotal) {
                currentMediaIndex = i
                return 0
            } else if (position > currentTotal && position < currentTotal + mediaSize) {
                currentMediaIndex = i
                currentConnectionIndex = position - currentTotal - 1
                return 1
            }
            currentTotal += mediaSize
        }
        // Positions past the last row return 0 without updating the index fields.
        return 0
    }
}
