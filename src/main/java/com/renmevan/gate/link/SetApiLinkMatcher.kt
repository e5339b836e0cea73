/*
 * Matches URIs accepted by LinkParser.isSetApiLink and is Parcelable with no state, so it passes
 * through a Parcel as an empty instance.
 */
package com.renmevan.gate.link

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class SetApiLinkMatcher(): LinkMatcher() {

    override fun matches(uri: Uri) = LinkParser.isSetApiLink(uri)

    /**
     * Reads nothing, in step with writeToParcel, which writes nothing.
     */
    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SetApiLinkMatcher> {
        override fun createFromParcel(parcel: Parcel): SetApiLinkMatcher {
            return SetApiLinkMatcher(parcel)
        }

        override fun newArray(size: Int): Array<SetApiLinkMatcher?> {
            return arrayOfNulls(size)
        }
    }
}
