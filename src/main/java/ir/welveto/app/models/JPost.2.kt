package ir.welveto.app.models

import kotlin.math.absoluteValue

/**
 * Returns off id and (has discount, percent, final price); with no discount the price is
 * marketingType, or 0 when null.
 */
fun JPost.discount(marketingType: Long?, filter: ArrayList<JInventoryFilter.Filter>? = null): Pair<String, Triple<Boolean, Int, Long>> {
    // Only zero stops here; a null inventory goes on to the discount checks.
    if (inventory == 0) {
        return Pair("", Triple(false, 0, marketingType ?: 0L))
    }
    if (off.isNullOrEmpty()) {
        if (offPrice != null) {
            // With offPrice 80 and price 100 this is 80, so 20 percent off and 1000 becomes 800.
            val offerPercent = (offPrice!!.toLong() / price!!.toDouble() * 100).absoluteValue

            val finalPrice =
                    marketingType?.minus((marketingType * (100 - offerPercent) / 100).toLong())
                            ?: 0L
            return Pair("", Triple(true, (100 - offerPercent).toInt(), finalPrice))
        } else {
            return Pair("", Triple(false, 0, marketingType ?: 0L))
        }
    }
    val commonFilters = ArrayList<Triple<Long, Int, String>>()
    val allFilters = ArrayList<Triple<Long, Int, String>>()
    off?.forEach {
        // One inactive off cancels every discount; a null active counts as active.
        if (it.active ?: 1 != 1) {
            return Pair("", Triple(false, 0, marketingType ?: 0L))
        }
        var commonFilter = 0
        it.filters?.forEach { offFilter ->
            filter?.forEach { selected ->
                if (selected.value.toInt() == offFilter.value && selected.id == offFilter.id) {
                    commonFilter++
                }
            }
        }
        var price = 0L
        var percent: Double = 0.0
        if (it.amount != null) {
            percent = ((it.amount!!.toLong().toDouble() / marketingType!!) * 100).absoluteValue
            price = marketingType - it.amount!!.toLong()
        }
        // When both amount and percent are set, percent wins.
        if (it.percent != null) {
            percent = it.percent!!.toInt().toDouble()
            price = marketingType?.minus(
                    (marketingType.toDouble() * percent / 100)
                            .toLong()
            ) ?: 0L
        }
        // Offs with every filter selected go first; an empty filter list always matches, a null
        // one never.
        if (commonFilter == it.filters?.size) {
            commonFilters.add(Triple(price, percent.toInt(), it.id ?: ""))
        } else {
            allFilters.add(Triple(price, percent.toInt(), it.id ?: ""))
        }
    }
    // The lowest final price wins; ties keep the earlier off.
    commonFilters.minByOrNull { it.first }?.apply {
        return Pair(third, Triple(true, second, first))
    }
    allFilters.minByOrNull { it.first }?.apply {
        return Pair(third, Triple(true, second, first))
    }

    if (offPrice != null) {
        val offerPercent = (offPrice!!.toLong() / price!!.toDouble() * 100).absoluteValue
        val finalPrice =
                marketingType?.minus((marketingType * (100 - offerPercent) / 100).toLong())
                        ?: 0L
        return Pair("", Triple(true, (100 - offerPercent).toInt(), finalPrice))
    }
    return Pair("", Triple(false, 0, marketingType ?: 0L))
}

fun JPost.isBuyEnabled(): Boolean =
        (inventory ?: 0) != 0 && business?.ipgAvailable == true && (price ?: 0L) > 0

fun JPost.priceOptionTitle(priceOptions: HashMap<String, String>): String {
    if (isPriceId) priceOptions.forEach {
        if (it.key == price.toString()) return it.value
    }
    return ""
}

// a price of -2 is only kept when the business has a number, otherwise it becomes -1
fun JPost.checkPriceValidity() {
    if (price == -2L && business?.hasNumber != true)
        price = -1
}
