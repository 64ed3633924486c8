/*
 * Single entry point for showcases. createShowcases asks the library's shouldDisplay whether the
 * scenario should still be shown for this context, then dispatches to the builder object that
 * matches the scenario. Each enum entry stands for one screen and gives the library its key and
 * maximum count through the Scenario interface.
 */
package ir.welveto.app.app.fragmentmap

import android.content.Context
import app.showcase.model.ShowcaseItemData
import app.showcase.ui.ShowcaseController.ShowcaseScenario as Scenario
import app.showcase.ui.ShowcaseController.ShowcaseHelper.shouldDisplay
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment
import ir.welveto.app.app.businessregister.ProfileFragment
import ir.welveto.app.app.createpost.CreatePostFragment
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.home.HomeFragment

class ShowcaseProvider(private val context: Context) {
    /**
     * Returns null when shouldDisplay says the scenario is done, and a possibly empty list otherwise.
     * The fragment must match the scenario, or the cast throws ClassCastException.
     */
    fun createShowcases(scenario: ShowcaseScenario, fragment: BaseFragment): ArrayList<ShowcaseItemData>? {
        if (shouldDisplay(context, scenario)) {
            // The when covers every enum entry with no else branch, so adding an entry will not
            // compile until a matching builder branch is added here.
            return when (scenario) {
                ShowcaseScenario.PROFILE_FRAGMENT -> ProfileShowcase.build(fragment as ProfileFragment)
                ShowcaseScenario.HOME_FRAGMENT -> HomeShowcase.build(fragment as HomeFragment)
                ShowcaseScenario.CHAT_BROADCAST_FRAGMENT -> ChatBroadcastShowcase.build(fragment as BroadcastRequestFragment)
                ShowcaseScenario.CREATE_POST_FRAGMENT -> CreatePostShowcase.build(fragment as CreatePostFragment)
                ShowcaseScenario.SINGLE_POST_FRAGMENT -> SinglePostShowcase.build(fragment as SinglePostFragment)
            }
        }
        return null
    }

    // The fragment name is not kept; the entry name serves as the key.
    enum class ShowcaseScenario(
            fragmentName: String?,
            private val maxCount: Int = 1
    ) : Scenario {
        /**
         * Every entry leaves maxCount at its default of 1.
         */
        PROFILE_FRAGMENT(ProfileFragment::class.java.canonicalName),
        HOME_FRAGMENT(HomeFragment::class.java.canonicalName),
        CHAT_BROADCAST_FRAGMENT(BroadcastRequestFragment::class.java.canonicalName),
        CREATE_POST_FRAGMENT(CreatePostFragment::class.java.canonicalName),
        SINGLE_POST_FRAGMENT(SinglePostFragment::class.java.canonicalName);

        /**
         * The key is the entry's name, so renaming an entry changes the key the library receives
         * for that scenario.
         */
        override fun key(): String = name

        /**
         * Returns the constructor value, which is 1 for every current entry.
         */
        override fun getMaxCount(): Int = maxCount
    }
}
