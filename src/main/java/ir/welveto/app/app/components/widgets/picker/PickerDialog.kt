/*
 * Shows a bottom-sheet list of JPicker entries and reports the one the user taps. newInstance
 * packs the title, list, search flag, cancelable flag and tag into the arguments, and every later
 * step reads them back from there. setupViews fills the FastAdapter list, wires up search, sets
 * the title, picks the listener and applies cancelability. A tap on a picker row calls the
 * listener with the chosen entry and the tag, then dismisses the sheet; each search edit rebuilds
 * the list from the full argument list.
 */
package ir.welveto.app.app.components.widgets.picker

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mikepenz.fastadapter.IItem
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BottomSheetBaseFragment
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.models.JPicker
import ir.welveto.app.util.gone
import ir.welveto.app.util.invisible

class PickerDialog : BottomSheetBaseFragment() {
    override fun getLayoutResId() = R.layout.dialog_picker

    /**
     * Called on selection; it can be set directly or taken from targetFragment in setupViews.
     */
    var listener: OnPickerItemSelectListener? = null
    /**
     * Holds both PickerItem rows and the EmptyItem row, hence the general item type.
     */
    private val adapter = com.mikepenz.fastadapter.adapters.ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = com.mikepenz.fastadapter.FastAdapter.with(adapter)

    var bottomSheetLayout: FrameLayout? = null

    companion object {
        private const val BUNDLE_KEY_TITLE = "bundle_key_title"
        private const val BUNDLE_KEY_DATA_LIST = "bundle_key_data_list"
        private const val BUNDLE_KEY_SEARCH_AVAILABLE = "bundle_key_search_available"
        private const val BUNDLE_KEY_IS_CANCELABLE = "bundle_key_is_cancelable"
        private const val BUNDLE_KEY_TAG = "bundle_key_tag"

        /**
         * Build the dialog only through here, since getDataList and setupViews require the
         * data-list argument.
         */
        fun newInstance(
            title: String,
            dataList: ArrayList<JPicker>,
            searchAvailable: Boolean = false,
            isCancelable: Boolean = true,
            tag: String? = null
        ) = PickerDialog().apply {
            arguments = Bundle().apply {
                putString(BUNDLE_KEY_TITLE, title)
                putParcelableArrayList(BUNDLE_KEY_DATA_LIST, dataList)
                putBoolean(BUNDLE_KEY_SEARCH_AVAILABLE, searchAvailable)
                putBoolean(BUNDLE_KEY_IS_CANCELABLE, isCancelable)
                // The tag is handed back unchanged with each selection, so one listener can tell
                // several pickers apart.
                putString(BUNDLE_KEY_TAG, tag)
            }
        }
    }

    private fun getDataList() =
        arguments!!.getParcelableArrayList<JPicker>(BUNDLE_KEY_DATA_LIST)

    private fun getPickerTag() = arguments?.getString(BUNDLE_KEY_TAG)

    /**
     * Appends without clearing, so callers must clear the adapter first when rebuilding; a null or
     * empty list shows a single empty-state row instead. The click handler and the RecyclerView
     * adapter are set again on every call.
     */
    private fun populateItems(list: List<JPicker>?) {
        if (!list.isNullOrEmpty())
            list.forEach { data ->
                adapter.add(PickerItem(data))
            }
        else
            adapter.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.err_no_item))
        // Only picker rows are handled by the click handler; the empty-state row is ignored.
        fastAdapter.onClickListener = { v, adapter, item, position ->
            if (item is PickerItem) {
                listener?.onItemSelected(item.data, getPickerTag())
                dismiss()
            }
            false
        }
        val rv = requireView().findViewById<RecyclerView>(ResourceIds.rv_picker)
        rv.adapter = fastAdapter
    }

    private fun setupSearch() {
        if (!isSearchAvailable())
            // Only the search box is hidden; the text listener below is attached either way.
            requireView().findViewById<RoundRectView>(ResourceIds.cvg_search_picker).gone()
        requireView().findViewById<MyEditText>(ResourceIds.search_keyword_edit)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Matching is on the whole title, ignoring case, not on a substring: typing
                    // "apple" keeps "Apple" but not "Apple pie". Empty text restores the full
                    // list, and no match shows the empty-state row.
                    val filtered = if (s.isNullOrEmpty()) getDataList() else getDataList()?.filter { picker ->
                        picker.title.equals(s.toString(), true)
                    }
                    // Cleared first because populateItems only appends.
                    adapter.clear()
                    populateItems(filtered!!)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
    }

    /**
     * Defaults to false when the flag or the arguments are missing.
     */
    private fun isSearchAvailable() =
        arguments?.getBoolean(BUNDLE_KEY_SEARCH_AVAILABLE, false) ?: false

    private fun setupDialogOptions() {
        // Defaults to true, so the dialog is cancelable unless newInstance said otherwise.
        val isCancelable = arguments?.getBoolean(BUNDLE_KEY_IS_CANCELABLE, true) ?: true
        setCancelable(isCancelable)

        // Reads back the value just set; when back-press and outside taps cannot cancel, the close
        // icon is hidden as well.
        if (!isCancelable())
            requireView().findViewById<MyIconTextView>(ResourceIds.bottom_sheet_nav_bar_close_text).invisible()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        if(isSearchAvailable()) {
            // expand the sheet so the search field stays visible above the keyboard
            dialog.setOnShowListener { d ->
                d as BottomSheetDialog
                // design_bottom_sheet is the sheet container created by the Material
                // BottomSheetDialog, and its behavior controls the expanded state.
                bottomSheetLayout = d.findViewById(R.id.design_bottom_sheet)
                bottomSheetLayout?.run {
                    val bottomSheetBehavior = BottomSheetBehavior.from<FrameLayout> (this)
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        return dialog
    }

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        // Items go in before setupSearch, so the full list shows until the first edit.
        populateItems(getDataList()!!)
        setupSearch()
        requireView().findViewById<MyMediumTextView>(ResourceIds.bottom_sheet_nav_bar_title_text).text =
            arguments?.getString(BUNDLE_KEY_TITLE)
        // The listener is taken from targetFragment only when it implements the interface; otherwise any
        // listener set earlier is kept.
        targetFragment?.run {
            if (this is OnPickerItemSelectListener) this@PickerDialog.listener = this
        }
        // Runs last and needs the inflated view to reach the close icon.
        setupDialogOptions()
    }

    interface OnPickerItemSelectListener {
        fun onItemSelected(picker: JPicker, tag: String?)
    }
}
