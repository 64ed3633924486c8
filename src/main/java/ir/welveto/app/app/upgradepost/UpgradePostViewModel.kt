/*
 * Passes the fragment's load and pay requests to a PromotionViewModel taken from Koin and exposes
 * that object's LiveData, so results flow straight back to the fragment. It also holds the ids of
 * the promotions currently checked.
 */
package ir.welveto.app.app.upgradepost

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResPromotion
import ir.welveto.app.viewmodel.PromotionViewModel
import org.koin.core.get

class UpgradePostViewModel(application: Application) : BaseViewModel(application) {
    private val promotionRepository : PromotionViewModel = get()
    /**
     * These are the repository's own LiveData objects, so anything it posts reaches the fragment's
     * observers.
     */
    val promotionsLiveData : MutableLiveData<ApiResult<JResPromotion>> = promotionRepository.promotionLiveData
    val paymentLiveData : MutableLiveData<ApiResult<Any>> = promotionRepository.actionLiveData
    /**
     * The fragment clears it when it builds fresh, unchecked rows, adds ids on check and removes
     * them on uncheck.
     */
    val selectedIds = mutableListOf<Int>()

    fun loadPromotions(postId:String){
        promotionRepository.loadPromotion(postId)
    }

    fun submitPayment(postId:String, idList:List<Int>){
        promotionRepository.payPromotion(postId, idList)
    }
}
