/*
 * Groups a service with its parent and children; every part may be null.
 */
package ir.welveto.app.models

data class ServiceGroup(
    val service: JService? = null,
    val parent: JService? = null,
    val children:ArrayList<JService?>? = null)
