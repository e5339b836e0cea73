/*
 * GateGattException with a fixed message for a characteristic write that failed.
 */
package com.renmevan.gate

class WriteCharacteristicException : GateGattException("Could not write characteristic")
