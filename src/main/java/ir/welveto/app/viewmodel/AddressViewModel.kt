package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BAddress
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.address.addressList
import ir.welveto.app.request.address.createAddress
import ir.welveto.app.request.address.editAddress
import ir.welveto.app.request.address.removeAddress

/**
 * Each request builds a fresh ApiContext from application.
 */
class AddressViewModel(private var application: Application) {

    /**
     * Holders are created on first access; every request below first hands its holder Loading,
     * then Success or Error from whichever callback runs.
     */
    val addressesLiveData by lazy { t<ApiResult<Array<JAddress>>>() }
    val deleteLiveData by lazy { t<ApiResult<Any>>() }
    val addLiveData by lazy { t<ApiResult<Any>>() }
    val updateLiveData by lazy { t<ApiResult<Any>>() }

    fun addAddress(addressBody: BAddress) {
        addLiveData.o(ApiResult.Loading())
        createAddress(
            ApiContext(application),
            addressBody,
            success = { addLiveData.o(ApiResult.Success(it)) },
            failure = { addLiveData.o(ApiResult.Error(it.code, it.message)) }
        )
    }

    fun updateAddress(addressBody: BAddress) {
        updateLiveData.o(ApiResult.Loading())
        editAddress(
            ApiContext(application),
            addressBody,
            success = { updateLiveData.o(ApiResult.Success(it)) },
            failure = { updateLiveData.o(ApiResult.Error(it.code, it.message)) }
        )
    }

    fun deleteAddress(addressId: String) {
        deleteLiveData.o(ApiResult.Loading())

        removeAddress(
            ApiContext(application),
            addressId,
            success = {
                deleteLiveData.o(ApiResult.Success(it.apply { tag = addressId }))
            },
            failure = {
                deleteLiveData.o(ApiResult.Error(it.code, it.message, addressId))
            }
        )
    }

    fun fetchAddresses() {
        addressesLiveData.o(ApiResult.Loading())
        addressList(
            ApiContext(application),
            success = {
                addressesLiveData.o(ApiResult.Success(it))
            },
            failure = {
                addressesLiveData.o(ApiResult.Error(it.code, it.message))
            }
        )
    }

}
