/*
 * Models one chat message that Gson fills from JSON and that crosses Android component boundaries
 * as a Parcelable. Messages arriving from JSON come in through the primary constructor. The
 * secondary constructors build messages locally and leave id empty. writeToParcel and
 * Creator.createFromParcel must read and write the same fields in the same order, and every
 * nullable value is framed by a presence flag. The helpers derive how the UI should treat the
 * message from type, text, id and hasFailedSending.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only the primary-constructor parameters take part in the generated equals, hashCode, copy and
 * component functions. The properties declared in the body are ignored by them.
 */
data class JMessage(
        @SerializedName("_id") val id: String? = null,
        val isRequest: Boolean? = null,
        val media: List<JMedia>? = null,
        var text: String? = null,
        var type: Int? = null,
        var theme: Int? = null,
        var createdAt: Date? = null,
        var point: List<Double>? = null,
        var replyTo: JMessage? = null,
        @JsonAdapter(PostAdapterFactory::class) var post: JPost? = null,
        var thumbnailLink: String? = null,
        val actions: ArrayList<JAction>? = null,
        var localMediaPath: String? = null,
        var localMediaInfo: JMediaInfo? = null,
        var broadcastId: String? = null,
        var localLocationData: LocationData? = null,
        var sentAt: Date? = null
) : Parcelable {
    /**
     * bot and files have private setters, so outside this class only Gson's reflective field
     * writes fill them. Nothing in this class sets them.
     */
    @JsonAdapter(BotAdapterFactory::class)
    var bot: JBot? = null
        private set
    @JsonAdapter(FromAdapterFactory::class)
    var from: JFrom? = null
    /**
     * business, from, bot, files and hasFailedSending are not written by writeToParcel. A message
     * rebuilt by Creator therefore has these as null or false.
     */
    var business: JBusiness? = null
    var files: List<Any>? = null
        private set
    /**
     * This flag is set by callers. Together with a blank id it separates a failed send from one
     * still in progress.
     */
    var hasFailedSending: Boolean = false

    /**
     * Builds a message that is only text or broadcast, with no id and no sender.
     */
    constructor(type: Int?, text: String?, createdAt: Date?, broadcastId: String? = null, business: JBusiness? = null) : this() {
        this.type = type
        this.text = text
        this.createdAt = createdAt
        this.broadcastId = broadcastId
        this.business = business
    }

    /**
     * Builds an outgoing media message from a local file path. Because id is left null,
     * isSendingInProgress is true until an id is assigned or hasFailedSending is set.
     */
    constructor(type: Int? = null, from: JFrom?, localMediaPath: String? = null, localMediaInfo: JMediaInfo?, replyTo: JMessage? = null, sentAt: Date?) : this() {
        this.type = type
        this.from = from
        this.localMediaPath = localMediaPath
        this.localMediaInfo = localMediaInfo
        this.replyTo = replyTo
        this.sentAt = sentAt
    }

    /**
     * Builds an outgoing text, post or location message, also with no id yet.
     */
    constructor(type: Int? = null,
                text: String?,
                sentAt: Date?,
                from: JFrom?,
                replyTo: JMessage? = null,
                post: JPost?,
                localLocationData: LocationData? = null
    ) : this() {
        this.type = type
        this.text = text
        this.sentAt = sentAt
        this.from = from
        this.replyTo = replyTo
        this.post = post
        localLocationData?.let {
            this.localLocationData = localLocationData
        }
    }

    /**
     * This is true only for image or location messages whose text has a non-whitespace character.
     * For example, an image with text "  " gives false, and a text-type message with "hi" gives
     * false.
     */
    fun displayCaption(): Boolean {
        if (isCaptionSupported()) {
            val caption = text
            if (caption != null && !caption.isBlank()) {
                return true
            }
        }
        return false
    }

    /**
     * The list check tolerates a null type and simply returns false.
     */
    fun isCaptionSupported() = listOf(TYPE_IMAGE, TYPE_LOCATION).contains(type)
    fun isImage() = type == TYPE_IMAGE
    fun isLocation() = type == TYPE_LOCATION
    fun isMedia() = listOf(TYPE_FILE, TYPE_IMAGE, TYPE_VOICE).contains(type)
    /**
     * Once id is non-blank, both this and isSendingInProgress return false, whatever
     * hasFailedSending holds.
     */
    fun isSendingFailed() = id.isNullOrBlank() && hasFailedSending
    fun isSendingInProgress() = (id.isNullOrBlank() && !hasFailedSending)
    /**
     * TYPE_FILE counts as media in isMedia but is not in this list.
     */
    fun isSupported() = listOf(TYPE_TEXT, TYPE_IMAGE, TYPE_VOICE, TYPE_LOCATION, TYPE_POST).contains(type)
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each nullable non-string value is written as a 1 followed by its data, or a lone 0 when it
     * is null. Lists also write their size before the elements. Changing the order here without
     * changing createFromParcel in the same way corrupts every field read after the change.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // A null isRequest writes only 0. A value writes 1 and then 1 or 0, so reading takes one
        // or two ints.
        isRequest?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        }?: run {
            parcel.writeInt(0)
        }
        media?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach {
                it.writeToParcel(parcel, 0)
            }
        }?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(text)
        type?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: run {
            parcel.writeInt(0)
        }
        theme?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: run {
            parcel.writeInt(0)
        }
        // Dates go through Java serialization, so a null date is handled without a flag.
        parcel.writeSerializable(createdAt)
        point?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach {
                parcel.writeDouble(it)
            }
        }?: run {
            parcel.writeInt(0)
        }
        // replyTo is written recursively with this same layout, so a chain of replies is nested
        // inside the parent's parcel.
        replyTo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        }?: run {
            parcel.writeInt(0)
        }
        post?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        }?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(thumbnailLink)
        actions?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach {
                it.writeToParcel(parcel, 0)
            }
        }?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(localMediaPath)

        localMediaInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        }?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(broadcastId)
        localLocationData?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        }?: run {
            parcel.writeInt(0)
        }
        parcel.writeSerializable(sentAt)
    }

    class Creator : Parcelable.Creator<JMessage> {
        /**
         * The reads mirror writeToParcel step for step, and each presence flag decides whether the
         * following value is consumed at all.
         */
        override fun createFromParcel(parcel: Parcel): JMessage {
            val id = parcel.readString()
            // The first readInt is the presence flag and the second is the boolean as 0 or 1.
            val isRequest = if (parcel.readInt()!=0) { parcel.readInt()!=0 } else null
            val media = if (parcel.readInt()!=0) {
                val size = parcel.readInt()
                val v = ArrayList<JMedia>(size)
                repeat(size) {
                    v.add(JMedia.CREATOR.createFromParcel(parcel))
                }
                v
            } else null
            val text = parcel.readString()
            val type = if (parcel.readInt()!=0) parcel.readInt() else null
            val theme = if (parcel.readInt()!=0) parcel.readInt() else null
            // The cast accepts null because writeSerializable(null) is read back as null.
            val createdAt = parcel.readSerializable() as Date?
            val point = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val v = ArrayList<Double>(size)
                repeat(size) {
                    v.add(parcel.readDouble())
                }
                v
            } else {
                null
            }
            // This recursive call consumes a nested reply that was written by
            // replyTo.writeToParcel.
            val replyTo = if (parcel.readInt()!=0) { createFromParcel(parcel) } else null
            val post = if (parcel.readInt()!=0) { JPost.CREATOR.createFromParcel(parcel) } else  null
            val thumbnailLink = parcel.readString()
            val actions = if (parcel.readInt()!=0) {
                val size = parcel.readInt()
                val v = ArrayList<JAction>(size)
                repeat(size) {
                    v.add(JAction.CREATOR.createFromParcel(parcel))
                }
                v
            } else {
                null
            }
            val localMediaPath = parcel.readString()
            val localMediaInfo = if (parcel.readInt() != 0) {
                JMediaInfo.CREATOR.createFromParcel(parcel)
            } else {
                null
            }
            val broadcastId = parcel.readString()
            val localLocationData: LocationData? = if (parcel.readInt() !=0) {
                 LocationData.CREATOR.createFromParcel(parcel)
            } else {
                null
            }
            val sentAt = parcel.readSerializable() as Date?
            return JMessage(id,
                    isRequest,
                    media,
                    text,
                    type,
                    theme,
                    createdAt,
                    point,
                    replyTo,
                    post,
                    thumbnailLink,
                    actions,
                    localMediaPath,
                    localMediaInfo,
                    broadcastId,
                    localLocationData,
                    sentAt
            )
        }

        /**
         * Returns an array of nulls, as the Parcelable.Creator contract expects.
         */
        override fun newArray(size: Int): Array<JMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JMessage> = Creator()

        /**
         * Only voice and image have a MIME type here. Every other code, including TYPE_FILE,
         * yields an empty string.
         */
        fun getMimeType(type: Int): String {
            return when (type) {
                TYPE_VOICE -> "audio/m4a"
                TYPE_IMAGE -> "image/jpeg"
                else -> ""
            }
        }

        /**
         * These are the codes stored in type. The helper predicates compare against them.
         */
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_FILE = 2
        const val TYPE_VOICE = 3
        const val TYPE_LOCATION = 4
        const val TYPE_POST = 5

        /**
         * These are codes intended for the theme property.
         */
        const val THEME_HINT_MESSAGE = 1
        const val THEME_FULL_SCREEN_MESSAGE = 2
    }
}
