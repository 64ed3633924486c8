/*
 * Shows the user's bank cards in a swipe-to-refresh list and lets them add a card by number or
 * delete one after confirming in a dialog. Requests go through BankCardViewModel to the shared
 * repository, and the fragment reacts to three of its LiveData streams: the full list, the add
 * result and the delete result. initViews wires the refresh gesture, the input field, the submit
 * button and the optional theme images; resetShowcase then sets up the list, attaches the
 * observers and starts the first fetch. Rows are matched to server replies by the hash of the card
 * id, which is the identifier BankCardAdapterItem sets.
 */
package ir.welveto.app.app.bankcard

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.ThemedDialog
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyProgressButton
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.payment.JBankCard
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.removeSeparator

class BankCardsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    private val viewModel by lazy {
        ViewModelProviders.of(this).get(BankCardViewModel::class.java)
    }

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * With clear set, the list is replaced and cards keep their order; without it, each card is
     * inserted at the top, so a batch [A, B] ends up as B, A ahead of the existing rows.
     */
    private fun addCardsToAdapter(clear: Boolean, cards: ArrayList<JBankCard>) {
        if (clear) {
            itemAdapter.clear()
        }
        val cardDeleteCallback = { cardId: String, removeView: View, progressView: View ->
            showDeleteDialog(cardId, removeView, progressView)
        }
        for (card in cards) {
            if (clear) {
                itemAdapter.add(BankCardAdapterItem(card, cardDeleteCallback))
            } else {
                itemAdapter.add(0, BankCardAdapterItem(card, cardDeleteCallback))
            }
        }
    }

    /**
     * On confirm it swaps the row's remove icon for its progress bar and asks the ViewModel to
     * delete the card; the outcome arrives later through observeMessages, which removes the row or
     * restores the icon.
     */
    private fun showDeleteDialog(cardId: String, cardView: View, progressView: View) {
        with(ThemedDialog.Builder(activity!!)) {
            setIcon(
                    Icon(getLocalizedString(R.string.icon_delete), androidx.core.content.ContextCompat.getColor(appContext!!, R.color.background_orange_dark)))
            setTitle(getLocalizedString(R.string.bank_card_msg_delete_card_dialog_title))
            setMessageText(getLocalizedString(R.string.bank_card_msg_delete_card_dialog_message))
            setNegativeButton(getLocalizedString(R.string.act_cancel), CancelDialogListener)
            setPositiveButton(getLocalizedString(R.string.act_delete), ThemedDialog.ButtonStyle.RED) { dialog, _ ->
                with(cardView) {
                    invisible()
                }
                with(progressView) {
                    makeVisible()
                }
                viewModel.deleteCard(cardId)
                dialog.dismiss()
            }
            setCancelable(true)
            create()?.show()
        }
    }

    private fun setupListeners() {
        // The field takes digits only; the submit handler strips '-' before validating, so an
        // entry like 1234-5678-1234-5678 becomes 16 digits.
        requireView().findViewById<MyEditTextWithError>(ResourceIds.et_card_number).editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        requireView().findViewById<MyEditTextWithError>(ResourceIds.et_card_number).setFloatingHintEnabled(false)
        requireView().findViewById<MyEditTextWithError>(ResourceIds.et_card_number).removeBackground()
        requireView().findViewById<MyProgressButton>(ResourceIds.btn_submit_card).setOnClickListener {
            val number = requireView().findViewById<MyEditTextWithError>(ResourceIds.et_card_number).text.removeSeparator('-')
            // Only a number that passes validation hides the keyboard and is sent; the button's
            // loading state then follows observeSubmitResult.
            if (validateCardNumber(number)) {
                view?.hideSoftInput()
                viewModel.addCard(number)
            }
        }
        // A blank URL leaves the image view in its layout state; a set one loads the image and
        // reveals the view, and for the network logo its rounded container.
        if (!viewModel.bankCardImageUrl.isBlank()) {
            ImageLoader.buildRequest(
                    context = context!!,
                    url = viewModel.bankCardImageUrl,
                    hash = "",
                    errorDrawable = null
            ).into(requireView().findViewById<ImageView>(ResourceIds.img_bank_card_background))
            requireView().findViewById<ImageView>(ResourceIds.img_bank_card_background).makeVisible()
        }
        if (!viewModel.bankNetworkImageUrl.isBlank()) {
            ImageLoader.buildRequest(
                    context = context!!,
                    url = viewModel.bankNetworkImageUrl,
                    hash = "",
                    errorDrawable = null
            ).into(requireView().findViewById<ImageView>(ResourceIds.img_bank_network))
            requireView().findViewById<RoundRectView>(ResourceIds.cvg_bank_network).makeVisible()
        }
    }


    private fun observeSubmitResult() {
        // Add-card result: the button shows loading while the request runs; on success any message
        // is toasted, the field is cleared and the returned card is inserted at the top; on error
        // only the loading state is cleared.
        viewModel.repository.bankCardLiveData.observe(this, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {
                    requireView().findViewById<MyProgressButton>(ResourceIds.btn_submit_card).setLoading(true)
                }
                is ApiResult.Success -> {
                    result.response.message?.let {
                        if (!it.isBlank()) {
                            showToast(it)
                        }
                    }
                    requireView().findViewById<MyEditTextWithError>(ResourceIds.et_card_number).editText.setText("")
                    result.response.result?.let {
                        addCardsToAdapter(false, arrayListOf(it))
                    }
                    requireView().findViewById<MyProgressButton>(ResourceIds.btn_submit_card).setLoading(false)
                }
                is ApiResult.Error -> {
                    requireView().findViewById<MyProgressButton>(ResourceIds.btn_submit_card).setLoading(false)
                }
            }
        })
    }

    private fun observeCards() {
        // A non-empty list replaces every row, while a null or empty one leaves the current rows
        // in place. Success and error both stop the refresh spinner.
        viewModel.repository.bankCardsLiveData.observe(this, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {

                }
                is ApiResult.Success -> {
                    result.response.result?.let {
                        if (it.isNotEmpty()) {
                            addCardsToAdapter(true, ArrayList(it.toList()))
                        }
                    }
                    requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = false
                }
                is ApiResult.Error -> {
                    requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = false
                }
            }
        })
    }

    private fun observeMessages() {
        // Delete results carry the card id as a tag: success toasts any message and removes the
        // matching row, while an error with a tag restores that row's remove icon.
        viewModel.repository.cardTagLiveData.observe(this, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {

                }
                is ApiResult.Success -> {
                    result.response.message?.let {
                        if (!it.isBlank()) {
                            showToast(it)
                        }
                    }
                    result.response.tag?.let { tag ->
                        if (tag.isNotBlank()) {
                            removeCardById(tag)
                        }
                    }
                }
                is ApiResult.Error -> {
                    result.tag?.let {
                        if (!it.isBlank()) {
                            resetRemovingCard(it)
                        }
                    }
                }
            }
        })
    }

    /**
     * Clears the removing flag and sets the item back at its index so FastAdapter binds it again,
     * which shows the remove icon and hides the progress bar that showDeleteDialog toggled.
     */
    private fun resetRemovingCard(tag: String) {
        itemAdapter.adapterItems.forEachIndexed { index, item ->
            if (item is BankCardAdapterItem) {
                // Identifiers are the card id's hashCode, so the tag is hashed the same way to
                // find the row.
                if (item.identifier == tag.hashCode().toLong()) {
                    item.removing = false
                    itemAdapter.set(index, item)
                }
            }
        }
    }

    private fun removeCardById(tag: String) {
        itemAdapter.removeByIdentifier(tag.hashCode().toLong())
    }

    private fun setupRecycler() {
        with(requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)) {
            layoutManager = LinearLayoutManager(activity)
            adapter = fastAdapter
        }
    }

    private fun validateCardNumber(number: String): Boolean {
        // Exactly 16 characters after stripping separators pass; anything shorter or longer shows
        // an error toast and stops the request.
        return if (number.length != 16) {
            showToastRes(R.string.bank_card_err_blank_card_number)
            false
        } else {
            true
        }
    }

    /**
     * Called by the swipe gesture; observeCards turns the spinner off when the result arrives.
     */
    override fun onRefresh() {
        viewModel.fetchCards()
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_bank_cards
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            else -> {}
        }
    }

    /**
     * Observers are attached before the first fetch, and the spinner is set on here because this
     * fetch does not come from the swipe gesture.
     */
    override fun resetShowcase() {
        super.resetShowcase()
        setupRecycler()
        observeCards()
        observeSubmitResult()
        observeMessages()
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = true
        viewModel.fetchCards()
    }

    override fun getTitleRes(): Int {
        return R.string.title_bank_cards
    }

    override fun initViews(view: View, savedInstanceState: Bundle?){
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).setOnRefreshListener(this)
        setupListeners()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_bank_cards
    }
}
