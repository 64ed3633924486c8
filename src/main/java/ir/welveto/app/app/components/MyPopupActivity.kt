/*
 * Shows a popup in this activity, using the listener handed over through AppStateHolder and sizing
 * and style options from the intent extras, then observes the keyboard over the content view.
 */
package ir.welveto.app.app.components

import android.os.Bundle
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.helpers.AppStateHolder
import kotlinx.android.synthetic.main.activity_popup.*

class MyPopupActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popup)

        if (AppStateHolder.getInstance(this).listener != null) {
            val listener = AppStateHolder.getInstance(this).listener
            // The listener is cleared once taken, so a later onCreate without a fresh listener
            // finds null and finishes.
            AppStateHolder.getInstance(this).listener = null

            // backgroundColor is passed as null when the extra is absent, since 0 is itself a
            // valid color. The height multipliers default to 0 and dismissible to true.
            MyPopup.show(this,
                    listener!!,
                    supportFragmentManager,
                    content,
                    intent.getFloatExtra("minHeightMul", 0f),
                    intent.getFloatExtra("heightMul", 0f),
                    intent.getFloatExtra("maxHeightMul", 0f),
                    if (intent.hasExtra("backgroundColor")) intent.getIntExtra("backgroundColor", 0) else null,
                    intent.getBooleanExtra("dismissible", true))

            observeKeyboard(content)

        } else {
            finish()
        }
    }

}
