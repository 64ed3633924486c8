/*
 * Shows a post's header and a list of promotion types the user can toggle, then sends the chosen
 * ids for payment. resetShowcase binds the RecyclerView to the FastAdapter, adds the header row,
 * asks the view model to load promotions, clears any kept selection, greys out the pay button,
 * installs the click handler and then subscribes to both LiveData streams. Each click flips a
 * row's checked flag, updates viewModel.selectedIds and switches the pay button on or off.
 * initViews binds the pay button to submitPayment with the current selection.
 */
package ir.welveto.app.app.upgradepost

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.upgrade.UpgradePostHeaderItem
import ir.welveto.app.app.upgrade.UpgradePromotionItem
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPost
import ir.welveto.app.util.disable
import ir.welveto.app.util.enable
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener

class UpgradePostFragment : BaseFragment() {
    private val itemAdapterSource = ItemAdapter<IItem<*>>()
    private val fastAdapter = FastAdapter.with(itemAdapterSource)
    private val viewModel: UpgradePostViewModel by lazy { ViewModelProviders.of(this).get(UpgradePostViewModel::class.java) }
    /**
     * Read from the arguments on every access, so it is whatever newInstance stored under
     * "bundle_key_post", or null if the fragment was built another way.
     */
    private val post: JPost? get() = arguments?.getParcelable("bundle_key_post")

    private fun observePromotions() {

        // Uses the fragment as lifecycle owner; a value the LiveData already holds is delivered
        // once the observer becomes active.
        viewModel.promotionsLiveData.observe(this, Observer { apiResult ->
            when (apiResult) {
                is ApiResult.Loading -> requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container).makeVisible()
                is ApiResult.Error -> requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container).gone()
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container).gone()
                    val result = apiResult.response.result
                    // A null result or null promoteTypes adds nothing; rows are appended after the
                    // header rather than replacing the list.
                    result?.promoteTypes?.forEach {
                        itemAdapterSource.add(UpgradePromotionItem(it))
                    }

                }
            }
        })

        viewModel.paymentLiveData.observe(this, Observer { apiResult ->
            when (apiResult) {
                is ApiResult.Loading -> requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container).makeVisible()
                is ApiResult.Error -> requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container).gone()
                is ApiResult.Success -> {
                    // A successful payment only hides the progress layout; nothing else on screen
                    // changes.
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container).gone()

                }
            }
        })

    }


    override fun resetShowcase() {
        super.resetShowcase()

        requireView().findViewById<RecyclerView>(R.id.rv_upgradePost).also {
            it.adapter = fastAdapter
        }

        // Throws if no post was passed in through newInstance.
        itemAdapterSource.add(UpgradePostHeaderItem(post!!))
        // Throws if the post's id is null.
        viewModel.loadPromotions(post?.id!!)
        // The rows come back unchecked, so ids kept by the view model from an earlier view go too.
        viewModel.selectedIds.clear()
        // The button starts disabled and grey because the selection was just cleared.
        requireView().findViewById<MyMaterialButton>(R.id.btn_upgrade_pay).also {
            it.disable()
            // backgroundTintList on a View needs API 21, so older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.background_gray))
            }
        }
        // Clicks on any item other than a promotion row, such as the header, change nothing.
        fastAdapter.onClickListener = { _, _, item, position: Int ->
            if (item is UpgradePromotionItem) {
                item.checked = !item.checked

                if (item.checked) {
                    // For example, checking ids 3 then 5 gives [3, 5]; unchecking 3 leaves [5], so
                    // the button stays enabled.
                    viewModel.selectedIds.add(item.data.id)
                } else {
                    // removeAll drops every copy of the id, so a duplicate entry is cleared in one
                    // uncheck.
                    viewModel.selectedIds.removeAll { it == item.data.id }
                }

                // The pay button is only active while at least one promotion is selected
                if (viewModel.selectedIds.isEmpty()) {
                    requireView().findViewById<MyMaterialButton>(R.id.btn_upgrade_pay).also {
                        it.disable()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.background_gray))
                        }
                    }
                } else {
                    requireView().findViewById<MyMaterialButton>(R.id.btn_upgrade_pay).also {
                        it.enable()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.background_orange))
                        }
                    }
                }

                // Setting the same item back at its position makes the adapter redraw the row so
                // the new checked state shows.
                itemAdapterSource.set(position, item)
            }


            false
        }

        // Registered after loadPromotions is called; a result posted before this point still
        // reaches the observer.
        observePromotions()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MyMaterialButton>(R.id.btn_upgrade_pay).setSafeOnClickListener {

            // Passes the view model's own list rather than a copy.
            viewModel.submitPayment(post?.id!!, viewModel.selectedIds)

        }
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_upgrade_post
    }

    override fun getTitleRes(): Int {
        return R.string.title_upgrade_post
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_upgrade_post
    }

    companion object {
        /**
         * Stores the post under the same key that the post property reads back.
         */
        fun newInstance(post: JPost): UpgradePostFragment {
            return UpgradePostFragment().apply {
                arguments = Bundle().also {
                    it.putParcelable("bundle_key_post", post)
                }
            }
        }
    }
}
