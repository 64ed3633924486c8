/*
 * Shows the user's social media connections in a list and lets them connect, disconnect or open
 * one. Three LiveData streams from SocialImportViewModel drive the screen: the connections stream
 * refills the adapter, the connect stream opens the returned URL in an outside activity, and a
 * disconnect success empties the list and fetches it again. Each stream shows and hides the same
 * progress overlay. The adapter is handed this fragment, and openSocialPosts and
 * connectSocialMedia are public so other classes can push the posts screen or start a connect.
 */
package ir.welveto.app.app.events.social

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.response.JResSocialConnect
import ir.welveto.app.models.response.JResSocialConnections
import ir.welveto.app.models.social.JSocialConnection
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.viewModel

class SocialSelectionFragment() : BaseFragment() {
    val viewModel by viewModel<SocialImportViewModel>()

    private var adapter: SocialMediaAdapter? = null

    /**
     * Holds the last connect result whose URL was opened, compared by identity, so a redelivered
     * value does not open the browser a second time. LiveData hands its latest value to a new
     * observer, for example after the view is recreated.
     */
    private var openedConnectResult: Any? = null

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(
                view?.context
            )

        // The adapter starts with an empty list, and each successful fetch replaces that list's
        // contents in place instead of building a new adapter.
        adapter = SocialMediaAdapter(this, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun observeSocialConnections() {
        viewModel.observeSocialConnections().observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .makeVisible()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .gone()
                    (result.response.result as? JResSocialConnections)?.let { socialConnect ->
                        socialConnect.socialMedias?.let { socialList ->
                            if (socialList.isNotEmpty()) {
                                // The count given to the adapter is the index returned by
                                // attachConnections plus the size of this response. For example,
                                // an index of 3 and 5 entries gives 8.
                                val newItemsIndex = viewModel.attachConnections(socialConnect)
                                adapter?.setItemCount(
                                    newItemsIndex + (socialConnect.socialMedias?.size ?: 0)
                                )
                                // The adapter's list is replaced wholesale with this response,
                                // then a full dataset change is signalled.
                                adapter?.getSocialMediaList()?.clear()
                                adapter?.getSocialMediaList()?.addAll(socialConnect.socialMedias!!)
                                notifyAdapter()
                            }
                        }
                    }
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .gone()

                }
            }
        })
    }

    private fun observeState() {
        viewModel.observeDisconnectResult().observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .makeVisible()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .gone()
                    // After a successful disconnect the list is emptied and fetched again, so the
                    // rows follow the server state.
                    clearAndReload()

                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .gone()

                }
            }
        })
    }

    private fun observeConnectUrl() {
        viewModel.observeConnect().observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .makeVisible()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .gone()
                    (result.response.result as? JResSocialConnect)?.let {
                        it.url?.let {
                            // Blank URLs are ignored, and the identity check skips a result that
                            // was already acted on.
                            if (it.isNotBlank() && result !== openedConnectResult) {
                                openedConnectResult = result
                                openUrl(it)
                            }

                        }
                    }

                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
                        .gone()
                }
            }
        })
    }

    private fun openUrl(url: String) {
        // If no installed app can handle the URL, the ActivityNotFoundException is caught and only
        // its stack trace is printed. The user sees nothing.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // With NO_HISTORY the opened activity is not kept on the back stack once the user
            // leaves it.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
    }

    override fun getLayoutId(): Int = R.layout.fragment_p_social_selection

    override fun getTitleRes(): Int = R.string.title_social_selection

    override fun getSubtitleRes(): Int = R.string.sub_title_social_selection

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // The observers are registered before fetchConnections runs, so its Loading and result
        // values have somewhere to go.
        observeSocialConnections()
        observeConnectUrl()
        observeState()
        setupRecyclerView()
        viewModel.fetchConnections()
    }

    private fun clearAndReload() {
        // The backing list is cleared and the adapter notified before the refetch.
        adapter?.getSocialMediaList()?.clear()
        adapter?.setItemCount(0)
        notifyAdapter()
        viewModel.fetchConnections()
    }

    private fun notifyAdapter() {
        adapter?.notifyDataSetChanged()
    }

    fun openSocialPosts(socialConnect: JSocialConnection, socialMediaName: String) {
        push(
            SocialPostsFragment.newInstance(
                socialConnect.socialConnect,
                socialMediaName,
                socialConnect.autoImport
            )
        )
    }

    /**
     * The same event type is recorded whatever socialType is passed.
     */
    fun connectSocialMedia(socialType: Int) {
        // One analytics event is sent for every connect request, not once per screen.
        EventTracker(appContext).trackEvent(
            EventTracker.EventType.PROFILE_TRANSFER_INSTAGRAM_POSTS,
            HashMap()
        )

        viewModel.connectSocialMedia(socialType)
    }
}
