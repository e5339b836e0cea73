package com.renmevan.gate

/**
 * This error means that bluetooth is not supported by the phone
 */
class BluetoothUnavailableException : GateException("Bluetooth is unavailable")
