/*
 * Parsed exit link: its lot, gate, protocol version and optional conversion source.
 */
package com.renmevan.gate.link

data class ExitLink (
    val lotId: Int,
    val gateId: Int,
    val protocolVersion: Int,
    val conversionData: ConversionData?
)
