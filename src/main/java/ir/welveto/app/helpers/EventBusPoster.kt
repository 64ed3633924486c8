/*
 * Gives each app-wide notification its own named entry point that wraps a MessageType tag and an
 * optional payload in a MessageEvent and hands it to the process-wide default EventBus. Two
 * delivery modes are used: post reaches only subscribers registered at that moment, while
 * postSticky also caches the event so a subscriber that registers later can still receive it.
 * EventBus keys sticky events by class, and every call here posts a MessageEvent, so each sticky
 * post replaces whatever sticky MessageEvent was cached before, whatever its tag. Receivers must
 * cast the payload to the exact type each method passes, such as a Pair or a Triple.
 */
package ir.welveto.app.helpers

import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JPayment
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JService
import ir.welveto.app.models.chat.JSuggestion
import ir.welveto.app.models.socket.JNotData
import ir.welveto.app.models.view.EError
import ir.welveto.app.models.view.EPost
import ir.welveto.app.models.view.EToggle
import org.greenrobot.eventbus.EventBus

/**
 * Holds no state, and all members live in the companion object, so callers use them like static
 * functions without creating an instance.
 */
class EventBusPoster {
    companion object {
        /**
         * Sticky, so a screen that subscribes after this call still receives the request; it stays
         * cached until removed or until another sticky MessageEvent replaces it.
         */
        fun openLocationPicker() {
            EventBus.getDefault()
                .postSticky(
                    MessageEvent(MessageType.OPEN_LOCATION_PICKER, null)
                )
        }

        /**
         * Non-sticky: if no subscriber is registered at the moment of the call, the request is
         * simply dropped.
         */
        fun popSingle() {
            EventBus.getDefault().post(MessageEvent(MessageType.POP_SINGLE, null))
        }

        fun popToRoot() {
            EventBus.getDefault().post(MessageEvent(MessageType.POP_TO_ROOT, null))
        }

        fun popupDismissed() {
            EventBus.getDefault().post(MessageEvent(MessageType.POPUP_DISMISSED, null))
        }

        /**
         * The post may be null, and the null payload reaches subscribers as is, so they have to
         * handle a missing post.
         */
        fun postEditSuccess(post: JPost?) {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.POST_EDIT_SUCCESS, post))
        }

        fun refreshSocialPostList() {
            EventBus.getDefault().post(MessageEvent(MessageType.REFRESH_SOCIAL_POST_LIST, null))
        }

        fun reportPost(post: EPost) {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.REPORT_POST, post))
        }

        fun resetTabs() {
            EventBus.getDefault().post(MessageEvent(MessageType.RESET_TABS, null))
        }

        /**
         * Sticky with a null payload, so a late subscriber learns that a change happened but not
         * which business it concerns.
         */
        fun selectedBusinessChanged() {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.SELECTED_BUSINESS_CHANGED, null))
        }

        /**
         * This and serviceSelectedSticky carry the same payload under different tags, so
         * subscribers can tell the two deliveries apart; only the sticky one reaches a subscriber
         * that registers afterwards.
         */
        fun serviceSelected(service: JService) {
            EventBus.getDefault().post(MessageEvent(MessageType.SERVICE_SELECTED, service))
        }

        fun serviceSelectedSticky(service: JService) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.SERVICE_SELECTED_STICKY, service))
        }

        /**
         * The Pair is forwarded exactly as the caller built it, e.g. ("a", 3), so receivers cast
         * the payload to Pair<String, Int>.
         */
        fun settingComboItemSelected(item: Pair<String, Int>) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.SETTING_COMBO_ITEM_SELECTED, item))
        }

        fun showInfoDialog(message: String) {
            EventBus.getDefault().post(MessageEvent(MessageType.SHOW_INFO_DIALOG, message))
        }

        fun showLoading() {
            EventBus.getDefault().post(MessageEvent(MessageType.SHOW_LOADING, null))
        }

        fun showNoNetwork() {
            EventBus.getDefault().post(MessageEvent(MessageType.SHOW_NO_NETWORK, null))
        }

        fun showPaymentDialog(data: JPayment) {
            EventBus.getDefault().post(MessageEvent(MessageType.SHOW_PAYMENT_DIALOG, data))
        }

        fun showPopupDialog(data: JNotData) {
            EventBus.getDefault().post(MessageEvent(MessageType.SHOW_POPUP_DIALOG, data))
        }

        fun showServerError(error: EError) {
            EventBus.getDefault().post(MessageEvent(MessageType.SHOW_SERVER_ERROR, error))
        }

        /**
         * Connection-state events are not sticky, so a screen that registers after a state change
         * cannot read the current socket state from the bus.
         */
        fun socketConnected() {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_CONNECTED, null))
        }

        fun socketConnecting() {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_CONNECTING, null))
        }

        fun dialogMuteChanged(dialog: JDialog) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_DIALOG_MUTE_CHANGE, dialog))
        }

        fun dialogPinned(dialog: JDialog?) {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_EVENT_DIALOG_PINNED, dialog))
        }

        fun dialogRemoved(dialogId: String) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_DIALOG_REMOVED, dialogId))
        }

        fun socketDisconnected() {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_DISCONNECTED, null))
        }

        /**
         * The string may be null, and receivers get it unchanged.
         */
        fun postIsTyping(s: String?) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_IS_TYPING, s))
        }

        fun messageEdit(dialog: JDialog) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_MESSAGE_EDIT, dialog))
        }

        /**
         * Sticky, so a list that registers later can still update the bookmark state from the
         * cached EToggle.
         */
        fun bookmarkToggled(bookmarkToggle: EToggle) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.BOOKMARK_TOGGLED, bookmarkToggle))
        }

        fun messageMSeen(dialog: JDialog?) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_MESSAGE_M_SEEN, dialog))
        }

        fun businessCreated() {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.BUSINESS_CREATED, null))
        }

        /**
         * Bundles three values into a Triple payload in this order: message id, optional
         * suggestion list, then seen flag; e.g. messageRemoved("m1") posts Triple("m1", null,
         * false) because of the defaults.
         */
        fun messageRemoved(
            messageId: String, list: ArrayList<JSuggestion>? = null,
            seen: Boolean = false) {
            EventBus.getDefault().post(
                MessageEvent(MessageType.SOCKET_EVENT_MESSAGE_REMOVED, Triple(messageId, list, seen))
            )

        }

        /**
         * The caller's Pair of a String and a JRate is forwarded unchanged as the sticky payload.
         */
        fun businessRateSubmitted(rating: Pair<String, JRate>) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.BUSINESS_RATE_SUBMITTED, rating))
        }

        fun completeBusiness(businessId: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.COMPLETE_BUSINESS, businessId))
        }

        fun messageSeen(dialog: JDialog?) {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_EVENT_MESSAGE_SEEN, dialog))
        }

        fun deleteMediaByHash(mediaHash: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.DELETE_MEDIA_BY_HASH, mediaHash))
        }

        fun newBroadcast(dialog: JDialog?) {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_EVENT_NEW_BROADCAST, dialog))
        }

        fun deleteMediaFileByPath(mediaPath: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.DELETE_MEDIA_FILE_BY_PATH, mediaPath))
        }

        fun newMessage(dialog: JDialog?) {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_EVENT_NEW_MESSAGE, dialog))
        }

        fun deletePost(post: EPost) {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.DELETE_POST, post))
        }

        fun newNewsReceived() {
            EventBus.getDefault().post(MessageEvent(MessageType.SOCKET_NEW_NEWS_RECEIVED, null))
        }

        /**
         * The infix call builds a Pair<String, Int>, e.g. decreaseDialogNews("b1", 2) posts
         * Pair("b1", 2); the count is not checked, so zero or negative values reach the receiver
         * as given.
         */
        fun decreaseDialogNews(businessId: String, count: Int) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.DIALOG_NEWS_DECREASE, businessId to count))
        }

        fun newResponseToRequest(dialog: JDialog?) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_NEW_RESPONSE_TO_REQUEST, dialog))
        }

        /**
         * The resource id is boxed into the Any payload, so receivers cast it back to Int.
         */
        fun displayGuestAlertDialog(resId: Int) {
            EventBus.getDefault()
                .post(
                    MessageEvent(MessageType.DISPLAY_GUEST_ALERT_DIALOG, resId)
                )
        }

        fun responseAccepted(data: JNotData?) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.SOCKET_EVENT_RESPONSE_ACCEPTED, data))
        }

        fun displayProfileEdit() {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.DISPLAY_PROFILE_EDIT, null))
        }

        fun startReceivingMessageOnSocket() {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.START_RECEIVING_MESSAGE_ON_SOCKET, null))
        }

        /**
         * Sticky, so the request id is still delivered if the target screen registers after this
         * call.
         */
        fun displayRequestFragment(requestId: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.DISPLAY_REQUEST_FRAGMENT, requestId))
        }

        fun switchBusiness(businessId: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.SWITCH_BUSINESS, businessId))
        }

        fun editPost(post: EPost) {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.EDIT_POST, post))
        }

        fun updateBottomNavigation() {
            EventBus.getDefault().post(MessageEvent(MessageType.UPDATE_BOTTOM_NAVIGATION, null))
        }

        /**
         * The slug is forwarded unchanged as a sticky String payload.
         */
        fun findOrCreateDialog(businessSLug: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.FIND_OR_CREATE_DIALOG, businessSLug))
        }

        fun updateBusinessField() {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.UPDATE_BUSINESS_FIELD, null))
        }

        fun fontDownloadCompleted() {
            EventBus.getDefault().post(MessageEvent(MessageType.FONT_DOWNLOAD_COMPLETED, null))
        }

        fun updateDialogListType(type: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.UPDATE_DIALOG_LIST_TYPE, type))
        }

        fun goToBusinessDetail(businessId: String) {
            EventBus.getDefault()
                .postSticky(MessageEvent(MessageType.GO_TO_BUSINESS_DETAIL, businessId))
        }

        /**
         * Sticky with no payload, so it only signals that a refresh is needed.
         */
        fun updateInventoryInfo() {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.UPDATE_INVENTORY_INFO, null))
        }

        fun goToSplash() {
            EventBus.getDefault().post(MessageEvent(MessageType.GO_TO_SPLASH, null))
        }

        /**
         * Posts the UPDATE_NEWS_D_BADGES tag, so subscribers have to match that exact tag.
         */
        fun updateNewsBadges() {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.UPDATE_NEWS_D_BADGES, null))
        }

        /**
         * Non-sticky counterpart of showLoading; if no subscriber is registered when it fires,
         * nothing hides the indicator through the bus.
         */
        fun hideLoading() {
            EventBus.getDefault().post(MessageEvent(MessageType.HIDE_LOADING, null))
        }

        fun updateProfile() {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.UPDATE_PROFILE, null))
        }

        fun hideNoNetwork() {
            EventBus.getDefault().post(MessageEvent(MessageType.HIDE_NO_NETWORK, null))
        }

        fun invalidateUserGoToSplash() {
            EventBus.getDefault().post(MessageEvent(MessageType.INVALIDATE_USER_GO_TO_SPLASH, null))
        }

        fun keyboardClosed() {
            EventBus.getDefault().post(MessageEvent(MessageType.KEYBOARD_CLOSED, null))
        }

        /**
         * The keyboard height travels as a boxed Int payload.
         */
        fun keyboardOpened(height: Int) {
            EventBus.getDefault().post(MessageEvent(MessageType.KEYBOARD_OPENED, height))
        }

        fun lastPhotoPathInit() {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.LAST_PHOTO_PATH_INIT, null))
        }

        /**
         * Sticky like bookmarkToggled, so a subscriber that registers later still receives the
         * last EToggle.
         */
        fun likeToggled(likeToggle: EToggle) {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.LIKE_TOGGLED, likeToggle))
        }

        fun openCamera() {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.OPEN_CAMERA, null))
        }

        /**
         * The infix call builds a Pair of the start position and the message list, e.g. Pair(0,
         * items); the event is not sticky, so only a subscriber already registered can open the
         * album.
         */
        fun openChatImageAlbum(position: Int, items: List<JMessage>) {
            EventBus.getDefault()
                .post(MessageEvent(MessageType.OPEN_CHAT_IMAGE_ALBUM, position to items))
        }

        /**
         * Sticky like openCamera; since both post MessageEvent, a later sticky post of either one
         * replaces the other in the cache.
         */
        fun openGallery() {
            EventBus.getDefault().postSticky(MessageEvent(MessageType.OPEN_GALLERY, null))
        }
    }
}
