/*
 * Holds nine nullable fields and makes them Parcelable so instances can be passed between Android
 * components. Strings are written and read directly, while the two Booleans and the Int count each
 * carry a leading presence int. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, or every later field shifts.
 */
package ir.welveto.app.models

import android.os.Parcel
import android.os.Parcelable

data class ICommentHeader(var postId: String? = null,
                          var businessId: String? = null,
                          var businessIsProv: Boolean? = null,
                          var businessIsVerified: Boolean? = null,
                          var name: String? = null,
                          var avatarHash: String? = null,
                          var postTitle: String? = null,
                          var postDescription: String? = null,
                          var commentCount: Int? = null):Parcelable {
    // Nullable values are stored as a presence flag followed by the value
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null) {
    }



    /**
     * A null field writes only a 0 flag, so the reader skips the value read. For example, a null
     * businessIsProv is followed directly by businessIsVerified's flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(postId)
        parcel.writeString(businessId)
        if (businessIsProv == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // Booleans are encoded as 1 for true and 0 for false, and are restored by comparing
            // the read int with 0.
            parcel.writeInt(if (businessIsProv!!) 1 else 0)
        }
        if (businessIsVerified == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(if (businessIsVerified!!) 1 else 0)
        }
        parcel.writeString(name)
        parcel.writeString(avatarHash)
        parcel.writeString(postTitle)
        parcel.writeString(postDescription)
        if (commentCount == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(commentCount!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel; newArray returns an array
     * filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<ICommentHeader> {
        override fun createFromParcel(parcel: Parcel): ICommentHeader {
            return ICommentHeader(parcel)
        }

        override fun newArray(size: Int): Array<ICommentHeader?> {
            return arrayOfNulls(size)
        }
    }
}
