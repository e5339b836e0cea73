/*
 * Conversion data for a link opened by NFC; asMap returns source nfc with the channel and tag URL.
 */
package com.renmevan.gate.link

data class NfcConversionData (
    val nfcChannel: String,
    val nfcUrl: String
): ConversionData {
    override val source: String = "nfc"
    override val asMap: Map<String, Any>
        get() {
            return mapOf(
                Pair("source", source),
                Pair("nfcChannel", nfcChannel),
                Pair("nfcUrl", nfcUrl)
            )
        }
}
