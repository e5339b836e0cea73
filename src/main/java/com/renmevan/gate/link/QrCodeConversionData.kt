/*
 * Conversion data for a link opened from a QR code; asMap returns source qr_code with the channel
 * and scanned URL.
 */
package com.renmevan.gate.link

data class QrCodeConversionData (
    val qrCodeChannel: String,
    val qrCodeUrl: String
): ConversionData {
    override val source: String = "qr_code"
    override val asMap: Map<String, Any>
        get() {
            return mapOf(
                Pair("source", source),
                Pair("qrCodeChannel", qrCodeChannel),
                Pair("qrCodeUrl", qrCodeUrl)
            )
        }
}
