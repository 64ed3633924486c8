/*
 * Models a post that Gson parses and that is passed between Android components as a Parcelable,
 * along with extension functions that work out purchase and pricing state from it. Only the
 * constructor properties are written to and read from a Parcel, in one fixed order shared by
 * writeToParcel and CREATOR. Body properties such as processedText, shortText, processedMedia and
 * filters hold view-side state that is set after parsing. The discount function picks among the
 * post's off entries using the caller's selected inventory filters and a base amount the caller
 * supplies.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableString
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.mySlider.SliderItem
import ir.welveto.app.models.body.BOff
import ir.welveto.app.models.view.ProcessedFilter
import java.util.Date
import kotlin.math.absoluteValue

data class JPost(
    @SerializedName("_id") val id: String? = null,
    var title: String? = null,
    var text: String? = null,
    val media: ArrayList<JMedia>? = null,
    val point: ArrayList<Double>? = null,
    val postAt: Date? = null,
    var lkCount: Int = 0,
    var cmCount: Int = 0,
    var type: Int? = null,
    var isLiked: Boolean = false,
    var isBooked: Boolean = false,
    var promoteAvailable: Boolean = false,
    var shareLink: String? = null,
    var reviewDescription: String? = null,
    var status: Int? = null,

    var price: Long? = null,
    var regionName: String? = null,
    var tags: ArrayList<JInfoTag>? = null,
    var inventory: Int? = null,
    var inventoryFilters: ArrayList<JInventoryFilter>? = null,

    var unit: String? = null,

    var mediaSliderIndex: Int = 0,

    val off: List<BOff>? = null,
    val offPrice: Long? = null
) : Parcelable {
    /**
     * Pairs a numeric status code with the string and color resource ids used to show posts in
     * that status, including the empty-list message and its action.
     */
    data class Status(
        var id: Int,
        var title: Int,
        var color: Int,
        var emptyViewMessage: Int,
        var emptyViewAction: Int
    )

    companion object {
        const val POST_TYPE_C2C = 0
        const val POST_TYPE_B2C = 1

        val STATUS_PUBLISHED = Status(
            1,
            R.string.my_posts_msg_accepted,
            R.color.background_green,
            R.string.my_posts_msg_accepted_empty_message,
            R.string.all_publish_post
        )

        val STATUS_PENDING = Status(
            0,
            R.string.my_posts_msg_pending,
            R.color.c_gray,
            R.string.my_posts_msg_pending_empty_message,
            R.string.all_publish_post
        )

        val STATUS_REJECTED = Status(
            4,
            R.string.my_posts_msg_rejected,
            R.color.background_orange,
            R.string.my_posts_msg_rejected_empty_message,
            R.string.all_publish_post
        )

        /**
         * STATUS_ALL_ID is a key of statusMap that maps to null, so "no status filter" is looked
         * up the same way as the real statuses. STATUS_EXPORT_POST is not a key there, so looking
         * it up also yields null.
         */
        const val STATUS_ALL_ID = "-1"
        const val STATUS_EXPORT_POST = "-2"

        /**
         * This gets its own JVM name because the property's default getter, getStatusMap, would
         * clash with the function below. Each read builds a fresh map, so changes made to the
         * returned map are not kept.
         */
        @get:JvmName("statusMapValue")
        val statusMap get() = getStatusMap()

        /**
         * Keys are the status ids as strings, for example "1" for STATUS_PUBLISHED and "4" for
         * STATUS_REJECTED.
         */
        fun getStatusMap(): HashMap<String, Status?> {
            return hashMapOf(
                Pair(STATUS_ALL_ID, null),
                Pair(STATUS_PUBLISHED.id.toString(), STATUS_PUBLISHED),
                Pair(STATUS_PENDING.id.toString(), STATUS_PENDING),
                Pair(STATUS_REJECTED.id.toString(), STATUS_REJECTED)
            )
        }

        const val SHOW_MORE_LINE_LIMIT: Int = 2

        /**
         * Reads fields in exactly the order writeToParcel writes them. Each nullable scalar or
         * list is preceded by an int flag, where 0 means null, and each list is also preceded by
         * its size. Adding a constructor property means changing both sides in step, or every
         * later read shifts.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<JPost> =
            object : Parcelable.Creator<JPost> {
                override fun createFromParcel(parcel: Parcel): JPost {
                    return JPost(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() != 0) {
                            val size = parcel.readInt()
                            ArrayList<JMedia>(size).apply {
                                for (i in 0 until size) add(JMedia.CREATOR.createFromParcel(parcel))
                            }
                        } else null,
                        if (parcel.readInt() != 0) {
                            val size = parcel.readInt()
                            ArrayList<Double>(size).apply {
                                for (i in 0 until size) add(parcel.readDouble())
                            }
                        } else null,
                        parcel.readSerializable() as Date?,
                        parcel.readInt(),
                        parcel.readInt(),
                        if (parcel.readInt() != 0) parcel.readInt() else null,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() != 0) parcel.readInt() else null,
                        if (parcel.readInt() != 0) parcel.readLong() else null,
                        parcel.readString(),
                        if (parcel.readInt() != 0) {
                            val size = parcel.readInt()
                            ArrayList<JInfoTag>(size).apply {
                                for (i in 0 until size) add(JInfoTag.CREATOR.createFromParcel(parcel))
                            }
                        } else null,
                        if (parcel.readInt() != 0) parcel.readInt() else null,
                        if (parcel.readInt() != 0) {
                            val size = parcel.readInt()
                            ArrayList<JInventoryFilter>(size).apply {
                                for (i in 0 until size) add(JInventoryFilter.CREATOR.createFromParcel(parcel))
                            }
                        } else null,
                        parcel.readString(),
                        parcel.readInt(),
                        if (parcel.readInt() != 0) {
                            val size = parcel.readInt()
                            ArrayList<BOff>(size).apply {
                                for (i in 0 until size) add(BOff.CREATOR.createFromParcel(parcel))
                            }
                        } else null,
                        if (parcel.readInt() != 0) parcel.readLong() else null
                    )
                }

                override fun newArray(size: Int): Array<JPost?> = arrayOfNulls(size)
            }
    }

    /**
     * Gson fills this field through the named adapter factory. The private setter leaves it
     * settable only from inside the class or by Gson's reflective field access.
     */
    @JsonAdapter(BusinessAdapterFactory::class)
    var business: JBusiness? = null
        private set

    var processedFilter: ProcessedFilter? = null

    @Transient
    var processedText: CharSequence? = null

    @JsonAdapter(ServiceAdapterFactory::class)
    var service: JService? = null
        private set

    var checkLongText: Boolean = true

    var isShowMoreExpanded: Boolean = true

    var shortText: SpannableString = SpannableString("")

    var processedMedia: List<SliderItem> = listOf()

    var filters = ArrayList<JPostFilter>()

    fun getProcessedTextOrText(): CharSequence? {
        // Falls back to the raw text when processedText is null, empty or only whitespace.
        return if (processedText.isNullOrBlank()) text else processedText
    }

    fun isPriceId(): Boolean {
        // A null price counts as 1 and so is not an id. Zero or negative prices such as -1 or -2
        // are treated as ids, which priceOptionTitle looks up as option keys.
        return (price ?: 1L) < 1L
    }

    fun processedTextChar(charSequence: CharSequence) {
        this.processedText = charSequence
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Properties declared in the class body, such as business, service and filters, are not
     * written. A post rebuilt from a Parcel therefore has them at their defaults.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(title)
            writeString(text)
            media?.let {
                writeInt(1)
                writeInt(it.size)
                for (item in it) item.writeToParcel(parcel, 0)
            } ?: writeInt(0)

            point?.let {
                writeInt(1)
                writeInt(it.size)
                for (item in it) writeDouble(item)
            } ?: writeInt(0)

            // writeSerializable accepts null and readSerializable returns it, so postAt needs no
            // flag int.
            writeSerializable(postAt)
            writeInt(lkCount)
            writeInt(cmCount)
            type?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            writeInt(if (isLiked) 1 else 0)

            writeInt(if (isBooked) 1 else 0)

            writeInt(if (promoteAvailable) 1 else 0)
            writeString(shareLink)
            writeString(reviewDescription)
            status?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)

            price?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
            writeString(regionName)
            tags?.let {
                writeInt(1)
                writeInt(it.size)
                for (t in it) t.writeToParcel(parcel, 0)
            } ?: writeInt(0)

            inventory?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            inventoryFilters?.let {
                writeInt(1)
                writeInt(it.size)
                for (t in it) t.writeToParcel(parcel, 0)
            } ?: writeInt(0)
            writeString(unit)
            // Parceled like the other constructor fields, so the media slider position comes back
            // with the post.
            writeInt(mediaSliderIndex)

            off?.let {
                writeInt(1)
                writeInt(it.size)
                for (i in it) i.writeToParcel(this, 0)
            } ?: writeInt(0)
            offPrice?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
        }
    }
}

