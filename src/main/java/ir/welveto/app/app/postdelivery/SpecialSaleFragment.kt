/*
 * Lets the seller set one special-sale offer on a post, either as a percent or as a fixed amount
 * off, with an active switch and a date range. The lowest price of the post is computed from the
 * arguments, the seek bar's progress is turned into the amount or percent, and the date pickers
 * set fromDate and toDate. Submit packs these fields into one BOff and sends it through the view
 * model's editPost. The observer registered in onCreate hides the progress overlay and stores the
 * returned offers in the companion's offs.
 */
package ir.welveto.app.app.postdelivery

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.createpost.CreatePostViewModel
import ir.welveto.app.calendar.listener.DatePickerCallback
import ir.welveto.app.calendar.DateSelection
import ir.welveto.app.calendar.picker.DatePickerBottomSheet
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.body.BOff
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.models.view.EditPost
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_special_sale.*
import java.util.Calendar
import java.util.Date
import kotlin.math.absoluteValue

class SpecialSaleFragment : BaseFragment() {

    /**
     * Scoped to this fragment; it is first created in onCreate, when observeSavedOffers subscribes
     * to editPostLive.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(CreatePostViewModel::class.java)
    }

    /**
     * Picker choices, kept only so that each picker can reject a date on the wrong side of the
     * other one.
     */
    private var selectedFrom: DateSelection? = null
    private var selectedTo: DateSelection? = null

    /**
     * At most one of these is set by the seek listener, depending on percentMode; both are cleared
     * on every progress change.
     */
    private var amount: Long? = null
    private var percent: Int? = null
    private var percentMode: Boolean = true

    /**
     * 1 when the switch is checked, 0 otherwise; sent as the offer status.
     */
    private var status = 1
    private var postData: JPost? = null

    /**
     * Defaults to midnight today and midnight tomorrow in initViews; submit refuses to send unless
     * fromDate is before toDate.
     */
    private var fromDate: Date = Date()
    private var toDate: Date = Date()
    /**
     * Set to the smallest price minus one in initViews, and used as the base of the
     * percent-to-amount conversion.
     */
    private var price: Long = 0
    /**
     * Seek progress posted on first show: 10 by default, or the value derived from an existing
     * offer.
     */
    private var discountValue: Int = 10

    /**
     * Runs the delayed seekTo updates on the main thread.
     */
    private val seekHandler = Handler(Looper.getMainLooper())


    override fun getLayoutId(): Int = R.layout.fragment_special_sale

    override fun onDestroyView() {
        // Drops pending seekTo runnables so that none touches the seek bar after its view is gone.
        seekHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }


    /**
     * Returns a Calendar at inDate shifted by dayCount days; for example, -1 moves a stored end
     * date back one day.
     */
    private fun getCalendar(inDate: Date, dayCount: Int = 0) = Calendar.getInstance().also {
        it.time = inDate
        it.add(Calendar.DAY_OF_MONTH, dayCount)
    }


    /**
     * The first two BOff fields are left null; amount and percent come straight from the seek
     * listener, and the dates are formatted as UTC ISO strings.
     */
    private fun buildOffs(): List<BOff>{

        val off: BOff = BOff(
            null,
            null,
            amount,
            percent,
            DateHelper.formatMongoIsoDateUtc(fromDate),
            DateHelper.formatMongoIsoDateUtc(toDate),
            status
        )

        return mutableListOf(off)
    }


