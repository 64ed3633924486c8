/*
 * Models a service entry that Gson fills from JSON, with the "_id" and "cl" keys mapped to id and
 * color, and that Android passes between components as a Parcelable. writeToParcel and
 * createFromParcel must stay in lockstep: each field is written and read in the same order. Lists
 * go as a count followed by their items, and the nullable Booleans and parentsTree go as a 0/1
 * presence flag before any value. Filters are parceled through JFilter's own writer and CREATOR,
 * while parentsTree recurses into JService itself.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class JService(
        @SerializedName("_id") var id: String,
        @SerializedName("cl") var color: String,
        var description: String,
        var hasChild: Boolean,
        var ic: String,
        var name: String,
        var filters: ArrayList<JFilter> = ArrayList(),
        val parent: String? = null,
        var type: Int,
        var parentsTree: ArrayList<JService>? = null,
        var buy: Boolean? = null,

        var isSelected: Boolean,
        var c2c: Boolean? = null
) : Parcelable {
    /**
     * Empty instance with type TYPE_BUSINESS_FIELD, parent as an empty string rather than null,
     * and isSelected false; c2c keeps its null default.
     */
    constructor() : this("", "", "", false, "", "", ArrayList(), "", TYPE_BUSINESS_FIELD, null, null, false)
    constructor(id: String, name: String) : this() {
        this.id = id
        this.name = name
    }

    /**
     * Copies by serializing to JSON and parsing back, so filters and parentsTree come back as new
     * lists and objects rather than shared references.
     */
    fun deepCopy(): JService {
        val gson = Gson()
        return gson.fromJson(gson.toJson(this), JService::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int): Unit = parcel.run {
        writeString(id)
        writeString(color)
        writeString(description)
        writeInt(if (hasChild) 1 else 0)
        writeString(ic)
        writeString(name)
        // The count goes first so the reader knows how many JFilter records follow.
        writeInt(filters.size)
        for (i in 0 until filters.size) {
            filters[i].writeToParcel(parcel, 0)
        }
        writeString(parent)
        writeInt(type)

        // Writes flag 1, then the size, then each entry; a null tree writes only flag 0.
        if (parentsTree != null) {
            writeInt(1)
            writeInt(parentsTree!!.size)
            for (i in 0 until parentsTree!!.size)
                parentsTree!![i].writeToParcel(parcel, 0)
        } else writeInt(0)

        // buy=false writes 1 then 0, while buy=null writes only 0, so the reader can tell false
        // from null.
        if (buy != null) {
            writeInt(1)
            writeInt(if (buy!!) 1 else 0)
        } else writeInt(0)

        writeInt(if (isSelected) 1 else 0)

        if (c2c != null) {
            writeInt(1)
            writeInt(if (c2c!!) 1 else 0)
        } else writeInt(0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<JService> {
        const val TYPE_BUSINESS_FIELD = 0
        const val TYPE_BUSINESS_TYPE = 1
        const val TYPE_SITE = 3
        const val SERVICE_ID_LOCATION = "location"
        const val SERVICE_ID_ALL = "all"

        /**
         * Reads in exactly the order writeToParcel wrote, so adding or reordering a field means
         * changing both sides.
         */
        override fun createFromParcel(`in`: Parcel): JService = `in`.run {
            JService(
                    id = readString(),
                    color = readString(),
                    description = readString(),
                    hasChild = readInt() != 0,
                    ic = readString(),
                    name = readString(),
                    filters = ArrayList<JFilter>().also { filters ->
                        for (i in 0 until readInt()) {
                            filters.add(JFilter.CREATOR.createFromParcel(`in`))
                        }
                    },
                    parent = readString(),
                    type = readInt(),
                    parentsTree = if (readInt() != 0) ArrayList<JService>().also { it ->
                        for (i in 0 until readInt())
                            it.add(createFromParcel(`in`))
                    } else null,
                    buy = if (readInt() != 0) readInt() != 0 else null,
                    isSelected = readInt() != 0,
                    c2c = if (readInt() != 0) readInt() != 0 else null,
            )
        }

        override fun newArray(size: Int): Array<JService?> =
                arrayOfNulls(size)
    }


}
