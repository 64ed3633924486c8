/*
 * Holds the details of one business as read by Gson, where the JSON key "_id" fills id, and lets
 * the model travel between Android components as a Parcelable. writeToParcel writes the fields in
 * a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Each nullable object or value is written after a presence int (1 or 0), and each
 * collection is written after its size. bots, place and user are not part of this round trip.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JBusinessDetail(
    @SerializedName(value = "_id")
    val id: String,
    var avatar: JMedia?,
    val description: String? = null,
    val isProv: Boolean,
    val media: ArrayList<JMedia>? = null,
    val name: String,
    val point: List<Double>? = null,
    val region: JRegion? = null,
    val city: JRegion? = null,
    val address: String,
    var rate: Float? = null,
    var rvCount: Int,
    var rvInfo: HashMap<String, Int>? = null,
    val service: JService? = null,
    val services: ArrayList<JService> = ArrayList(),
    val status: Int,
    val icon: String?,
    val phoneNumber: String? = null,
    val hasNumber: Boolean? = null,
    val shareLink: String? = null,
    val mapLink: String? = null,
    val isVerified: Boolean? = null,
) : Parcelable {
    // Falls back to the first listed service when no single service is set
    val properService: JService?
        get() {
            // The labelled return leaves only the run block, not the getter, so null comes out
            // only when service is null and services is empty.
            return this.service ?: this.services.run {
                if (this.isNotEmpty()) return@run this[0]
                null
            }
        }

    /**
     * These sit outside the primary constructor, so the data class's equals, hashCode, copy and
     * toString ignore them, and writeToParcel never writes them, so an unparcelled copy has them
     * null.
     */
    var bots: List<Any>? = null
        private set

    var place: JPlace? = null
        private set

    var user: JUser? = null
        private set

    /**
     * Every read here must match writeToParcel step for step, because one extra or missing int
     * shifts all later fields. A null id, name, address or rvInfo key throws on !!.
     */
    protected constructor(par: Parcel) : this(
        id = par.readString()!!,
        avatar = if (par.readInt() != 0) JMedia.CREATOR.createFromParcel(par) else null,
        description = par.readString(),
        isProv = par.readInt() != 0,
        media = par.run {
            // A list of two items is read as 1, 2, item, item; a null list is read as a single 0.
            if (readInt() != 0) ArrayList<JMedia>().also { l ->
                repeat(readInt()) {
                    l.add(JMedia.CREATOR.createFromParcel(par))
                }
            } else null
        },
        name = par.readString()!!,
        point = par.run {
            if (readInt() != 0) ArrayList<Double>().also { l ->
                repeat(readInt()) {
                    l.add(readDouble())
                }
            } else null
        },
        region = if (par.readInt() != 0) JRegion.CREATOR.createFromParcel(par) else null,
        city = if (par.readInt() != 0) JRegion.CREATOR.createFromParcel(par) else null,
        address = par.readString()!!,
        rate = if (par.readInt() != 0) par.readFloat() else null,
        rvCount = par.readInt(),
        rvInfo = par.run {
            if (readInt() != 0) HashMap<String, Int>().also { h ->
                repeat(readInt()) {
                    h[readString()!!] = readInt()
                }
            } else null
        },
        service = if (par.readInt() != 0) JService.CREATOR.createFromParcel(par) else null,
        services = ArrayList<JService>().also { list ->
            repeat(par.readInt()) {
                list.add(JService.CREATOR.createFromParcel(par))
            }
        },
        status = par.readInt(),
        icon = par.readString(),
        phoneNumber = par.readString(),
        hasNumber = if (par.readInt() != 0) par.readInt() != 0 else null,
        shareLink = par.readString(),
        mapLink = par.readString(),
        isVerified = if (par.readInt() != 0) par.readInt() != 0 else null,
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        // The let block ends in a Unit call, which is non-null, so the elvis branch runs only when
        // avatar itself is null. The same pattern holds for every flagged field below.
        this.avatar?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(this.description)
        parcel.writeInt(if (this.isProv) 1 else 0)
        this.media?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { m -> m.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        parcel.writeString(this.name)
        this.point?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { d -> parcel.writeDouble(d) }
        } ?: parcel.writeInt(0)
        this.region?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        this.city?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(this.address)
        this.rate?.let {
            parcel.writeInt(1)
            parcel.writeFloat(it)
        } ?: parcel.writeInt(0)
        parcel.writeInt(this.rvCount)
        this.rvInfo?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // HashMap order is unspecified, but the reader rebuilds a HashMap, so the write order
            // does not change the result.
            it.entries.forEach { e ->
                parcel.writeString(e.key)
                parcel.writeInt(e.value)
            }
        } ?: parcel.writeInt(0)
        this.service?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeInt(this.services.size)
        this.services.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(this.status)
        parcel.writeString(this.icon)
        parcel.writeString(this.phoneNumber)
        this.hasNumber?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(this.shareLink)
        parcel.writeString(this.mapLink)
        this.isVerified?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    /**
     * Android finds the creator through the static field named CREATOR, which is why the companion
     * object carries that name.
     */
    companion object CREATOR : Parcelable.Creator<JBusinessDetail> {
        override fun createFromParcel(parcel: Parcel) = JBusinessDetail(parcel)

        override fun newArray(size: Int) = arrayOfNulls<JBusinessDetail>(size)
    }
}
