/*
 * Exception with a fixed message for a GATT descriptor that could not be found.
 */
package com.renmevan.gate

class NoSuchGattDescriptorException : GateGattException("The GATT Descriptor could not be found")
