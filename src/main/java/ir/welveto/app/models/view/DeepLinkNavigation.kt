/*
 * Describes a deep-link target by tab index, with an optional payload and fragment to push, and
 * derives title, message and action string resources for a switch-business prompt from that index.
 */
package ir.welveto.app.models.view

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ir.welveto.app.R

data class DeepLinkNavigation (var tabIndex: Int,
                               var payload: Any? = null,
                               var fragmentToPush: Fragment? = null) {

    /**
     * Recomputed on each read: tab 1 picks the chat string, tab 4 the news string, and any other
     * index, such as 0, gives R.string.empty_string; the two getters below follow the same rule.
     */
    val switchBusinessTitle: Int
        @StringRes get() {
            return when (tabIndex) {
                1 -> R.string.switch_business_chat_msg_title
                4 -> R.string.switch_business_news_msg_title
                else -> R.string.empty_string
            }
        }

    val switchBusinessMessage: Int
        @StringRes get() {
            return when (tabIndex) {
                1 -> R.string.switch_business_chat_msg_message
                4 -> R.string.switch_business_news_msg_message
                else -> R.string.empty_string
            }
        }

    val switchBusinessAction: Int
        @StringRes get() {
            return when (tabIndex) {
                1 -> R.string.switch_business_chat_act_positive
                4 -> R.string.switch_business_news_act_positive
                else -> R.string.empty_string
            }
        }
}
