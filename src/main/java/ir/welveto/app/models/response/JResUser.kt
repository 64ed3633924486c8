/*
 * Bundles a user with an optional business, post info, top and bottom banners, and several
 * nullable string fields.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JBanner
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JUser
import ir.welveto.app.models.JUserPostInfo

/**
 * Only user must be passed when constructing, and only user can be reassigned later; every other
 * property defaults to null and is read-only.
 */
data class JResUser(
    var user: JUser,
    val business: JBusiness? = null,
    val requestAds: String? = null,
    val postsInfo: JUserPostInfo? = null,
    val bottomBanners: List<JBanner>? = null,
    val topBanners: List<JBanner>? = null,
    val importSocialPosts: String? = null,
    val paymentHistory: String? = null,
    val businessValidation: String? = null,
    val createBusiness: String? = null,
    val addressList: String? = null,
    val orderHistory: String? = null,
    val mySells: String? = null,
    val exportPost: String? = null,
    val mySellsBadge: String? = null,
)
