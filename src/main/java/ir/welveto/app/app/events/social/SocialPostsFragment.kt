/*
 * Lists the posts of one social connection and imports the checked ones. Pages come in through
 * retrieveSocialPostList, driven by a cursor that each result stores, and the refreshing and
 * loadingMore flags decide whether a result is applied. On import, the checked posts are flagged
 * and selection is locked, then importNextOrFinish sends one request at a time; each import result
 * calls it again until no flagged post is left. The adapter reads the view model's socialPosts and
 * selectedPostIds lists directly, so changes show after notifyDataSetChanged.
 */
package ir.welveto.app.app.events.social

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setSafeOnClickListener
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lists the posts of one social connection page by page and imports the checked ones as posts,
 * one request at a time.
 */
class SocialPostsFragment : BaseFragment() {

    /**
     * Scoped by Koin to this fragment, so the lists and flags outlive a recreated view.
     */
    val viewModel by viewModel<SocialImportViewModel>()

    private var adapter: SocialPostAdapter? = null

    companion object {
        fun newInstance(socialConnectionId: String, socialMediaName: String, isAutoImport: Boolean): SocialPostsFragment {
            val fragment = SocialPostsFragment()
            fragment.arguments = Bundle().apply {
                putString("bundle_key_string", socialConnectionId)
                putString("bundle_key_social_media_name", socialMediaName)
                putBoolean("bundle_key_social_auto_import", isAutoImport)
            }
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_social_posts

    override fun getTitleRes(): Int = R.string.title_social_posts

    override fun getScreenNameRes(): Int = R.string.screen_social_posts

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // arguments!! throws when the fragment was not created through newInstance.
        viewModel.connectionId = arguments!!.getString("bundle_key_string") ?: ""
        viewModel.isAutoImport = arguments!!.getBoolean("bundle_key_social_auto_import")
        setupRecyclerView(arguments!!.getString("bundle_key_social_media_name") ?: "")
        observePosts()
        observeSelection()
        observeImportResult()
        view.findViewById<MyMaterialButton>(R.id.btn_social_import).setSafeOnClickListener {
            // Flags the checked posts and locks selection before the first request, which lets the
            // import observer accept results.
            viewModel.markSelectedPosts()
            viewModel.allowSelection = false
            importNextOrFinish()
        }
        view.findViewById<MyIconTextView>(R.id.btn_social_setting).setSafeOnClickListener {
            push(SocialSettingFragment.newInstance(viewModel.connectionId ?: "", viewModel.isAutoImport))
        }
        view.findViewById<MyIconTextView>(R.id.btn_social_display_mode).setSafeOnClickListener {
            // A null grouped counts as false and turns grouping on; with no adapter nothing
            // changes.
            adapter?.grouped = adapter?.grouped != true
            applyLayoutManager()
        }
        refreshPosts()
    }

    private fun recyclerView() = requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun setupRecyclerView(socialMediaName: String) {
        // Shares the view model's lists instead of copying them.
        adapter = SocialPostAdapter(this, viewModel.socialPosts, viewModel.selectedPostIds, socialMediaName, grouped = true)
        applyLayoutManager()
        recyclerView().adapter = adapter
        recyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for once the end is reached and a cursor is left.
                if (!recyclerView.canScrollVertically(1) && viewModel.searchCursor.isNotEmpty() &&
                    !viewModel.loadingMore && !viewModel.refreshing
                ) {
                    // The flag is set before the request, so further scroll events cannot ask for
                    // the same page again.
                    viewModel.loadingMore = true
                    viewModel.retrieveSocialPostList(viewModel.connectionId ?: "", null, viewModel.searchCursor)
                }
            }
        })
    }

    // Grouped rows are small tiles in a grid; the full post rows go in a list.
    private fun applyLayoutManager() {
        // Grouped mode uses a three-column grid.
        recyclerView().layoutManager = if (adapter?.grouped == true) {
            GridLayoutManager(context, 3)
        } else {
            LinearLayoutManager(context)
        }
        adapter?.notifyDataSetChanged()
    }

    private fun refreshPosts() {
        // An empty cursor and the refreshing flag make the next result replace the list instead of
        // extending it.
        viewModel.refreshing = true
        viewModel.searchCursor = ""
        viewModel.retrieveSocialPostList(viewModel.connectionId ?: "")
    }

    /**
     * Only results of a request made here are taken, so a value replayed to a new observer is not
     * appended twice.
     */
    private fun observePosts() {
        viewModel.observeSocialPosts().observe(viewLifecycleOwner, Observer { result ->
            val progress = requireView().findViewById<ConstraintLayout>(R.id.progress_layout_container)
            when (result) {
                is ApiResult.Loading -> if (viewModel.refreshing) progress.makeVisible()
                is ApiResult.Success -> {
                    progress.gone()
                    if (!viewModel.refreshing && !viewModel.loadingMore) return@Observer
                    if (viewModel.refreshing) viewModel.socialPosts.clear()
                    viewModel.refreshing = false
                    viewModel.loadingMore = false
                    val page = result.response.result
                    page?.data?.let { viewModel.socialPosts.addAll(it) }
                    // A missing nextUrl leaves an empty cursor, which stops further paging.
                    viewModel.searchCursor = page?.nextUrl ?: ""
                    // The server's auto-import flag for the connection overrides the value from
                    // the arguments.
                    page?.socialConnection?.let { viewModel.isAutoImport = it.autoImport }
                    // Set after the first result, so the empty state is not shown before any data
                    // arrives.
                    adapter?.showEmpty = true
                    adapter?.notifyDataSetChanged()
                }
                is ApiResult.Error -> {
                    progress.gone()
                    // Errors are shown only for a request made here, and both flags are reset so
                    // paging can be tried again.
                    if (viewModel.refreshing || viewModel.loadingMore) showSnackbar(result.message)
                    viewModel.refreshing = false
                    viewModel.loadingMore = false
                }
            }
        })
    }

    // The import button shows while at least one post is checked.
    private fun observeSelection() {
        viewModel.selectionChanged.observe(viewLifecycleOwner, Observer { hasSelection ->
            val button = requireView().findViewById<MyMaterialButton>(R.id.btn_social_import)
            when (hasSelection) {
                true -> button.makeVisible()
                false -> button.gone()
                // A null value changes nothing.
                null -> {}
            }
        })
        // Hides the button on setup when nothing is checked, since no selection change has been
        // seen yet.
        if (viewModel.selectedPostIds.isEmpty()) {
            requireView().findViewById<MyMaterialButton>(R.id.btn_social_import).gone()
        }
    }

    /**
     * Each result marks its post (by the tag it carries) and sends the next flagged one; a failure
     * is shown and the rest still go. allowSelection is false only while an import runs here.
     */
    private fun observeImportResult() {
        viewModel.observeImportResult().observe(viewLifecycleOwner, Observer { result ->
            if (viewModel.allowSelection) return@Observer
            when (result) {
                is ApiResult.Loading -> {}
                is ApiResult.Success -> {
                    result.response.tag?.let { viewModel.markPostImported(it) }
                    adapter?.notifyDataSetChanged()
                    importNextOrFinish()
                }
                is ApiResult.Error -> {
                    viewModel.importError = result.message
                    showSnackbar(result.message)
                    importNextOrFinish()
                }
            }
        })
    }

    /**
     * The import continues while any post is still flagged. When none is left, it hides the
     * progress, allows selection again and clears the checks.
     */
    private fun importNextOrFinish() {
        val progress = requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
        if (viewModel.selectedPostIds.isNotEmpty() && viewModel.socialPosts.any { it.selectedForImport }) {
            progress.makeVisible()
            viewModel.importNextSelectedPost()
        } else {
            progress.gone()
            viewModel.allowSelection = true
            viewModel.clearSelection()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        // An outside refresh request reloads from the first page.
        if (event.type == MessageType.REFRESH_SOCIAL_POST_LIST) refreshPosts()
    }
}
