/*
 * Holds the shared GATT service, characteristic and descriptor UUIDs, each built by
 * ShortUUID.fromString from a short hex string, and the discover, connect, prepare and command
 * timeouts, all read through the companion object.
 */
package com.renmevan.gate

import java.util.UUID

class Constants {
  companion object {
    val GATT_SERVICE_UUID: UUID = ShortUUID.fromString("ffe0")
    val DEBUG_SERVICE_UUID: UUID = ShortUUID.fromString("cdff")
    val GATT_CHARACTERISTIC_UUID: UUID = ShortUUID.fromString("ffe1")
    val GATT_CCCD_UUID: UUID = ShortUUID.fromString("2902")

    val PERIPHERAL_DISCOVER_TIMEOUT = 5000L // in ms
    val PERIPHERAL_CONNECT_TIMEOUT = 5000L // in ms
    val PERIPHERAL_PREPARE_TIMEOUT = 5000L // in ms
    val PERIPHERAL_COMMAND_TIMEOUT = 2000L
  }
}
