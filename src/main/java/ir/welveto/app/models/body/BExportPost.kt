/*
 * Wraps a post's id, title, text and Long price with a service string and optional filters.
 */
package ir.welveto.app.models.body

data class BExportPost(
  var post: Post,
  var service: String,
  var filters: List<BFilter>? =null
) {
  data class Post(
    var id:String,
    var title:String,
    var text:String,
    var price:Long
  )
}
