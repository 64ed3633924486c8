/*
 * Builds the ordered hints for the broadcast request screen: first the description field, then the
 * image section, which carries an action that brings it into view. Each lookup uses !!, so a
 * missing fragment view or id raises a NullPointerException. That exception is caught and printed.
 * Items added before the failure are kept, so the result holds zero, one or two items.
 */
package ir.welveto.app.app.fragmentmap

import androidx.constraintlayout.widget.ConstraintLayout
import app.showcase.model.ShowcaseItemData
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment

object ChatBroadcastShowcase {
    fun build(fragment: BroadcastRequestFragment): ArrayList<ShowcaseItemData> {
        val showcaseList = ArrayList<ShowcaseItemData>()
        try {
            val descriptionEditText = fragment.view?.findViewById<MyEditTextWithError>(R.id.description_edit_text)!!
            showcaseList.add(ShowcaseItemData(descriptionEditText, fragment.getLocalizedString(R.string.showcase_msg_request_description), gravity = 1))

            val imageView = fragment.view?.findViewById<ConstraintLayout>(R.id.cvg_image)!!
            // The action is stored with the item and looks the image section up again when
            // invoked, rather than holding on to the view found here.
            showcaseList.add(ShowcaseItemData(imageView, fragment.getLocalizedString(R.string.showcase_msg_request_image), gravity = 1, action = RequestImageFocusAction(
                    fragment
            )))
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return showcaseList
    }

    // Asks the parent of the image section to focus it, bringing it into view.
    internal class RequestImageFocusAction(private val fragment: BroadcastRequestFragment) : () -> Unit {
        override fun invoke() {
            requestImageFocus()
        }

        private fun requestImageFocus() {
            // The null check skips the focus request if the fragment's view or the section is gone
            // by the time the action runs. The same view is passed as both child and focused
            // arguments.
            if (fragment.view?.findViewById<ConstraintLayout>(R.id.cvg_image) != null) {
                fragment.view?.findViewById<ConstraintLayout>(R.id.cvg_image)!!.parent.requestChildFocus(fragment.view?.findViewById<ConstraintLayout>(R.id.cvg_image)!!, fragment.view?.findViewById<ConstraintLayout>(R.id.cvg_image)!!)
            }
        }
    }
}
