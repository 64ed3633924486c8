/*
 * Holds the address under edit and the chosen location for the address form, and forwards save,
 * delete and fetch calls to the repository. saveAddress updates when an address is loaded and adds
 * otherwise.
 */
package ir.welveto.app.app.address

import ir.welveto.app.app.base.KoinViewModel
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BAddress
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.viewmodel.AddressViewModel as AddressRepository

class AddressViewModel(
    private val pref: MySharedPref,
    val addressRepo: AddressRepository
) :
    KoinViewModel() {

    var location: LocationData? = null
    var address: JAddress? = null


    fun saveAddress(addressBody: BAddress) {
        if (hasAddress())
            addressRepo.updateAddress(addressBody)
        else
            addressRepo.addAddress(addressBody)
    }

    fun hasAddress(): Boolean = address != null

    fun deleteAddress(addressId: String) {
        addressRepo.deleteAddress(addressId)
    }

    fun fetchAddresses() {
        addressRepo.fetchAddresses()
    }

    /**
     * A stored location without a region counts as none, so the form needs a picked location
     * before it can be submitted.
     */
    fun loadUserLocation() {
        location = pref.userLocationData
        if (location?.region == null) {
            location = null
        }
    }


}
