/*
 * Holds an icon string, a title and their colors; titleColor defaults to iconColor when omitted.
 */
package ir.welveto.app.app.components

data class ListItem(
    val icon: String,
    val title: String,
    val iconColor: Int,
    val titleColor: Int = iconColor
)
