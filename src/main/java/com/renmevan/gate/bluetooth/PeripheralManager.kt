/*
 * Wraps an optional Bluetooth adapter for BLE work: it checks preconditions (location permission,
 * location enabled, Bluetooth on), scans for one peripheral and opens connections. The manager is
 * its own ScanCallback, so scan results and failures arrive in onScanResult and onScanFailed,
 * which settle the single pending discovery task. A broadcast receiver registered at construction
 * forwards adapter state changes to onBluetoothStateChanged. That method settles the shared waiter
 * promise that ensureBluetoothOn uses while the adapter is turning on. destroy must be called to
 * unregister that receiver.
 */
package com.renmevan.gate.bluetooth

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.ParcelUuid
import android.util.Log

import androidx.core.location.LocationManagerCompat

import com.renmevan.gate.BluetoothOffException
import com.renmevan.gate.BluetoothUnavailableException
import com.renmevan.gate.CancelableTask
import com.renmevan.gate.DiscoveryException
import com.renmevan.gate.LocationDisabledException
import com.renmevan.gate.NoLocationPermissionException

import java.util.UUID

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

/**
 * A null adapter means no Bluetooth hardware: isAvailable is false, and discovery, connection and
 * ensureBluetoothOn reject with BluetoothUnavailableException.
 */
