/*
 * Accepts a URI only when it parses as an exit link and, if a lot id was given, when that link's
 * lot equals it. The optional lot id survives a Parcel round trip through a flag byte followed by
 * the int.
 */
package com.renmevan.gate.link

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ExitLinkMatcher(private val lotId: Int? = null) : LinkMatcher() {

    constructor(parcel: Parcel) : this(
        if (parcel.readByte() == 1.toByte()) parcel.readInt() else null
    )

    override fun matches(uri: Uri): Boolean {
        val link = LinkParser.parseExitLink(uri) ?: return false
        lotId?.let {
            if (link.lotId != it) return false
        }
        return true
    }

    /**
     * A null lot id writes only the 0 byte and no int, so a null matcher accepts every exit link
     * after restoring.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (lotId != null) 1.toByte() else 0.toByte())
        lotId?.let { parcel.writeInt(it) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ExitLinkMatcher> {
        override fun createFromParcel(parcel: Parcel) = ExitLinkMatcher(parcel)
        override fun newArray(size: Int): Array<ExitLinkMatcher?> = arrayOfNulls(size)
    }
}
