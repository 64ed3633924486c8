/*
 * Groups a user's transactions with service-type, paid-shop and date filter lists.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.payment.JWalletFilter
import ir.welveto.app.models.payment.JWalletShopFilter
import ir.welveto.app.models.user.JTransaction

/**
 * Every list defaults to a new empty ArrayList, so a no-argument instance has non-null, mutable
 * lists that are not shared.
 */
data class JResUserTransaction(
    var userTransactions: ArrayList<JTransaction> = arrayListOf(),
    var serviceTypes: ArrayList<JWalletFilter> = arrayListOf(),
    var paidShops: ArrayList<JWalletShopFilter> = arrayListOf(),
    var dateList: ArrayList<JWalletFilter> = arrayListOf(),
)
