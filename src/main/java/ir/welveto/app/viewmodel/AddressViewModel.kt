/*
 * Runs the address create, edit, delete and list requests and reports each one's progress through
 * its own LiveData. Every method sets Loading before starting the request, then sets Success or
 * Error from the callback. Each call builds a new ApiContext from the stored Application. Because
 * each operation kind has a single LiveData, overlapping calls of the same kind replace each
 * other's states, and observers see only the latest one.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.body.BAddress
import ir.welveto.app.models.user.JAddress
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.address.addressList
import ir.welveto.app.request.address.createAddress
import ir.welveto.app.request.address.editAddress
import ir.welveto.app.request.address.removeAddress

class AddressViewModel(private var application: Application) {

    /**
     * The LiveData holders are lazy, so each one is created when it is first read, whether by an
     * observer or by the first request.
     */
    val addressesLiveData by lazy { MutableLiveData<ApiResult<Array<JAddress>>>() }
    val deleteLiveData by lazy { MutableLiveData<ApiResult<Any>>() }
    val addLiveData by lazy { MutableLiveData<ApiResult<Any>>() }
    val updateLiveData by lazy { MutableLiveData<ApiResult<Any>>() }

    fun addAddress(addressBody: BAddress) {
        // setValue must run on the main thread, so these methods and their callbacks have to run
        // there.
        addLiveData.setValue(ApiResult.Loading())
        ApiContext(application).createAddress(
            addressBody,
            success = { addLiveData.setValue(ApiResult.Success(it)) },
            failure = { addLiveData.setValue(ApiResult.Error(it.code, it.message)) }
        )
    }

    fun updateAddress(addressBody: BAddress) {
        updateLiveData.setValue(ApiResult.Loading())
        ApiContext(application).editAddress(
            addressBody,
            success = { updateLiveData.setValue(ApiResult.Success(it)) },
            failure = { updateLiveData.setValue(ApiResult.Error(it.code, it.message)) }
        )
    }

    fun deleteAddress(addressId: String) {
        deleteLiveData.setValue(ApiResult.Loading())

        ApiContext(application).removeAddress(
            addressId,
            success = {
                deleteLiveData.setValue(ApiResult.Success(it.apply { tag = addressId }))
            },
            failure = {
                deleteLiveData.setValue(ApiResult.Error(it.code, it.message, addressId))
            }
        )
    }

    fun fetchAddresses() {
        addressesLiveData.setValue(ApiResult.Loading())
        ApiContext(application).addressList(
            success = {
                addressesLiveData.setValue(ApiResult.Success(it))
            },
            failure = {
                addressesLiveData.setValue(ApiResult.Error(it.code, it.message))
            }
        )
    }

}
