/*
 * Holds one place record: name, address, region, status, a map point and zoom, plus its
 * businesses, service names and media, with isComplex as a flag.
 */
package ir.welveto.app.models

data class JPlace(
        val _id: String,
        val address: String,

        val businessServices: List<String>,
        val businesses: List<JBusiness>,
        val cl: String,
        val description: String,
        val ic: String,
        val isComplex: Boolean,
        val media: List<JMedia>,
        val name: String,
        val point: List<Double>,
        val region: String,
        val status: Int,
        val zoom: Int
)
