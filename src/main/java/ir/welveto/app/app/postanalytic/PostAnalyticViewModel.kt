/*
 * Holds the post id and the loaded report for the fragment. Loads are forwarded to a Koin-injected
 * PostAnalyticsViewModel, whose postAnalytics live data the fragment observes. postId must be set
 * before loadReport.
 */
package ir.welveto.app.app.postanalytic

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.response.JResPostAnanlytic
import ir.welveto.app.viewmodel.PostAnalyticsViewModel
import org.koin.core.get

class PostAnalyticViewModel(app: Application) : BaseViewModel(app) {

    lateinit var postId: String
    lateinit var postReportData: JResPostAnanlytic

    private val repository: PostAnalyticsViewModel = get()

    val reportLiveData = repository.postAnalytics


    fun loadReport() {
        repository.trackPost(this.postId)
    }


}
