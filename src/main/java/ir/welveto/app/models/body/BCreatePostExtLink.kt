/*
 * Post data whose media is a list of objects each wrapping one ul string.
 */
package ir.welveto.app.models.body

data class BCreatePostExtLink(
    var tx: String,
    var sc:String,
    var sp:String,
    var ma: ArrayList<MediaLink>,
    var tp: Int,
){
    data class MediaLink(
        var ul:String
    )
}
