package com.renmevan.gate

/**
 * This error is thrown when there is a disconnection event from the BLE stack.
 */
class GattDisconnectedException : GateGattException("The GATT connection was terminated")