/**
 * Returns the chosen off id (empty when there is none), then a triple: whether a discount applies,
 * its percent, and the resulting amount computed from marketingType, the base amount the caller
 * supplies. A null marketingType gives an amount of 0.
 */
fun JPost.discount(marketingType: Long?, filter: ArrayList<JInventoryFilter.Filter>? = null): Pair<String, Triple<Boolean, Int, Long>> {
    // Out of stock means no discount, whatever the off entries say. A null inventory does not stop
    // here.
    if (inventory == 0) {
        return Pair("", Triple(false, 0, marketingType ?: 0L))
    }
    if (off.isNullOrEmpty()) {
        if (offPrice != null) {
            // offPrice is taken relative to price, and the discount percent is what remains. For
            // example, price 200000 with offPrice 150000 gives offerPercent 75 and a returned
            // percent of 25. With marketingType 200000, the amount is 200000 - 50000 = 150000.
            val offerPercent = (offPrice!! / price!!.toDouble() * 100).absoluteValue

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
        // A single inactive entry, meaning active is set to anything but 1, cancels the discount
        // for the whole post, even if other entries are active. A null active counts as active.
        if (it.active ?: 1 != 1) {
            return Pair("", Triple(false, 0, marketingType ?: 0L))
        }
        var commonFilter = 0
        // Counts how many of the entry's filters are matched by a selected filter with the same id
        // and value. The selected value is truncated to Int before the comparison.
        it.filters?.forEach { offFilter ->
            filter?.forEach { selected ->
                if (selected.value.toInt() == offFilter.value && selected.id == offFilter.id) {
                    commonFilter++
                }
            }
        }
        var price = 0L
        var percent: Double = 0.0
        // An amount gives price = marketingType - amount, with the percent being the amount's
        // share. For example, 5000 off 100000 is 5 percent and leaves 95000.
        if (it.amount != null) {
            percent = marketingType?.let { m -> ((it.amount!!.toDouble() / m) * 100).absoluteValue } ?: 0.0
            price = marketingType?.minus(it.amount!!) ?: 0L
        }
        // When percent is also set, it overrides the amount result. For example, 20 percent of
        // 100000 leaves 80000.
        if (it.percent != null) {
            percent = it.percent!!.toDouble()
            price = marketingType?.minus(
                    (marketingType.toDouble() * percent / 100)
                            .toLong()
            ) ?: 0L
        }
        // Entries whose filters were all matched by the selection go into the preferred group. An
        // entry with an empty filter list matches trivially, while one with null filters never
        // does, because the count is compared with null.
        if (commonFilter == it.filters?.size) {
            commonFilters.add(Triple(price, percent.toInt(), it.id ?: ""))
        } else {
            allFilters.add(Triple(price, percent.toInt(), it.id ?: ""))
        }
    }
    // Within each group the lowest resulting amount wins, so 80000 beats 95000. The fully matched
    // group is checked before the rest.
    commonFilters.minByOrNull { it.first }?.apply {
        return Pair(third, Triple(true, second, first))
    }
    allFilters.minByOrNull { it.first }?.apply {
        return Pair(third, Triple(true, second, first))
    }

    if (offPrice != null) {
        val offerPercent = (offPrice!! / price!!.toDouble() * 100).absoluteValue
        val finalPrice =
                marketingType?.minus((marketingType * (100 - offerPercent) / 100).toLong())
                        ?: 0L
        return Pair("", Triple(true, (100 - offerPercent).toInt(), finalPrice))
    }
    return Pair("", Triple(false, 0, marketingType ?: 0L))
}

/**
 * Buying needs stock (a null inventory counts as none), a business with ipgAvailable true, and a
 * positive price. Id-style prices of zero or below disable it.
 */
fun JPost.isBuyEnabled(): Boolean =
        (inventory ?: 0) != 0 && business?.ipgAvailable == true && (price ?: 0L) > 0

/**
 * The separate JVM name avoids a clash with the extension above, which also compiles to a static
 * method taking a JPost.
 */
@JvmName("isBuyEnabledOf")
fun isBuyEnabled(post: JPost) = post.isBuyEnabled()

/**
 * Only id-style prices are looked up, by their decimal string, so price -1 matches key "-1". Other
 * prices, or a missing key, give an empty string.
 */
fun JPost.priceOptionTitle(priceOptions: HashMap<String, String>): String {
    if (isPriceId()) priceOptions.forEach {
        if (it.key == price.toString()) return it.value
    }
    return ""
}

// a price of -2 is only kept when the business has a number, otherwise it becomes -1
fun JPost.checkPriceValidity() {
    // A null business counts as having no number, so -2 becomes -1 in that case too.
    if (price == -2L && business?.hasNumber != true)
        price = -1
}

/**
 * Renamed for the same JVM signature clash as isBuyEnabledOf.
 */
@JvmName("checkPriceValidityOf")
fun checkPriceValidity(post: JPost) = post.checkPriceValidity()
