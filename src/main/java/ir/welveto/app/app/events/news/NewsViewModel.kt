package ir.welveto.app.app.events.news

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.NewsViewModel as NewsRepository
import java.util.Date

/**
 * A [ViewModel] used for providing several matters regarding to News Items of the application
 *
 * @see [ir.welveto.app.models.JNews]
 * @see [ir.welveto.app.app.events.news.NewsItem]
 *
 * @property [newsRepo] An instance of [ir.welveto.app.viewmodel.NewsRepository] to be used to obtain news items.
 * @property [userRepo] A [AppRepository] to provide updated data of selected business
 * @property [page] Page number to be used to obtain news items
 * @property [endReached] True after an empty page; stops further paging.
 */
class NewsViewModel(
    application: Application,
    val newsRepo: NewsRepository,
    val userRepo: AppRepository
) : BaseViewModel(application) {

    /**
     * 1 marks the first page. The fragment clears its list whenever a result arrives while page is
     * 1.
     */
    var page = 1
    /**
     * This is true after an empty page, which stops further paging until the fragment resets it.
     */
    var endReached = false

    /**
     * To obtain news items, this function asks [newsRepo] for the news items of the current [page].
     *
     * @see [ir.welveto.app.viewmodel.NewsRepository.loadNews]
     */
    fun loadNews(){
        newsRepo.loadNews(page)
    }

    /**
     * Retrieves news items created before the specified [Date]
     *
     * @param [date] The date that retrieved items must have sent before it
     */
    fun fetchNewsBefore(date:Date?){
        // The fragment passes null when the first page is empty.
        newsRepo.markNewsSeen(date)
    }


}
