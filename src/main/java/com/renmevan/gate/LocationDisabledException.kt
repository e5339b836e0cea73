package com.renmevan.gate

/**
 * This error is thrown when the locations services are disabled, which means that BLE won't work
 */
class LocationDisabledException : GateException("Location services are disabled")
