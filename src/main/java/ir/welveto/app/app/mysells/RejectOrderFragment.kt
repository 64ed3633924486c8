/*
 * Lets a seller reject an order by picking a reason and optionally writing a description.
 * resetShowcase wires the screen in order: it copies the order and reference ids into the view
 * model, attaches the click listeners, starts observing the repository's prepare and reject
 * LiveData, and then asks for the reject data. The prepare result fills viewModel.rejectTypes,
 * which the picker reads. Picking an item stores its id as selectedRejectTypeId, and validation
 * requires that id before submitting. A successful reject shows a toast and pops the screen.
 */
package ir.welveto.app.app.mysells

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPicker
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible

class RejectOrderFragment : BaseFragment(), PickerDialog.OnPickerItemSelectListener {

    /**
     * Created on first access and scoped to this fragment.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this).get(RejectOrderViewModel::class.java)
    }

    override fun getTitleRes(): Int {
        return R.string.title_reject_order
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_reject_order
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_reject_order
    }

    /**
     * readArguments must run before setupListeners, because setupListeners reads referenceId. The
     * observers are registered before loadRejectOrderData, so this load's Loading and result
     * states reach them.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        readArguments()
        setupListeners()
        observeOrderPrepare()
        observeSubmit()
        viewModel.loadRejectOrderData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The tag argument is ignored; only the picked item's id and title are used.
     */
    override fun onItemSelected(selectedItem: JPicker, tag: String?) {
        showSelectedReason(selectedItem.id, selectedItem.title)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.hideSoftInput()
    }

    private fun readArguments() {
        // Both values are null when the fragment is not built through newInstance. A null orderId
        // makes submitRejectOrder do nothing.
        viewModel.orderId = arguments?.getString(BUNDLE_KEY_ORDER_ID)
        viewModel.referenceId = arguments?.getString(BUNDLE_KEY_REF_ID)
    }

    private fun setupListeners() {
        requireView().findViewById<RelativeLayout>(ResourceIds.cvg_reject_type).setOnClickListener { showRejectReasonPicker() }
        requireView().findViewById<MyMaterialButton>(ResourceIds.btn_submit).setOnClickListener { submitForm() }

        // The reference label is set only when a referenceId was passed.
        viewModel.referenceId?.let {
            requireView().findViewById<MyMediumTextView>(ResourceIds.tv_reference_id).text = getLocalizedString(R.string.reject_order_msg_referenceId) + " " + it
        }
    }

    /**
     * Only the reason is required; an empty description still passes.
     */
    private fun validateForm(): Boolean {
        var result = true

        if (viewModel.selectedRejectTypeId == null) {
            result = false
            showToastRes(R.string.reject_order_msg_select_reject_type)
        }

        return result
    }

    private fun observeOrderPrepare() {
        // The LiveData belongs to the repository and is observed with the fragment as lifecycle
        // owner, so updates stop when the fragment is destroyed.
        viewModel.userRepository.orderPrepareLiveData.observe(this) { response ->
            when (response) {
                is ApiResult.Loading -> {
                    makeVisible(requireView().findViewById(ResourceIds.progress_layout_container))
                }

                is ApiResult.Success -> {
                    // Reject types are stored, and the picker row shown, only when the response
                    // lists some; otherwise the picker opens nothing.
                    if (response.response.result?.rejectTypes?.isNotEmpty() == true) {
                        viewModel.rejectTypes = response.response.result?.rejectTypes
                        makeVisible(requireView().findViewById(ResourceIds.cvg_reject_type))
                    }
                    gone(requireView().findViewById(ResourceIds.progress_layout_container))
                }

                is ApiResult.Error -> {
                    gone(requireView().findViewById(ResourceIds.progress_layout_container))
                }
            }
        }
    }

    private fun observeSubmit() {
        viewModel.userRepository.rejectLiveData.observe(this) { response ->
            when (response) {
                is ApiResult.Loading -> {
                    // A transparent overlay is used here, separate from the full progress
                    // container used while loading the reasons.
                    makeVisible(requireView().findViewById(ResourceIds.transparent_progress_layout_container))
                }

                is ApiResult.Success -> {
                    showToastRes(R.string.reject_order_msg_submit_success)
                    pop()
                    gone(requireView().findViewById(ResourceIds.transparent_progress_layout_container))
                }

                is ApiResult.Error -> {
                    gone(requireView().findViewById(ResourceIds.transparent_progress_layout_container))
                }
            }
        }
    }

    private fun showRejectReasonPicker() {
        // The method returns silently when no reasons were loaded, so tapping the row opens
        // nothing.
        if (viewModel.rejectTypes.isNullOrEmpty()) {
            return
        }

        val items = arrayListOf<JPicker>()
        viewModel.rejectTypes!!.forEach {
            items.add(JPicker(it.id, it.title))
        }

        // The dialog opens only while the fragment is attached to an activity. It is shown with an
        // empty tag, which onItemSelected receives and ignores.
        activity?.supportFragmentManager?.let {
            PickerDialog.newInstance(
                    getLocalizedString(R.string.reject_order_msg_reason_popup),
                    items
            ).apply {
                // Setting this fragment as the listener routes the picked item back through
                // onItemSelected.
                listener = this@RejectOrderFragment
            }.show(it.beginTransaction(), "")
        }
    }

    private fun showSelectedReason(id: String, title: String) {
        // A later pick overwrites both the label and the stored id.
        requireView().findViewById<MyTextView>(ResourceIds.tv_reject_type).text = getLocalizedString(R.string.reject_order_msg_reason) + " " + title
        viewModel.selectedRejectTypeId = id
    }

    private fun submitForm() {
        if (validateForm()) {
            // The description is read from the text field at submit time and may be empty.
            viewModel.submitRejectOrder(
                    requireView().findViewById<MyEditText>(ResourceIds.et_description).text.toString()
            )
        }
    }

    companion object {

        const val BUNDLE_KEY_ORDER_ID = "bundle_key_order_id"
        const val BUNDLE_KEY_REF_ID = "bundle_key_ref_id"

        /**
         * This is the one builder that fills both argument keys that readArguments reads.
         */
        fun newInstance(orderId: String, referenceId: String): RejectOrderFragment {
            val arguments = Bundle().apply {
                putString(BUNDLE_KEY_ORDER_ID, orderId)
                putString(BUNDLE_KEY_REF_ID, referenceId)
            }
            return RejectOrderFragment().apply { this.arguments = arguments }
        }
    }
}
