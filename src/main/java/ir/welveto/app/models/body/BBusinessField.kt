/*
 * Wraps one _id string; BBusinessUserRegister keeps a list of these as sr.
 */
package ir.welveto.app.models.body

data class BBusinessField(
    var _id: String
)
