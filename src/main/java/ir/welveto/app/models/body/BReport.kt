/*
 * Holds ft, fi and a nested Item of _id and text, alongside Int constants named for report kinds.
 */
package ir.welveto.app.models.body

class BReport(var ft: Int, var fi: String, var item: Item) {

    data class Item(var _id: String, var text: String)

    /**
     * The values run from 0 to 7, skipping 3.
     */
    companion object {
        const val REPORT_CHAT_BUSINESS: Int = 0
        const val REPORT_BUSINESS: Int = 1
        const val REPORT_POST: Int = 2
        const val REPORT_BOT: Int = 4
        const val REPORT_CHAT_USER: Int = 5
        const val REPORT_POST_C2C: Int = 6
        const val REPORT_ORDER: Int = 7
    }
}
