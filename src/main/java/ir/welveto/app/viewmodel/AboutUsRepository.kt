package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResAboutUs
import ir.welveto.app.request.aboutUs
import ir.welveto.app.request.ApiContext

class AboutUsRepository(private val application: Application) {

    // LiveData to hold the state of the About Us data
    val aboutUsLiveData: MutableLiveData<ApiResult<JResAboutUs>> by lazy {
        MutableLiveData<ApiResult<JResAboutUs>>()
    }


    // Function to fetch About Us data
    fun loadAboutUs() {
        // Emit loading state
        aboutUsLiveData.value = ApiResult.Loading()

        // Fetch data using the context
        ApiContext(application).let {
            // Unlike the filter loads, a failure keeps the error's code and message, so observers
            // can show why the load failed after the Loading state.
            it.aboutUs(
                success = { aboutUsResponse ->
                    aboutUsLiveData.value = ApiResult.Success(aboutUsResponse)
                },
                failure = { error ->
                    aboutUsLiveData.value = ApiResult.Error(error.code, error.message)
                }
            )
        }
    }
}
