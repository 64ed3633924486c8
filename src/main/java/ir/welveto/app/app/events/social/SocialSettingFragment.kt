/*
 * Shows and edits the auto-import setting of one social connection through a single switch.
 * newInstance stores the connection id and the current flag in the arguments. initViews copies
 * them into the view model, registers the update observer, binds the switch, then fetches
 * connections. Toggling the switch sends an update request. On success a refresh of the social
 * post list is posted over the event bus, and on failure the flag and the switch are flipped back.
 */
package ir.welveto.app.app.events.social

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import org.koin.androidx.viewmodel.ext.android.viewModel

class SocialSettingFragment : BaseFragment() {


    val viewModel by viewModel<SocialImportViewModel>()

    companion object {
        // Fragments must be created here, because initViews reads both keys through arguments!!
        // and throws if the arguments are null.
        fun newInstance(profileId: String, isAutoImport: Boolean): SocialSettingFragment {
            val fragment = SocialSettingFragment()
            fragment.arguments = Bundle().apply {
                putString("bundle_key_string", profileId)
                putBoolean("bundle_key_social_auto_import", isAutoImport)
            }
            return fragment
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()

    }

    override fun getLayoutId(): Int = R.layout.fragment_p_social_setting

    override fun getTitleRes(): Int = R.string.title_social_setting

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // A missing id becomes an empty string, and a missing flag reads as false.
        viewModel.connectionId = arguments!!.getString("bundle_key_string") ?: ""
        viewModel.isAutoImport = arguments!!.getBoolean("bundle_key_social_auto_import")
        observeToggleState()
        bindAutoPublishSwitch()
        viewModel.fetchConnections()
    }

    private fun observeToggleState() {
        viewModel.observeConnectionUpdate().observe(this, Observer { result ->
            when (result) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                        .makeVisible()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                        .gone()
                    EventBusPoster.refreshSocialPostList()

                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container)
                        .gone()
                    // Revert the switch without triggering the listener again
                    requireView().findViewById<SwitchCompat>(R.id.auto_publish_switch)
                        .setOnCheckedChangeListener(null)
                    // The listener has already stored the requested value, so negating it restores
                    // the earlier one. If the switch was turned on, the flag was set to true, and
                    // an error sets it back to false and unchecks the switch.
                    viewModel.isAutoImport = !viewModel.isAutoImport
                    requireView().findViewById<SwitchCompat>(R.id.auto_publish_switch).isChecked =
                        viewModel.isAutoImport
                    requireView().findViewById<SwitchCompat>(R.id.auto_publish_switch)
                        .setOnCheckedChangeListener(autoPublishListener)

                }
            }
        })
    }

    private fun bindAutoPublishSwitch() {
        // The checked state is set before the listener is attached, so applying the initial value
        // sends no update request.
        requireView().findViewById<SwitchCompat>(R.id.auto_publish_switch).isChecked =
            viewModel.isAutoImport
        requireView().findViewById<SwitchCompat>(R.id.auto_publish_switch)
            .setOnCheckedChangeListener(autoPublishListener)
    }

    /**
     * The new state is stored in the view model before the request, so the error branch can undo
     * it. A null connectionId is sent as an empty string.
     */
    val autoPublishListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            viewModel.isAutoImport = isChecked
            viewModel.setConnectionEnabled(
                viewModel.connectionId ?: "",
                viewModel.isAutoImport
            )
        }
}
