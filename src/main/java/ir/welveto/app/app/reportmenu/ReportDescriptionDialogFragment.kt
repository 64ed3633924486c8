/*
 * Collects a free-text description for a report in a bottom sheet and hands the finished BReport
 * to a listener. newInstance stores the report type, report id and data id in the fragment
 * arguments, and setupViews reads them back with the same keys when submit is tapped. The listener
 * is taken from the target fragment in setupViews, and onCreateDialog expands the sheet once it is
 * shown.
 */
package ir.welveto.app.app.reportmenu

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyButton
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.base.BottomSheetBaseFragment
import ir.welveto.app.models.body.BReport

class ReportDescriptionDialogFragment : BottomSheetBaseFragment() {


    companion object FACTORY {
        /**
         * Both strings are non-null parameters, so the later `!!` reads in setupViews hold for any
         * instance built through this factory.
         */
        fun newInstance(type: Int, reportId: String, dataID: String): ReportDescriptionDialogFragment {
            val frg = ReportDescriptionDialogFragment()
            frg.arguments = Bundle().apply {
                putInt("bundle_key_type", type)
                putString("bundle_key_id", reportId)
                putString("bundle_key_data_id", dataID)
            }
            return frg
        }
    }


    override fun getLayoutResId(): Int =
        R.layout.fragment_p_report_description_dialog

    override fun getTitleResId(): Int =
        R.string.business_title_description

    override fun setupViews(view: View, savedInstanceState: Bundle?) {

        (targetFragment as? ReportMenuFragment)?.let {
            // The listener is lateinit, so it must be assigned here or elsewhere before submit is
            // tapped; otherwise reading it in the click handler throws.
            listener = it
        }
        view.findViewById<MyButton>(R.id.btn_submit).setOnClickListener {
            dismiss()
            // The report carries the type, the data id and an item built from the report id and
            // the entered text. Empty text is passed on unchanged.
            listener.onReportSubmitted(
                BReport(
                    arguments!!.getInt("bundle_key_type"),
                    arguments!!.getString("bundle_key_data_id")!!,
                    BReport.Item(
                        _id = arguments!!.getString("bundle_key_id")!!,
                        text = view.findViewById<MyEditText>(R.id.et_reportDescription).text.toString()
                    )
                )
            )
        }
    }

    lateinit var listener: ReportListener


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var bottomSheet: FrameLayout? = null
        val d = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view only exists once the dialog is shown, so it is looked up here; if it is
        // not found, the sheet keeps its default state.
        d.setOnShowListener { di ->
            val sheetDialog = di as BottomSheetDialog
            bottomSheet =
                sheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
            // open the sheet fully once it is shown
            bottomSheet?.let { bsh ->
                val behavior = BottomSheetBehavior.from(bsh)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return d
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    interface ReportListener {
        fun onReportSubmitted(data: BReport)
    }
}
