/*
 * Describes one feed row whose type code picks which nullable payload applies. The action, title
 * and posts properties are declared in the body, so equals, hashCode, copy and toString ignore
 * them.
 */
package ir.welveto.app.models

data class JFeedItem(
    var type: Int,
    var slider: JSlider? = null,
    var button: JButton? = null,
    var sort: JSort? = null,
    var banner: JBanner? = null,
    var viewOptions: String? = null,
    var post: JPost? = null,
    var noItem: JFeedNoItem? = null
    ) {

    var action: JAction? = null
    var title: String? = null
    var posts = ArrayList<JPost>()

    companion object {
        const val TYPE_POST = 0
        const val TYPE_SLIDER = 1
        const val TYPE_POST_SLIDER = 3
        const val TYPE_BUTTON = 5
        const val TYPE_SORT = 6
        const val TYPE_BANNER = 7
        const val TYPE_NO_ITEM = 8

        // Origin markers kept as strings, not ints.
        const val CALLED_FROM_DISPLAY_ALL = "1"
        const val CALLED_FROM_BANNER = "0"
    }
}
