/*
 * Base for parcelable URI tests that report whether a link matches.
 */
package com.renmevan.gate.link

import android.net.Uri
import android.os.Parcelable

abstract class LinkMatcher : Parcelable {

    abstract fun matches(uri: Uri): Boolean

}
