/*
 * Shows services in a RecyclerView in one of two modes, switched by searchMode. In browse mode
 * every row is one entry of items, with view type 0. In search mode the containers in
 * SearchedServiceSeparatedList are flattened into header rows (type 1) and service rows (type 2),
 * or into a single empty-message row (type 3) when there are no containers. countSearchRows,
 * getSearchItem and getItemViewType must flatten in the same way, because RecyclerView asks for
 * the count, the type and the binding separately for each position. Tapping a leaf service posts
 * it through EventBusPoster, and what tapping a parent does depends on the type of the host
 * fragment.
 */
package ir.welveto.app.app.businessfield

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.eventmap.ServiceSelectionFragment as EventMapServiceSelectionFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.JService
import ir.welveto.app.models.view.ServiceContainer

/**
 * selectable is passed straight to the row holders, and selectedId is only read when the host is
 * the event-map selection fragment.
 */
class ServiceAdapter(
    private val fragment: BaseFragment,
    val items: ArrayList<JService>,
    private var selectable: Boolean = false,
    var selectedId: String? = null,
    private var SearchedServiceSeparatedList: ArrayList<ServiceContainer> = ArrayList(),
    var searchMode: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Counts only containers whose parentList and serviceList are both non-empty, at one header
     * plus one row per service, so that it matches the skipping in getSearchItem.
     */
    private fun countSearchRows() : Int{
        var count = 0
        for (i in 0 .. (SearchedServiceSeparatedList.size - 1)) {
            if (SearchedServiceSeparatedList[i].parentList.size > 0 && SearchedServiceSeparatedList[i].serviceList.size > 0) {
                count =count.plus(1)
                count = count.plus((SearchedServiceSeparatedList[i].serviceList.size))
            }
        }

        return count
    }

    // Each non-empty container takes one header row followed by one row per service;
    // a service row carries whether it is the last one of its group.
    private fun getSearchItem(position: Int) : Any? {
        // Example: containers A with 2 services and B with 3 give rows 0 header A, 1-2 A's
        // services, 3 header B, 4-6 B's services; for position 4 the range 0..2 fails, incrementer
        // becomes 3, and the row is serviceList[4-3-1], B's first service, with last flag 4 == 6,
        // false.
        var incrementer = 0
        var ret : Any?
        for (i in 0 until  SearchedServiceSeparatedList.size) {
            if (SearchedServiceSeparatedList[i].parentList.size > 0 && SearchedServiceSeparatedList[i].serviceList.size > 0) {
                if (incrementer <= position && position <= (incrementer + (SearchedServiceSeparatedList[i].serviceList.size))) {
                    if (position == incrementer) {
                        //parent
                        ret = SearchedServiceSeparatedList[i].parentList
                        return ret
                    } else {
                        //service
                        ret = Pair(SearchedServiceSeparatedList[i].serviceList[position - incrementer - 1], position == (incrementer + (SearchedServiceSeparatedList[i].serviceList.size)))
                        return ret
                    }
                }
                incrementer = incrementer + 1 + SearchedServiceSeparatedList[i].serviceList.size
            }
        }
        // Reached only for a position beyond all rows; getItemViewType then treats the null as a
        // header type.
        return null
    }

    /**
     * Where the selected state comes from depends on the host: a ServiceSelectionFragment uses the
     * service's own flag, the event-map variant compares ids with selectedId, and any other host
     * shows nothing selected.
     */
    private fun isServiceSelected(service: JService): Boolean {
        return when (fragment) {
            is ServiceSelectionFragment -> {
                service.isSelected
            }
            is EventMapServiceSelectionFragment -> {
                service.id == selectedId
            }
            else -> {
                false
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ServiceViewHolder) {
            // In browse mode the adapter position indexes items directly.
            val lService = items[position]

            viewHolder.bind(lService,selectable, isServiceSelected(lService)) {
                when (fragment) {
                    is ServiceSelectionFragment -> {

                        // A leaf is reported as the selection, and a service with children opens
                        // the next level in the host instead.
                        if (!lService.hasChild) {
                            EventBusPoster.serviceSelected(lService)
                        } else {
                            fragment.navigateToChild(lService.id)
                        }
                    }
                    is EventMapServiceSelectionFragment -> {
                        if (!lService.hasChild) {
                            EventBusPoster.serviceSelected(lService)
                        } else {
                            fragment.openNextLevel(lService.id)
                        }
                    }
                    else -> {
                        // For other hosts, tapping a service that has children does nothing.
                        if (!lService.hasChild) {
                            EventBusPoster.serviceSelected(lService)
                        }
                    }
                }
            }
        } else if (viewHolder is ServiceHeaderHolder) {
            if (getSearchItem(position) is ArrayList<*>) {
                // Header rows get an empty tap handler, so tapping them has no effect.
                viewHolder.bind(getSearchItem(position) as ArrayList<JService>, {
                })
            }
        } else if (viewHolder is ServiceItemHolder) {
            // getSearchItem walks the containers from the start on each call; here it runs twice
            // for one row.
            val service = (getSearchItem(position) as Pair<JService,Boolean>).first
            val showDivider = (getSearchItem(position) as Pair<JService,Boolean>).second
            // In search results only leaf services react to a tap; they post the selection without
            // going through the host fragment.
            viewHolder.bind(service,selectable, isServiceSelected(service),showDivider, {
                if (!service.hasChild) {
                    EventBusPoster.serviceSelected(service)
                }
            })
        }else if (viewHolder is EmptyViewHolder) {
            viewHolder.bind(R.string.err_no_item,R.string.icon_smiley_sad)
        }
    }

    /**
     * The view type numbers must match those returned by getItemViewType; any unknown type falls
     * back to the browse layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val serviceView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_business_field, parent, false)
                ServiceViewHolder(serviceView)
            }
            1 -> {
                val serviceHeaderView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_searched_service_header, parent, false)
                ServiceHeaderHolder(serviceHeaderView)
            }
            2 -> {
                val serviceItemView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_searched_service, parent, false)
                ServiceItemHolder(serviceItemView)
            }
            3 -> {
                //no item
                val serviceEmptyView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.include_empty_view, parent, false)
                EmptyViewHolder(serviceEmptyView)
            }
            else -> {
                val serviceView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_business_field, parent, false)
                ServiceViewHolder(serviceView)
            }
        }
    }

    /**
     * Returns the backing list itself, so changes made through it are seen by the next count and
     * bind once the adapter is notified.
     */
    val serviceContainers get() = SearchedServiceSeparatedList

    fun clearSearch() {
        this.SearchedServiceSeparatedList.clear()
        searchMode = false
        // A full refresh is needed because both the row count and the view types change when
        // leaving search mode.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        if (searchMode) {
            return if (SearchedServiceSeparatedList.size > 0) {
                 countSearchRows()
            } else {
                // Search mode with no containers still shows one row, so that the empty message
                // can be bound.
                1 // empty message row
            }
        } else {
            return items.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (searchMode) {
            if (SearchedServiceSeparatedList.size > 0) {
                val title = getSearchItem(position)
                // Any result that is not a Pair, which means the header list or null, maps to the
                // header type.
                if (title is Pair<*, *>) 2 else 1
            } else 3
        } else {
            0
        }
    }
}
