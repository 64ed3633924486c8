/*
 * Pairs an event name with a mutable map of string info values.
 */
package ir.welveto.app.models.body

data class BSendEvent(var name: String, var info: HashMap<String, String>)
