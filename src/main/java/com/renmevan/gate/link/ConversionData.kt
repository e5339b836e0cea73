package com.renmevan.gate.link

/**
 * Hold the conversion data that describe how a user reach the app
 *
 */
interface ConversionData {

    /**
     * Equals the "s" query value that LinkParser maps to each implementation.
     */
    val source: String
    val asMap: Map<String, Any>

}
