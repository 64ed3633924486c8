/*
 * Declares a callback interface with one method that takes no arguments and returns nothing.
 */
package ir.welveto.app.util

interface Callback {

    fun run()
}
