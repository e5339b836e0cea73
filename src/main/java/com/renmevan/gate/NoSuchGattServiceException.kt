/*
 * Exception with a fixed message for a GATT service that could not be found.
 */
package com.renmevan.gate

class NoSuchGattServiceException : GateGattException("The GATT Service could not be found")
