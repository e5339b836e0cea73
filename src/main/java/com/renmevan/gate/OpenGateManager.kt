/*
 * Opens a gate over Bluetooth LE as one chained promise. It checks Bluetooth, location permission
 * and location services, then scans for the matching peripheral and connects. It prepares the
 * link, authenticates only if the gate reports a password enabled, sends the open command, pauses,
 * then disconnects. Most peripheral steps are wrapped in ScheduleManager timeouts. The
 * GateConnection built after connecting lives in a field that the later steps and the fail handler
 * share.
 */
package com.renmevan.gate

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.renmevan.gate.bluetooth.DebugGatePeripheralInformation
import com.renmevan.gate.bluetooth.GateConnection
import com.renmevan.gate.bluetooth.GatePassword
import com.renmevan.gate.bluetooth.GatePeripheralInformation
import com.renmevan.gate.bluetooth.PeripheralConnection
import com.renmevan.gate.bluetooth.PeripheralManager
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class OpenGateManager(val peripheralManager: PeripheralManager) {
  private val TAG = "OpenGateManager"
  /**
   * Stays null until a connection exists, so the fail handler disconnects only when connecting
   * succeeded.
   */
  private var gateConnection: GateConnection? = null

  fun openGate(
    context: Context,
    scheduleManager: ScheduleManager,
    id: Int,
    password: Int
  ) : Promise<Void, Exception, Void> {
    // Steps run strictly in order, and any rejection skips the rest. The fail handler logs and
    // disconnects a connection that this call made; the returned promise still rejects.
    gateConnection = null
    return firstly { peripheralManager.ensureBluetoothOn() }
      .pipe { peripheralManager.ensureLocationPermission() }
      .pipe { peripheralManager.ensureLocationEnabled() }
      .pipe { scheduleManager.timeout<BluetoothDevice>(Constants.PERIPHERAL_DISCOVER_TIMEOUT) {
        // The filter accepts any advert whose scan record parses as debug gate information,
        // whatever the id. Otherwise the device name must parse as gate information whose uid
        // equals id. A device with neither is rejected.
        peripheralManager.discoverPeripheral(Constants.GATT_SERVICE_UUID) { scanResult ->
          scanResult.scanRecord?.let { scanRecord ->
            DebugGatePeripheralInformation.parse(scanRecord)?.let {
              return@discoverPeripheral true
            }
          }

          val gateInformation = scanResult.device.name?.let { deviceName ->
            GatePeripheralInformation.parse(deviceName)
          }

          gateInformation?.let { info ->
            return@discoverPeripheral info.uid == id
          }

          return@discoverPeripheral false
        }
      } }
      .pipe { bluetoothDevice ->
        Log.i(TAG, "Gate peripheral found: $bluetoothDevice")
        scheduleManager.timeout<PeripheralConnection>(Constants.PERIPHERAL_CONNECT_TIMEOUT) {
          peripheralManager.connectPeripheral(context, bluetoothDevice)
        }
      }
      .pipe { peripheralConnection ->
        Log.i(TAG, "Connected to gate peripheral")
        gateConnection = GateConnection(peripheralConnection)
        // Kept in the field so later steps and the fail handler reach this connection. The !!
        // holds because the field was just assigned.
        scheduleManager.timeoutPromise(Constants.PERIPHERAL_PREPARE_TIMEOUT) { gateConnection!!.prepareConnection() }
      }
      .pipe {
        Log.i(TAG, "Gate connection ready")
        scheduleManager.timeoutPromise(Constants.PERIPHERAL_COMMAND_TIMEOUT) { gateConnection!!.checkPasswordEnabled() } }
      .pipe {
        Log.i(TAG, "Gate password enabled: $it")
        if (it) {
          scheduleManager.timeoutPromise(
            Constants.PERIPHERAL_COMMAND_TIMEOUT
          ) { gateConnection!!.authenticate(GatePassword.parse(password)) }
        } else {
          // With the password off, an already resolved promise moves the chain on to opening the
          // gate. The following "Authenticated" log prints in either case.
          DeferredObject<Void, Exception, Void>().resolve(null)
        }
      }
      .pipe {
        Log.i(TAG, "Authenticated")
        scheduleManager.timeoutPromise(Constants.PERIPHERAL_COMMAND_TIMEOUT) { gateConnection!!.openGate() }
      }
      .pipe {
        // Pauses with a 1000 delay after the open command, before disconnecting.
        DelayPromise.delay(1000)
      }
      .pipe {
        gateConnection!!.peripheralConnection.disconnect()
      }
      .then { Log.i(TAG, "DONE and disconnected!") }
      .fail { e ->
        Log.e(TAG, "error", e)
        gateConnection?.peripheralConnection?.disconnect()
      }
  }
}
