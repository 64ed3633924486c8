package ir.welveto.app.models.view

import android.text.format.DateFormat

import java.util.Date

data class MediaFile(
    var path: String? = null,
    var tag: String? = null,
    var hash: String? = null,
    var shouldBeDeleted: Boolean = false
) {
    fun populateTagWithTime() {
        // hh is a 12-hour clock with no AM/PM marker, so morning and evening tags can match.
        tag = DateFormat.format("MM-dd-yy_hh:mm:ss", Date().time).toString()
    }
}
