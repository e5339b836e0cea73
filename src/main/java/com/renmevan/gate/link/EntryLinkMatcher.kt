/*
 * Accepts a URI only when it parses as an entry link and, if a lot id was given, when that link's
 * lot equals it. The optional lot id is written to and read back from a Parcel so the matcher can
 * be passed between components.
 */
package com.renmevan.gate.link

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class EntryLinkMatcher(private val lotId: Int? = null) : LinkMatcher() {

    /**
     * The Parcel holds one flag byte, 1 when a lot id follows and 0 when not, then the int only if
     * present; this constructor must read in the same order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readByte() == 1.toByte()) parcel.readInt() else null
    )

    override fun matches(uri: Uri): Boolean {
        val link = LinkParser.parseEntryLink(uri) ?: return false
        lotId?.let {
            if (link.lotId != it) return false
        }
        return true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (lotId != null) 1.toByte() else 0.toByte())
        lotId?.let { parcel.writeInt(it) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<EntryLinkMatcher> {
        override fun createFromParcel(parcel: Parcel) = EntryLinkMatcher(parcel)
        override fun newArray(size: Int): Array<EntryLinkMatcher?> = arrayOfNulls(size)
    }
}
