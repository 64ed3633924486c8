/*
 * Shows the selected business's referral code and lets the user share it as text through
 * ShareHelper.
 */
package ir.welveto.app.app.invite

import android.os.Bundle
import android.view.View
import android.widget.TextView
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.util.ShareHelper
import ir.welveto.app.util.setSafeOnClickListener

class InviteFragment : BaseFragment() {

    override fun getScreenNameRes(): Int =
        R.string.screen_invite

    override fun getTitleRes(): Int =
        R.string.title_invite
    override fun getLayoutId(): Int =
        R.layout.fragment_invite

    override fun initViews(view: View, savedInstanceState: Bundle?) {

        // If no business is selected, the text is set to null and the TextView shows nothing.
        requireView().findViewById<TextView>(R.id.tv_invite_referCode).text = appHelper.selectedBusiness?.referCode
        val shareButton = requireView().findViewById<MyMaterialButton>(R.id.btn_invite_share)
        shareButton.setSafeOnClickListener{
            // Reads the code again at click time, so it shares the business that is selected then,
            // which may be null.
            ShareHelper.shareText(requireContext(), appHelper.selectedBusiness?.referCode)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
