/*
 * Builds the text-and-button panel for a showcase overlay and adds it to that overlay. The panel
 * is a vertical LinearLayout, square and sized from the screen width. A negative margin pushes it
 * half past the overlay's top or bottom edge, and its content is gathered in the half that stays
 * inside. Colours, alpha and typefaces come from ShowcaseData. After the panel is added, the
 * overlay is tagged so ShowcaseController can find it.
 */
package app.showcase.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import app.res.DrawableResources
import app.showcase.model.ShowcaseData
import app.showcase.util.ScreenUtils
import app.showcase.util.setCompatColorFilter
import app.showcase.util.toPx

internal class ShowcaseViewBuilder(
    private val context: Context
) {

    fun addShowcaseView(
        overlay: View,
        isBottom: Boolean,
        showcaseData: ShowcaseData,
        text: String,
        buttonText: String,
        listener: View.OnClickListener?
    ) {
        // The FrameLayout gravity and margin params below need a FrameLayout parent, so any other
        // overlay type is rejected.
        if (overlay !is FrameLayout) throw IllegalStateException("Overlay should be a frameLayout.")

        val viewWidth = ScreenUtils.getScreenSize(context).let { (width, _) -> width }
        // Each side of the panel is the screen width plus 10 %, e.g. 1080 px gives 1080 + 108 =
        // 1188 px.
        val viewHeight = viewWidth + (viewWidth * 0.1).toInt()

        val dataContainer = LinearLayout(context)
        val layout = FrameLayout.LayoutParams(viewHeight, viewHeight)
        // The margin is minus half the side (-594 px for 1188), so half of the panel extends past
        // the chosen edge.
        if (isBottom) layout.bottomMargin = -(viewHeight / 2) else layout.topMargin =
            -(viewHeight / 2)
        layout.gravity = Gravity.CENTER_HORIZONTAL or if (isBottom) Gravity.BOTTOM else Gravity.TOP
        // Content gravity is opposite the anchored edge, which keeps the text and button in the
        // half inside the overlay.
        dataContainer.gravity =
            Gravity.CENTER_HORIZONTAL or if (isBottom) Gravity.TOP else Gravity.BOTTOM
        dataContainer.layoutParams = layout
        dataContainer.background =
            ContextCompat.getDrawable(context, DrawableResources.sh_circle_orange)
        dataContainer.background.setCompatColorFilter(showcaseData.dataContainerColor)
        dataContainer.alpha = showcaseData.dataContainerAlpha
        dataContainer.orientation = LinearLayout.VERTICAL

        val smallMargin = 15.toPx
        // Ten percent of the side (118 px for 1188) separates the content from the panel's outer
        // edge; smallMargin separates the text from the button.
        val largeMargin = (viewHeight.toFloat() * 0.1).toInt()

        val textView = TextView(context)
        // The text is half the panel side wide, e.g. 594 px.
        val textViewLayout = LinearLayout.LayoutParams(viewHeight / 2, LinearLayout.LayoutParams.WRAP_CONTENT)
        if (isBottom) textViewLayout.topMargin = largeMargin else textViewLayout.bottomMargin =
            smallMargin
        textView.layoutParams = textViewLayout
        textView.gravity = Gravity.CENTER
        textView.maxLines = 3
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.text = text
        textView.setTextColor(showcaseData.textColor)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        textView.setTypeface(showcaseData.normalTypeface, Typeface.NORMAL)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 8, 15, 1, TypedValue.COMPLEX_UNIT_SP)

        val button = AppCompatButton(context)
        val horizontalMargin = 10.toPx
        val verticalMargin = 5.toPx
        // Both minimum-height pairs are zeroed so the padding alone sets the button height, while
        // the width stays at least 100 dp.
        button.minHeight = 0
        button.minWidth = 100.toPx
        button.minimumHeight = 0
        button.minimumWidth = 100.toPx
        button.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
        val inflateLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        if (isBottom) inflateLayout.topMargin = smallMargin else inflateLayout.bottomMargin =
            largeMargin
        button.layoutParams = inflateLayout
        button.text = buttonText
        button.setOnClickListener(listener)
        // The button reverses the panel colours: its text uses the container colour and its
        // background is tinted with the text colour.
        button.setTextColor(showcaseData.dataContainerColor)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        button.background = ContextCompat.getDrawable(context, DrawableResources.sh_rounded_rectangle)
        button.background.setCompatColorFilter(showcaseData.textColor)
        button.setTypeface(showcaseData.strongTypeface, Typeface.NORMAL)

        dataContainer.addView(textView)
        dataContainer.addView(button)

        overlay.addView(dataContainer)
        // The tag is checked by ShowcaseController before attaching, so a second overlay is not
        // stacked on top of one already shown.
        overlay.tag = "showcase_view_tag"
    }

}
