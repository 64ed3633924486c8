/*
 * Lets a seller set a post's delivery terms: parcel weight, a pricing type and fixed price for
 * each of three regions, and whether the item is packable. On each resetShowcase the form is
 * filled from one of two sources: a BDelivery held in the companion for the same post id, or the
 * result of the view model's loadPostDelivery. It then attaches listeners to the radio groups,
 * free-price checkboxes and price fields. Submitting runs validateForm, which copies the widget
 * state into fields and builds a BDelivery with three options in region order 1, 2, 3. In
 * view-pager mode that delivery is sent through the view model and the submit observer reports the
 * outcome; otherwise it is parked in the companion and the screen is popped, to be restored when
 * this post's form is shown again.
 */
package ir.welveto.app.app.postdelivery

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.createpost.CreatePostViewModel
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.app.components.widgets.MyEditText
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyRadioButton
import ir.welveto.app.helpers.EditTextThousandsWatcher
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BDelivery
import ir.welveto.app.models.JResponse
import ir.welveto.app.util.disable
import ir.welveto.app.util.enable
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible

/**
 * Two arguments drive it: post_id, and is_view_pager, which switches between sending to the server
 * and saving into the companion. The per-region type fields use -1 as "not chosen yet" until a
 * radio button or bindOptions sets 1 or 2.
 */
class PostDeliveryFragment : BaseFragment() {

    companion object {
        /**
         * Lives in the companion, so it outlives any single fragment instance and is shared by
         * every PostDeliveryFragment. It is only read back when its pi equals the post_id
         * argument.
         */
        private var sharedDelivery: BDelivery? = null

        /**
         * isViewPager defaults to false, which gives the standalone mode: submit stores the result
         * in pendingDelivery and pops the screen.
         */
        fun newInstance(postId: String, isViewPager: Boolean = false) = PostDeliveryFragment().apply {
            arguments = Bundle().apply {
                putString("post_id", postId)
                putBoolean("is_view_pager", isViewPager)
            }
        }

        /**
         * validateForm writes this in standalone mode; resetShowcase reads the same value back
         * through sharedDelivery.
         */
        var pendingDelivery: BDelivery?
            get() = sharedDelivery
            set(value) {
                sharedDelivery = value
            }
    }

    /**
     * ViewModelProviders.of(this) scopes the view model to this fragment, so the load and submit
     * LiveData observed in onCreate belong to this instance.
     */
    private val deliveryViewModel: CreatePostViewModel by lazy {
        ViewModelProviders.of(this).get(CreatePostViewModel::class.java)
    }

    /**
     * Parsed from the weight field by validateForm; -1 until then.
     */
    private var weight: Int = -1
    /**
     * Pricing type per region: 1 for the islamic option, 2 for the custom option, and -1 while
     * nothing is chosen, which validateForm rejects.
     */
    private var myCityType: Int = -1
    private var myStateType: Int = -1
    private var otherCityType: Int = -1
    /**
     * Whole amounts after thousands separators are stripped. They are 0 when the region's free
     * checkbox is ticked and -1 before validation.
     */
    private var myCityPrice: Int = -1
    private var myStatePrice: Int = -1
    private var otherCityPrice: Int = -1
    /**
     * Null until the yes/no group is answered or bindOptions restores it; validateForm refuses to
     * build options while it is null.
     */
    private var packable: Boolean? = null
    /**
     * The delivery that submit sends in view-pager mode; set by validateForm or by the restore
     * path in resetShowcase.
     */
    private var delivery: BDelivery? = null

    /**
     * Latest per-region options, built from loaded or restored data, or by validateForm from the
     * widgets.
     */
    private var myCityOptions: BDelivery.Options? = null
    private var myStateOptions: BDelivery.Options? = null
    private var otherCityOptions: BDelivery.Options? = null

    override fun getScreenNameRes(): Int = R.string.screen_post_delivery

    override fun getNavigationMode(): Int = View.GONE

    override fun getLayoutId(): Int = R.layout.fragment_post_delivery

    override fun getTitleRes(): Int = R.string.title_post_delivery

