/*
 * GateGattException with a fixed message for a descriptor write that failed.
 */
package com.renmevan.gate

class WriteDescriptorException : GateGattException("Could not write descriptor")
