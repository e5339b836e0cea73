package com.renmevan.gate

/**
 * Used for GATT-related errors that are not responses from the peripheral -- things like
 * timeouts, bluetooth not being enabled, or the BLE stack blowing up.
 */
open class GateGattException(message: String) : GateException(message)
