/*
 * Shows the choices of one setting as a list, marks the one whose id equals the setting's default
 * value with a filled radio icon, and closes itself once a choice is made. The setting arrives as
 * a parcelable argument stored by newInstance; initViews loads it, sets the titles and inflates
 * one row per value. A missing setting or an empty value list closes the screen at once. Tapping a
 * row posts the pair of the setting key and the chosen item id on the event bus, then pops the
 * fragment.
 */
package ir.welveto.app.app.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.JSetting

class SettingSelectionFragment : BaseFragment() {
    /**
     * Assigned only when the argument is present and has values, and rows with click listeners
     * exist only after that assignment.
     */
    private lateinit var setting: JSetting

    override fun getLayoutId() = R.layout.fragment_p_item_selection

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        loadSetting()
    }

    private fun populateItems() {

        // Clears old rows first so a repeated call does not duplicate items.
        requireView().findViewById<LinearLayout>(R.id.item_container).removeAllViews()
        setting.values!!.forEach { item ->
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.item_selection, requireView().findViewById(R.id.item_container), false).apply {
                findViewById<MyLightTextView>(R.id.tv_item_title).apply {
                    text = item.name
                }
                val id = setting.defaultValue
                val value = item.id
                // A null default value leaves every row unmarked.
                if(id != null && id == value){
                    findViewById<MyIconTextView>(R.id.tv_item_icon).apply {
                        text = getLocalizedString(R.string.icon_radio_button_full)
                    }
                }
                findViewById<LinearLayout>(R.id.cvg_item).setOnClickListener(ComboItemClickListener(item, this@SettingSelectionFragment))
            }.let { requireView().findViewById<LinearLayout>(R.id.item_container).addView(it) }
        }
    }

    private fun getSettingArgument(): JSetting? {
        return arguments?.getParcelable("bundle_key_setting")
    }

    private fun loadSetting() {
        getSettingArgument().let {
            // A missing argument, null values or an empty list all close the screen without
            // building any rows.
            if (it == null || it.values == null || it.values!!.isEmpty()) {
                pop()
            }
            else {
                setting = it
                setTitles(it.name, it.description ?: "")
                populateItems()
            }
        }
    }

    companion object {
        fun newInstance(setting: JSetting): SettingSelectionFragment {
            return SettingSelectionFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable("bundle_key_setting", setting)
                arguments = bundle
            }
        }
    }

    private class ComboItemClickListener(val item: JSetting.ComboItem, val fragment: SettingSelectionFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The pair carries the setting's key and the chosen item's id, read from the
            // fragment's loaded setting.
            EventBusPoster.settingComboItemSelected(item = Pair(fragment.setting.key, item.id))
            fragment.pop()
        }
    }

}
