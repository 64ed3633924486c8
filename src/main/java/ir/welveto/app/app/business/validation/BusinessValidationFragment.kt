/*
 * Shows one row per business document type, lets the user attach a photo to each row that is not
 * yet active, and uploads those photos one after another before reloading the list.
 * documentsLiveData rebuilds the rows from the server's document types and merges in existing
 * documents. A photo chosen through CameraGalleryPicker arrives as a LAST_PHOTO_PATH_INIT event
 * and is stored as filePath on the row at viewModel.selectedIndex. Submit starts uploadNext, and
 * each media result clears one pending path and calls uploadNext again until nothing is pending.
 * resetShowcase registers the observers and the IPG button, then triggers the first fetch.
 */
package ir.welveto.app.app.business.validation

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.cashout.IpgActivationFragment
import ir.welveto.app.app.events.media.CameraGalleryPicker
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.recycler.ViewClickHandler
import ir.welveto.app.helpers.removeSticky
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import kotlinx.android.synthetic.main.fragment_business_validation.*
import java.io.File
import java.util.NoSuchElementException

class BusinessValidationFragment : BaseFragment() {

    private val viewModel: BusinessValidationViewModel by lazy {
        ViewModelProviders.of(this)[BusinessValidationViewModel::class.java]
    }
    private val itemsAdapterList = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val recyclerAdapter = FastAdapter.with(itemsAdapterList)
    override fun getScreenNameRes(): Int = R.string.screen_business_validation
    override fun getTitleRes(): Int = R.string.title_business_validation

    private fun setupItemClick() {
        // Only rows with no document, or a document whose status is 0 or null, open the picker, so
        // active documents cannot be replaced. The position is stored so the later photo event
        // knows which row to update.
        recyclerAdapter.addEventHook(ViewClickHandler(R.id.cvg_validation) { position, item: BusinessValidationItem ->
            if (item.document?.status == 0 || item.document?.status == null) {
                viewModel.selectedIndex = position
                eventListener?.checkPermissionAndDisplayMediaSelection(
                    ratio = null
                )
            }
        })
    }

    private fun setupRecycler() {
        rv_validation.apply {
            adapter = recyclerAdapter
        }
        btn_ipg_activation.setOnClickListener {
            // documentCount counts only documents already on the server, so photos that are picked
            // but not yet uploaded do not help reach the threshold.
            if (viewModel.hasEnoughDocuments()) {
                push(IpgActivationFragment.newInstance())
            } else {
                showToast(getLocalizedString(R.string.business_validation_err_fill_items))
            }
        }
    }

    private fun observeMediaUpload() {
        viewModel.mediaLiveData.observe(this, Observer {
            if (it?.media != null) {
                // The finished upload is taken to be the first row with a filePath, the same row
                // uploadNext chose. Clearing its path makes the next uploadNext call pick the
                // following pending row.
                val item =
                    itemsAdapterList.adapterItems.first {
                        (it as BusinessValidationItem).filePath != null
                    } as BusinessValidationItem
                item.filePath = null
                uploadNext()
            } else {
                // On a failed upload the chain stops and the remaining filePaths stay set, so
                // pressing submit again retries from the first pending row.
                showToastRes(R.string.create_post_err_post_media_upload)
                transparent_progress_layout_container.visibility = View.GONE
            }
        })

    }

    private fun observeDocuments() {
        viewModel.documentsLiveData.observe(this, Observer { res ->
            when (res) {
                is ApiResult.Success -> {
                    // The list is rebuilt from scratch, so a reload also discards any filePath
                    // that was never uploaded.
                    itemsAdapterList.clear()
                    res.response.result?.documentTypes?.forEach {
                        itemsAdapterList.add(BusinessValidationItem(it))
                    }
                    // Each document is matched to its row by comparing the type id with
                    // documentType converted to a string. Set is then called at the position found
                    // through the identifier, which is the type id, so that the row rebinds with
                    // its status.
                    res.response.result?.documents?.forEach { document ->
                        val item =
                            itemsAdapterList.adapterItems
                                .firstOrNull { (it as BusinessValidationItem).data.id == document.documentType.toString() } as BusinessValidationItem
                        item.document = document
                        itemsAdapterList.set(itemsAdapterList.getAdapterPosition(item.identifier), item)

                    }
                    viewModel.documentCount = res.response.result?.documents?.size ?: 0
                    // Submit stays dimmed and disabled until a new photo is picked.
                    btn_submit.isEnabled = false
                    btn_submit.alpha = 0.6f
                    transparent_progress_layout_container.gone()
                }
                is ApiResult.Error -> {
                    transparent_progress_layout_container.gone()

                }
                is ApiResult.Loading -> {
                    transparent_progress_layout_container.makeVisible()
                }
            }
        })

    }

    private fun uploadNext() {
        try {
            // Rows upload in list order. For example, if rows 0 and 2 are pending, row 0 goes
            // first and row 2 goes after row 0's result arrives.
            val item =
                itemsAdapterList.adapterItems.first {
                    (it as BusinessValidationItem).filePath != null
                } as BusinessValidationItem
            viewModel.uploadDocument(
                appHelper.selectedBusiness?.id!!,
                documentType = item.data.id,
                file = File(item.filePath)
            )
        } catch (e: NoSuchElementException) {
            // When first finds no pending row, it throws, and that marks the end of the chain. The
            // reload's Success result then hides the progress overlay.
            showToastRes(R.string.businessValidation_msg_upload_success)
            viewModel.reloadDocuments()
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            MessageType.LAST_PHOTO_PATH_INIT -> {
                viewModel.onFileChanged(appHelper.lastPhotoPath)
                (itemsAdapterList.adapterItems[viewModel.selectedIndex!!] as BusinessValidationItem)
                    .apply {
                        this.filePath = appHelper.lastPhotoPath
                    }.let {
                        itemsAdapterList.set(viewModel.selectedIndex!!, it)
                    }
                btn_submit.isEnabled = true
                btn_submit.alpha = 1f
                // The event is removed as sticky so that the same photo is handled only once.
                event.removeSticky()
            }
            else -> {}
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        observeDocuments()
        observeMediaUpload()
        setupRecycler()
        // The observers are registered before the fetch, so the Loading and Success results reach
        // this fragment.
        viewModel.reloadDocuments()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // The picker must be set before any row click, because the click handler calls it through
        // eventListener.
        eventListener = CameraGalleryPicker(this)
        setupItemClick()
        btn_submit.setSafeOnClickListener {
            // The overlay stays up through the whole upload chain. It is hidden by the reload's
            // Success or Error result, or by a failed upload.
            transparent_progress_layout_container.makeVisible()
            uploadNext()
        }
        view.hideSoftInput()
    }

    override fun getLayoutId(): Int = R.layout.fragment_business_validation
}
