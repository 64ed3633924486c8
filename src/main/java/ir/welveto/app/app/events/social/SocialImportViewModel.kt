/*
 * Holds the state used to import posts from connected social accounts, and passes every network
 * call to the injected SocialConnectionViewModel, exposing its LiveData. Selection works by post
 * id: toggleSelectedPost edits selectedPostIds, and markSelectedPosts copies those ids onto the
 * posts' selectedForImport flags. importNextSelectedPost then takes one flagged post, clears its
 * flag and id, and sends a create request, so the caller must call it again after each result to
 * drain the queue. selectionChanged reports only when the selection switches between empty and
 * non-empty.
 */
package ir.welveto.app.app.events.social

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.body.BCreatePostExtLink
import ir.welveto.app.models.response.JResSocialConnections
import ir.welveto.app.models.social.JSocialPost
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.SocialConnectionViewModel
import ir.welveto.app.viewmodel.SocialPostListSource

class SocialImportViewModel(
    application: Application,
    private val socialRepository: SocialConnectionViewModel,
    private val userRepository: AppRepository,
) : BaseViewModel(application), SocialPostListSource {

    var connectionId: String? = null
    var isAutoImport = false
    var selectedMediaType: Int? = null
    var importError: String? = null
    var loadingMore = false
    var refreshing = false
    private var pendingPost: JSocialPost? = null

    var searchCursor = ""
    val socialPosts = arrayListOf<JSocialPost>()
    val selectedPostIds = arrayListOf<String>()
    val selectionChanged: MutableLiveData<Boolean?> = MutableLiveData()
    var allowSelection = true

    /**
     * A retry is allowed only when there is no error text and no media type is selected.
     */
    fun canRetryImport() = importError.isNullOrBlank() && selectedMediaType == null

    /**
     * Stops at the first post with a matching id, so later posts with the same id keep their flag.
     */
    fun markPostImported(socialPostId: String) {
        for (post in socialPosts) {
            if (post.id == socialPostId) {
                post.isImported = true
                break
            }
        }
    }

    /**
     * Rebuilds each media's child list from the connections whose socialMedia equals its type and
     * counts each match. For example, two medias of types A and B with connections [A, A, B] give
     * children of 2 and 1 and return 3. If either list is null or empty, the child lists are left
     * untouched and 0 is returned.
     */
    fun attachConnections(result: JResSocialConnections): Int {
        var connections = 0
        val mediaList = result.socialMedias
        if (!mediaList.isNullOrEmpty() && !result.socialConnections.isNullOrEmpty()) {
            mediaList.forEach { media ->
                media.childSocialConnections.clear()
                result.socialConnections.forEach { conn ->
                    if (media.type == conn.socialMedia) {
                        connections++
                        media.childSocialConnections.add(conn)
                    }
                }
            }
        }
        return connections
    }

    /**
     * Picks posts by their flag, not by id, so markSelectedPosts must run first. The scan runs
     * from the end, so with flags on posts [a, b, c] set for a and c, c is sent first.
     */
    fun importNextSelectedPost() {
        if (selectedPostIds.isEmpty()) {
            return
        }
        // Reset so that an earlier post is not sent again when no flagged post is found.
        pendingPost = null
        for (i in socialPosts.indices.reversed()) {
            val post = socialPosts[i]
            if (post.selectedForImport) {
                pendingPost = post
                post.selectedForImport = false
                selectedPostIds.remove(post.id)
                break
            }
        }
        pendingPost?.let {
            val requestBody = buildImportRequest(it)
            createPost(requestBody, it.id)
        }
    }

    private fun buildImportRequest(post: JSocialPost): BCreatePostExtLink {
        val media = arrayListOf<BCreatePostExtLink.MediaLink>()
        post.media?.forEach {
            // Only the standard URL of each media entry is sent.
            media.add(BCreatePostExtLink.MediaLink(it.standard.url))
        }
        // 1 when the user is not the same business, 0 otherwise
        val isBusinessPost = if (!userRepository.isBusinessSame()) 1 else 0
        return BCreatePostExtLink(
            post.text.orEmpty(),
            connectionId.orEmpty(),
            post.id,
            media,
            isBusinessPost
        )
    }

    /**
     * Toggling "x" on an empty list emits true; toggling "y" next emits null, since the list stays
     * non-empty; removing both ids emits false on the last removal. Post flags are not changed
     * here.
     */
    fun toggleSelectedPost(id: String) {
        val before = selectedPostIds.isNotEmpty()
        val position = selectedPostIds.indexOf(id)
        if (position != -1) {
            selectedPostIds.removeAt(position)
        } else {
            selectedPostIds.add(id)
        }
        val after = selectedPostIds.isNotEmpty()
        selectionChanged.value = if (before != after) after else null
    }

    /**
     * Ids with no matching post are ignored, and every post with a matching id is flagged.
     */
    fun markSelectedPosts() {
        selectedPostIds.forEach { id ->
            socialPosts.forEach {
                if (id == it.id) {
                    it.selectedForImport = true
                }
            }
        }
    }

    fun clearSelection() {
        selectedPostIds.clear()
        socialPosts.forEach { post ->
            post.selectedForImport = false
        }
        // Emits false even if the selection was already empty.
        selectionChanged.value = false
    }

    fun observeImportResult() = socialRepository.createLinkLiveData
    fun observeSocialConnections() = socialRepository.connectionsLiveData

    fun deleteSocialConnection(socialConnectionId: String) = socialRepository.deleteSocialConnection(socialConnectionId)
    fun observeSocialPosts() = socialRepository.postListLiveData
    fun observeConnectionUpdate() = socialRepository.updateLiveData

    fun createPost(requestBody: BCreatePostExtLink, socialPostId: String) =
        socialRepository.createSocialPostLink(requestBody, socialPostId)
    fun fetchConnections() = socialRepository.fetchSocialConnections()
    /**
     * Implements SocialPostListSource by passing the connection, alias and cursor straight through
     * to the repository.
     */
    override fun retrieveSocialPostList(socialConnectionId: String, alias: String?, cursor: String?) =
        socialRepository.retrieveSocialPostList(socialConnectionId, alias, cursor)

    fun setConnectionEnabled(socialConnectionId: String, enable: Boolean) =
        socialRepository.updateSocialConnection(socialConnectionId, enable)

    fun connectSocialMedia(socialType: Int) {
        socialRepository.getSocialConnection(socialType)
    }

    fun disconnectSocial(socialConnectionId: String) {
        socialRepository.deleteSocialConnection(socialConnectionId)
    }

    fun observeConnect() = socialRepository.connectionLiveData
    fun observeDisconnectResult() = socialRepository.deleteLiveData
}
