/*
 * Publishes the state of two promotion requests to observers: loading a post's promotion list and
 * paying for chosen promotion types. Each method first posts Loading to its own LiveData. It then
 * starts the request on a fresh ApiContext and later replaces that state with Success carrying the
 * response, or with a bare Error.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResPromotion
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.promotion.getPromotionList
import ir.welveto.app.request.promotion.payPromotion

class PromotionViewModel(private val application: Application) {

    /**
     * Created on first access, so observers and every later load share this one instance.
     */
    val promotionLiveData: MutableLiveData<ApiResult<JResPromotion>> by lazy {
        MutableLiveData()
    }

    val actionLiveData: MutableLiveData<ApiResult<Any>> by lazy {
        MutableLiveData()
    }

    fun loadPromotion(postId: String) {
        promotionLiveData.value = ApiResult.Loading()
        ApiContext(application).getPromotionList(
            postId,
            { response ->
                promotionLiveData.value = ApiResult.Success(response)
            },
            {
                // The failure argument is ignored, so observers get an Error without a code or
                // message.
                promotionLiveData.value = ApiResult.Error()
            }
        )
    }

    fun payPromotion(postId: String, typeList: List<Int>) {
        actionLiveData.value = ApiResult.Loading()
        ApiContext(application).payPromotion(
            postId,
            typeList,
            { response ->
                actionLiveData.value = ApiResult.Success(response)
            },
            {
                actionLiveData.value = ApiResult.Error()
            }
        )
    }

}
