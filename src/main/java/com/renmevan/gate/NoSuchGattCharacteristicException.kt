/*
 * Exception with a fixed message for a GATT characteristic that could not be found.
 */
package com.renmevan.gate

class NoSuchGattCharacteristicException : GateGattException("The GATT Characteristic could not be found")
