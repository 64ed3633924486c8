/*
 * Shows the user's businesses in an expanded bottom sheet and lets them switch to one. setupViews
 * registers the list and switch observers, reads the current selection into the view model, builds
 * the adapter with that selection's id, then shows a progress layout and requests the list. A tap
 * reaches selectBusiness through the adapter, which checks connectivity, shows a transparent
 * progress layer and asks the view model to save. The switch observer hides that layer and, on a
 * true result, tracks the switch and dismisses the sheet.
 */
package ir.welveto.app.app.accountselection

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BottomSheetBaseFragment
import ir.welveto.app.helpers.NetworkStatus
import ir.welveto.app.models.JBusiness
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.showToast

internal class BusinessSelectionFragment: BottomSheetBaseFragment() {

    val viewModel: BusinessSelectionViewModel by lazy {
        ViewModelProviders.of(this)[BusinessSelectionViewModel::class.java]
    }

    private var adapter: BusinessSelectionAdapter? = null
    var bottomSheetLayout: FrameLayout? = null


    /**
     * Observes the result of switching the business.
     * On success the switch is tracked and the sheet is dismissed.
     */
    private fun observeSwitchEvent(){

        // The transparent progress layer is hidden before the content check, so it is cleared even
        // when the event yields null and nothing else happens.
        viewModel.switchEvent?.observe(this@BusinessSelectionFragment,{ event->

            view?.findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)?.visibility= View.GONE

            val data = event.getContentIfNotHandled()?:return@observe

            if (data){
                // activity!! throws if the fragment is no longer attached when a successful result
                // arrives.
                val eventTracker = EventTracker(activity!!)
                eventTracker.trackEvent(EventTracker.EventType.BUSINESS_SWITCH,
                    hashMapOf(
                        getString(R.string.key_event_user_id) to (viewModel.userRepository?.currentUser?.id?:""),
                        getString(R.string.key_event_business_id) to (viewModel.selectedBusiness?.id ?:""),

                        getString(R.string.key_event_switch_business) to (if (viewModel.selectedBusiness?.isProv==true)
                                            "business" else "user"),
                ))
                this.dismiss()
            }

        })

    }


    /**
     * notifies the adapter for changes.
     */
    private fun notifyAdapter() {
        adapter?.notifyDataSetChanged()
    }


    private fun setupRecyclerView(){

        val recyclerView = requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view?.context)

        // The selected id is copied once here, so the radio marks keep showing the selection read
        // by loadSelectedBusiness even after another business is tapped.
        adapter = BusinessSelectionAdapter(this,ArrayList(),viewModel.selectedBusiness?.id)
        recyclerView.adapter = adapter
    }


    private fun observeBusinesses(){

        viewModel.businesses?.observe(this) {
            // Uses safe calls, so an emission that arrives before setupRecyclerView has built the
            // adapter is dropped rather than crashing.
            adapter?.items?.clear()

            if (it != null) {
                for (business in it) { if (business != null) adapter?.items?.add(business) }
            }

            notifyAdapter()

            view?.findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)?.visibility = View.GONE

            // Stays 0 when no business matches, and the last match wins if several do. With ids
            // [a, b, c] and b selected, the list scrolls to position 1, placed 30 dp from the top.
            var selectedPosition = 0

            it.forEachIndexed { i, b ->

                if (b?.id ==viewModel.selectedBusiness?.id){
                    selectedPosition = i
                }
            }

            (requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(selectedPosition,30.dpToPx())

        }
    }


    /**
     * Called when an item is selected. Saves it as the selected business.
     */
    fun selectBusiness(business: JBusiness) {

        // When offline, only a toast is shown: no progress layer appears and the selection is left
        // unchanged.
        if (!NetworkStatus.isConnected(activity?.application)) {
            activity?.application?.let { it.showToast(it.getDynamicString(R.string.err_network), false) }
            return
        }

        view?.findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)?.visibility = View.VISIBLE

        // Set before saving so the switch observer can read the chosen business when it tracks the
        // event.
        viewModel.selectedBusiness = business

        viewModel.saveSelectedBusiness(business)

    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog:BottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // Looks up the Material sheet container once the dialog is showing, so the sheet opens
            // fully expanded instead of at its peek height. If the view is not found, the default
            // state is kept.
            bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)

            if(bottomSheetLayout!=null){
                BottomSheetBehavior.from(bottomSheetLayout as View).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return  dialog
    }

    override fun setupViews(view: View, savedInstanceState: Bundle?) {

        //setup data events
        observeBusinesses()

        // Both observers are registered before the fetch starts.
        observeSwitchEvent()

        //Get the initially selected business.
        viewModel.loadSelectedBusiness()

        //Prepare recycle view
        setupRecyclerView()

        //Load data
        this.view?.findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)?.visibility = View.VISIBLE
        // The progress layout shown above is hidden by observeBusinesses when the list arrives.
        viewModel.fetchBusinesses()
    }


    override fun getTitleResId(): Int {
        return R.string.title_account_selection
    }

    override fun getSubtitleResId(): Int {
        return R.string.sub_title_account_selection
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_p_business_selection
    }

}
