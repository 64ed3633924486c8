/*
 * Builds and shows a dialog around the app's MyDialogView layout. The nested Builder collects the
 * title, message, icon, button texts, listeners, cancel settings and positive-button style.
 * create() inflates R.layout.dialog_default, fills and styles the MyDialogView, and hands the view
 * over through setCustomView. The dialog attaches that view only in onCreate, which Android runs
 * on the first show(); onCreate also requests no title and sets a transparent background inset by
 * 24dp. A message must be set before create(), which dereferences it with !!.
 */
package ir.welveto.app.app.components

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.view.Window
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyDialogView
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.dpToPx

class ThemedDialog(context: Context) : Dialog(context) {

    /**
     * When null, onCreate sets no content view.
     */
    private var contentView: View? = null

    /**
     * Because this is private, only code inside ThemedDialog, such as Builder.create(), can supply
     * the content.
     */
    private fun setCustomView(view: View) {
        contentView = view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The 24dp inset keeps the transparent window background away from the screen edges. This
        // runs after create(), so it replaces the plain transparent background set there.
        val insetDrawable = InsetDrawable(ColorDrawable(Color.TRANSPARENT), dpToPx(24))
        window?.setBackgroundDrawable(insetDrawable)

        // Window features must be requested before content is added, so this call comes before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        contentView?.let {
            setContentView(it)
        }
    }

    override fun show() {
        super.show()
    }

    /**
     * Chooses the positive button's background on API 21 and up. RED and BLUE also hide the
     * divider line, while DEFAULT leaves it as it is.
     */
    enum class ButtonStyle {
        DEFAULT,
        RED,
        BLUE
    }

    class Builder(private val context: Context) {

        private var title: String? = null
        private var message: SpannableString? = null
        private var icon: Icon? = null
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: ((DialogInterface, Int) -> Unit)? = null
        private var negativeListener: ((DialogInterface, Int) -> Unit)? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null
        private var cancelListener: DialogInterface.OnCancelListener? = null
        /**
         * Defaults to false, so unless setCancelable(true) is called, neither the back key nor an
         * outside touch cancels the dialog.
         */
        private var cancelable = false
        private var buttonStyle = ButtonStyle.DEFAULT

        fun setTitle(title: String) = apply { this.title = title }

        fun setMessage(message: SpannableString) = apply { this.message = message }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setMessageText(message: String) = apply { this.message = SpannableString(message) }

        fun setIcon(dialogIcon: Icon) = apply { icon = dialogIcon }

        fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) =
            apply { cancelListener = onCancelListener }

        /**
         * A null background falls back to DEFAULT. The chosen style applies only to the positive
         * button in create().
         */
        fun setPositiveButton(
            positiveButtonText: String,
            background: ButtonStyle? = ButtonStyle.DEFAULT,
            listener: (DialogInterface, Int) -> Unit
        ) = apply {
            positiveText = positiveButtonText
            buttonStyle = background ?: ButtonStyle.DEFAULT
            positiveListener = listener
        }

        fun setNegativeButton(
            negativeButtonText: String,
            listener: (DialogInterface, Int) -> Unit
        ) = apply {
            negativeText = negativeButtonText
            negativeListener = listener
        }

        /**
         * Returns a new dialog that is not yet shown. Each call inflates a fresh view, so one
         * Builder can create several dialogs that share its listeners.
         */
        fun create(): ThemedDialog? {
            if (context == null) {
                return null
            }
            val dialog = ThemedDialog(context)
            val dialogView = android.view.LayoutInflater.from(context)
                .inflate(R.layout.dialog_default, null, false)

            // Overwritten by the inset background in onCreate, which runs later at show().
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val dialogMessageTextView = dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView)
            dialogMessageTextView.setTitle(title ?: "")

            // Throws NullPointerException when neither setMessage nor setMessageText was called.
            dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).setMessage(message!!)
            // Texts are set even when null. A button is only ever made VISIBLE below, so a button
            // without text keeps the layout's own visibility.
            dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt?.text = positiveText
            dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).negativeBtt?.text = negativeText

            // icon?.char is null when no icon was set, so this test is false then and icon!! is
            // reached only when an icon is present.
            if (!icon?.char.isNullOrEmpty()) {
                dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).setIcon(icon!!)
            }

            if (!positiveText.isNullOrEmpty()) {
                dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt?.visibility =
                    View.VISIBLE
                dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt?.setOnClickListener {
                    // A click only calls the listener with the dialog and BUTTON_POSITIVE. Nothing
                    // here dismisses the dialog, so the listener must do it.
                    positiveListener?.invoke(dialog, DialogInterface.BUTTON_POSITIVE)
                }
            }

            if (!negativeText.isNullOrEmpty()) {
                dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).negativeBtt?.visibility =
                    View.VISIBLE
                dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).negativeBtt?.setOnClickListener {
                    negativeListener?.invoke(dialog, DialogInterface.BUTTON_NEGATIVE)
                }
            }

            // Button backgrounds change only on API 21 and up; older devices keep the layout's
            // backgrounds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                when (buttonStyle) {
                    ButtonStyle.DEFAULT -> dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt!!.background =
                        androidx.core.content.ContextCompat.getDrawable(
                            context,
                            R.drawable.ripple_dialog_left
                        )

                    ButtonStyle.RED -> {
                        dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).setLineVisible(false)
                        dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt!!.background =
                            androidx.core.content.ContextCompat.getDrawable(
                                context,
                                R.drawable.ripple_dialog_left_red
                            )
                    }

                    ButtonStyle.BLUE -> {
                        dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).setLineVisible(false)
                        dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt!!.background =
                            androidx.core.content.ContextCompat.getDrawable(
                                context,
                                R.drawable.ripple_dialog_left_blue
                            )
                    }
                }
            }

            // With one or no button, the divider is hidden and both buttons get ripple_dialog,
            // overriding the style set above. For example, setPositiveButton("OK", RED) with no
            // negative button ends with ripple_dialog, not ripple_dialog_left_red.
            if (positiveText.isNullOrEmpty() || negativeText.isNullOrEmpty()) {
                dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).setLineVisible(false)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).positiveBtt!!.background =
                        androidx.core.content.ContextCompat.getDrawable(
                            context,
                            R.drawable.ripple_dialog
                        )
                    dialogView.findViewById<MyDialogView>(ResourceIds.myDialogView).negativeBtt!!.background =
                        androidx.core.content.ContextCompat.getDrawable(
                            context,
                            R.drawable.ripple_dialog
                        )
                }
            }

            dialog.setCancelable(cancelable)

            // Outside touches are switched on to cancel only when cancelable is true; otherwise
            // this setting is left at Dialog's default.
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true)
            }

            dismissListener?.let { dialog.setOnDismissListener(it) }
            // With cancelable false, neither the back key nor an outside touch cancels, so this
            // listener then runs only when code calls cancel().
            cancelListener?.let { dialog.setOnCancelListener(it) }

            // The view is attached only in onCreate, when the dialog is first shown.
            dialog.setCustomView(dialogView)

            return dialog
        }
    }
}
