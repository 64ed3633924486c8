/*
 * Shows a post's view counts as a bar chart. newInstance puts the post id in the arguments, and
 * initViews copies it into the view model before starting the load and observing reportLiveData.
 * While the result is Loading, the transparent overlay is shown; on Error or Success it is hidden.
 * On Success the response is stored in the view model and bindChart draws one bar per data item at
 * x equal to its list index. The x-axis labels come from PostAnalyticAxisFormatter, which reads
 * the same list, so each label lines up with its bar.
 */
package ir.welveto.app.app.postanalytic

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_post_analytics.*
import org.jetbrains.anko.dip

class PostAnalyticFragment : BaseFragment() {

    companion object {

        fun newInstance(postId: String): PostAnalyticFragment {
            val fragment = PostAnalyticFragment()
            val bundle = Bundle()
            // This key must match the one read in initViews, where a missing value makes the !!
            // throw.
            bundle.putString("key_bundle_post_id", postId)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun getLayoutId(): Int =
        R.layout.fragment_post_analytics


    val viewModel by lazy {
        ViewModelProviders.of(this).get(PostAnalyticViewModel::class.java)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {

        // set color of navigation bar
        simple_nav_bar_layout_container
            .setBackgroundColor(ContextCompat.getColor(context!!, R.color.background_orange))

        // This must run before loadReport, which reads the lateinit postId and would otherwise
        // throw UninitializedPropertyAccessException.
        viewModel.postId = arguments?.getString("key_bundle_post_id")!!

        viewModel.loadReport()
        observeReport()
    }

    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(context!!, R.color.background_orange)
    }

    private fun observeReport() {
        // The ?. call means no observer is registered when reportLiveData is null.
        viewModel.reportLiveData?.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    transparent_progress_layout_container.makeVisible()
                }
                is ApiResult.Error -> {
                    // Error only hides the overlay, so the chart stays empty or keeps earlier
                    // data.
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Success -> {
                    transparent_progress_layout_container.gone()
                    // bindChart reads postReportData, so this assignment must come first, and the
                    // !! throws if a Success carries a null result.
                    viewModel.postReportData = it.response.result!!
                    bindChart()
                }
                else -> {}
            }
        })
    }

    private fun bindChart() {

        val typeFace: Typeface? = FontCache.loadMedium(context!!)
        // dip converts 8 dp to whole pixels for the screen density; at density 2 this gives 16.
        val cardElevation = context!!.dip(8).toFloat()
        card_post_analytic.cardElevation = cardElevation
        tv_seen_count_post_analytic.text = viewModel.postReportData.total.toString()

        bc_post_analytic.setDrawBarShadow(false)
        bc_post_analytic.setDrawValueAboveBar(true)
        bc_post_analytic.setPinchZoom(false)
        bc_post_analytic.setScaleEnabled(false)
        bc_post_analytic.setDoubleTapToZoomEnabled(false)
        bc_post_analytic.description.setEnabled(false)
        bc_post_analytic.axisRight.setEnabled(false)
        bc_post_analytic.axisLeft.setDrawGridLines(true)
        bc_post_analytic.axisLeft.apply {
            this.setTypeface(typeFace)
            this.setTextColor(getColor(this@PostAnalyticFragment, R.color.text_black_white))
        }
        bc_post_analytic.axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
        bc_post_analytic.legend.setEnabled(false)
        // Fixing the minimum at zero makes bars start from the baseline instead of from the
        // smallest value.
        bc_post_analytic.axisLeft.setAxisMinimum(0f)
        bc_post_analytic.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        bc_post_analytic.xAxis.setDrawGridLines(false)
        bc_post_analytic.xAxis.setDrawAxisLine(true)
        bc_post_analytic.xAxis.setTypeface(typeFace)

        bc_post_analytic.xAxis.setTextColor(getColor(this, R.color.text_black_white))
        val entries = mutableListOf<BarEntry>()
        // Each bar's x is its index in the list, so the third item sits at x = 2, and the axis
        // formatter turns that index back into the item's date.
        for ((index, analytic) in viewModel.postReportData.data.withIndex()) {
            val date = DateHelper.toLocalDate(analytic.from)
            val value = analytic.value.toFloat()
            entries.add(BarEntry(
                index.toFloat(),
                value
            ))
        }
        // The formatter gets the same list as the entries, so index-to-date lookups match the
        // bars.
        bc_post_analytic.xAxis.setValueFormatter(
            PostAnalyticAxisFormatter(
                viewModel.postReportData.data,
                appContext!!
            )
        )
        val barDataSet = BarDataSet(entries, "")
        barDataSet.setColor(getColor(this, R.color.background_orange))
        // Values drawn above the bars are cut to whole numbers, so 12.0 shows as "12".
        barDataSet.setValueFormatter(WholeNumberAxisFormatter())

        val barData = BarData(barDataSet)

        barData.setValueTypeface(typeFace)
        barData.setValueTextSize(15f)
        barData.setValueTextColor(getColor(this, R.color.text_black_white))
        bc_post_analytic.data = barData
        // The data is assigned before the animation, which grows the bars upward over 1500 ms.
        bc_post_analytic.animateY(1500)
    }

    override fun getTitleRes(): Int = R.string.title_report_post_analytic
}
