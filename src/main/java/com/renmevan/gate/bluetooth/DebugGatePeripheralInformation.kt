/*
 * Recognises a debug peripheral when the scan record advertises Constants.DEBUG_SERVICE_UUID among
 * its service UUIDs; otherwise parse returns null and nothing is built.
 */
package com.renmevan.gate.bluetooth

import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid

import com.renmevan.gate.Constants

class DebugGatePeripheralInformation {
    companion object {
        fun parse(record: ScanRecord) : DebugGatePeripheralInformation? {
            return if (record.serviceUuids.contains(ParcelUuid(Constants.DEBUG_SERVICE_UUID))) {
                DebugGatePeripheralInformation()
            } else { null }
        }
    }
}