    override fun initViews(view: View, savedInstanceState: Bundle?) {

        //get arguments
        val data: JPost? = arguments?.getParcelable("postData")
        postData = data

        val smallestPrice = getSmallestPrice(data)

        //init views
        mrb_percent_discount.text = getLocalizedString(R.string.special_percent_type)

        mrb_price_discount.text = getLocalizedString(R.string.special_amount_type)

        switch_status.text = getLocalizedString(R.string.special_active)

        txt_price.text = smallestPrice.toString().addCurrency(requireContext())

        switch_status.typeface = FontCache.loadRegular(requireContext())

        // Clears every time field so that the offer starts at the start of today.
        fromDate = Calendar.getInstance().apply {
            this.set(Calendar.MILLISECOND, 0)
            this[Calendar.SECOND] = 0
            this[Calendar.MINUTE] = 0
            this[Calendar.HOUR_OF_DAY] = 0
            this[Calendar.HOUR] = 0
            this[Calendar.AM_PM] = 0
        }.time

        // Same as fromDate but one day later, so the default range covers exactly today.
        toDate =
            Calendar.getInstance().apply {
                this.set(Calendar.MILLISECOND, 0)
                this[Calendar.SECOND] = 0
                this[Calendar.MINUTE] = 0
                this[Calendar.HOUR_OF_DAY] = 0
                this[Calendar.HOUR] = 0
                this[Calendar.AM_PM] = 0
                add(Calendar.DAY_OF_MONTH, 1)
            }.time

        // Both labels show today's month name until a picker or an existing offer replaces them.
        val from = DateHelper.toDynamicCalendarDate(
            Date(),
            requireContext()
        )
        txt_from_date.text = from.monthName

        val to = DateHelper.toDynamicCalendarDate(
            Date(),
            requireContext()
        )
        txt_to_date.text = to.monthName

        // Also recolours the thumb: orange when active, white when inactive.
        switch_status.setOnCheckedChangeListener { _, isChecked ->
            status = if (isChecked) 1 else 0
            if (isChecked)
                switch_status.thumbTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.text_orange))
            else
                switch_status.thumbTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white))

        }

        price =
            smallestPrice - 1

        linear_title_from_date.setOnClickListener {
            // Both pickers allow dates from one year back to two years ahead, opening on today.
            DatePickerBottomSheet.newInstance(getLocalizedString(R.string.msg_title_calendar),
                object : DatePickerCallback {
                    override fun onDateSelected(dateSelection: DateSelection) {
                        //check selected date is more farther than selectedTo date
                        selectedTo?.let {
                            // A start later than the chosen end is ignored silently, and the label
                            // keeps its old text.
                            if (it.toDate().time < dateSelection.toDate().time)
                                return
                        }
                        selectedFrom = dateSelection
                        fromDate = dateSelection.toMidnightDate(false)
                        txt_from_date.text =
                            "${dateSelection.year}" + "/" + "${dateSelection.month!! + 1}" + "/" + "${dateSelection.day}"
                    }
                },
                Date(Calendar.getInstance().apply {
                    add(Calendar.YEAR, -1)
                }.timeInMillis),
                Date(Calendar.getInstance().apply {
                    add(Calendar.YEAR, 2)
                }.timeInMillis),
                Date()).show(childFragmentManager, null)
        }

        linear_title_to_date.setOnClickListener {
            DatePickerBottomSheet.newInstance(getLocalizedString(R.string.msg_title_calendar),
                object : DatePickerCallback {
                    override fun onDateSelected(dateSelection: DateSelection) {
                        //check selected date is more nearer than selectedFrom date
                        selectedFrom?.let {
                            // An end earlier than the chosen start is likewise ignored.
                            if (it.toDate().time > dateSelection.toDate().time)
                                return
                        }
                        selectedTo = dateSelection
                        toDate = dateSelection.toMidnightDate(true)
                        txt_to_date.text =
                            "${dateSelection.year}" + "/" + "${dateSelection.month!! + 1}" + "/" + "${dateSelection.day}"
                    }
                },
                Date(Calendar.getInstance().apply {
                    add(Calendar.YEAR, -1)
                }.timeInMillis),
                Date(Calendar.getInstance().apply {
                    add(Calendar.YEAR, 2)
                }.timeInMillis),
                Date()).show(childFragmentManager, null)
        }

        // Progress runs from 0 to 99; 0 means no discount and disables submit.
        seek_percent.max = 99
        // With existing offers, applyExistingOffer posts the progress instead; if none of them
        // pass its filter, no initial progress is posted.
        if (data?.off.isNullOrEmpty()) {
            seekTo(discountValue)
        }

        mrb_percent_discount.isChecked = true

        // Posting 1 first makes sure the later move to discountValue changes the progress, since
        // SeekBar only notifies on a real change, so the labels recompute in the new mode.
        rg_type_percent.setOnCheckedChangeListener { _, checkedId ->
            seekTo(1)
            if (checkedId == R.id.mrb_percent_discount) {
                percentMode = true
                seekTo(discountValue)
            }
            if (checkedId == R.id.mrb_price_discount) {
                percentMode = false
                seekTo(discountValue)
            }

        }


        seek_percent.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                amount = null
                percent = null

                // discount amount for the given percentage of the price, at least 1
                val minus = (progress * price / 100).absoluteValue + 1L
                // Example: smallest price 1001 gives price 1000; at progress 10, minus =
                // 10*1000/100 + 1 = 101 and temPrice = 900.
                val temPrice = smallestPrice - minus

                // Progress 0 clears both labels and greys out and disables submit, so no offer can
                // be sent without a discount.
                if (progress > 0) {
                    txt_special_price.text = temPrice.toString()
                        .addCurrency(requireContext())

                    if (percentMode) {
                        txt_show_discount.text = "%$progress"
                        percent = progress
                    } else {
                        txt_show_discount.text = minus.toString()
                            .addCurrency(requireContext())
                        amount = minus
                    }

                    btn_submit.isEnabled = true
                    btn_submit.backgroundTintList =
                        ColorStateList.valueOf(this@SpecialSaleFragment.getColor(R.color.background_orange))
                } else {
                    txt_special_price.text = ""
                    txt_show_discount.text = ""
                    btn_submit.isEnabled = false
                    btn_submit.backgroundTintList =
                        ColorStateList.valueOf(this@SpecialSaleFragment.getColor(R.color.background_gray))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        btn_submit.setOnClickListener {


            //check dates
            if (fromDate.time >= toDate.time) {
                showToast(getLocalizedString(R.string.special_msg_valid_between_date))
                return@setOnClickListener
            }

            // The overlay stays until the editPostLive observer hides it.
            makeVisible(transparent_progress_layout_container)

            // The post id falls back to an empty string when no post was passed in.
            viewModel.editPost(
                EditPost(
                    pi = postData?.id ?: "",
                    off = buildOffs()
                )
            )
        }

        // Runs last, after all listeners are attached, so the radio and switch changes it makes go
        // through those listeners.
        applyExistingOffer(data)
    }

    /**
     * Price of a post; for posts with inventory filters, the lowest filter price,
     * preferring filters that are still in stock.
     */
    private fun getSmallestPrice(post: JPost?): Long {
        if (post == null || post.inventory != 0) {
            return post?.price ?: 0L
        }

        // Example: filters at 500 (inventory 0) and 700 (inventory 3) give 700, because in-stock
        // filters win over the overall cheapest.
        if (!post.inventoryFilters.isNullOrEmpty() && !post.filters.isNullOrEmpty()) {
            var cheapest = post.inventoryFilters!!.minBy { it.price }
            val inStock = post.inventoryFilters?.filter { it.inventory > 0 }
            if (!inStock.isNullOrEmpty()) {
                cheapest = inStock.minBy { it.price }
            }
            return cheapest?.price ?: 0L
        }
        return 0L
    }

    private fun seekTo(index: Int) {
        // Waits 200 ms, then sets the progress; from API 24 the move is animated.
        seekHandler.postDelayed({
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seek_percent.setProgress(
                    index,
                    true
                )
            } else {
                seek_percent.progress = index
            }
        }, 200)
    }

    private fun applyExistingOffer(post: JPost?) {

        if (post == null) {
            return
        }

        if (post.off == null) {
            return
        }

        if (post.off.isEmpty()) {
            return
        }

        // Only offers with createdBy 1 and no filters are shown; the first such offer is taken.
        val filteredOffers = post.off.filter {
            it.createdBy == 1 && it.filters.isNullOrEmpty()
        }

        if (filteredOffers.isEmpty()) {
            return
        }
        val off = filteredOffers.first()

        amount = off.amount
        percent = off.percent

        status = off.status ?: 1

        // A null percent means the offer is a fixed amount.
        percentMode = off.percent != null

        if (percentMode) {
            mrb_percent_discount.isChecked = true
            discountValue = off.percent ?: 10
        } else {
            mrb_price_discount.isChecked = true
            // Turns the stored amount back into a seek step; with price 1000 the divisor is
            // 1000/100 + 1 = 11, so an amount of 220 gives 20.
            discountValue = (off.amount ?: 10L).toInt() / (price/100).absoluteValue.inc().toInt()
        }
        seekTo(discountValue)

        // This fires the switch listener, which sets status and the thumb colour again.
        switch_status.isChecked =
            off.status == 1

        fromDate = DateHelper.toDate(off.startDate)
        toDate = DateHelper.toDate(off.endDate)

        val from = DateHelper.toDynamicCalendarDate(
            getCalendar(fromDate).time,
            requireContext()
        )

        // The end label shows the day before the stored end, matching the default range, where
        // toDate is midnight of the following day.
        val to = DateHelper.toDynamicCalendarDate(
            getCalendar(toDate, -1).time,
            requireContext()
        )
        txt_from_date.text = from.monthName
        txt_to_date.text = to.monthName
    }

    private fun observeSavedOffers() {
        // Bound to the fragment's own lifecycle, not the view's, because it is registered in
        // onCreate before any view exists.
        viewModel.editPostLive?.observe(this, object : Observer<JResponse<JResPost>> {
            override fun onChanged(response: JResponse<JResPost>?) {
                val post = response?.result?.post

                if (post != null) {
                    showToast(getLocalizedString(R.string.create_post_msg_post_edited_successfully_no_approval))
                }

                // Overwrites the shared companion list on every response, with null when the
                // response has no post.
                offs = response?.result?.post?.off

                gone(transparent_progress_layout_container)
            }
        })
    }

    companion object {
        fun newInstance(
            data: JPost?
        ): SpecialSaleFragment {
            return SpecialSaleFragment().also {
                it.arguments = bundleOf(
                    "postData" to data
                )
            }
        }

        /**
         * A single list held by the companion, shared by every instance and kept beyond this
         * fragment's lifetime.
         */
        var offs: List<BOff>? = null
    }


    /**
     * Subscribing here, before initViews, means a reply from editPost always finds the observer in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeSavedOffers()
    }
}
