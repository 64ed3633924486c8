/*
 * Holds six text strings in two parallel sets of three, one prefixed business_ and the other
 * noBusiness_.
 */
package ir.welveto.app.models.response

data class JNewPostText(
    val business_actionCreateBusiness: String,
    val business_actionPoster: String,
    val business_description: String,
    val noBusiness_actionCreateBusiness: String,
    val noBusiness_actionPoster: String,
    val noBusiness_description: String
)
