/*
 * A function object that answers true for every Int, used as a request's code mapper.
 */
package ir.welveto.app.request

object AlwaysTrue : (Int) -> Boolean {
    override fun invoke(p0: Int) = true
    val instance: AlwaysTrue get() = this
}
