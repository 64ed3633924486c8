/*
 * Shows a form that creates an address or, when one is passed in the arguments, edits it, and
 * saves it through the view model's repository. resetShowcase drives setup: it reads the address
 * to edit, wires listeners, fills the form or a default location, clears old results, then
 * observes add and update results and fetches addresses. Submitting validates the fields, builds a
 * body and lets the view model choose add or update. A successful result shows the server message
 * and pops the screen. The location comes from a picker callback and is kept in the view model.
 */
package ir.welveto.app.app.address

import android.os.Bundle
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.scenarios.location.LocationSelectActivity
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BAddress
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.util.cityRegionLabel
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toEnglishNum
import kotlinx.android.synthetic.main.fragment_new_address.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class NewAddressFragment : BaseFragment() {

  companion object {
    /**
     * A null address opens the form for a new address; the argument key must match the one read in
     * loadEditAddress.
     */
    fun newInstance(address: JAddress? = null): NewAddressFragment {
      val args = Bundle()
      args.putParcelable("bundle_key_address_to_edit", address)
      val f = NewAddressFragment()
      f.arguments = args
      return f
    }
  }

  private val viewModel: AddressViewModel by lazy {
    getViewModel(AddressViewModel::class)
  }

  override fun getScreenNameRes(): Int = R.string.screen_new_address
  override fun getTitleRes(): Int = R.string.title_new_address

  override fun getLayoutId(): Int = R.layout.fragment_new_address
  override fun initViews(view: View, savedInstanceState: Bundle?) {
  }

  /**
   * The picker opens on the current city, region and point; a null result keeps the previous
   * location and label.
   */
  private fun launchLocationPicker() {
    LocationSelectActivity.start(
      activity!!,
      false,
      viewModel.location?.city,
      viewModel.location?.region,
      viewModel.location?.latLng
    ) { locationData ->
      locationData?.let { latLngData ->
        viewModel.location = latLngData
        et_location.setText(cityRegionLabel(latLngData))
      }
    }
  }

  override fun resetShowcase() {
    super.resetShowcase()
    // Must run before setupListeners, which calls hasAddress to choose between edit and new mode.
    loadEditAddress()
    setupListeners()
    // the repository outlives this screen: an earlier form's result must not close this one
    viewModel.addressRepo.addLiveData.value = null
    viewModel.addressRepo.updateLiveData.value = null
    observeSaveState()
    observeUpdateState()
    viewModel.fetchAddresses()
  }


  override fun onPause() {
    super.onPause()

  }

  private fun loadEditAddress() {
    viewModel.address =
      arguments?.getParcelable("bundle_key_address_to_edit")
  }

  /**
   * Title and description become null only when they are blank while creating; when editing, blank
   * text is sent as is. Location fields are null only without a location, which validateInputs
   * rejects first.
   */
  private fun buildAddressBody(): BAddress {
    return BAddress(
      addressId = viewModel.address?.id,
      adTitle = if (et_title.text.isBlank() && !viewModel.hasAddress()) null else et_title.text,
      description = if (et_description.text.isBlank() && !viewModel.hasAddress()) null else et_description.text,
      address = et_address.text,
      postalCode = et_postal_code.text.toEnglishNum(),
      regionId = viewModel.location?.region?.id,
      cityId = viewModel.location?.city?.id,
      lt = viewModel.location?.latLng?.latitude,
      ln = viewModel.location?.latLng?.longitude
    )
  }


  private fun setupListeners() {
    btn_submit.setOnClickListener {
      submitAddress()
      view?.hideSoftInput()
    }
    location_view.setOnClickListener {
      launchLocationPicker()
    }
    if (viewModel.hasAddress()) {
      btn_submit.text = getLocalizedString(R.string.new_address_act_edit)
      fillFormFromAddress()
      setTitles(getLocalizedString(R.string.new_address_act_edit))
    } else
      setDefaultLocation()
  }

  /**
   * Checks run in order and stop at the first failure, and errors are hidden only when all checks
   * pass. With an empty address, the address error shows; after filling the address but leaving
   * the postal code empty, both errors stay visible.
   */
  private fun validateInputs(): Boolean {
    return when {
      et_address.editText.text.isNullOrBlank() -> {
        et_address.setErrorText(getLocalizedString(R.string.new_address_err_address_empty))
        et_address.setErrorVisibility(true)
        false
      }
      et_postal_code.editText.text.isNullOrBlank() -> {
        et_postal_code.setErrorText(getLocalizedString(R.string.new_address_err_postal_code_empty))
        et_postal_code.setErrorVisibility(true)
        false
      }
      viewModel.location == null -> {
        et_location.setErrorText(getLocalizedString(R.string.new_address_err_location_empty))
        et_location.setErrorVisibility(true)
        false
      }
      else -> {
        et_location.setErrorVisibility(false)
        et_address.setErrorVisibility(false)
        et_postal_code.setErrorVisibility(false)
        true
      }
    }
  }


  /**
   * Success shows a nonblank server message and closes the form. Error only hides the progress
   * overlay and leaves the form open for another try.
   */
  private fun observeSaveState() {
    viewModel.addressRepo.addLiveData.observe(this) {
      when (it) {
        is ApiResult.Loading -> {
          transparent_progress_layout_container.makeVisible()
        }
        is ApiResult.Success -> {
          if (!it.response.message.isNullOrBlank())
            showToast(it.response.message!!)
          pop()
          transparent_progress_layout_container.gone()
        }
        is ApiResult.Error -> {

          transparent_progress_layout_container.gone()
        }
      }

    }

  }

  /**
   * Same handling as observeSaveState, for the results of editing an existing address.
   */
  private fun observeUpdateState() {
    viewModel.addressRepo.updateLiveData.observe(this) {
      when (it) {
        is ApiResult.Loading -> {
          transparent_progress_layout_container.makeVisible()
        }
        is ApiResult.Success -> {
          if (!it.response.message.isNullOrBlank())
            showToast(it.response.message!!)
          pop()
          transparent_progress_layout_container.gone()
        }
        is ApiResult.Error -> {

          transparent_progress_layout_container.gone()
        }
      }

    }

  }

  override fun onMessageEvent(event: MessageEvent) {
    super.onMessageEvent(event)
    event.type
  }

  /**
   * cityRegionLabel can be given null here, and validation then blocks submit until a location is
   * picked.
   */
  private fun setDefaultLocation() {
    viewModel.loadUserLocation()
    et_location.setText(cityRegionLabel(viewModel.location))
  }

  /**
   * The point array is read as longitude at index 0 and latitude at index 1, so a saved address
   * passes validation without opening the picker.
   */
  private fun fillFormFromAddress() {
    viewModel.address?.let {
      et_title.setText(it.addressTitle ?: "")
      et_address.setText(it.address)
      et_description.setText(it.description ?: "")
      et_postal_code.setText(it.postalCode ?: "")
      viewModel.location = LocationData(
        it.city,
        it.region,
        LatLng(it.point[1].toDouble(), it.point[0].toDouble())
      )
      et_location.text = cityRegionLabel(viewModel.location)

    }
  }

  private fun submitAddress() {
    if (validateInputs()) {
      viewModel.saveAddress(buildAddressBody())
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