@SuppressLint("MissingPermission")
class PeripheralManager(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter?
) : ScanCallback() {

    private val bluetoothStateChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without the state extra yields BluetoothAdapter.ERROR, which still
            // settles any waiter.
            val newState = intent!!.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR
            )

            onBluetoothStateChanged(newState)
        }
    }


    /**
     * At most one discovery runs at a time; this is non-null from discoverPeripheral until a
     * match, a scan failure or the lambda handed to PeripheralDiscoverTask clears it.
     */
    private var discoverPeripheralTask: PeripheralDiscoverTask? = null
    /**
     * One deferred is shared by every caller waiting for the next adapter state; it is settled
     * once and then dropped, so a later wait gets a fresh one.
     */
    private var waitForBluetoothStateTask: DeferredObject<Int, Exception, Void>? = null
    // Read at each use: the adapter has no scanner while Bluetooth is off, and one once it is on.
    private val leScanner get() = bluetoothAdapter?.bluetoothLeScanner
    /**
     * Each connection created by connectPeripheral is kept here.
     */
    private val activeConnections = ArrayList<PeripheralConnection>()

    init {
        context.registerReceiver(
            bluetoothStateChangedReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    fun isAvailable(): Boolean = bluetoothAdapter != null

    /** Unregisters the state receiver; the manager is not used after this. */
    fun destroy() {
        context.unregisterReceiver(bluetoothStateChangedReceiver)
    }

    /**
     * An existing pending deferred is returned rather than replaced, so concurrent callers all
     * receive the same next state value.
     */
    fun waitForBluetoothStateChange(): Promise<Int, Exception, Void> =
        waitForBluetoothStateTask ?: let {
            val deferred = DeferredObject<Int, Exception, Void>()
            waitForBluetoothStateTask = deferred
            deferred
        }

    fun ensureLocationPermission(): Promise<Void, Exception, Void> {
        val hasPermission = context.checkSelfPermission(ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        return if (hasPermission) {
            // Both checks return an already-settled promise so they can be chained with
            // ensureBluetoothOn in one pipeline.
            DeferredObject<Void, Exception, Void>().resolve(null)
        } else {
            DeferredObject<Void, Exception, Void>().reject(NoLocationPermissionException())
        }
    }

    fun ensureLocationEnabled(): Promise<Void, Exception, Void> {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isEnabled = LocationManagerCompat.isLocationEnabled(locationManager)

        return if (isEnabled) {
            DeferredObject<Void, Exception, Void>().resolve(null)
        } else {
            DeferredObject<Void, Exception, Void>().reject(LocationDisabledException())
        }
    }

    /**
     * For example, STATE_TURNING_ON waits for the next broadcast: STATE_ON resolves, while
     * STATE_OFF rejects with BluetoothOffException; STATE_OFF or STATE_TURNING_OFF seen directly
     * rejects at once.
     */
    fun ensureBluetoothOn(): Promise<Void, Exception, Void> =
        when (bluetoothAdapter?.state) {
            null -> DeferredObject<Void, Exception, Void>()
                .reject(BluetoothUnavailableException())
            BluetoothAdapter.STATE_ON -> DeferredObject<Void, Exception, Void>()
                .resolve(null)
            BluetoothAdapter.STATE_TURNING_ON -> waitForBluetoothStateChange()
                .pipe { stateChange ->
                    if (stateChange == BluetoothAdapter.STATE_ON) {
                        DeferredObject<Void, Exception, Void>().resolve(null)
                    } else {
                        DeferredObject<Void, Exception, Void>().reject(BluetoothOffException())
                    }
                }
            else -> DeferredObject<Void, Exception, Void>().reject(BluetoothOffException())
        }

    fun discoverPeripheral(
        serviceUUID: UUID,
        matcher: (ScanResult) -> Boolean
    ): CancelableTask<BluetoothDevice> {
        // A second call while one discovery is pending throws instead of returning a rejected
        // task.
        if (discoverPeripheralTask != null) {
            throw IllegalStateException("Only one discover task can run at once")
        }

        if (!isAvailable()) {
            return CancelableTask<BluetoothDevice>().apply {
                reject(BluetoothUnavailableException())
            }
        }

        // Inside this lambda "this" is the manager, the same ScanCallback passed to startScan, so
        // stopScan ends this scan before the slot is freed.
        discoverPeripheralTask = PeripheralDiscoverTask(matcher) {
            leScanner?.stopScan(this)
            discoverPeripheralTask = null
        }

        // The scan filters by advertised service UUID, and the matcher then chooses among the
        // devices that pass.
        val filters = arrayListOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(serviceUUID))
                .build()
        )

        // A report delay of 0 delivers each result at once, and the all-matches callback type
        // repeats reports for the same device until the matcher accepts one.
        val scanSettings = ScanSettings.Builder()
            .setReportDelay(0)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        // With no scanner, for instance while Bluetooth is off, no scan starts and the returned
        // task stays pending.
        leScanner?.startScan(filters, scanSettings, this)

        return discoverPeripheralTask!!
    }

    fun connectPeripheral(
        context: Context,
        device: BluetoothDevice
    ): CancelableTask<PeripheralConnection> {
        if (!isAvailable()) {
            return CancelableTask<PeripheralConnection>().apply {
                reject(BluetoothUnavailableException())
            }
        }

        // The connection is recorded before connect starts, so it is tracked even if connecting
        // fails.
        return PeripheralConnection(device)
            .also { activeConnections.add(it) }
            .connect(context)
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)

        // A result arriving with no pending task is a late report, so the scan is stopped and the
        // result ignored.
        val task = discoverPeripheralTask ?: run {
            leScanner?.stopScan(this)
            return
        }

        Log.d("PeripheralManager", "onScanResult $result")

        result?.let {
            if (task.matcher(it)) {
                leScanner?.stopScan(this)
                // The scan is stopped before resolving so no further results reach the matcher.
                // The slot is cleared first, so a done callback can start a new discovery.
                discoverPeripheralTask = null
                task.resolve(it.device)
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // As with results, a failure with no pending task only stops the scan.
        discoverPeripheralTask ?: run {
            leScanner?.stopScan(this)
            return
        }

        Log.e("PeripheralManager", "onScanFailed")

        // The pending task is rejected with DiscoveryException, and the scan error code is not
        // passed on.
        discoverPeripheralTask!!.reject(DiscoveryException())
        discoverPeripheralTask = null
    }

    /**
     * Runs on each state broadcast; with no waiter it does nothing, so earlier changes are not
     * replayed to later waiters.
     */
    fun onBluetoothStateChanged(newState: Int) {
        waitForBluetoothStateTask?.resolve(newState)
        waitForBluetoothStateTask = null
    }
}
