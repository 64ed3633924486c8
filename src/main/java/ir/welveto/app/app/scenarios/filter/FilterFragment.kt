/*
 * Shows an editable list of filter rows built from the JResFilter held in FilterViewModel, and
 * hands the edited set to the host activity. resetShowcase reads the fragment arguments into the
 * view model, then either posts the supplied filters to filterLiveData or asks the view model to
 * load them. The observer set up in initViews hides or shows the progress view and calls
 * renderFilterViews, which rebuilds every row from viewModel.resFilter. Each row editor first
 * calls validateInputs to keep typed exact values, records editingFilterId, then opens a picker or
 * dialog. Its callback finds the filter by type and that id, stores the choice and re-renders. The
 * host must implement FilterListener, because filterListener is only assigned in onAttach.
 */
package ir.welveto.app.app.scenarios.filter

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyButton
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.helpers.validateField
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.JService
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.response.JResFilter
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.formatPrice
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import org.koin.android.ext.android.get

/**
 * Combo picks arrive through onItemSelected from PickerDialog; onValuesSelected and
 * onRangeSelected are overridden callbacks used by the multi-choice and range dialogs that this
 * fragment sets as their target.
 */
class FilterFragment : BaseFragment(), PickerDialog.OnPickerItemSelectListener, FilterSubmitListener {
    /**
     * The view model is scoped to this fragment and created on first access, so every method here
     * shares one resFilter, rangeType, pageType and editingFilterId.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(FilterViewModel::class.java) }
    override fun getLayoutId() = R.layout.fragment_filter
    /**
     * context!! throws if this is called while the fragment is detached.
     */
    override fun getStatusBarColor(): Int =
        ContextCompat.getColor(context!!, R.color.background_grayDark)

    override fun getScreenNameRes(): Int =
        R.string.screen_filter

    override fun getTitleRes(): Int =
        when (viewModel.pageType) {
            // Page type 0 selects the post-filter title; any other page type uses the generic one.
            0 -> R.string.title_post_filter
            else -> R.string.title_filter
        }

    /**
     * Only registers the observer; loading or posting filter data happens in resetShowcase.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        observeFilters()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host does not implement FilterListener, filterListener stays uninitialized and
        // the first click or dialog callback that uses it throws.
        if (context is FilterListener) {
            this.filterListener = context
        }
    }

    private lateinit var filterListener: FilterListener
    /**
     * Copies the four arguments written by newInstance into the view model, then picks one of
     * three sources for the rows.
     */
    override fun resetShowcase() {
        viewModel.run {
            this.resFilter = arguments?.getParcelable("bundle_key_filter_data")
            this.service = arguments?.getParcelable("bundle_key_selected_service")
            // The non-null cast throws if the range type argument is missing; newInstance always
            // writes it from a non-null parameter.
            this.rangeType = arguments?.getSerializable("bundle_key_range_type") as FilterActivity.RangeType
            this.pageType = arguments!!.getInt("bundle_key_page_type")
            // Supplied filters are reused only when at least one is not at its default; for
            // example, a resFilter whose filters all report default goes to the else branch and is
            // loaded again.
            if (viewModel.resFilter != null && viewModel.resFilter!!.filters != null && viewModel.resFilter!!.filters!!.isNotEmpty() && !viewModel.areAllDefault(
                    viewModel.resFilter!!.filters
                )
            ) {
                // Wrapping the supplied filters in a success result sends them through the same
                // observer path as a network load, so progress handling and rendering stay in one
                // place.
                viewModel.filterLiveData.setValue(
                    ApiResult.Success(
                        JResponse(
                            0,
                            "",
                            viewModel.resFilter
                        )
                    )
                )
            } else {
                if (viewModel.service != null)
                    viewModel.loadFilters(
                        viewModel.service!!.id, arguments!!.getInt("bundle_key_page_type")
                    )
                else if (getPageType() == 2) //try to load default-filters
                    loadDefaultFilters()

            }
        }
        setTitles(getString(getTitleRes()))

        // The category button and the click interceptor both call the same listener method, so
        // tapping either one opens category selection.
        view?.findViewById<MyButton>(ResourceIds.btn_category)?.setOnClickListener {
            filterListener.onCategoryClick()
        }
        view?.findViewById<View>(ResourceIds.click_interceptor)?.setOnClickListener {
            filterListener.onCategoryClick()
        }
        view?.findViewById<MyMaterialButton>(ResourceIds.btn_filter_submit)
            ?.setOnClickListener(::submitAllFilters)

        // Shows the selected service name, or an empty field when no service was passed.
        view?.findViewById<MyEditTextWithError>(ResourceIds.tv_category)?.setText(
            viewModel.service?.name ?: ""
        )
    }

