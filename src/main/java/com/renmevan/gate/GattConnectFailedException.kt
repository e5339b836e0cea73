package com.renmevan.gate

/**
 * This error is thrown if the peripheral can't connect to the ble device
 */
class GattConnectFailedException : GateGattException("The GATT connection could not be established")
