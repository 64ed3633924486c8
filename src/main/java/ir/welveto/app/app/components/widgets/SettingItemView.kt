/*
 * Builds one row of a settings list in code from a JSetting. Each row has a leading icon and the
 * setting name. It ends in a switch for check items, or in an arrow plus an optional value label
 * for the other types. Callers pick the setup method that matches the item's type. That method
 * stores the item and its listener, then calls renderItem, which clears and rebuilds every child,
 * so the same view can be set up again with another item. Children are placed by RelativeLayout
 * rules that point at fixed ids.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import ir.welveto.app.R
import ir.welveto.app.models.JSetting
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.invisible

class SettingItemView(context: Context) : RelativeLayout(context) {

    /**
     * Only the check branch reads this. setupCheck sets it before renderItem runs, so the new
     * switch receives it.
     */
    private var checkChangeListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * renderItem and getSelectedComboItem both read this. Each setup method therefore assigns it
     * before rendering, because reading an unassigned lateinit property throws.
     */
    private lateinit var settingItem: JSetting

    // Children are positioned relative to each other by id: 6400 is the value view,
    // 6401 the setting icon and 6402 the arrow icon.
    private fun renderItem(settingItemType: String, withIcon: Boolean = true) {
        // Removes the children of any earlier render, so repeated setup calls don't stack
        // duplicate rows.
        removeAllViews()
        // These values are in dp and go through dpToPx. topPadding (10) is reused below as the
        // name's start and end margin.
        val sidePadding = 15
        val topPadding = 10

        setPaddingRelative(
                dpToPx(sidePadding),
                dpToPx(topPadding),
                dpToPx(sidePadding),
                dpToPx(topPadding)
        )


        when (settingItemType) {
            "check" -> {
                val switchCompat = SwitchCompat(ContextThemeWrapper(context, R.style.SwitchCompat))
                switchCompat.id = 6400
                switchCompat.tag = settingItem.key
                val switchParam =
                        RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                switchParam.addRule(ALIGN_PARENT_END)
                switchParam.addRule(CENTER_VERTICAL)

                // Only a defaultValue of exactly 1 checks the switch. Any other value leaves the
                // new switch unchecked.
                if (settingItem.defaultValue == 1) {
                    switchCompat.isChecked = true
                }

                // The listener is attached after isChecked is set, so setting the initial state
                // from defaultValue does not fire it.
                checkChangeListener?.let { switchCompat.setOnCheckedChangeListener(checkChangeListener) }

                addView(switchCompat, switchParam)
            }
            else -> {
                val arrowIcon = MyIconTextView(context)
                arrowIcon.id = 6402
                arrowIcon.text = getDynamicString(context, R.string.icon_arrow_left)
                arrowIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
                arrowIcon.setTextColor(getColor(context, R.color.text_grayDark_grayLight))
                val arrowParam = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                arrowParam.addRule(ALIGN_PARENT_END)
                arrowParam.addRule(CENTER_VERTICAL)
                addView(arrowIcon, arrowParam)

                // The arrow is still added and keeps id 6402, so the value label's START_OF rule
                // below still has its anchor.
                if (!withIcon) {
                    arrowIcon.invisible()
                }

                val comboText = MyLightTextView(context)
                comboText.id = 6400
                comboText.tag = settingItem.key
                comboText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                comboText.setTextColor(getColor(context, R.color.text_grayDark_grayLight))
                val comboParam = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

                // Places the value label just before the arrow, between the arrow and the name.
                comboParam.addRule(START_OF, 6402)
                comboParam.addRule(CENTER_VERTICAL)

                // Only combo items show a value. For the other non-check types the label is still
                // added with id 6400, so the name's START_OF rule resolves, but its visibility is
                // GONE.
                when (settingItemType) {
                    "combo" -> {
                        // If no combo entry matches, the label stays visible with no text.
                        val selected = getSelectedComboItem()
                        if (selected != null) {
                            comboText.text = selected.name
                        }
                        comboText.visibility = View.VISIBLE
                    }
                    else -> {
                        comboText.visibility = View.GONE
                    }
                }

                addView(comboText, comboParam)
            }
        }

        val settingItemNameView = MyTextView(context)
        settingItemNameView.text = settingItem.name
        settingItemNameView.setTextColor(getColor(context, R.color.text_black_white))
        settingItemNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
        settingItemNameView.postTextAlignment(false)

        val nameLayoutParam = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)


        // The name sits between the leading icon (6401) and whichever view holds 6400: the switch
        // for check items, or the value label otherwise.
        nameLayoutParam.addRule(END_OF, 6401)
        nameLayoutParam.addRule(START_OF, 6400)
        nameLayoutParam.addRule(CENTER_VERTICAL)
        nameLayoutParam.marginEnd = dpToPx(topPadding)
        nameLayoutParam.marginStart = dpToPx(topPadding)


        val settingIcon = MyIconTextView(context)
        settingIcon.id = 6401
        // Falls back to the icon_setting glyph when the item's icon is null, empty or only
        // whitespace.
        settingIcon.text = if (settingItem.icon.isNullOrBlank()) getDynamicString(context, R.string.icon_setting) else settingItem.icon
        settingIcon.setTextColor(getColor(context, R.color.text_orange))
        settingIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f)
        val settingIconLayoutParam = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        settingIconLayoutParam.addRule(ALIGN_PARENT_START)
        settingIconLayoutParam.addRule(CENTER_VERTICAL)

        addView(settingItemNameView, nameLayoutParam)
        addView(settingIcon, settingIconLayoutParam)
    }

    /**
     * Returns the first entry in values whose id equals defaultValue. Returns null when values is
     * null, empty or has no match. For example, with ids 3, 5 and 7 and a defaultValue of 5, the
     * second entry is returned.
     */
    private fun getSelectedComboItem(): JSetting.ComboItem? {
        val values: List<JSetting.ComboItem> = this.settingItem.values ?: return null

        if (values.isEmpty()) {
            return null
        }

        for (item in values) {
            if (item.id == settingItem.defaultValue) {
                return item
            }
        }


        return null
    }


    /**
     * Each setup method first checks that the item's type string matches exactly. On a mismatch it
     * throws IllegalArgumentException before changing any state.
     */
    fun setupActiveSessions(settingItem: JSetting, onClickListener: OnClickListener) {
        if (settingItem.type != "activeSessions") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        setOnClickListener(onClickListener)
        renderItem(settingItem.type)
    }

    fun setupChangeLanguage(settingItem: JSetting, onClickListener: OnClickListener) {
        if (settingItem.type != "changeLanguage") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        setOnClickListener(onClickListener)
        renderItem(settingItem.type)
    }

    /**
     * Unlike the other setup methods, this one registers no click listener on the row. Interaction
     * goes through the switch's check listener instead.
     */
    fun setupCheck(settingItem: JSetting, onCheckChanged: CompoundButton.OnCheckedChangeListener) {
        if (settingItem.type != "check") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        this.checkChangeListener = onCheckChanged
        renderItem(settingItem.type)
    }

    fun setupCombo(settingItem: JSetting, onClickListener: OnClickListener) {
        if (settingItem.type != "combo") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        setOnClickListener(onClickListener)
        renderItem(settingItem.type)
    }

    /**
     * Passes withIcon = false, so the trailing arrow is made invisible for this type. setupLogout
     * does the same.
     */
    fun setupDisableBusiness(settingItem: JSetting, onClickListener: OnClickListener) {
        if (settingItem.type != "disableBusiness") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        setOnClickListener(onClickListener)
        renderItem(settingItem.type, false)
    }

    fun setupLogout(settingItem: JSetting, onClickListener: OnClickListener) {
        if (settingItem.type != "logout") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        setOnClickListener(onClickListener)
        renderItem(settingItem.type, false)
    }

    fun setupParent(settingItem: JSetting, onClickListener: OnClickListener) {
        if (settingItem.type != "parent") {
            throw IllegalArgumentException("Wrong setting type.")
        }

        this.settingItem = settingItem
        setOnClickListener(onClickListener)
        renderItem(settingItem.type)
    }
}
