/*
 * Pairs a required mb string with an optional, null-by-default BBusinessUserRegister.
 */
package ir.welveto.app.models.body

data class BAuthKnock(
    var mb: String,
    var inquiryBeforeKnock: BBusinessUserRegister? = null
)
