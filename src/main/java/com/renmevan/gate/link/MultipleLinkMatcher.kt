/*
 * Groups several matchers so that a URI matches when any one of them does, and parcels the whole
 * list with each member's concrete type.
 */
package com.renmevan.gate.link

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class MultipleLinkMatcher(private val matchers: List<LinkMatcher>) : LinkMatcher() {

    /**
     * Each element is rebuilt through its own class's CREATOR; a null array becomes an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelableArray(LinkMatcher::class.java.classLoader)?.map { it as LinkMatcher } ?: emptyList()
    )

    /**
     * Stops at the first member that matches; an empty list matches nothing.
     */
    override fun matches(uri: Uri): Boolean {
        return matchers.any { it.matches(uri) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelableArray(matchers.toTypedArray(), flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MultipleLinkMatcher> {
        override fun createFromParcel(parcel: Parcel) = MultipleLinkMatcher(parcel)
        override fun newArray(size: Int): Array<MultipleLinkMatcher?> = arrayOfNulls(size)
    }
}
