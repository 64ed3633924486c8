/*
 * Carries a single read-only url string with an empty default.
 */
package ir.welveto.app.models.response

data class JResSocialConnect(val url:String = ""){

}
