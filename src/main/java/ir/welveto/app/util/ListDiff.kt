/*
 * Compares this list with a new one and passes the shared, added and removed elements to a
 * callback.
 */
package ir.welveto.app.util

fun<T> List<T>.diffLists(new: List<T>, result: (common:List<T>, diffNew: List<T>, diffOld:List<T>)  -> Unit) {
    val old = this
    val common = old.intersect(new).toList()
    val diffAffected = new - old
    val diffOut = old - new
    result(common,diffAffected,diffOut)
}
