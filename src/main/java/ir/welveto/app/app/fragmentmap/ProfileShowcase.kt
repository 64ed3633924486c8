/*
 * Builds the profile screen hints in order: the switch-account card when it is visible, then
 * settings, then notifications. Lookups through !! throw NullPointerException on a missing view;
 * the exception is caught and printed, and whatever was added up to that point is returned.
 */
package ir.welveto.app.app.fragmentmap

import android.view.View
import androidx.cardview.widget.CardView
import app.showcase.model.ShowcaseItemData
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.businessregister.ProfileFragment

object ProfileShowcase {
    fun build(fragment: ProfileFragment): ArrayList<ShowcaseItemData> {
        val showcaseList = ArrayList<ShowcaseItemData>()
        try {
            fragment.view?.findViewById<CardView>(R.id.cvg_change_account)?.let {
                // A hidden or gone card gets no hint, so the showcase never points at something
                // the user cannot see.
                if (it.visibility == View.VISIBLE) {
                    val changeAccount = fragment.view?.findViewById<CardView>(R.id.cvg_change_account)!!
                    showcaseList.add(ShowcaseItemData(changeAccount, fragment.getLocalizedString(R.string.showcase_msg_profile_switch_business), gravity = 5))
                }
            }

            // The settings and notification items are both created before either is added, so a
            // missing btn_news drops the settings hint as well, while a change-account hint
            // already in the list stays.
            val editView = fragment.view?.findViewById<MyIconTextView>(R.id.btn_setting)!!
            val editTab = ShowcaseItemData(editView, fragment.getLocalizedString(R.string.showcase_msg_profile_settings), gravity = 5)

            val notificationView = fragment.view?.findViewById<MyIconTextView>(R.id.btn_news)!!
            val notificationTab = ShowcaseItemData(notificationView, fragment.getLocalizedString(R.string.showcase_msg_profile_notifications), gravity = 5)

            showcaseList.add(editTab)
            showcaseList.add(notificationTab)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return showcaseList
    }
}
