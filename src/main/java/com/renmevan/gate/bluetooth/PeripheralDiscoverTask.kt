/*
 * A cancelable task that yields a BluetoothDevice and carries a predicate that selects which scan
 * results are accepted.
 */
package com.renmevan.gate.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import com.renmevan.gate.CancelableTask

internal class PeripheralDiscoverTask(
    val matcher: (scanResult: ScanResult) -> Boolean,
    onCancel: () -> Unit
) : CancelableTask<BluetoothDevice>(onCancel)
