/*
 * Shows the user's saved addresses in a FastAdapter list and handles edit, delete, create and
 * pull-to-refresh. resetShowcase wires everything: it creates the AddressRemover, sets up the
 * listeners and the recycler, and then observes two repository live data streams, one for the
 * address list and one for delete results. initViews only triggers the fetch. Each list result
 * replaces the adapter contents, and a successful delete removes the row whose identifier matches
 * the hashed tag.
 */
package ir.welveto.app.app.address

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.recycler.EmptyItem
import ir.welveto.app.helpers.recycler.ViewClickHandler
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.getViewModel

class AddressListFragment : BaseFragment()
{
	
	/**
	 * Resolved through Koin on first access.
	 */
	private val viewModel : AddressViewModel by lazy()
	{
		getViewModel(AddressViewModel::class, null, null)
	}
	
	
	/**
	 * This is set in resetShowcase; until then the safe call makes delete taps do nothing.
	 */
	private var listener : AddressRemoveListener? = null
	
	private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
	
	private val fastAdapter = FastAdapter.with(itemAdapter)
	
	
	
	override fun getScreenNameRes() = R.string.screen_address_list
	
	override fun getTitleRes() = R.string.title_address_list
	
	override fun getLayoutId() : Int = R.layout.fragment_address_list

	companion object {
		fun newInstance(): AddressListFragment {
			val fragment = AddressListFragment()
			val bundle = Bundle()
			fragment.arguments = bundle
			return fragment
		}
	}



	private fun setAddressItems(addresses : ArrayList<JAddress>)
	{
		// Clearing first makes each successful fetch fully replace the rows, including an earlier
		// empty placeholder.
		itemAdapter.clear()

		for (address in addresses)
		{
			itemAdapter.add(AddressItem(address))
		}

	}
	
	private fun showEmptyItem()
	{
		itemAdapter.clear()
		itemAdapter.add(EmptyItem(iconRes = R.string.icon_smiley_sad, messageRes = R.string.address_msg_no_address))
	}
	
	
	private fun refreshViewModel()
	{
		viewModel.fetchAddresses()
	}
	
	
	private fun setupRecycler()
	{
		requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).layoutManager = LinearLayoutManager(activity)

		requireView().findViewById<RecyclerView>(ResourceIds.recyclerView).adapter = fastAdapter
		
		// Both edit and delete ignore items whose id is null or blank. Edit passes the whole
		// address to the editor.
		val editHandler = ViewClickHandler(R.id.cvg_edit) { _ : Int, item : AddressItem ->
			val addressId = item.data.id
			if (!addressId.isNullOrBlank())
			{
				navigateToEditor(item.data)
			}
		}
		
		val deleteHandler = ViewClickHandler(R.id.tv_ic_delete) { _ : Int, item : AddressItem ->
			val addressId = item.data.id
			if (!addressId.isNullOrBlank())
			{
				// This only opens the confirmation dialog; the delete request is sent after the
				// user confirms.
				listener?.removeAddress(item.data.id)
			}
		}
		
		fastAdapter.addEventHook(editHandler)
		fastAdapter.addEventHook(deleteHandler)
	}
	
	private fun setupListeners()
	{
		requireView().findViewById<MyMaterialButton>(ResourceIds.btn_create_new).setOnClickListener {

			 push(NewAddressFragment.newInstance())
		}
		
		// A refresh refetches, and the address observer stops the spinner on either success or
		// error.
		requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).setOnRefreshListener { refreshViewModel() }

		setupRecycler()
		
	}

	private fun setupNothing(){
	}
	
	private fun observeAddresses()
	{
		// Loading shows the overlay, while Success and Error both hide it and stop the swipe
		// spinner.
		viewModel.addressRepo.addressesLiveData.observe(this) { result ->
			when (result)
			{
				is ApiResult.Loading ->
				{

					requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).makeVisible()
				}
				
				is ApiResult.Success ->
				{

					// A null or empty result list shows the placeholder row instead.
					if (result.response.result.isNullOrEmpty())
					{
						showEmptyItem()
					} else
					{
						// The `!!` holds after the check above; the list is copied into an
						// ArrayList for setAddressItems.
						val addresses = result.response.result!!.toCollection(ArrayList<JAddress>())
						setAddressItems(addresses)
					}

					requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
					requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = false


				}
				
				is ApiResult.Error ->
				{
					
					
					// An error leaves the current rows unchanged.
					requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
					requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing = false
				}
			}
		}
		

	}
	
	private fun observeErrors()
	{
		
		// This observes delete results. The tag is hashed the same way AddressItem hashes its id,
		// so a tag equal to an address id removes that row.
		viewModel.addressRepo.deleteLiveData.observe(this) { result : ApiResult<*> ->

			when (result)
			{
				is ApiResult.Loading ->
				{
					requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).makeVisible()
				}
				
				is ApiResult.Success ->
				{
					if (!result.response.message.isNullOrBlank())
					{

						showToast(result.response.message)
					}
					
					val tag = result.response.tag
					if (!tag.isNullOrBlank())
					{

						removeAddressItem(tag)
					}
					
					requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
					
				}
				
				is ApiResult.Error ->
				{
					// A failed delete leaves the row in place.
					requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container).gone()
				}
			}
		}
	}
	
	override fun initViews(view : View, savedInstanceState : Bundle?)
	{
		view.hideSoftInput()

		// Observers are attached in resetShowcase, not here; LiveData still delivers the latest
		// value once they start observing.
		viewModel.fetchAddresses()


	}
	
	private fun navigateToEditor(data : JAddress)
	{
		 push(NewAddressFragment.newInstance(data))
	}
	
	private fun removeAddressItem(tag : String)
	{
		itemAdapter.removeByIdentifier(tag.hashCode().toLong())
	}
	
	override fun resetShowcase()
	{
		super.resetShowcase()
		
		// This needs the fragment attached to an activity, because AddressRemover reads it in its
		// constructor.
		listener = AddressRemover(this, viewModel)
		
		setupListeners()
		
		observeAddresses()
		
		observeErrors()

		setupNothing()
	}

	override fun onMessageEvent(event: MessageEvent) {
		super.onMessageEvent(event)
		
		event.type
	}

	override fun onPause() {
		super.onPause()
	}

	
	override fun onDestroyView()
	{
		super.onDestroyView()
	}
	
}
