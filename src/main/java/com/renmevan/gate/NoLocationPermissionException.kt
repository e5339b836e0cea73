package com.renmevan.gate

/**
 * This error is thrown when BLE is requested without the location permission
 */
class NoLocationPermissionException : GateException("Location permission has not been granted")
