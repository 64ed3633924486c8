/*
 * Supplies a hashtag click handler that ignores every tag and view it receives.
 */
package ir.welveto.app.app.feed.home

import android.view.View

internal object HashtagNoOpListener : (String, View) -> Unit {
  override fun invoke(tag: String, view: View) {
    // No operation
  }
}
