/*
 * Keeps bookmark paging state and forwards page requests to a repository, exposing its
 * feedItemsLive as its own.
 */
package ir.welveto.app.app.bookmark

import android.app.Application
import ir.welveto.app.app.feed.FeedViewModel
import ir.welveto.app.viewmodel.FeedViewModel as BookmarkRepository

class BookmarkViewModel (application: Application) : FeedViewModel(application) {


   private var repository: BookmarkRepository? = BookmarkRepository(application)
   var page = 0
   var isLastPage = false

   fun requestPage(page: Int) {
      repository?.loadFeedItems(page)
   }

   /**
    * Declared after repository, so repository is already set when this runs.
    */
   init {
      feedItemsLive = repository?.feedItemsLive!!
   }
}
