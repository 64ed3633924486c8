/*
 * Exposes the repository's about-us live data directly, so observers see whatever loadAboutUs
 * makes the repository fetch. The view model keeps no state of its own.
 */
package ir.welveto.app.app.about

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResAboutUs
import ir.welveto.app.viewmodel.AboutUsRepository

class AboutUsViewModel
(application : Application, private val generalRepository: AboutUsRepository) : BaseViewModel(application) {

    val aboutUsLiveData : MutableLiveData<ApiResult<JResAboutUs>> = generalRepository.aboutUsLiveData

     fun loadAboutUs(){
        generalRepository.loadAboutUs()
     }

}
