/*
 * Bottom sheet that shows one string and closes when its submit button is tapped. newInstance
 * stores the string in the arguments under a fixed key, and setupViews reads it back through
 * getContent, so text appears only when the dialog is built with newInstance.
 */
package ir.welveto.app.app.chat

import android.os.Bundle
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.app.base.BottomSheetBaseFragment
import kotlinx.android.synthetic.main.dialog_chat_selection_copy.*

class CopySelectionDialog : BottomSheetBaseFragment() {

    companion object Factory {
        fun newInstance(title: String): CopySelectionDialog {
            val dialog = CopySelectionDialog()
            val args = Bundle()
            args.putString("bundle_key_content", title)
            dialog.arguments = args
            return dialog
        }
    }

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        tv_content.text = getContent()
        btn_submit.setOnClickListener { dismiss() }
    }

    private fun getContent(): String? {
        val args = arguments
        // Null when no arguments were set or the key is missing.
        return args?.getString("bundle_key_content")
    }

    override fun getLayoutResId(): Int = R.layout.dialog_chat_selection_copy

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
