package ir.welveto.app.app.chat

import androidx.constraintlayout.widget.ConstraintLayout
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.util.makeVisible
import java.lang.ref.WeakReference

/**
 * Permission result handler invoked after the user interacts with
 * the system permission dialog for voice recording.
 *
 * Checks results in priority order:
 * 1. granted (RECORD_AUDIO + READ/WRITE_EXTERNAL_STORAGE) -> show voice rec UI + start recording,
 *    otherwise show the "permission" error
 * 2. denied -> show the "permission" error
 * 3. permanentlyDenied -> show the "permission" error
 */
internal class PermissionResultCallback(
    private val chatFragment: WeakReference<ChatMessageFragment>,
) : (Set<String>, Set<String>, Set<String>) -> Unit {
    /**
     * Only the first non-empty set is acted on. A non-empty granted set wins even if denied is
     * also non-empty, so a partial grant reaches the error through the inner else.
     */
    override fun invoke(
        granted: Set<String>,
        denied: Set<String>,
        permanentlyDenied: Set<String>,
    ) {
        if (granted.isNotEmpty()) {
            // All three permissions must be granted; any subset shows err_permission.
            if (granted.contains("android.permission.RECORD_AUDIO") &&
                granted.contains("android.permission.READ_EXTERNAL_STORAGE") &&
                granted.contains("android.permission.WRITE_EXTERNAL_STORAGE")
            ) {
                // The fragment is held weakly. After it is collected, every get() returns null and
                // the step is skipped.
                val voiceRecContainer =
                    chatFragment.get()?.view?.findViewById<ConstraintLayout>(
                        ResourceIds.voice_rec_container,
                    )
                if (voiceRecContainer != null) {
                    voiceRecContainer.makeVisible()
                }
                chatFragment.get()?.runStartVoiceRecording()
            } else {
                chatFragment.get()?.showToastRes(R.string.err_permission)
            }
        } else if (denied.isNotEmpty()) {
            chatFragment.get()?.showToastRes(R.string.err_permission)
        } else if (permanentlyDenied.isNotEmpty()) {
            chatFragment.get()?.showToastRes(R.string.err_permission)
        }
    }
}
