package com.renmevan.gate

/**
 * This error is thrown when bluetooth is not enabled or if the manager can't
 * otherwise get access to bluetooth.
 */
class BluetoothOffException : GateException("Bluetooth is off")
