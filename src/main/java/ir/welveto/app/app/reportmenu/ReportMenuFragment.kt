/*
 * Shows a tree of report reasons as a list and sends the one the user picks. The arguments carry a
 * report type, a report id and an optional parent section. resetShowcase reads them, asks the view
 * model to load that level's sections and subscribes to both of its LiveData streams. Tapping a
 * section with children pushes a new instance of this screen for that section. Tapping a leaf
 * section opens ReportDescriptionDialogFragment, whose result reaches onReportSubmitted. A
 * successful submit shows a confirmation dialog that pops every report level off the navigation
 * stack.
 */
package ir.welveto.app.app.reportmenu

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.feed.post.SearchHeaderItem
import ir.welveto.app.app.safepayment.report.ReportSectionItem
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BReport
import ir.welveto.app.models.response.JResReportSection
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ReportMenuFragment : BaseFragment(), ReportDescriptionDialogFragment.ReportListener {

    //region declarations
    private val viewModel: ReportMenuViewModel by lazy { getViewModel<ReportMenuViewModel>() }

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * These defaults stay until resetShowcase copies the real values from the arguments.
     */
    private var reportType: Int = -1
    private var reportId: String = ""
    private var parentId: String = ""

    //endregion

    //region initialization
    companion object {
        /**
         * parentId is stored only when it is given, so the top level reads it back as an empty
         * string in resetShowcase. The keys here must match the ones read there.
         */
        fun newInstance(type: Int, reportId: String, parentId: String? = null): ReportMenuFragment {
            val fragment = ReportMenuFragment()
            val args = Bundle()
            args.putInt("bundle_key_type", type)
            args.putString("bundle_key_id", reportId)
            if (parentId != null)
                args.putString("bundle_key_parent", parentId)
            fragment.arguments = args
            return fragment
        }
    }

    private fun setupReportList() {
        val reportsRecyclerView = requireView().findViewById<RecyclerView>(R.id.rv_report)
        reportsRecyclerView.adapter = fastAdapter
        // Each level is its own fragment. A section with children pushes a new instance with the
        // same type and report id, and with the section id as the parent, so going back returns to
        // the level above. Returning false leaves the click unconsumed.
        fastAdapter.onClickListener = { v, adapter, item, position ->
            if (item is ReportSectionItem) {
                val section = item.data
                if (section.hasChild) {
                    //Loading childs
                    push(newInstance(reportType, reportId, section.id))
                } else {
                    //Loading description dialog
                    val fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        val fragment = ReportDescriptionDialogFragment.newInstance(reportType, section.id, reportId)
                        // Making this fragment the target lets the dialog route its result back to
                        // onReportSubmitted through ReportListener.
                        fragment.setTargetFragment(this, 0)
                        fragment.show(fragmentManager.beginTransaction(), "")
                    }
                }
            }
            false
        }
    }
    //endregion

    //region select options listener
    override fun onReportSubmitted(reportData: BReport) {
        // The outcome of the submit arrives on resultLiveData, which observeViewModel handles.
        viewModel.submitReport(reportData)
    }
    //endregion

    //region liveDataObserver
    private fun observeViewModel() {
        // Both streams are nullable on the view model, so a null stream is simply not observed.
        // Both use this fragment as the lifecycle owner.
        viewModel.sectionsLiveData?.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> handleSectionsLoading()
                is ApiResult.Success -> handleSectionsSuccessfulTask(it.response.result)
                is ApiResult.Error -> handleSectionsError()

            }
        })

        viewModel.resultLiveData?.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> handleResultLoading()
                is ApiResult.Success -> handleResultSuccessfulTask()
                is ApiResult.Error -> handleResultError()

            }
        })
    }
    //endregion

    //region section result
    private fun handleSectionsLoading() {
        val container = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
        makeVisible(container!!)
    }

    private fun handleSectionsSuccessfulTask(
            reports: JResReportSection?
    ) {
        val container = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
        gone(container!!)

        val sections = reports?.sections
        // Each section becomes a header followed by one row per item. A null response or an empty
        // section list produces a single EmptyItem instead. Rows are appended to whatever the
        // adapter already holds.
        if (sections != null && !sections.isEmpty()) {
            for (section in sections) {
                // The non-null assertion throws if a section arrives without a name.
                itemAdapter.add(SearchHeaderItem(section.name!!, R.color.search_header_item_back))
                for (sc in section.items) {
                    itemAdapter.add(ReportSectionItem(sc))
                }
            }
        } else {
            itemAdapter.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.msg_empty_general))
        }
    }

    /**
     * On an error the progress layout is hidden and nothing else is shown.
     */
    private fun handleSectionsError() {
        val container = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
        gone(container!!)
    }
    //endregion

    //region result
    private fun handleResultLoading() {
        val container = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
        makeVisible(container!!)
    }

    /**
     * Hides the progress layout and shows a success dialog, but only while the fragment is still
     * attached to an activity.
     */
    private fun handleResultSuccessfulTask() {
        val container = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
        gone(container!!)

        val hostActivity = activity
        if (hostActivity != null) {
            val dialog = ir.welveto.app.app.components.ThemedDialog.Builder(hostActivity)
            dialog.setIcon(Icon(
                    getLocalizedString(R.string.icon_checked),
                    ContextCompat.getColor(hostActivity, R.color.background_green)))
            dialog.setTitle(getLocalizedString(R.string.post_report_alert_dialog_success_title))
            dialog.setMessageText(getLocalizedString(R.string.post_report_alert_dialog_success_message))
            // Confirming leaves every level of the report for the screen it was opened from. This
            // assumes the host is MainActivity.
            dialog.setPositiveButton(getLocalizedString(R.string.act_dialog_positive)) { dialogInterface, i ->
                dialogInterface.dismiss()
                val navigation = (activity as MainActivity).fragNavController
                // Example: a stack of [Home, ReportMenu level 1, ReportMenu level 2] has size 3,
                // and the first ReportMenuFragment is at index 1, so 3 - 1 = 2 fragments are
                // popped, leaving Home.
                navigation.currentStack?.let { stack -> navigation.popFragments(stack.size - stack.indexOfFirst { it is ReportMenuFragment }) }
            }
            dialog.setCancelable(true)
            dialog.create()?.show()
        }
    }

    private fun handleResultError() {
        val container = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
        gone(container!!)
    }
    //endregion

    //region core
    override fun getScreenNameRes(): Int {
        return R.string.screen_report
    }

    override fun getTitleRes(): Int {
        return R.string.title_report
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_report_menu
    }

    override fun getStatusBarColor(): Int {
        // The non-null assertion on context throws if this runs while the fragment is detached.
        return ContextCompat.getColor(context!!, R.color.nav_bar_dark)
    }

    override fun resetShowcase() {
        super.resetShowcase()
        val args = arguments
        if (args != null && args.containsKey("bundle_key_type")) {
            // getInt would return 0 for a missing key, but the containsKey check above ensures the
            // key is present.
            reportType = arguments?.getInt("bundle_key_type") ?: -1
            reportId = arguments?.getString("bundle_key_id", "") ?: ""
            parentId = arguments?.getString("bundle_key_parent", "") ?: ""
            // At the top level, parentId is the empty string rather than null when it is passed
            // on.
            viewModel.loadReports(reportType, parentId)
        } else {
            // Without arguments the screen removes itself, but observeViewModel below still runs.
            pop()
        }
        observeViewModel()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupReportList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    //endregion

}
