/*
 * Login request body: cd is required, while bs and bn default to null.
 */
package ir.welveto.app.models.body

data class BLoginBody(
    var cd: String,
    var bs: BBusinessUserRegister? = null,
    var bn: String? = null
)
