package com.renmevan.gate

/**
 * This error is thrown when the ble scanner returns an error.
 */
class DiscoveryException : GateGattException("The scan failed")
