/*
 * Shows a sign-in prompt when a feature needs a logged-in user, tailored to the screen that asked
 * for it. The caller's canonical class name, stored by newInstance, is the origin. setupTexts,
 * selectTab and onStart each match it against a fixed set of fragment classes to choose the icon
 * and message, the tab to open on login, and the screen to push once the user is logged in.
 * onStart pushes that screen only while this fragment is the current one in the MainActivity
 * navigation stack.
 */
package ir.welveto.app.app.chat.auth

import android.os.Bundle
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment
import ir.welveto.app.app.cart.CartFragment
import ir.welveto.app.app.chat.auth.target.ChatMainFragment
import ir.welveto.app.app.createpost.CreatePostErrorFragment
import ir.welveto.app.app.createpost.CreatePostFragment
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.viewmodel.AppRepository
import kotlinx.android.synthetic.main.fragment_chat_authentication.*
import java.io.Serializable

class ChatAuthenticationFragment : BaseFragment() {
    /**
     * Replaced in onStart before it is read.
     */
    private var sessionManager: AppRepository? = null

    init {
        if (this.activity?.getApplication() != null) {
            sessionManager = AppRepository(this.activity?.getApplication()!!)
        }
    }
    override fun getNavigationMode(): Int {
        return View.VISIBLE
    }

    companion object Factory {
        /**
         * Callers must pass X::class.java.canonicalName. Every origin check compares against these
         * exact strings, so any other value matches no branch.
         */
        fun newInstance(originCanonicalName: String): ChatAuthenticationFragment {
            val fragment = ChatAuthenticationFragment()
            val bundle = Bundle()
            bundle.putSerializable("bundle_key_origin", originCanonicalName)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getTitle(): Int {
        return R.string.title_chat_main
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_chat_authentication
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        setupButtons()
        setupTexts()
    }

    private fun getOrigin(): Serializable {
        // Missing arguments or a missing key give "", which matches no branch below. The defaults
        // from the layout stay, and nothing is pushed.
        return arguments?.getSerializable("bundle_key_origin") ?: ""
    }

    private fun setupButtons() {
        btn_login.setOnClickListener {
            // The origin's tab is opened first, then the profile tab is selected.
            selectTab()
            (this.activity as MainActivity).selectBottomTab(MainActivity.TAB_PROFILE)
        }
        simple_nav_bar_back_text.visibility = View.INVISIBLE
    }


    private fun showErrorMessage(msg: String) {
        // The template's placeholders are filled with the origin-specific message.
        val template = getLocalizedString(R.string.auth_error_msg_disable_business_description_1)
        val finalString = template.fillPlaceholders(msg)
        message_text.text = finalString
    }

    private fun setupTexts() {
        val origin = getOrigin()
        // Stays empty for origins with no branch here, CartFragment included. In that case both
        // the message and the title get an empty text, and the icon keeps its layout value.
        var errorMessage = ""
        when (origin) {
            ChatMainFragment::class.java.canonicalName -> {
                errorMessage = getLocalizedString(R.string.auth_error_msg_chat)
                tv_icon.text = getLocalizedString(R.string.icon_chat)
            }

            BroadcastRequestFragment::class.java.canonicalName -> {
                errorMessage = getLocalizedString(R.string.auth_error_msg_broadcast)
                tv_icon.text = getLocalizedString(R.string.icon_megaphone)
            }

            CreatePostErrorFragment::class.java.canonicalName -> {
                errorMessage = getLocalizedString(R.string.auth_error_msg_create_post)
                tv_icon.text = getLocalizedString(R.string.icon_add_post)
            }
            CreatePostFragment::class.java.canonicalName -> {
                errorMessage = getLocalizedString(R.string.auth_error_msg_create_post)
                tv_icon.text = getLocalizedString(R.string.icon_add_post)
            }

        }
        showErrorMessage(errorMessage)
        // The nav bar title repeats the same message.
        simple_nav_bar_title_text.text = errorMessage
    }

    private fun selectTab() {
        val origin = getOrigin()
        // Chat, cart and both create-post origins open their own tab. Broadcast opens none.
        when (origin) {

            ChatMainFragment::class.java.canonicalName -> {
                (activity as MainActivity).selectBottomTab(MainActivity.TAB_CHAT)
            }

            CartFragment::class.java.canonicalName -> {
                (activity as MainActivity).selectBottomTab(MainActivity.TAB_CART)
            }

            CreatePostErrorFragment::class.java.canonicalName -> {
                (activity as MainActivity).selectBottomTab(MainActivity.TAB_CREATE_POST)
            }

            CreatePostFragment::class.java.canonicalName -> {
                (activity as MainActivity).selectBottomTab(MainActivity.TAB_CREATE_POST)
            }

        }
    }


    override fun onStart() {
        super.onStart()
        // Rebuilt on every start, so login is rechecked each time the fragment becomes visible.
        // The !! throws if the fragment is not attached. Nothing is pushed when a screen was
        // already pushed over it (a chat link opening its conversation).
        sessionManager = AppRepository(this.activity?.getApplication()!!)
        // A MainActivity host is required, because the cast throws otherwise.
        if (sessionManager?.isUserLoggedIn == true && (activity as MainActivity).fragNavController.currentFrag == this) {
            val origin = getOrigin()
            when (origin) {
                // Each origin reopens its own screen now that the user is logged in. A
                // CartFragment origin pushes nothing.
                ChatMainFragment::class.java.canonicalName -> {
                    (activity as MainActivity).pushFragment(ChatMainFragment())
                }
                BroadcastRequestFragment::class.java.canonicalName -> {
                    (activity as MainActivity).pushFragment(BroadcastRequestFragment.create())
                }
                CreatePostErrorFragment::class.java.canonicalName -> {
                    // Both create-post origins resolve the same way. CreatePostFragment opens when
                    // isBusinessChanged is true, and CreatePostErrorFragment opens otherwise.
                    if (isBusinessChanged)
                        (activity as MainActivity).pushFragment(CreatePostFragment())
                    else
                        (activity as MainActivity).pushFragment(CreatePostErrorFragment())
                }
                CreatePostFragment::class.java.canonicalName -> {
                    if (isBusinessChanged)
                        (activity as MainActivity).pushFragment(CreatePostFragment())
                    else
                        (activity as MainActivity).pushFragment(CreatePostErrorFragment())
                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
