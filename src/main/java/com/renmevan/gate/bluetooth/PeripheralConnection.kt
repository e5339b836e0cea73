/*
 * Wraps one Android GATT client for a single Bluetooth device and turns the callback-driven
 * BluetoothGattCallback API into jdeferred promises. Each request method starts a GATT operation
 * and stores a pending deferred in a field. The matching callback clears that field and then
 * settles the deferred, so each kind of operation can have only one request in flight, and a
 * second call is rejected with ParallelOperationNotSupportedException. Waits for notifications are
 * kept per characteristic UUID. A disconnect event rejects every pending operation except
 * disconnect, which it resolves. connect must be called first, because the other methods
 * dereference gatt with !!.
 */
package com.renmevan.gate.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.renmevan.gate.CancelableTask
import com.renmevan.gate.Constants
import com.renmevan.gate.DiscoverServicesException
import com.renmevan.gate.GattConnectFailedException
import com.renmevan.gate.GattDisconnectedException
import com.renmevan.gate.NoSuchGattDescriptorException
import com.renmevan.gate.ParallelOperationNotSupportedException
import com.renmevan.gate.ReadCharacteristicException
import com.renmevan.gate.WriteCharacteristicException
import com.renmevan.gate.WriteDescriptorException

import java.util.HashMap
import java.util.UUID

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class PeripheralConnection(private val device: BluetoothDevice): BluetoothGattCallback() {
    private var gatt: BluetoothGatt? = null

    /**
     * Set only from a connect call until the connected or disconnected callback arrives; its
     * cancel action disconnects and closes the client.
     */
    private var connectTask: CancelableTask<PeripheralConnection>? = null
    private var disconnectTask: DeferredObject<Void, Exception, Void>? = null
    private var discoverServicesTask: DeferredObject<Void, Exception, Void>? = null
    private var readCharacteristicTask: DeferredObject<ByteArray, Exception, Void>? = null
    private var writeDescriptorTask: DeferredObject<Void, Exception, Void>? = null

    /**
     * Keyed by characteristic UUID, so each characteristic can have one pending wait; an entry
     * leaves the map when a change arrives or the link drops.
     */
    private val waitForCharacteristicUpdateTasks = HashMap<UUID, DeferredObject<ByteArray, Exception, Void>>()

    /**
     * Cancelling the returned task disconnects and releases the GATT client. With autoConnect set
     * to true, the stack may keep retrying until the device is in range.
     */
    fun connect(context: Context): CancelableTask<PeripheralConnection> {
        if (connectTask != null) {
            return CancelableTask<PeripheralConnection>().apply {
                reject(ParallelOperationNotSupportedException("connect"))
            }
        }

        connectTask = CancelableTask {
            gatt?.disconnect()
            gatt?.close()
        }

        // A client left from an earlier connection is released before the new one takes its place.
        gatt?.close()
        // Passing this object as the callback routes every GATT event for the new client to the
        // overrides below.
        gatt = device.connectGatt(context, true, this)

        return connectTask!!
    }

    fun disconnect(): Promise<Void, Exception, Void> {
        if (disconnectTask != null) {
            return DeferredObject<Void, Exception, Void>().reject(
                ParallelOperationNotSupportedException("disconnect")
            )
        }

        disconnectTask = DeferredObject()

        // The promise is settled only when onConnectionStateChange reports STATE_DISCONNECTED and
        // onDisconnect resolves it; this line throws if connect was never called.
        gatt!!.disconnect()

        return disconnectTask!!
    }

    fun discoverServices(): Promise<Void, Exception, Void> {
        if (discoverServicesTask != null) {
            return DeferredObject<Void, Exception, Void>().reject(
                ParallelOperationNotSupportedException("discoverServices")
            )
        }

        // The deferred is stored only after the stack accepts the request, so a refused request
        // leaves the slot free for a retry.
        if (!gatt!!.discoverServices()) {
            return DeferredObject<Void, Exception, Void>().reject(DiscoverServicesException())
        }

        discoverServicesTask = DeferredObject()

        return discoverServicesTask!!
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Promise<ByteArray, Exception, Void> {
        if (readCharacteristicTask != null) {
            return DeferredObject<ByteArray, Exception, Void>().reject(
                ParallelOperationNotSupportedException("readCharacteristic")
            )
        }

        // Same accept-then-store order as discoverServices; the result bytes arrive later through
        // onCharacteristicRead.
        if (!gatt!!.readCharacteristic(characteristic)) {
            return DeferredObject<ByteArray, Exception, Void>().reject(ReadCharacteristicException())
        }

        readCharacteristicTask = DeferredObject()

        return readCharacteristicTask!!
    }

    fun writeDescriptor(descriptor: BluetoothGattDescriptor): Promise<Void, Exception, Void> {
        if (writeDescriptorTask != null) {
            return DeferredObject<Void, Exception, Void>().reject(
                ParallelOperationNotSupportedException("writeDescriptor")
            )
        }

        if (!gatt!!.writeDescriptor(descriptor)) {
            return DeferredObject<Void, Exception, Void>().reject(WriteDescriptorException())
        }

        writeDescriptorTask = DeferredObject()

        return writeDescriptorTask!!
    }

    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Promise<Void, Exception, Void> {
        // The peripheral only starts or stops sending notifications when the client characteristic
        // configuration descriptor is written; the setCharacteristicNotification call below only
        // affects local delivery.
        val descriptor = characteristic.getDescriptor(Constants.GATT_CCCD_UUID)
            ?: return DeferredObject<Void, Exception, Void>().reject(NoSuchGattDescriptorException())

        gatt!!.setCharacteristicNotification(characteristic, enabled)

        descriptor.value = if (enabled) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }

        // This shares the writeDescriptor slot, so it is rejected with
        // ParallelOperationNotSupportedException while another descriptor write is still pending.
        return writeDescriptor(descriptor)
    }

    /**
     * There is no promise here, because the result is only whether the stack accepted the write; a
     * refused write throws.
     */
    fun writeCharacteristicWithoutResponse(characteristic: BluetoothGattCharacteristic) {
        if (!gatt!!.writeCharacteristic(characteristic)) {
            throw WriteCharacteristicException()
        }
    }

    /**
     * Only a change that arrives after this call resolves the promise, because
     * onCharacteristicChanged drops changes that have no registered wait, so register before the
     * peripheral is expected to send.
     */
    fun waitForCharacteristicUpdate(characteristic: BluetoothGattCharacteristic): Promise<ByteArray, Exception, Void> {
        if (waitForCharacteristicUpdateTasks[characteristic.uuid] != null) {
            return DeferredObject<ByteArray, Exception, Void>().reject(
                ParallelOperationNotSupportedException("waitForCharacteristicUpdate")
            )
        }

        waitForCharacteristicUpdateTasks[characteristic.uuid] = DeferredObject()

        return waitForCharacteristicUpdateTasks[characteristic.uuid]!!
    }

    fun getService(uuid: UUID): BluetoothGattService? {
        return gatt?.getService(uuid)
    }

    /**
     * The field is cleared before resolving, so a handler run by resolve can call connect again
     * without being rejected.
     */
    private fun onConnect() {
        val connectTask = connectTask
        this.connectTask = null
        connectTask?.resolve(this)
    }

    /**
     * Every pending slot is copied and cleared before any of them is settled, so handlers that
     * start new operations find empty slots. The map values are copied to a list because the map
     * is cleared before the loop runs. A pending connect is rejected here, which is how a failed
     * connection attempt is reported.
     */
    private fun onDisconnect() {
        val connectTask = connectTask
        val disconnectTask = disconnectTask
        val discoverServicesTask = discoverServicesTask
        val readCharacteristicTask = readCharacteristicTask
        val waitForCharacteristicUpdateTasks = waitForCharacteristicUpdateTasks.values.toList()
        val writeDescriptorTask = writeDescriptorTask

        this.connectTask = null
        this.disconnectTask = null
        this.discoverServicesTask = null
        this.readCharacteristicTask = null
        this.waitForCharacteristicUpdateTasks.clear()
        this.writeDescriptorTask = null

        connectTask?.reject(GattConnectFailedException())
        disconnectTask?.resolve(null)
        discoverServicesTask?.reject(GattDisconnectedException())
        readCharacteristicTask?.reject(GattDisconnectedException())
        waitForCharacteristicUpdateTasks.forEach { it.reject(GattDisconnectedException()) }
        writeDescriptorTask?.reject(GattDisconnectedException())
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)

        // Other states, such as connecting, are ignored, and status is never checked, so any
        // STATE_CONNECTED event counts as success.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                onConnect()
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // The client of a dropped connection is released; a new connect makes a new one.
                gatt?.close()
                onDisconnect()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)

        // The slot is cleared before settling, the same order as in onConnect, so a handler may
        // start another discovery.
        val discoverServicesTask = discoverServicesTask
        this.discoverServicesTask = null

        if (status != BluetoothGatt.GATT_SUCCESS) {
            discoverServicesTask?.reject(DiscoverServicesException())
        } else {
            discoverServicesTask?.resolve(null)
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        super.onCharacteristicRead(gatt, characteristic, status)

        val readCharacteristicTask = readCharacteristicTask
        this.readCharacteristicTask = null

        if (status != BluetoothGatt.GATT_SUCCESS) {
            readCharacteristicTask?.reject(ReadCharacteristicException())
        } else {
            // The characteristic's value at callback time holds the bytes that were read.
            readCharacteristicTask?.resolve(characteristic!!.value)
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)

        // Cleared before settling, so a chained setCharacteristicNotification or writeDescriptor
        // call made from a handler is accepted.
        val writeDescriptorTask = writeDescriptorTask
        this.writeDescriptorTask = null

        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeDescriptorTask?.reject(WriteDescriptorException())
        } else {
            writeDescriptorTask?.resolve(null)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        super.onCharacteristicChanged(gatt, characteristic)

        // The entry is removed before resolving, so a handler can register a new wait for the same
        // UUID straight away.
        val task = waitForCharacteristicUpdateTasks[characteristic!!.uuid]
        waitForCharacteristicUpdateTasks.remove(characteristic.uuid)
        task?.resolve(characteristic.value)
    }
}
