/*
 * Classifies and parses gate URIs. A URI counts as a gate link when its host is one of two fixed
 * hosts or its scheme is the app scheme. The path prefix then marks it as a setapi, entry or exit
 * link. Entry and exit parsing read the lot, gate and protocol numbers, then attach conversion
 * data chosen by the s query value.
 */
package com.renmevan.gate.link

import android.net.Uri

class LinkParser {
    companion object {

        fun isRenmevanMiniLink(uri: Uri): Boolean {
            return uri.host == "gate.parkingapp.example" || uri.host == "mini.parkingapp.example" || uri.scheme == "parkingappgate"
        }

        fun isSetApiLink(uri: Uri): Boolean {
            // This is a prefix test only, so /setapi followed by any further text also counts.
            return isRenmevanMiniLink(uri) && (uri.path?.startsWith("/setapi") ?: false)
        }

        fun isEntryLink(uri: Uri): Boolean {
            // The trailing slash in /i/ keeps paths such as /i or /info from counting as entry
            // links.
            return isRenmevanMiniLink(uri) && (uri.path?.startsWith("/i/") ?: false)
        }

        fun isExitLink(uri: Uri): Boolean {
            return isRenmevanMiniLink(uri) && (uri.path?.startsWith("/e/") ?: false)
        }

        fun getConversionData(uri: Uri): ConversionData? {
            if (!isRenmevanMiniLink(uri)) {
                return null
            }

            var convData: ConversionData? = null

            // Only s=nfc or s=qr_code produce data, both with channel signage and the full URI
            // string; a missing or other s value leaves the result null.
            when (uri.getQueryParameter("s")) {
                "nfc" -> convData = NfcConversionData(
                    nfcChannel = "signage",
                    nfcUrl = uri.toString(),
                )
                "qr_code" -> convData = QrCodeConversionData(
                    qrCodeChannel = "signage",
                    qrCodeUrl = uri.toString(),
                )
            }
            return convData
        }

        fun parseEntryLink(uri: Uri): EntryLink? {
            val g = uri.getQueryParameter("g")
            val p = uri.getQueryParameter("p")

            // The path needs a second segment for the lot id, and g and p must both be present;
            // for example, /i/42?g=3&p=1 gives the segments [i, 42].
            if (!isEntryLink(uri) || uri.pathSegments.size < 2 || g == null || p == null) {
                return null
            }

            // A value that is not numeric or does not fit in an Int returns null instead of
            // throwing; the example above yields EntryLink(42, 3, 1, null) when s is absent.
            val lotId = try {
                uri.pathSegments[1].toInt()
            } catch (e: NumberFormatException) {
                return null
            }

            val gateId = try {
                g.toInt()
            } catch (e: NumberFormatException) {
                return null
            }

            val protocolId = try {
                p.toInt()
            } catch (e: NumberFormatException) {
                return null
            }

            return EntryLink(lotId, gateId, protocolId, getConversionData(uri))

        }

        fun parseExitLink(uri: Uri): ExitLink? {
            val g = uri.getQueryParameter("g")
            val p = uri.getQueryParameter("p")

            // The checks match entry parsing but use the /e/ prefix, so no URI parses as both an
            // entry and an exit link.
            if (!isExitLink(uri) || uri.pathSegments.size < 2 || g == null || p == null) {
                return null
            }

            val lotId = try {
                uri.pathSegments[1].toInt()
            } catch (e: NumberFormatException) {
                return null
            }

            val gateId = try {
                g.toInt()
            } catch (e: NumberFormatException) {
                return null
            }

            val protocolId = try {
                p.toInt()
            } catch (e: NumberFormatException) {
                return null
            }

            return ExitLink(lotId, gateId, protocolId, getConversionData(uri))

        }
    }
}
