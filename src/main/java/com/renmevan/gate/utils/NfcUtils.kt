/*
 * Turns an NDEF record into a java.net.URL where its type frame allows it. Absolute-URI records
 * are read from their type field, and well-known URI records from their payload once the leading
 * prefix code is expanded. MIME and all other kinds give null, and any string that URL rejects
 * also gives null through parseUrl.
 */
package com.renmevan.gate.utils

import android.nfc.NdefRecord
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.Arrays

class NfcUtils {
    companion object {
        /**
         * Gives null instead of throwing when the string is malformed or has no known protocol.
         */
        private fun parseUrl(urlString: String): URL? {
            return try {
                URL(urlString)
            } catch (e: MalformedURLException) {
                null
            }
        }

        fun getNdefRecordUrl(record: NdefRecord): URL? {
            return when (record.tnf) {
                NdefRecord.TNF_ABSOLUTE_URI -> {
                    // An absolute-URI record holds the whole URI in its type field, with no prefix
                    // byte; its payload is other data.
                    val url = String(record.type, Charset.forName("UTF-8"))
                    parseUrl(url)
                }
                NdefRecord.TNF_WELL_KNOWN -> {
                    if (Arrays.equals(record.type, NdefRecord.RTD_URI)) {
                        val urlPrefix = getNdefUrlPrefix(record.payload[0])
                        val urlRemainder = record.payload.copyOfRange(1, record.payload.size)
                        parseUrl(
                            urlPrefix + String(
                                urlRemainder,
                                Charset.forName("UTF-8")
                            )
                        )
                    } else {
                        null
                    }
                }
                NdefRecord.TNF_MIME_MEDIA -> {
                    null
                }
                else -> {
                    null
                }
            }
        }

        // Maps the NDEF URI record identifier code to its URL prefix
        fun getNdefUrlPrefix(prefix: Byte) = when (prefix) {
            // Code 0x00 and any code above 0x04 both map to an empty prefix, so the remainder is
            // parsed as it is.
            0x00.toByte() -> ""
            0x01.toByte() -> "http://www."
            0x02.toByte() -> "https://www."
            0x03.toByte() -> "http://"
            0x04.toByte() -> "https://"
            else -> ""
        }
    }
}
