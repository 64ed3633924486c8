/*
 * Hosts the filter screen as a one-fragment navigation stack and reports the user's choice back
 * through the activity result. onCreate builds the FragNavController, whose single root is a
 * FilterFragment created from the four intent extras. Fragments passed to showDialog are pushed on
 * top, and back presses or pop() unwind them before the activity closes. The fragment's callbacks
 * end the activity with RESULT_OK, carrying either the submitted filter or an edit-service flag.
 */
package ir.welveto.app.app.scenarios.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ncapdevi.fragnav.FragNavController
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.models.JService
import ir.welveto.app.models.response.JResFilter

class FilterActivity : BaseActivity(), FragNavController.RootFragmentListener, FilterFragment.FilterListener {
    enum class RangeType {
        RANGE,
        SINGLE
    }

    private fun getSelectedService(): JService? {
        return intent.getParcelableExtra(extraSelectedService)
    }

    private fun getFilterData(): JResFilter? {
        return intent.getParcelableExtra(extraDataFilter)
    }

    /**
     * The extra is cast without a null check, so callers must always put a RangeType under
     * extraRangeType.
     */
    private fun getRangeType(): RangeType {
        return intent.getSerializableExtra(extraRangeType) as RangeType
    }

    /**
     * Falls back to page type 1 when the extra is absent.
     */
    private fun getPageType(): Int {
        return intent.getIntExtra(extraPageType, 1)
    }

    override fun showDialog(myFragment: BaseFragment) {
        fragNavController.pushFragment(myFragment)
    }

    override fun onFiltersSubmitted(filter: JResFilter?) {
        setResult(Activity.RESULT_OK, Intent().putExtra(extraDataFilter, filter))
        finish()
    }

    override fun onCategoryClick() {
        // The result holds only the edit-service flag and no filter, so the caller can tell this
        // path apart from a submit.
        setResult(Activity.RESULT_OK, Intent().putExtra(extraEditService, true))
        finish()
    }

    override fun onBackPressed() {
        if (!fragNavController.isRootFragment)
            fragNavController.popFragment()
        else
            super.onBackPressed()
    }

    companion object {
        const val extraSelectedService = "extra_selected_service"
        const val extraDataFilter = "extra_filter_data"
        const val extraRangeType = "extra_range_type"
        const val extraPageType = "extra_page_type"

        const val extraEditService = "extra_edit_service"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_select)
        // The listener is set before initialize because initialize builds root index 0 through
        // getRootFragment, which reads the intent extras.
        fragNavController = FragNavController(supportFragmentManager, R.id.contentFragments)
        fragNavController.rootFragmentListener = this
        fragNavController.initialize(0, savedInstanceState)
    }

    private lateinit var fragNavController: FragNavController

    // Root fragment shown by the navigation controller
    override fun getRootFragment(i: Int): Fragment {
        return FilterFragment.newInstance(getSelectedService(), getFilterData(), getRangeType(), getPageType())
    }


    override fun pop() {
        fragNavController.popFragment()
    }

    // Only one root fragment
    override val numberOfRootFragments: Int
        get() = 1

}
