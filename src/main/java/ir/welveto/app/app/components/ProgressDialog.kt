/*
 * Dialog that shows a message and an optional icon in myProgressDialogView, assembled by the
 * nested Builder. build() inflates the layout, fills it, and applies the cancel settings and
 * listeners. It then hands the view to the dialog, which installs it as content in onCreate, so
 * the view is attached only when the dialog is first shown. setMessage must be called before
 * build(), because build() asserts that the message is non-null.
 */
package ir.welveto.app.app.components

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import ir.welveto.app.R
import ir.welveto.app.models.view.Icon
import kotlinx.android.synthetic.main.dialog_progress.view.*

class ProgressDialog constructor(context: Context) : Dialog(context) {
    // Held from build() until onCreate. If it is still null there, no content is set.
    private var contentView: View? = null

    private fun setContentViewRef(view: View) {
        this.contentView = view
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since window features can't be requested after content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (contentView != null) {
            setContentView(contentView!!)
        }
    }

    override fun show() {
        super.show()
    }

    class Builder(private val context: Context) {
        private var message: SpannableString? = null
        private var cancelable = true
        private var dismissListener: DialogInterface.OnDismissListener? = null
        private var cancelListener: DialogInterface.OnCancelListener? = null
        private var icon: Icon? = null

        fun build(): ProgressDialog? {
            if (context == null) {
                return null
            }
            val dialog = ProgressDialog(this.context)
            val inflater = LayoutInflater.from(this.context)

            val view = inflater.inflate(R.layout.dialog_progress, null, false)

            if (dialog.window != null) {
                // Transparent window background, so only the inflated layout's own shape shows.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            view.myProgressDialogView.setMessage(message!!)
            // The icon is applied only when its char is non-empty. A null icon or an empty char
            // leaves the view's default.
            if (!icon?.char.isNullOrEmpty()) {
                view.myProgressDialogView.setIcon(icon!!)
            }

            dialog.setCancelable(cancelable)
            if (cancelable) {
                // Touch-outside cancelling is switched on only for cancelable dialogs. Otherwise
                // it keeps the Dialog default.
                dialog.setCanceledOnTouchOutside(true)
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener!!)
            }
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener!!)
            }

            dialog.setContentViewRef(view)

            return dialog
        }

        fun setIcon(dialogIcon: Icon): ProgressDialog.Builder {
            this.icon = dialogIcon
            return this
        }

        fun setMessage(message: String): ProgressDialog.Builder {
            this.message = SpannableString(message)
            return this
        }

        fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener): ProgressDialog.Builder {
            this.cancelListener = onCancelListener
            return this
        }

        fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): ProgressDialog.Builder {
            this.dismissListener = onDismissListener
            return this
        }

    }


}
