package com.renmevan.gate.bluetooth

import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
 * Processes raw password into a byte array to be sent to the gate
 */
class GatePassword {
    companion object {

        /*
         * Parses the 32-bit password into a byte array, stripping the most significant byte
         */
        fun parse(password: Int) : ByteArray {
            // Checking endianness of the system, since java constants are big-endian
            val isBigEndian = ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN

            // Converting the int to bytes (big endian)
            val bytes = ByteBuffer.allocate(4).putInt(password).array()

            // The result is always three bytes, the length checkPasswordCorrect requires.
            return (if (isBigEndian) bytes.asList() else bytes.asList().reversed()).toByteArray().copyOfRange(0, 3)
        }
    }
}