    override fun resetShowcase() {
        super.resetShowcase()

        // Restore from the shared delivery if it belongs to this post, otherwise load the post's delivery options.
        val shared = sharedDelivery?.takeIf { it.pi == arguments?.getString("post_id") }
        if (shared != null) {
            delivery = shared
            // Each region is rebuilt from options[0], [1] and [2], so the stored list must hold at
            // least three entries in region order. Weight comes from options[0] for all three
            // because the form has a single weight field.
            myCityOptions = BDelivery.Options(
                weight = delivery!!.options[0].weight,
                businessRegion = delivery!!.options[0].businessRegion,
                type = delivery!!.options[0].type,
                fixedPrice = delivery!!.options[0].fixedPrice,
                packable = delivery!!.options[0].packable
            )
            myStateOptions = BDelivery.Options(
                weight = delivery!!.options[0].weight,
                businessRegion = delivery!!.options[1].businessRegion,
                type = delivery!!.options[1].type,
                fixedPrice = delivery!!.options[1].fixedPrice,
                packable = delivery!!.options[1].packable
            )
            otherCityOptions = BDelivery.Options(
                weight = delivery!!.options[0].weight,
                businessRegion = delivery!!.options[2].businessRegion,
                type = delivery!!.options[2].type,
                fixedPrice = delivery!!.options[2].fixedPrice,
                packable = delivery!!.options[2].packable
            )
            // bindOptions sets the type and packable fields itself, because the radio group
            // listeners are only attached further down.
            bindOptions(myCityOptions, myStateOptions, otherCityOptions)
        } else {
            // An empty or missing post id skips the request and leaves the form blank;
            // observeDeliveryOptions fills it in when the load succeeds.
            arguments?.getString("post_id")?.let { postId ->
                if (postId.isNotEmpty()) deliveryViewModel.loadPostDelivery(postId)
            }
        }

        // One listener body serves all three groups, since each radio button id belongs to exactly
        // one region.
        requireView().findViewById<RadioGroup>(R.id.rg_my_city).bindTypeListener()
        requireView().findViewById<RadioGroup>(R.id.rg_my_state).bindTypeListener()
        requireView().findViewById<RadioGroup>(R.id.rg_other_city).bindTypeListener()
        // Any other checked id, including -1 when the group is cleared, leaves packable unchanged.
        requireView().findViewById<RadioGroup>(R.id.rg_yes_or_no).setOnCheckedChangeListener { _, checked ->
            when (checked) {
                R.id.mrb_post_no -> packable = false
                R.id.mrb_post_yes -> packable = true
            }
        }
        // validateForm must pass first, because it is what stores the BDelivery in either
        // pendingDelivery or delivery.
        requireView().findViewById<MyMaterialButton>(R.id.btn_submit).setOnClickListener {
            if (validateForm()) {
                // A missing arguments bundle counts as standalone mode here.
                if (arguments?.getBoolean("is_view_pager", false) != true) {
                    pop()
                } else {
                    // In view-pager mode the screen stays open; observeSubmitState shows the
                    // progress and the outcome.
                    delivery?.let { deliveryViewModel.sendDelivery(it) }
                }
            }
        }
        // Ticking locks the price at 0, matching what validateForm stores for a free region.
        // Unticking re-enables the field and clears it, so a new price must be typed.
        requireView().findViewById<MyCheckBox>(R.id.mcb_free_my_city).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<MyEditText>(R.id.edt_price_my_city).disable()
                requireView().findViewById<MyEditText>(R.id.edt_price_my_city).setText("0")
            } else {
                requireView().findViewById<MyEditText>(R.id.edt_price_my_city).enable()
                requireView().findViewById<MyEditText>(R.id.edt_price_my_city).setText("")
            }
        }
        // Same free-price behaviour for the my-state field.
        requireView().findViewById<MyCheckBox>(R.id.mcb_free_my_state).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<MyEditText>(R.id.edt_price_my_state).disable()
                requireView().findViewById<MyEditText>(R.id.edt_price_my_state).setText("0")
            } else {
                requireView().findViewById<MyEditText>(R.id.edt_price_my_state).enable()
                requireView().findViewById<MyEditText>(R.id.edt_price_my_state).setText("")
            }
        }
        // Same free-price behaviour for the other-city field.
        requireView().findViewById<MyCheckBox>(R.id.mcb_free_other_city).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<MyEditText>(R.id.edt_price_other_city).disable()
                requireView().findViewById<MyEditText>(R.id.edt_price_other_city).setText("0")
            } else {
                requireView().findViewById<MyEditText>(R.id.edt_price_other_city).enable()
                requireView().findViewById<MyEditText>(R.id.edt_price_other_city).setText("")
            }
        }
        // The watcher handles grouping of typed amounts; validateForm removes the separators with
        // removeThousandSeparators before calling toInt.
        requireView().findViewById<MyEditText>(R.id.edt_price_my_city)
            .addTextChangedListener(EditTextThousandsWatcher(requireView().findViewById(R.id.edt_price_my_city)))
        requireView().findViewById<MyEditText>(R.id.edt_price_my_state)
            .addTextChangedListener(EditTextThousandsWatcher(requireView().findViewById(R.id.edt_price_my_state)))
        requireView().findViewById<MyEditText>(R.id.edt_price_other_city)
            .addTextChangedListener(EditTextThousandsWatcher(requireView().findViewById(R.id.edt_price_other_city)))
    }

    /**
     * Declared as a RadioGroup extension so each of the three groups can reuse it; it writes
     * straight into this fragment's type fields.
     */
    private fun RadioGroup.bindTypeListener() {
        setOnCheckedChangeListener { _, checked ->
            when (checked) {
                R.id.mrb_post_islamic_my_city -> myCityType = 1
                R.id.mrb_post_islamic_my_state -> myStateType = 1
                R.id.mrb_post_islamic_other_city -> otherCityType = 1
                R.id.mrb_post_custom_my_city -> myCityType = 2
                R.id.mrb_post_custom_my_state -> myStateType = 2
                R.id.mrb_post_custom_other_city -> otherCityType = 2
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: weight, the three
     * region types, each non-free price, then the packable answer. The options are built and
     * stored only after every check passes. A failed call therefore leaves pendingDelivery and
     * delivery as they were, although weight and some price fields may already be updated.
     */
    private fun validateForm(): Boolean {
        val weightWidget = requireView().findViewById<MyEditText>(R.id.edt_weight_delivery)
        if (weightWidget.text.isNullOrEmpty()) {
            showToast(getLocalizedString(R.string.delivery_post_valid_weight))
            return false
        }
        // Trimmed before parsing, so " 500 " becomes 500.
        weight = weightWidget.text.toString().trim().toInt()
        if (myCityType == -1) {
            showToast(getLocalizedString(R.string.delivery_post_valid_my_city))
            return false
        }
        if (myStateType == -1) {
            showToast(getLocalizedString(R.string.delivery_post_valid_my_state))
            return false
        }
        if (otherCityType == -1) {
            showToast(getLocalizedString(R.string.delivery_post_valid_other_city))
            return false
        }
        val mcbMyCity = requireView().findViewById<MyCheckBox>(R.id.mcb_free_my_city)
        if (!mcbMyCity.isChecked) {
            val myCityPriceWidget = requireView().findViewById<MyEditText>(R.id.edt_price_my_city)
            if (myCityPriceWidget.text.isNullOrEmpty()) {
                showToast(getLocalizedString(R.string.delivery_post_valid_my_city))
                return false
            }
            // Separators are removed first so that the grouped amount shown in the field parses as
            // a plain integer.
            myCityPrice = EditTextThousandsWatcher.removeThousandSeparators(myCityPriceWidget.text.toString().trim()).toInt()
        } else myCityPrice = 0
        val mcbMyState = requireView().findViewById<MyCheckBox>(R.id.mcb_free_my_state)
        if (!mcbMyState.isChecked) {
            val myStatePriceWidget = requireView().findViewById<MyEditText>(R.id.edt_price_my_state)
            if (myStatePriceWidget.text.isNullOrEmpty()) {
                showToast(getLocalizedString(R.string.delivery_post_valid_my_state))
                return false
            }
            myStatePrice = EditTextThousandsWatcher.removeThousandSeparators(myStatePriceWidget.text.toString().trim()).toInt()
        } else myStatePrice = 0
        val mcbOtherCity = requireView().findViewById<MyCheckBox>(R.id.mcb_free_other_city)
        if (!mcbOtherCity.isChecked) {
            val otherCityPriceWidget = requireView().findViewById<MyEditText>(R.id.edt_price_other_city)
            if (otherCityPriceWidget.text.isNullOrEmpty()) {
                showToast(getLocalizedString(R.string.delivery_post_valid_other_city))
                return false
            }
            otherCityPrice = EditTextThousandsWatcher.removeThousandSeparators(otherCityPriceWidget.text.toString().trim()).toInt()
        } else otherCityPrice = 0
        if (packable == null) {
            showToast(getLocalizedString(R.string.delivery_post_question))
            return false
        }
        // Region codes 1, 2 and 3 map to my city, my state and other city. Every option gets the
        // same weight and packable value.
        myCityOptions = BDelivery.Options(weight, 1, myCityType, myCityPrice, packable!!)
        myStateOptions = BDelivery.Options(weight, 2, myStateType, myStatePrice, packable!!)
        otherCityOptions = BDelivery.Options(weight, 3, otherCityType, otherCityPrice, packable!!)

        // List order matches the indexes 0, 1, 2 that the restore and load paths read back.
        val options = mutableListOf<BDelivery.Options>()
        myCityOptions?.let { options += it }
        myStateOptions?.let { options += it }
        otherCityOptions?.let { options += it }

        if (options.isEmpty() || options.size == 3) {
            // With no post_id argument nothing is stored, yet the method still returns true.
            arguments?.getString("post_id")?.let { postId ->
                val isViewPager = arguments?.getBoolean("is_view_pager", false) ?: false
                // View-pager mode keeps the result on this instance for sendDelivery. Standalone
                // mode puts it in the companion so it survives the pop.
                if (isViewPager) {
                    delivery = BDelivery(
                        pi = postId,
                        options = options
                    )
                } else {
                    pendingDelivery = BDelivery(
                        pi = postId,
                        options = options
                    )
                }
            }
            return true
        }
        return false
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // When embedded in a view pager, the screen's own navigation bar is hidden.
        if (arguments?.getBoolean("is_view_pager") == true) requireView().findViewById<ConstraintLayout>(R.id.simple_nav_bar_layout_container).gone()

        // Labels come from getLocalizedString; the no and yes answers reuse the secondary cancel
        // and accept strings.
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_custom_my_city).text = getLocalizedString(R.string.delivery_post_custom)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_custom_my_state).text = getLocalizedString(R.string.delivery_post_custom)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_custom_other_city).text = getLocalizedString(R.string.delivery_post_custom)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_islamic_my_city).text = getLocalizedString(R.string.delivery_post_islamic)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_islamic_my_state).text = getLocalizedString(R.string.delivery_post_islamic)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_islamic_other_city).text = getLocalizedString(R.string.delivery_post_islamic)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_no).text = getLocalizedString(R.string.act_cancel_secondary)
        requireView().findViewById<MyRadioButton>(R.id.mrb_post_yes).text = getLocalizedString(R.string.act_accept_secondary)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate with the fragment as lifecycle owner, so each instance subscribes
        // to both LiveData streams once.
        observeSubmitState()
        observeDeliveryOptions()
    }

    /**
     * Pushes options into the widgets. Type 1 checks the islamic button, type 2 the custom one,
     * and any other value checks neither. A fixedPrice of 0 ticks the region's free checkbox
     * instead of writing a price. Weight and packable are read from otherCityOptions only, so they
     * stay unrestored when that argument is null.
     */
    private fun bindOptions(
        myCityOptions: BDelivery.Options?,
        myStateOptions: BDelivery.Options?,
        otherCityOptions: BDelivery.Options?
    ) {
        if (myCityOptions != null) {
            myCityType = myCityOptions.type
            if (myCityOptions.type == 1) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_islamic_my_city).isChecked = true
            } else if (myCityOptions.type == 2) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_custom_my_city).isChecked = true
            }
            if (myCityOptions.fixedPrice != 0) {
                requireView().findViewById<MyEditText>(R.id.edt_price_my_city).setText(myCityOptions.fixedPrice.toString())
            } else {
                requireView().findViewById<MyCheckBox>(R.id.mcb_free_my_city).isChecked = true
            }
        }
        if (myStateOptions != null) {
            myStateType = myStateOptions.type
            if (myStateOptions.type == 1) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_islamic_my_state).isChecked = true
            } else if (myStateOptions.type == 2) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_custom_my_state).isChecked = true
            }
            if (myStateOptions.fixedPrice != 0) {
                requireView().findViewById<MyEditText>(R.id.edt_price_my_state).setText(myStateOptions.fixedPrice.toString())
            } else {
                requireView().findViewById<MyCheckBox>(R.id.mcb_free_my_state).isChecked = true
            }
        }
        if (otherCityOptions != null) {
            otherCityType = otherCityOptions.type
            if (otherCityOptions.type == 1) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_islamic_other_city).isChecked = true
            } else if (otherCityOptions.type == 2) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_custom_other_city).isChecked = true
            }
            if (otherCityOptions.fixedPrice != 0) {
                requireView().findViewById<MyEditText>(R.id.edt_price_other_city).setText(otherCityOptions.fixedPrice.toString())
            } else {
                requireView().findViewById<MyCheckBox>(R.id.mcb_free_other_city).isChecked = true
            }
            // Both callers copy the weight from options[0] into every region, so this field shows
            // the first option's weight.
            requireView().findViewById<MyEditText>(R.id.edt_weight_delivery).setText(otherCityOptions.weight.toString())
            if (otherCityOptions.packable) {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_yes).isChecked = true
            } else {
                requireView().findViewById<MyRadioButton>(R.id.mrb_post_no).isChecked = true
            }
            // Set directly because the yes/no listener is not yet attached when this runs from the
            // restore path in resetShowcase.
            packable = otherCityOptions.packable
        }
    }

    /**
     * Tracks the result of sendDelivery. The transparent overlay covers the form while loading and
     * is hidden on both success and error.
     */
    private fun observeSubmitState() {
        // Observe result of submission
        deliveryViewModel.postDeliveryResultLive.observe(this) { result ->
            when (result) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()

                    // The toast appears only for JResponse.SUCCESS_CODE; any other code ends
                    // silently, with the overlay hidden.
                    if (result.response.code == JResponse.SUCCESS_CODE) showToast(getLocalizedString(R.string.ipg_cash_out_msg_success))
                    // Compared with == false, so a null arguments bundle does not pop, while a
                    // bundle without the key reads false and does pop.
                    if (arguments?.getBoolean("is_view_pager") == false) pop()
                }
                is ApiResult.Error -> {
                    // An error only hides the overlay; the form keeps what was entered, so the
                    // user can submit again.
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).gone()
                }
            }
        }
    }

    private fun observeDeliveryOptions() {
        // Loading and Error are ignored, so a failed load leaves the form empty and gives no
        // message.
        deliveryViewModel.postDeliveryLive.observe(this) { result ->
            when (result) {
                is ApiResult.Loading -> {
                }
                is ApiResult.Success -> {
                    // Same three-index copy as the restore path. A null result or postDelivery
                    // leaves the form untouched.
                    result.response.result?.postDelivery?.let { postDelivery ->
                        myCityOptions = BDelivery.Options(
                            weight = postDelivery.options[0].weight,
                            businessRegion = postDelivery.options[0].businessRegion,
                            type = postDelivery.options[0].type,
                            fixedPrice = postDelivery.options[0].fixedPrice,
                            packable = postDelivery.options[0].packable
                        )
                        myStateOptions = BDelivery.Options(
                            weight = postDelivery.options[0].weight,
                            businessRegion = postDelivery.options[1].businessRegion,
                            type = postDelivery.options[1].type,
                            fixedPrice = postDelivery.options[1].fixedPrice,
                            packable = postDelivery.options[1].packable
                        )
                        otherCityOptions = BDelivery.Options(
                            weight = postDelivery.options[0].weight,
                            businessRegion = postDelivery.options[2].businessRegion,
                            type = postDelivery.options[2].type,
                            fixedPrice = postDelivery.options[2].fixedPrice,
                            packable = postDelivery.options[2].packable
                        )
                        // Fills the form with the server's values. A later submit rebuilds every
                        // option from the widgets, not from these objects.
                        bindOptions(myCityOptions, myStateOptions, otherCityOptions)
                    }
                }
                is ApiResult.Error -> {
                }
            }
        }
    }

}
