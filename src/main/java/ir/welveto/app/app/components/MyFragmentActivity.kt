/*
 * Hosts fragments in one container and reacts to bus messages. POP_SINGLE goes back,
 * SHOW_NO_NETWORK stacks a no-network screen, and HIDE_NO_NETWORK clears the back stack and
 * re-adds the fragment held in appData.listener. The same listener fragment is added in onStart
 * whenever it is not attached, and a null listener in either place finishes the activity.
 * Fragments are back-stacked under their simple class name.
 */
package ir.welveto.app.app.components

import android.os.Bundle
import android.os.Handler
import ir.welveto.app.R
import ir.welveto.app.app.NoNetworkFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType

open class MyFragmentActivity : BaseActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)

        when (event.type) {
            MessageType.POP_SINGLE -> {
                onBackPressed()
            }

            MessageType.SHOW_NO_NETWORK -> {
                var shouldShow = true

                // With no fragments there is no top fragment, so the lookup yields null.
                val count = supportFragmentManager.fragments.size
                // The last fragment in the list is taken as the top one, and no second
                // NoNetworkFragment is added while one is already on top.
                val fragment = if (count > 0) supportFragmentManager.fragments[count - 1] else null

                if (fragment is NoNetworkFragment)
                    shouldShow = false

                if (shouldShow) {
                    val transaction = supportFragmentManager.beginTransaction()

                    // Added rather than replaced, so the fragment beneath stays attached and going
                    // back removes only the no-network screen.
                    transaction.addToBackStack(NoNetworkFragment::class.java.simpleName)
                    transaction.add(R.id.fragment_activity_content, NoNetworkFragment())
                    transaction.commit()
                }
            }

            MessageType.HIDE_NO_NETWORK -> {
                if (appData.listener != null) {
                    val fm = supportFragmentManager
                    // The bound backStackEntryCount is read once before the loop starts.
                    for (i in 0 until fm.backStackEntryCount) {
                        // popBackStack only queues each pop, and the queued pops run on the main
                        // thread before the delayed add below.
                        supportFragmentManager.popBackStack()
                    }

                    Handler().postDelayed({
                        // onStart adds the stored fragment again if the activity comes back.
                        if (supportFragmentManager.isDestroyed || supportFragmentManager.isStateSaved)
                            return@postDelayed
                        val transaction = supportFragmentManager.beginTransaction()
                        val listener = appData.listener!!

                        transaction.addToBackStack(listener::class.java.simpleName)
                        transaction.add(R.id.fragment_activity_content, listener)
                        transaction.commit()
                    }, 500)
                } else {
                    finish()
                }
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        val transaction = supportFragmentManager.beginTransaction()

        // onStart runs every time the activity becomes visible, so appData.listener decides whether the stored
        // fragment is added again.
        if (appData.listener != null) {
            val fragment = appData.listener
            // The isAdded check keeps a fragment still attached from an earlier start from being
            // added a second time, which the fragment manager rejects.
            if (fragment != null && !fragment.isAdded) {
                transaction.addToBackStack(fragment::class.java.simpleName)
                transaction.add(R.id.fragment_activity_content, fragment)
                transaction.commit()
            }
        } else {
            finish()
        }
    }

    /**
     * Pops fragments until only one remains in the back stack.
     */
    fun popAllFragments() {
        // popBackStackImmediate pops synchronously, so the count drops on each pass; with three
        // entries, it pops twice.
        while (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * Replaces current fragment with the specified one.
     */
    fun replaceFragment(fragment: BaseFragment) {
        val transaction = supportFragmentManager.beginTransaction()

        // The class name serves as both tag and back-stack name, and pressing back restores the
        // fragment that was replaced.
        transaction.replace(R.id.fragment_activity_content, fragment, fragment::class.java.simpleName)
        transaction.addToBackStack(fragment::class.java.simpleName)

        transaction.commit()
    }
}
