/*
 * Holds the color resource ids a tag view uses for its selected and unselected states, and init
 * overwrites them in place from a preset DisplayType. The constructor defaults match the DEFAULT
 * preset for the six non-icon fields, while both icon colors start at R.color.text_white. Callers
 * build an instance, call init, and use the same instance it returns, as in
 * TagViewColorData().init(type).
 */
package ir.welveto.app.models

import ir.welveto.app.R

/**
 * Every field is an Android color resource id, not a color value, so it must be resolved through a
 * Context before drawing; fields are var so init can rewrite them.
 */
data class TagViewColorData(
        var backgroundSelected: Int = R.color.home_tag_view_background_selected_orange,
        var background: Int = R.color.home_tag_view_background_unselected,
        var borderSelected: Int = android.R.color.transparent,
        var border: Int = R.color.home_tag_view_text_unselected,
        var textSelected: Int = R.color.home_tag_view_text_selected_white,
        var text: Int = R.color.home_tag_view_text_unselected,
        var iconSelected: Int = R.color.text_white,
        var icon: Int = R.color.text_white
) {
    /**
     * Each constant picks one preset branch in init.
     */
    enum class DisplayType {
        DEFAULT, INVERSE, PRICE_OPTIONS, FILTER, CHAT_SUGGESTION
    }

    /**
     * Mutates this instance rather than copying it. Only FILTER sets iconSelected and icon, and
     * every other branch leaves them untouched, so init(FILTER) followed by init(DEFAULT) keeps
     * FILTER's gray icon colors instead of text_white.
     */
    fun init(displayType: DisplayType): TagViewColorData {
        when (displayType) {
            DisplayType.DEFAULT -> {
                backgroundSelected = R.color.home_tag_view_background_selected_orange
                background = R.color.home_tag_view_background_unselected
                borderSelected = android.R.color.transparent
                border = R.color.home_tag_view_text_unselected

                textSelected = R.color.home_tag_view_text_selected_white
                text = R.color.home_tag_view_text_unselected
            }
            DisplayType.INVERSE -> {
                backgroundSelected = R.color.home_tag_view_background_selected_inverse
                background = R.color.home_tag_view_background_unselected_inverse
                borderSelected = android.R.color.transparent
                border = R.color.border_white

                textSelected = R.color.home_tag_view_text_selected_inverse
                text = R.color.home_tag_view_text_unselected_inverse
            }
            DisplayType.PRICE_OPTIONS -> {
                backgroundSelected = R.color.home_tag_view_background_selected_inverse
                background = R.color.background_white_black
                borderSelected = android.R.color.transparent
                border = R.color.border_orange

                textSelected = R.color.home_tag_view_text_selected_inverse
                text = R.color.text_grayDark_grayLight
            }
            DisplayType.FILTER -> {
                backgroundSelected = R.color.background_white
                background = R.color.background_black
                borderSelected = android.R.color.transparent
                border = android.R.color.transparent

                textSelected = R.color.text_grayDark
                text = R.color.home_tag_view_text_unselected
                iconSelected = R.color.text_grayDark
                icon = R.color.home_tag_view_text_unselected
            }
            DisplayType.CHAT_SUGGESTION -> {
                backgroundSelected = R.color.home_tag_view_background_selected_inverse
                background = R.color.submit_comment_background
                borderSelected = android.R.color.transparent
                border = R.color.border_grayDark_grayLight

                textSelected = R.color.home_tag_view_text_selected_inverse
                text = R.color.text_grayDark_grayLight
            }
        }
        // Returning this lets init be chained onto the constructor call.
        return this
    }
}
