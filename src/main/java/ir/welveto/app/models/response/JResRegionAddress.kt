/*
 * Plain class with a nullable address; with no data modifier, equality is by reference.
 */
package ir.welveto.app.models.response

class JResRegionAddress(
        val address: String?
)
