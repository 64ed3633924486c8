/*
 * Pairs one JPost with its list of JPromotionType entries; both are required and read-only.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JPost
import ir.welveto.app.models.JPromotionType

data class JResPromotion (
        val post: JPost,
        val promoteTypes: List<JPromotionType>
)
