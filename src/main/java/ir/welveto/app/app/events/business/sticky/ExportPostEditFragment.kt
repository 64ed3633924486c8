/*
 * Edits the export posts held in an activity-scoped ExportPostViewModel, one post at a time:
 * title, description, price, service and the values of that service's filters. When the selected
 * post id changes, fillPost loads that post into the fields with the text watchers muted, and
 * renderFilters rebuilds one input row per filter according to its type. Field edits flow back to
 * the view model as they happen. savePost validates the fields, commits them together with the
 * filter list, then moves to the next or previous post, or exports when the last post is reached.
 * Picker flows first record selectedFilterId and later write the chosen value into the filter with
 * that id before re-rendering the rows.
 */
package ir.welveto.app.app.events.business.sticky

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.eventmap.ServiceSelectionFragment
import ir.welveto.app.app.scenarios.filter.MultiChoiceFilterFragment
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.models.JExportPost
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.JService
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.setMaxLength
import ir.welveto.app.util.setSafeOnClickListener
import org.koin.android.ext.android.get

/**
 * Creating it through create() is the only construction path shown; all of its state lives in the
 * shared view model plus the current filter list.
 */
class ExportPostEditFragment(

) : BaseFragment(), PickerDialog.OnPickerItemSelectListener {

    companion object {
        fun create(): ExportPostEditFragment {
            return ExportPostEditFragment()
        }
    }

    /**
     * Scoped to the activity under a fixed key, so every fragment of that activity asking for the
     * same key gets this same instance and the same selected post.
     */
    val viewModel by lazy {
        ViewModelProviders.of(activity!!).get("ExportPostViewModel", ExportPostViewModel::class.java)
    }

    /**
     * False while fillPost writes fields programmatically, so those writes do not echo back into
     * the view model. It starts false, so nothing is pushed until the first fillPost finishes.
     */
    private var watchersEnabled = false

    /**
     * The filter list of the service currently shown; the rendered rows and their listeners change
     * the JFilter objects inside it in place. Null when the service has no filters.
     */
    var filters: kotlin.collections.ArrayList<JFilter>? = null
        private set

    /**
     * Id of the filter whose picker is open. Results from the dialog, the location picker and
     * applyMultiChoice are matched against it together with the filter type.
     */
    var selectedFilterId = ""
        private set

    /**
     * Checks title, description, price and service in that order and marks only the first failing
     * field. Earlier errors stay visible until every check passes, and then all four are cleared
     * at once. Example: title filled, description blank gives a description error and false.
     */
    private fun validateInputs(): Boolean {

        if (requireView().findViewById<MyEditTextWithError>(R.id.et_title).editText.text.isNullOrBlank()) {
            requireView().findViewById<MyEditTextWithError>(R.id.et_title)
                    .setErrorText(getLocalizedString(R.string.export_post_err_empty_title))
            requireView().findViewById<MyEditTextWithError>(R.id.et_title)
                    .setErrorVisibility(true)
        } else if (requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.text.isNullOrBlank()) {

            requireView().findViewById<MyEditTextWithError>(R.id.et_description)
                    .setErrorText(getLocalizedString(R.string.export_post_err_empty_description))
            requireView().findViewById<MyEditTextWithError>(R.id.et_description)
                    .setErrorVisibility(true)
        } else if (requireView().findViewById<MyEditTextWithError>(R.id.et_price).editText.text.isNullOrBlank()) {

            requireView().findViewById<MyEditTextWithError>(R.id.et_price)
                    .setErrorText(getLocalizedString(R.string.export_post_err_empty_price))
            requireView().findViewById<MyEditTextWithError>(R.id.et_price)
                    .setErrorVisibility(true)
        } else if (viewModel.getSelectedExportPosts()[viewModel.getSelectedPostId().value]?.service == null) {
            requireView().findViewById<MyEditTextWithError>(R.id.et_service)
                    .setErrorText(getLocalizedString(R.string.export_post_err_empty_service))

            requireView().findViewById<MyEditTextWithError>(R.id.et_service)
                    .setErrorVisibility(true)
        } else {
            requireView().findViewById<MyEditTextWithError>(R.id.et_title).setErrorVisibility(false)
            requireView().findViewById<MyEditTextWithError>(R.id.et_description).setErrorVisibility(false)
            requireView().findViewById<MyEditTextWithError>(R.id.et_price).setErrorVisibility(false)
            requireView().findViewById<MyEditTextWithError>(R.id.et_service).setErrorVisibility(false)
            return true
        }

        return false
    }

    /**
     * next=false always saves and steps back. next=true saves and steps forward, or on the last
     * post exports only when export is true. The button passes export=true and the go-forward
     * observer passes false, so that path never exports.
     */
    private fun savePost(next: Boolean, export: Boolean) {
        if (validateInputs()) {
            // The price field takes digits only and at most 15 of them (see setupViews), and 15
            // digits stay below the Long maximum of about 9.2e18, so toLong here is not fed an
            // overflowing number.
            viewModel.updateSelectedPost(
                requireView().findViewById<MyEditTextWithError>(R.id.et_title).text,
                requireView().findViewById<MyEditTextWithError>(R.id.et_description).text,
                requireView().findViewById<MyEditTextWithError>(R.id.et_price).text.toLong()
            )

            // Stores the whole current filter list, including values typed into rows but not yet
            // saved anywhere else.
            filters?.also { safeFilters ->
                viewModel.setSelectedFilters(safeFilters)
            }

            if (next) {
                if (viewModel.isLastPostSelected()) {

                    if (export)
                        viewModel.exportSelectedPosts()
                } else
                    viewModel.selectNextPost()
            } else {
                viewModel.selectPreviousPost()
            }


        }
    }

    /**
     * Clears every picked value on the filter, then redraws all rows so the cleared row shows
     * empty again.
     */
    private fun resetFilter(filter: JFilter) {
        filter.selectExactRange = null
        filter.selectRange = null
        filter.selectCombo = null
        filter.selectLocation = null
        filter.selectMultiChoice = listOf<JFilter.FilterValue>().toMutableSet()
        // Looks the filter up by id instead of by reference, so a matching id from an equal object
        // still replaces the right entry.
        val index = filters?.indexOfFirst { it.id.equals(filter.id) }
        filters?.set(index ?: -1, filter)

        renderFilters(filters!!)
    }

    /**
     * Tells the user that the chosen service was rejected by the inventory check in
     * onMessageEvent; the post keeps its previous service.
     */
    private fun showInventoryErrorDialog() {
        ThemedDialog.Builder(context!!).apply {
            setIcon(Icon(getLocalizedString(R.string.icon_warning), ContextCompat.getColor(appContext!!, R.color.background_red)))
            setTitle(getLocalizedString(R.string.export_post_msg_inventory_filter_error_dialog_title))
            setMessageText(getLocalizedString(R.string.export_post_msg_inventory_filter_error_dialog_message))
            setPositiveButton(getLocalizedString(R.string.export_post_act_inventory_filter_error_dialog_positive)) { dialog, _ ->
                dialog.dismiss()
            }
            setCancelable(true)
        }.let {
            val dialog = it.create()
            // The dialog is only shown while the application context is available.
            if (appContext != null)
                dialog?.show()
        }
    }

    /**
     * Passing null clears the rows and sets filters to null. Each call throws away every row and
     * builds them again, so any picker result is shown by calling this again.
     */
    private fun renderFilters(filters: java.util.ArrayList<JFilter>?) {
        this.filters = filters
        requireView().findViewById<LinearLayout>(R.id.cvg_filter).removeAllViews()
        filters?.forEach { filter ->

            val sb = StringBuilder()
            // Rows are inflated without a parent and then added to cvg_filter one at a time in
            // list order.
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            var filterView = inflater.inflate(R.layout.item_filter, null, false)

            // The clear button of any row resets that row's filter through resetFilter.
            filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).setClearButtonOnClickListener {
                resetFilter(filter)
            }

            // A hint shows the unit in brackets when one is set, e.g. name "Area" and unit "m2"
            // give "Area (m2)".
            if (filter.unit.isNullOrEmpty()) {
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).setHintText("${filter.name!!}")
            } else {
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).setHintText("${filter.name} (${filter.unit})")
            }

            // 4: numeric value
            if (filter.type == 4) {

                // Type 4 rows hold a number: digits only, length capped by the filter_range_length
                // resource, and tagged with the filter id.
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).doSeparateDigitWithComma = true
                filterView.tag = filter.id
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.isFocusable = true
                val max = context!!.resources.getInteger(R.integer.filter_range_length)
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max))

                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.inputType = InputType.TYPE_CLASS_NUMBER

                // A stored value is shown again, e.g. selectExactRange 250 shows "250".
                if (filter.selectExactRange != null) {

                    sb.append(filter.selectExactRange.toString())
                }

                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).text = sb.toString()
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {

                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }

                    // Every change is written straight into the filter object; blank text stores
                    // null, otherwise the text is parsed as a Long.
                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                        if (!filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).text.isNullOrBlank()) {
                            filter.selectExactRange = filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).text.toLong()

                        } else
                            filter.selectExactRange = null
                    }
                })

            // 10: short text
            } else if (filter.type == 10) {

                // Type 10 rows hold free text capped by the filter_text_length resource, tagged
                // with the filter id and written to selectText on every change.
                filterView.tag = filter.id
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.isFocusable = true
                val max = context!!.resources.getInteger(R.integer.filter_text_length)
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max))

                if (filter.selectText != null) {
                    sb.append(filter.selectText.toString())
                }
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).text = sb.toString()
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {

                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        filter.selectText = (filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).text)
                    }
                })

            // 1: single choice picked from a dialog
            } else if (filter.type == 1) {
                // Type 1 rows are not typed into; a tap opens the picker dialog with the filter's
                // values, and the pick comes back through onItemSelected.
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.isFocusable = false

                if (filter.selectCombo != null) {
                    filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).showClearButton()
                    filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).setText(filter.selectCombo!!.name)
                }

                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.setOnClickListener {
                    openFilterDialog(filter.name!!, filter.id!!, filter.values!!)
                }
            // 2: on/off switch
            } else if (filter.type == 2) {

                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.isFocusable = false

                // Type 2 uses its own checkbox layout; the box is only ticked when selectSwitch is
                // true and stays at its default otherwise.
                filterView = inflater.inflate(R.layout.item_filter_switch, null, false)

                filterView.findViewById<MyTextView>(R.id.tv_switch_filter).apply {
                    text = filter.name
                }

                if (filter.selectSwitch)
                    filterView.findViewById<MyCheckBox>(R.id.cb_filter).apply {
                        isChecked = filter.selectSwitch
                    }

                // Toggling stores the new checked state in the filter and writes the same object
                // back at its position in the list.
                filterView.findViewById<MyCheckBox>(R.id.cb_filter).setOnCheckedChangeListener { _, isSelected ->
                    val array = this.filters!!
                    val index = array.indexOf(filter)
                    filter.selectSwitch = (isSelected)
                    this.filters!![index] = filter
                }

            // 5: location
            } else if (filter.type == 5) {
                // Type 5 rows show the chosen location as a city and region label; a tap opens the
                // location activity.
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.isFocusable = false
                if (filter.selectLocation != null) {
                    filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).showClearButton()
                    filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).setText(cityRegionLabel(filter.selectLocation!!))
                }

                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.setOnClickListener {
                    openLocationPicker(filter.id!!)
                }

            // 3: multiple choice picked on a separate screen
            } else if (filter.type == 3) {
                // Type 3 rows show their picks as names each followed by a comma, e.g. Red and
                // Blue give "Red,Blue,". A tap opens a separate selection screen.
                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.isFocusable = false
                if (filter.selectMultiChoice.isNotEmpty()) {
                    filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).showClearButton()
                    filter.selectMultiChoice?.forEach {
                        sb.append("${it.name},")

                    }
                    filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).setText(sb.toString())
                }

                filterView.findViewById<MyEditTextWithError>(R.id.edt_filter).editText.setOnClickListener {
                    openFilterScreen(filter)
                }
            }


            // Filters with any other type still get a plain text row with the hint and the clear
            // button.
            requireView().findViewById<LinearLayout>(R.id.cvg_filter)?.addView(filterView)
        }
    }

    /**
     * Each field pushes only its own value to the view model on every change, and only while
     * watchersEnabled is true.
     */
    private fun addTextWatchers() {
        requireView().findViewById<MyEditTextWithError>(R.id.et_title).editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(textAsCharSequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (watchersEnabled)
                    viewModel.updateSelectedPost(title = textAsCharSequence.toString())
            }
        })

        requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(textAsCharSequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (watchersEnabled)
                    viewModel.updateSelectedPost(text = textAsCharSequence.toString())
            }
        })

        requireView().findViewById<MyEditTextWithError>(R.id.et_price).editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(textAsCharSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // A blank price is not pushed, so clearing the field keeps the last stored price.
                if (watchersEnabled && !requireView().findViewById<MyEditTextWithError>(R.id.et_price).text.isNullOrBlank()) {
                    try {
                        viewModel.updateSelectedPost(
                            price = requireView().findViewById<MyEditTextWithError>(R.id.et_price).text.toLong()
                        )
                    } catch (e: NumberFormatException) {
                        // On a parse failure the field is reset to "0". That write fires this
                        // watcher again, which stores a price of 0.
                        requireView().findViewById<MyEditTextWithError>(R.id.et_price).setText("0")
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Runs from resetShowcase, not from initViews. It configures the fields, wires the buttons,
     * and adds the text watchers last.
     */
    private fun setupViews() {
        requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.isSingleLine = false
        requireView().findViewById<MyEditTextWithError>(R.id.et_description).editText.setRawInputType(InputType.TYPE_CLASS_TEXT)

        requireView().findViewById<MyEditTextWithError>(R.id.et_price).apply {
            doSeparateDigitWithComma = true
            // Limits the price to 15 characters and digit input, which keeps the toLong calls
            // within the Long range.
            setMaxLength(editText, 15)
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            setImeAction(EditorInfo.IME_ACTION_DONE)
        }

        requireView().findViewById<MyMaterialButton>(R.id.btn_next_post).setSafeOnClickListener {
            view?.also {
                hideSoftInput(it)
            }
            // The keyboard is hidden before saving; the save then either advances or exports, as
            // described in savePost.
            savePost(next = true, export = true)
        }

        requireView().findViewById<View>(R.id.view_service).setOnClickListener {
            // Service selection only opens when the site info lists category services. The choice
            // is handled in onMessageEvent as a SERVICE_SELECTED_STICKY message carrying a
            // JService.
            if (!viewModel.getSiteInfo()?.categoryServices.isNullOrEmpty()) {
                push(
                    ServiceSelectionFragment.newInstance(
                        ExportPostFragment::class.java.name,
                        localServices = viewModel.getSiteInfo()!!.categoryServices,
                        serviceType = 3
                    )
                )
            }
        }
        addTextWatchers()
    }

    /**
     * Picker ids are the filter values turned into strings, e.g. value 7 becomes id "7", and
     * onItemSelected turns them back into Longs.
     */
    private fun openFilterDialog(name: String, id: String, data: List<JFilter.FilterValue>) {

        val pickerItems: java.util.ArrayList<JPicker> = arrayListOf()
        data.forEach {
            pickerItems.add(JPicker(id = it.value.toString(), title = it.name))
        }
        selectedFilterId = id
        val fm = fragmentManager
        // The last argument is true when there are more than five items, e.g. 6 items give true
        // and 5 give false.
        fm?.let { manager ->
            val dlg = PickerDialog.newInstance(name, ArrayList<JPicker>().also { it.addAll(pickerItems) }, pickerItems.size > 5)
            // This fragment is the target, so the choice arrives in onItemSelected.
            dlg.setTargetFragment(this, 0)
            dlg.show(manager.beginTransaction(), "")
        }
    }

    /**
     * After 100 ms on the calling thread's looper, stores the picks in the type 3 filter whose id
     * is selectedFilterId, then redraws. first throws if no filter matches, and the list must be
     * non-null.
     */
    fun applyMultiChoice(selectedFilter: List<JFilter.FilterValue>) {
        val handler = Handler()
        handler.postDelayed(Runnable {
            filters?.first { it.type == 3 && it.id == selectedFilterId }?.also {
                it.selectMultiChoice = selectedFilter.toMutableSet()
            }
            renderFilters(filters!!)

        }, 100)
    }

    private fun openFilterScreen(filters: JFilter) {
        val selectedFilter = filters
        // Records the filter id before pushing the screen, because applyMultiChoice finds the
        // filter again by that id.
        selectedFilterId = filters.id!!
        MultiChoiceFilterFragment.newInstance(selectedFilter).let {
            // The target is the parent fragment, not this one.
            it.setTargetFragment(parentFragment, 0)
            push(it)
        }
    }

    /**
     * Rebuilds a FilterValue from the picked item and stores it as selectCombo on the type 1
     * filter with the recorded id, then redraws the rows. first throws when nothing matches.
     */
    override fun onItemSelected(selectedItem: JPicker, pickerTag: String?) {

        val selectedValue = JFilter.FilterValue(
            name = selectedItem.title,
            value = selectedItem.id.toLong()
        )
        filters?.first { it.type == 1 && it.id == selectedFilterId }?.also {
            it.selectCombo = selectedValue
        }
        renderFilters(filters!!)
    }

    private fun openLocationPicker(filterId: String) {
        selectedFilterId = filterId
        // Opens the location activity prefilled with the user's saved location, if one exists. The
        // callback stores the result in the type 5 filter with the recorded id and redraws the
        // rows.
        val savedLocation = get<MySharedPref>().userLocationData
        LocationSelectActivity.start(
            context = activity!!,
            isFromSplash = false,
            city = savedLocation?.city,
            region = savedLocation?.region,
            latLng = savedLocation?.latLng
        ) { locationData ->
            filters?.first { it.type == 5 && it.id.equals(selectedFilterId) }?.also {
                it.selectLocation = locationData
            }
            renderFilters(filters!!)
        }
    }

    /**
     * A blank id, or an id with no post behind it, changes nothing. Otherwise the post is loaded
     * and the button reads "publish" on the last post and "next" on the others.
     */
    private fun observeFocusedPost() {
        viewModel.getSelectedPostId().observe(this, Observer { postId ->
            if (!postId.isNullOrBlank()) {
                viewModel.getSelectedExportPosts()[postId]?.also { exportPost ->
                    fillPost(exportPost)
                    if (viewModel.isLastPostSelected()) {
                        requireView().findViewById<MyMaterialButton>(R.id.btn_next_post).text = getLocalizedString(R.string.export_post_act_publish_post)
                    } else {
                        requireView().findViewById<MyMaterialButton>(R.id.btn_next_post).text = getLocalizedString(R.string.export_post_act_next_post)
                    }
                }
            }
        })
    }

    /**
     * Every go-forward signal saves the current post without exporting: true steps forward and
     * false steps back.
     */
    private fun observeGoForward() {
        viewModel.getGoForward().observe(this, Observer { goForward ->
            savePost(next = goForward, export = false)
        })
    }

    /**
     * Watchers are muted for the whole fill, so the setText calls below do not write back into the
     * post being loaded.
     */
    private fun fillPost(exportPost: JExportPost) {
        watchersEnabled = false
        exportPost.post.also { post ->
            requireView().findViewById<MyEditTextWithError>(R.id.et_title).setText(post.title ?: "")
            requireView().findViewById<MyEditTextWithError>(R.id.et_description).setText(post.text ?: "")

            // A null, zero or negative price shows an empty field; e.g. a price of 0 gives "" and
            // a price of 1200 gives "1200".
            if ((post.price ?: 0L) > 0)
                requireView().findViewById<MyEditTextWithError>(R.id.et_price).setText(post.price.toString())
            else
                requireView().findViewById<MyEditTextWithError>(R.id.et_price).setText("")


            requireView().findViewById<MyEditTextWithError>(R.id.et_service).setText(exportPost.service?.name ?: "")

            // Clears any picker id left over from the previous post.
            selectedFilterId = ""

            // When the service has filters, the rows are built over the service's own list, so
            // later row edits change those filter objects directly.
            if (exportPost.service?.filters.isNullOrEmpty()) {
                filters = null
                requireView().findViewById<LinearLayout>(R.id.cvg_filter).removeAllViews()
            } else {
                renderFilters(exportPost.service?.filters!!)
            }
        }
        watchersEnabled = true
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps repeated resumes from adding the observers again; they are bound to this
        // fragment's lifecycle.
        if (!observersAttached) {
            observersAttached = true
            observeFocusedPost()
            observeGoForward()
        }
    }

    /**
     * Set by the first onResume and never reset.
     */
    private var observersAttached = false

    /**
     * Stores the service in the view model, shows its name and rebuilds the rows over a new list
     * holding that service's filters. With no filters, the rows are cleared and filters becomes
     * null.
     */
    private fun applyService(service: JService) {
        viewModel.selectService(service)
        requireView().findViewById<MyEditTextWithError>(R.id.et_service).setText(service.name)
        if (!service.filters.isNullOrEmpty()) {
            renderFilters(ArrayList<JFilter>().also { it.addAll(service.filters) })
        } else {
            renderFilters(null)
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.SERVICE_SELECTED_STICKY -> {
                // The sticky message is removed first, so it is handled only once. Any input that
                // is not a JService is ignored.
                event.removeSticky()
                (if (event.input is JService)
                    event.input
                else
                    null)?.also {

                    // The service is looked up again by id in the view model, and the deepCopy
                    // result is used. A service that fails matchesInventory is not applied, and
                    // the dialog is shown instead.
                    viewModel.findServiceById(it.id)?.deepCopy()?.also { it ->
                        if (viewModel.matchesInventory(it)) {
                            applyService(it)
                        } else {
                            showInventoryErrorDialog()
                        }
                    }

                }
            }
            else -> {}
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_export_post_edit
    }

    /**
     * All view setup, including the text watchers, happens here rather than in initViews, so the
     * fields are only wired once this has run.
     */
    override fun resetShowcase() {
        super.resetShowcase()

        setupViews()
    }

}