    private fun observeFilters() {
        viewModel.filterLiveData.observe(viewLifecycleOwner, object : Observer<ApiResult<JResFilter>> {
            override fun onChanged(result: ApiResult<JResFilter>?) {
                when (result) {
                    is ApiResult.Success -> {
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)!!
                            .gone()
                        // A result with filters replaces the view model's set; an empty or missing
                        // list falls back to viewModel.defaultFilters. renderFilterViews then
                        // draws from viewModel.resFilter, not from the result object.
                        if (!result.response.result?.filters.isNullOrEmpty()) {
                            //preview filters & default filters
                            viewModel.updateFilters(result.response.result?.filters)
                        } else {
                            viewModel.updateFilters(viewModel.defaultFilters)
                        }
                        renderFilterViews()
                    }
                    is ApiResult.Loading -> {
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)!!
                            .makeVisible()
                    }
                    else -> {
                        // Any result other than success or loading only hides the progress view
                        // and leaves the rows as they were.
                        requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)!!
                            .gone()
                    }
                }
            }
        })
    }

    /**
     * Reads the argument directly; it holds the same value that resetShowcase copies into
     * viewModel.pageType.
     */
    private fun getPageType() = arguments!!.getInt("bundle_key_page_type")
    /**
     * Uses the existing resFilter if there is one; otherwise wraps a non-empty defaultFilters list
     * in a new JResFilter. If both are missing, or the defaults are empty, nothing is rendered.
     */
    private fun loadDefaultFilters() {
        viewModel.resFilter?.run {
            viewModel.updateFilters(this.filters)
            renderFilterViews()
        } ?: kotlin.run {
            viewModel.defaultFilters?.run {
                if (this.isNotEmpty()) {
                    viewModel.resFilter = JResFilter(this)
                    renderFilterViews()
                }
            }
        }

    }


    /**
     * Removes every row except the first child of cvg_filter, then inflates one row per filter.
     * For example, with four children, removeViews(1, 3) leaves only index 0.
     */
    private fun renderFilterViews() {
        view?.findViewById<LinearLayout>(ResourceIds.cvg_filter)?.removeViews(
            1, view!!.findViewById<LinearLayout>(ResourceIds.cvg_filter).childCount - 1
        )

        viewModel.resFilter?.filters?.forEach { filter ->
            var tvFilterText = StringBuilder()
            // item_container is passed only as the parent for layout parameters; the row is
            // attached later by addView on cvg_filter.
            var itemRoot = (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(
                    R.layout.item_filter,
                    view?.findViewById<LinearLayout>(ResourceIds.item_container),
                    false
                )

            // The clear button wipes all selections of this filter and redraws the list.
            itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                .setClearButtonOnClickListener { updateFilterInList(filter) }

            // The hint is the name alone, or "name (unit)" when a unit exists, for example "Price
            // (kg)".
            if (filter.unit.isNullOrEmpty()) {
                itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                    .setHintText(filter.name!!)
            } else {
                itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                    .setHintText("${filter.name} (${filter.unit})")
            }

            when (filter.type) {
                // combo box
                1 -> {
                    // The field is made non-focusable so a tap opens the picker instead of the
                    // keyboard.
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField.isFocusable = false
                    if (filter.selectCombo != null) {
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .showClearButton()
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .setText(filter.selectCombo!!.name)
                    }
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField.setOnClickListener {
                        showComboPicker(
                            filter.name!!, filter.id!!, filter.values!!
                        )
                    }
                }
                // multi choice
                3 -> {
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField.isFocusable = false
                    // Selected names are each followed by a comma, so two picks A and B show as
                    // "A,B," including the trailing comma.
                    if (filter.selectMultiChoice.isNotEmpty()) {
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .showClearButton()
                        filter.selectMultiChoice.forEach {
                            tvFilterText.append("${it.name},")
                        }
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .setText(tvFilterText.toString())
                    }
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField.setOnClickListener {
                        showMultiChoiceScreen(
                            filter
                        )
                    }
                }
                // switch
                2 -> {
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField.isFocusable = false
                    // A switch row replaces itemRoot with a different layout, so the hint and
                    // clear listener set above stay on the discarded view and only the switch
                    // layout is added.
                    itemRoot = (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(
                            R.layout.item_filter_switch,
                            view?.findViewById<LinearLayout>(ResourceIds.item_container),
                            false
                        )
                    itemRoot.findViewById<MyTextView>(ResourceIds.tv_switch_filter).text =
                        filter.name
                    // The checkbox is set before its listener is attached, so restoring the state
                    // does not run the listener during rendering.
                    if (filter.selectSwitch)
                        itemRoot.findViewById<MyCheckBox>(ResourceIds.cb_filter).isChecked =
                            filter.selectSwitch

                    // The filter is changed in place and written back at its position in
                    // resFilter, found with indexOf, which compares by equality.
                    itemRoot.findViewById<MyCheckBox>(ResourceIds.cb_filter).setOnCheckedChangeListener { _, isChecked ->
                        val index = viewModel.resFilter!!.filters!!.indexOf(filter)
                        filter.selectSwitch = isChecked
                        viewModel.resFilter!!.filters!![index] = filter

                    }


                }
                // range, or exact value in single mode
                4 -> {
                    // Numeric range fields group digits with commas in both modes.
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .doSeparateDigitWithComma = true
                    // In SINGLE mode the row is tagged with the filter id so validateInputs can
                    // find it with findViewWithTag. Typed input is limited to digits and to the
                    // length in filter_range_length.
                    if (viewModel.rangeType == FilterActivity.RangeType.SINGLE) {
                        itemRoot.tag = filter.id
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .editTextField.isFocusable = true
                        val rangeLength = context!!.resources.getInteger(
                            R.integer.filter_range_length
                        )

                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .editTextField.filters =
                            arrayOf<InputFilter>(InputFilter.LengthFilter(rangeLength))

                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .editTextField.inputType = InputType.TYPE_CLASS_NUMBER
                        // A previously accepted exact value is shown again as plain digits.
                        if (filter.selectExactRange != null) {
                            tvFilterText.append(filter.selectExactRange.toString())
                        } // init with current state
                    } else if (filter.selectRange != null) {
                        itemRoot.findViewById<MyIconTextView>(ResourceIds.btn_cancel)
                            .makeVisible()
                        if (filter.selectRange!!.first != null)
                            tvFilterText.append(context?.getDynamicString(R.string.filter_msg_range_from))
                                .append(' ')
                                .append(filter.selectRange!!.first!!.formatPrice())
                                .append(' ')
                                .append(filter.unit ?: "").append(' ')
                        if (filter.selectRange!!.second != null)
                            tvFilterText.append(context?.getDynamicString(R.string.filter_msg_range_to))
                                .append(' ')
                                .append(filter.selectRange!!.second!!.formatPrice())
                                .append(' ')
                                .append(filter.unit ?: "")
                    }
                    // RANGE mode edits through a dialog seeded with the current selectRange, so
                    // the field does not take typing.
                    if (viewModel.rangeType == FilterActivity.RangeType.RANGE) {
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .editTextField.isFocusable = false
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .editTextField.setOnClickListener { showRangeDialog(filter, filter.selectRange) }
                    }
                    // The text is always set, so a row with no selection shows an empty field.
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .setText(tvFilterText.toString())
                }
                // location
                5 -> {
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField.isFocusable = false
                    // A chosen location is shown through cityRegionLabel and enables the clear
                    // button.
                    if (filter.selectLocation != null) {
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .showClearButton()
                        itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                            .setText(cityRegionLabel(filter.selectLocation!!))
                    }
                    itemRoot.findViewById<MyEditTextWithError>(ResourceIds.edt_filter)
                        .editTextField
                        .setOnClickListener {
                            showLocationPicker(filter.id!!)
                        }
                }
            }
            // Rows are appended in the order of resFilter.filters, after the retained first child.
            view?.findViewById<LinearLayout>(ResourceIds.cvg_filter)?.addView(itemRoot)
        }
    }


    /**
     * Resets every selection field except selectSwitch, writes the filter back at the index of the
     * entry with the same id, then rebuilds all rows.
     */
    private fun updateFilterInList(filter: JFilter) {
        filter.selectExactRange = null
        filter.selectRange = null
        filter.selectCombo = null
        filter.selectLocation = null
        filter.selectMultiChoice = mutableSetOf()

        val removeIndex = viewModel.resFilter?.filters?.indexOfFirst { filter.id == it.id }
        viewModel.resFilter?.filters?.set(removeIndex ?: -1, filter)

        this@FilterFragment.renderFilterViews()

    }

    /**
     * validateInputs runs first so typed exact values are stored on their filters before the
     * re-render after a pick recreates the rows. Its Boolean result is ignored, so invalid typed
     * text is simply not stored.
     */
    private fun showComboPicker(
        title: String, id: String, items: List<JFilter.FilterValue>
    ) {
        validateInputs()
        viewModel.editingFilterId = id
        // Each value is mapped to JPicker(value as text, name); onItemSelected reverses this
        // mapping.
        val data = items.map { JPicker(it.value.toString(), it.name) }
        val ft = fragmentManager

        ft?.run {
            val frag = PickerDialog.newInstance(
                title = title,
                dataList = ArrayList<JPicker>().apply {
                    this.addAll(data)
                },
                searchAvailable = data.size.run {
                    this > 5
                }
            )
            // Setting this fragment as the target lets the picker deliver its choice to
            // onItemSelected.
            frag.setTargetFragment(this@FilterFragment, 0)
            frag.show(beginTransaction(), "")
        }


    }

    /**
     * Unlike the combo picker, the multi-choice screen is shown by the host through
     * filterListener.showDialog. Its result returns through onValuesSelected.
     */
    private fun showMultiChoiceScreen(
        selectedFilter: JFilter
    ) {
        validateInputs()
        viewModel.editingFilterId = selectedFilter.id!!
        val frag =
            MultiChoiceFilterFragment.newInstance(selectedFilter)
        frag.setTargetFragment(this, 0)

        filterListener.showDialog(frag)

    }


    /**
     * The host pops the dialog first. The update then runs 100 ms later on a Handler bound to the
     * calling thread's looper.
     */
    override fun onValuesSelected(selectedFilter: List<JFilter.FilterValue>) {
        filterListener.pop()
        Handler().postDelayed({
            // first() throws NoSuchElementException if no type-3 filter has the id stored in
            // editingFilterId, so editingFilterId must be set before the dialog opens.
            val multiChoiceFilter = viewModel.resFilter?.filters?.first { it.type == 3 && it.id == viewModel.editingFilterId }
            // Turning the list into a mutable set merges values that are equal.
            multiChoiceFilter?.selectMultiChoice = selectedFilter.toMutableSet()
            this@FilterFragment.renderFilterViews()
        }, 100)

    }

    private fun showLocationPicker(id: String) {
        // Saves typed exact values before the picker's result triggers a re-render.
        validateInputs()
        viewModel.editingFilterId = id
        // MySharedPref is resolved from Koin. The stored user location seeds the picker with city,
        // region and coordinates, and each is null when nothing is stored.
        val sharedPref: MySharedPref = get()

        var city = sharedPref.userLocationData?.city
        var region = sharedPref.userLocationData?.region
        var locationData = sharedPref.userLocationData

        // When a location is picked, it is stored on the type-5 filter whose id was saved in
        // editingFilterId, and all rows are redrawn.
        LocationSelectActivity.start(activity!!, false, city, region, locationData?.latLng) {
            this.viewModel.resFilter?.filters?.first { it.type == 5 && it.id == viewModel.editingFilterId }
                ?.also { changedFilter ->
                changedFilter.selectLocation = it
            }
            renderFilterViews()
        }
    }

    /**
     * The range dialog receives the filter and its current selection, so it can open showing the
     * existing bounds.
     */
    private fun showRangeDialog(filter: JFilter, range: Pair<Long?, Long?>?) {
        validateInputs()
        viewModel.editingFilterId = filter.id!!
        val frag = FilterRangeFragment.newInstance(filter, range)
        frag.setTargetFragment(this, 0)
        filterListener.showDialog(frag)
    }


    /**
     * Mirrors onValuesSelected: pop first, then after 100 ms store the range on the type-4 filter
     * matching editingFilterId and redraw. A null range clears the selection.
     */
    override fun onRangeSelected(selectedRange: Pair<Long?, Long?>?) {
        filterListener.pop()
        Handler().postDelayed({
            viewModel.resFilter?.filters?.first {
                it.type == 4 && it.id == viewModel.editingFilterId
            }?.run {
                selectRange = selectedRange
            }
            renderFilterViews()
        }, 100)
    }

    /**
     * The combo filter is found by type 1 and the id saved in showComboPicker; first()
     * throws if none matches.
     */
    override fun onItemSelected(selectedItem: JPicker, tag: String?) {
        // The picker id is parsed back to a Long and its title becomes the value name, which
        // reverses the mapping made in showComboPicker.
        val result: JFilter.FilterValue = selectedItem.run {
            JFilter.FilterValue(this.title, this.id.toLong())
        }
        viewModel.resFilter?.filters?.first {
            it.type == 1 && it.id == viewModel.editingFilterId
        }?.selectCombo =
            result
        // This callback stores the choice and redraws at once, with no pop and no delay.
        renderFilterViews()
    }

    /**
     * Only in SINGLE mode, reads each type-4 row found by its tag. Non-empty text that passes
     * validateField against (minValue, maxValue) is stored as selectExactRange. The first failure
     * returns false at once, and later rows are not read.
     */
    private fun validateInputs(): Boolean {
        viewModel.resFilter?.filters?.filter {
            it.type == 4
        }?.run {
            if (viewModel.rangeType == FilterActivity.RangeType.SINGLE)
                this.forEach { filterElement ->
                    val filterRoot =
                        requireView().findViewById<LinearLayout>(ResourceIds.cvg_filter)
                            .findViewWithTag<RelativeLayout?>(filterElement.id)

                    filterRoot?.run {
                        this.findViewById<MyEditTextWithError?>(ResourceIds.edt_filter)?.run {

                            // An empty field leaves any earlier selectExactRange on the filter
                            // unchanged.
                            if (this.text?.isNotEmpty() == true)
                                if (filterRoot.findViewById<MyEditTextWithError?>(ResourceIds.edt_filter)!!.validateField<Long>(
                                        minMax = filterElement.minValue to filterElement.maxValue
                                    )
                                ) {
                                    filterElement.selectExactRange =
                                        filterRoot.findViewById<MyEditTextWithError?>(ResourceIds.edt_filter)?.text.toString()
                                            .toLong()

                                } else {
                                    return false
                                }
                        }
                    }
                }

        }

        // Also returns true when the mode is not SINGLE or when no type-4 filters exist.
        return true
    }

    /**
     * An invalid typed value stops submission silently. Otherwise the keyboard is hidden and the
     * current resFilter, possibly null, is passed to the host.
     */
    private fun submitAllFilters(view: View) {
        if (!validateInputs())
            return
        this.view?.hideSoftInput()
        filterListener.onFiltersSubmitted(viewModel.resFilter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host contract: showDialog displays the multi-choice and range screens, and pop closes
     * the one shown so its result can be applied.
     */
    interface FilterListener {
        fun onFiltersSubmitted(result: JResFilter?)
        fun onCategoryClick()
        fun pop()
        fun showDialog(fragment: BaseFragment)
    }

    companion object {
        /**
         * Writes the four argument keys that resetShowcase and getPageType read back. The range
         * type must be present because resetShowcase casts it to a non-null type.
         */
        fun newInstance(
            selectedService: JService?, filter: JResFilter?, rangeType: FilterActivity.RangeType, pageType: Int
        ): FilterFragment =
            FilterFragment().apply {
                this.arguments = Bundle().apply {
                    this.putParcelable(
                        "bundle_key_selected_service", selectedService
                    )
                    this.putParcelable("bundle_key_filter_data", filter)
                    this.putSerializable("bundle_key_range_type", rangeType)
                    this.putInt("bundle_key_page_type", pageType)


                }

            }

    }
}
