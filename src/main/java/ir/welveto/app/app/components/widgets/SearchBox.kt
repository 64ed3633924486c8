/*
 * Toggles three indicator views in a search box container (progress bar, clear icon, search icon)
 * to match a SearchState, and wires the clear icon to empty the keyword field. Both helpers look
 * up the children by id on every call, and nothing is cached between calls, so the container is
 * expected to hold all four views whenever they run.
 */
package ir.welveto.app.app.components.widgets

import android.view.View
import ir.welveto.app.ResourceIds
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible

class SearchBox {

    companion object helper {

        /**
         * The listener captures the container, so a click finds the edit field at that moment and
         * sets its text to an empty string. It does not call updateState itself.
         */
        fun bindClearButton(searchBoxContainerView: View) {
            searchBoxContainerView.findViewById<MyIconTextView>(ResourceIds.search_clear_icon_text).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    searchBoxContainerView.findViewById<MyEditText>(ResourceIds.search_keyword_edit).setText("")
                }
            })
        }

        /**
         * Each branch leaves exactly one indicator visible: the clear icon or the search icon when
         * IDLE, and the progress bar when SEARCHING.
         */
        fun updateState(searchBoxContainerView: View, state: SearchState) {
            when (state) {
                SearchState.IDLE -> {
                    val searchText = searchBoxContainerView.findViewById<MyEditText>(ResourceIds.search_keyword_edit).text
                    // isNullOrEmpty covers both a null Editable and empty text. For example, an
                    // empty field shows the search icon, while "ab" shows the clear icon.
                    if (!searchText.isNullOrEmpty()) {
                        searchBoxContainerView.findViewById<View>(ResourceIds.search_progress_bar).gone()
                        searchBoxContainerView.findViewById<View>(ResourceIds.search_clear_icon_text).makeVisible()
                        searchBoxContainerView.findViewById<View>(ResourceIds.search_icon_text).gone()
                    } else {
                        searchBoxContainerView.findViewById<View>(ResourceIds.search_progress_bar).gone()
                        searchBoxContainerView.findViewById<View>(ResourceIds.search_clear_icon_text).gone()
                        searchBoxContainerView.findViewById<View>(ResourceIds.search_icon_text).makeVisible()
                    }
                }
                SearchState.SEARCHING -> {
                    searchBoxContainerView.findViewById<View>(ResourceIds.search_progress_bar).makeVisible()
                    searchBoxContainerView.findViewById<View>(ResourceIds.search_clear_icon_text).gone()
                    searchBoxContainerView.findViewById<View>(ResourceIds.search_icon_text).gone()
                }
            }
        }

    }

    enum class SearchState {
        SEARCHING,
        IDLE
    }

}
