/*
 * Shows a bottom-sheet menu of actions for one post and reports the user's choice through
 * EventBusPoster. newInstance packs the post and business data into the fragment arguments.
 * setupViews reads them back and then calls setupMenuActions, which picks the menu for the mode.
 * Edit mode shows edit and delete. Otherwise it shows report, plus a business-page entry when the
 * post type is 1. Each action logs a tracking event, and each action that posts an event also
 * dismisses the sheet.
 */
package ir.welveto.app.app.events.post

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BottomSheetBaseFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.view.EPost
import ir.welveto.app.util.makeVisible

class PostSelectionMenuFragment : BottomSheetBaseFragment() {

    /**
     * These read-only fields are set only in setupViews from the arguments, so they hold their
     * defaults until the view is set up.
     */
    var postId: String? = null
        private set
    var postType: Int? = null
        private set
    /**
     * A value of -1 means the position was missing, and the edit and delete actions then do
     * nothing but log.
     */
    var itemPosition: Int? = null
        private set
    private var isEditMode: Boolean = false
    var businessId: String = ""
        private set
    private var businessName: String = ""

    private fun setupMenuActions() {

        // Only the containers for the chosen mode are made visible, so edit mode never shows
        // report or business-page entries.
        if (isEditMode) {
            setFragmentTitle(getResolvedString(R.string.title_post_edit_selection))

            requireView().findViewById<LinearLayout>(ResourceIds.edit_post_container).apply {
                makeVisible()
                setOnClickListener {
                    if (postId != null && itemPosition != -1) {
                        EventBusPoster.editPost(EPost(postId, itemPosition))
                        dismiss()
                    }
                    // The event is logged on every tap, even when the guard above posted nothing
                    // and the sheet stayed open.
                    EventTracker(activity?.applicationContext).trackEvent(EventTracker.EventType.HOME_POST_MORE_BUTTON_EDIT, HashMap())
                }
            }

            requireView().findViewById<LinearLayout>(ResourceIds.delete_post_container).apply {
                makeVisible()
                setOnClickListener {
                    if (postId != null && itemPosition != -1) {
                        EventBusPoster.deletePost(EPost(postId, itemPosition))
                        dismiss()
                    }
                    EventTracker(activity?.applicationContext).trackEvent(EventTracker.EventType.HOME_POST_MORE_BUTTON_DELETE, HashMap())
                }
            }

        } else {
            // The business name becomes the title only for type 1 posts, and only those get the
            // business-page action.
            if (postType == 1) {
                setFragmentTitle(businessName)

                requireView().findViewById<LinearLayout>(ResourceIds.go_to_detail_container).apply {
                    makeVisible()
                    setOnClickListener {
                        // The guard checks postId, not businessId, so an empty businessId ("" when
                        // none was passed) is still posted.
                        if (postId != null) {
                            EventBusPoster.goToBusinessDetail(businessId)
                            dismiss()
                        }
                        EventTracker(activity?.applicationContext).trackEvent(EventTracker.EventType.HOME_POST_MORE_BUTTON_GO_TO_BUSINESS_PAGE, HashMap())
                    }
                }
            }

            requireView().findViewById<LinearLayout>(ResourceIds.report_post_container).apply {
                makeVisible()
                setOnClickListener {
                    // Unlike the other actions, report logs its event before the guard is checked.
                    EventTracker(activity?.applicationContext).trackEvent(EventTracker.EventType.HOME_POST_MORE_BUTTON_GO_TO_BUSINESS_REPORT, HashMap())
                    if (postId != null) {
                        // Reports carry the post type but no list position.
                        EventBusPoster.reportPost(EPost(postId, null, postType))
                        dismiss()
                    }
                }
            }
        }
    }

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        this.postId = arguments?.getString(BUNDLE_KEY_POST_ID, null)
        // A missing key or missing arguments both give type 0, which shows report only, without
        // the business-page entry.
        this.postType = arguments?.getInt(BUNDLE_KEY_POST_TYPE, 0) ?: 0
        this.itemPosition = arguments?.getInt(BUNDLE_KEY_ITEM_POSITION, -1)
        this.isEditMode = arguments?.getBoolean(BUNDLE_KEY_IS_EDIT_MODE, false) ?: false
        // Bundle.getString with a default also returns the default for a stored null, so a null
        // businessId from newInstance becomes "".
        this.businessId = arguments?.getString(BUNDLE_KEY_BUSINESS_ID, "") ?: ""
        this.businessName = arguments?.getString(BUNDLE_KEY_BUSINESS_NAME, "") ?: ""

        // This must run after the fields above are filled, because every click handler and the
        // branch choice read them.
        setupMenuActions()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_p_post_selection_menu
    }

    companion object {
        private const val BUNDLE_KEY_POST_ID = "bundle_key_post_id"
        private const val BUNDLE_KEY_POST_TYPE = "bundle_key_post_type"
        private const val BUNDLE_KEY_ITEM_POSITION = "bundle_key_item_position"
        private const val BUNDLE_KEY_BUSINESS_ID = "bundle_key_business_id"
        private const val BUNDLE_KEY_BUSINESS_NAME = "bundle_key_business_name"
        private const val BUNDLE_KEY_IS_EDIT_MODE = "bundle_key_is_post_edit_mode"

        /**
         * The business id and name may be null. They are stored as given and turned into "" when
         * read back.
         */
        fun newInstance(postId: String, postType: Int, position: Int, isEditMode: Boolean, businessId: String?, businessName: String?): PostSelectionMenuFragment {
            val fragment = PostSelectionMenuFragment()
            val args = Bundle()
            args.putString(BUNDLE_KEY_POST_ID, postId)
            args.putInt(BUNDLE_KEY_POST_TYPE, postType)
            args.putInt(BUNDLE_KEY_ITEM_POSITION, position)
            args.putBoolean(BUNDLE_KEY_IS_EDIT_MODE, isEditMode)
            args.putString(BUNDLE_KEY_BUSINESS_ID, businessId)
            args.putString(BUNDLE_KEY_BUSINESS_NAME, businessName)
            fragment.arguments = args
            return fragment
        }
    }
}
