/*
 * Binds one horizontal feed row: a titled section whose nested list shows the feed's posts as
 * slider cards, plus a display-all action. Each holder owns one FastAdapter for its nested list,
 * and bindFeed clears and refills it on every bind. The click hook is attached once and reads the
 * callback field, so rebinding to another feed only swaps the stored callback.
 */
package ir.welveto.app.app.feed.home

import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.feed.base.PostSliderItem
import ir.welveto.app.helpers.recycler.ViewClickHandler
import ir.welveto.app.models.JFeedItem

class FeedViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    var savedState: Parcelable? = null

    private val itemAdapter: ItemAdapter<IItem<out RecyclerView.ViewHolder>> = ItemAdapter()
    private val adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(itemAdapter)
    private var onItemClickedCallback: (String, String?) -> Unit = { _, _ -> }
    private var eventHookAdded = false

    fun bindFeed(
        feed: JFeedItem,
        list: ArrayList<String?>?,
        onDisplayAllClicked: () -> Unit,
        onItemClicked: (String, String?) -> Unit
    ) {
        val layoutManager =
            LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        val recyclerView: RecyclerView = view.findViewById(ResourceIds.rv_purchase)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Clearing first stops posts from an earlier bind of this reused holder from staying in
        // the list.
        itemAdapter.clear()
        feed.posts.forEach {
            // A card is marked when its business id appears in list. With list ["b1"] and business
            // id "b1" the match is "b1", so the card is marked; with no match the result is null
            // and the card is unmarked.
            val matchedId = list?.find { id -> id == it.business?.id }
            itemAdapter.add(PostSliderItem(it, !matchedId.isNullOrBlank()))
        }
        onItemClickedCallback = onItemClicked
        // FastAdapter keeps every hook it is given, so adding one on each bind would stack hooks
        // for the same view.
        if (!eventHookAdded) {
            eventHookAdded = true
            adapter.addEventHook(
                ViewClickHandler<PostSliderItem>(R.id.cvg_post_slider_post_item) { _, item ->
                    if (!item.data.id.isNullOrBlank()) {
                        // Reads the field rather than a captured parameter, so the callback from
                        // the latest bind is the one called.
                        onItemClickedCallback.invoke(item.data.id!!, item.data.business?.id)
                    }
                }
            )
        }

        view.findViewById<MyMediumTextView>(ResourceIds.tv_title).text = feed.title
        view.findViewById<MyMediumTextView>(ResourceIds.tv_action).text = feed.action?.name?:""
        val cvgAction = view.findViewById<LinearLayout>(ResourceIds.cvg_action)
        cvgAction.setOnClickListener {
            onDisplayAllClicked.invoke()
        }
    }


}
