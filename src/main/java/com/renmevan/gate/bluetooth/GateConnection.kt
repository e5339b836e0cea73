/*
 * Drives a GATT session with the gate peripheral as a chain of promises. prepareConnection
 * discovers services, caches the gate service and characteristic in shared fields, reads the
 * characteristic and enables notifications on it. Each command then writes a one-byte opcode plus
 * payload to that same characteristic and, by default, takes the result of
 * waitForCharacteristicUpdate as the reply. prepareConnection must resolve before any command is
 * sent, because sendCommand force-unwraps the cached characteristic.
 */
package com.renmevan.gate.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import com.renmevan.gate.Constants
import com.renmevan.gate.IncorrectGatePasswordException
import com.renmevan.gate.InvalidGatePasswordFormatException
import com.renmevan.gate.NoSuchGattCharacteristicException
import com.renmevan.gate.NoSuchGattServiceException

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class GateConnection(val peripheralConnection: PeripheralConnection) {

    /**
     * Set only by discoverService, and stays null until discovery has run or when the peripheral
     * lacks the service.
     */
    var gattService: BluetoothGattService? = null

    var gattCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * The service is checked first, so a missing service rejects with NoSuchGattServiceException
     * even though the characteristic is then null too.
     */
    private fun discoverService(): Promise<Void?, Exception, Void> {
        return peripheralConnection.discoverServices().pipe {
            gattService = peripheralConnection.getService(Constants.GATT_SERVICE_UUID)
            gattCharacteristic = gattService?.getCharacteristic(Constants.GATT_CHARACTERISTIC_UUID)

            if (gattService == null)
                return@pipe DeferredObject<Void?, Exception, Void?>().reject(NoSuchGattServiceException())
            if (gattCharacteristic == null)
                return@pipe DeferredObject<Void?, Exception, Void?>().reject(NoSuchGattCharacteristicException())

            DeferredObject<Void?, Exception, Void?>().resolve(null)
        }
    }

    /**
     * The force unwraps are safe to reach only because discoverService resolves just after both
     * fields are non-null, and each later step starts only once the previous promise resolves.
     */
    fun prepareConnection() : Promise<Void?, Exception, Void> {
        return discoverService().pipe {
            peripheralConnection.readCharacteristic(gattCharacteristic!!)
        }.pipe {
            peripheralConnection.setCharacteristicNotification(gattCharacteristic!!, true)
        }
    }

    /**
     * Writes the byte command and returns the service's response
     */
    private fun sendCommand(command: Byte,
                            data: ByteArray = byteArrayOf(),
                            readResponse: Boolean = true): Promise<ByteArray, Exception, Void> {

        // Trying to send command without setting discovering GATT service and characteristic?
        // Something really wrong here.
        gattCharacteristic!!.value = byteArrayOf(command) + data

        // A synchronous throw from the write becomes a rejected promise, so callers see every
        // failure through the returned promise.
        try {
            peripheralConnection.writeCharacteristicWithoutResponse(gattCharacteristic!!)
        } catch (e: Exception) {
            return DeferredObject<ByteArray, Exception, Void>().reject(e)
        }

        // Reading a response right away, or just returning the current value of the gattCharacteristic
        return if (readResponse) {
            peripheralConnection.waitForCharacteristicUpdate(gattCharacteristic!!)
        } else {
            // Without a read this resolves with the characteristic's current value rather than a
            // fresh reply from the gate.
            DeferredObject<ByteArray, Exception, Void>().resolve(gattCharacteristic!!.value)
        }
    }


    fun checkPasswordEnabled(): Promise<Boolean, Exception, Void> {
        // Only the first reply byte decides the result; any value other than 0x11 maps to false.
        return sendCommand(GateCommand.CHECK_PASSWORD_STATUS).filter {
            it[0] == 0x11.toByte() // responseCode == 0x11 means password enabled
        }
    }

    fun checkPasswordCorrect(password: ByteArray): Promise<Boolean, Exception, Void> {
        // Exactly three bytes are accepted, the size GatePassword.parse returns; any other size is
        // rejected before anything is written.
        if (password.size != 3) {
            return DeferredObject<Boolean, Exception, Void>().reject(InvalidGatePasswordFormatException())
        }

        return sendCommand(GateCommand.VERIFY_PASSWORD, password).filter {
            it[0] == 0x01.toByte() // responseCode == 0x01 means correct password
        }
    }

    fun authenticate(password: ByteArray): Promise<Void?, Exception, Void> {
        // A false check becomes an IncorrectGatePasswordException rejection, so callers only need
        // to handle the failure path.
        return checkPasswordCorrect(password).pipe {
           if (it)
               DeferredObject<Void?, Exception, Void?>().resolve(null)
           else DeferredObject<Void?, Exception, Void?>().reject(IncorrectGatePasswordException())
        }

    }

    fun openGate(): Promise<Void?, Exception, Void> {
        // No reply is read, and the filter discards the resolved bytes so the promise resolves
        // with null.
        return sendCommand(GateCommand.MOMENTARY_OUTPUT, byteArrayOf(0x01), readResponse = false).filter {
            null
        }
    }
}

/**
 * Opcodes that sendCommand writes as the first byte of each command.
 */
private class GateCommand {
    companion object {
        const val VERIFY_PASSWORD: Byte = 0x3f
        const val CHECK_PASSWORD_STATUS: Byte = 0x3c
        const val MOMENTARY_OUTPUT: Byte = 0x63
    }
}
