/*
 * Builds a full UUID by placing a four-character short form into a fixed base template.
 */
package com.renmevan.gate

import java.util.UUID

class ShortUUID {

    companion object {

        fun fromString(string: String): UUID {
            // Only length is checked; non-hex characters are rejected by UUID.fromString.
            if(string.length != 4) { throw IllegalStateException("Invalid short UUID") }
            return UUID.fromString("0000${string}-0000-1000-8000-00805f9b34fb")
        }
    }
}
