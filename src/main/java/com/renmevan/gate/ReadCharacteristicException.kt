/*
 * Exception with a fixed message for a characteristic read that failed.
 */
package com.renmevan.gate

class ReadCharacteristicException : GateGattException("Could not read characteristic")
