package app.showcase.model

import android.view.View

/**
 * @param view view to be showcased
 * @param text text to be displayed next to cutout
 * @param cutoutCornerRadiusDP radius of cutout in dp
 * @param cutoutPadding optional padding for cutout
 * @param gravity optional placement hint of the caller for the text panel
 * @param action optional callback that is invoked, before showcase is built
 */
data class ShowcaseItemData(
    val view: View,
    val text: String,
    val cutoutCornerRadiusDP: Int = 10,
    val cutoutPadding: Int? = null,
    val gravity: Int? = null,
    val action: (() -> Unit)? = null
)
