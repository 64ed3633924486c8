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
        // HH is a 24-hour clock, so morning and evening tags differ.
        tag = DateFormat.format("MM-dd-yy_HH:mm:ss", Date().time).toString()
    }
}
