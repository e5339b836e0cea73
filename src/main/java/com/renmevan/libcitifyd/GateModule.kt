/*
 * Bridges gate control to React Native JavaScript: opening a gate over Bluetooth, checking
 * Bluetooth, NFC and location readiness, scanning entry or exit NFC tags, and parsing gate links.
 * initialize builds the managers and registers the activity listener, and
 * onCatalystInstanceDestroy releases them. Since the managers are lateinit, getConstants and every
 * bridge method need initialize to have run first. Each promise method runs a chain begun with
 * firstly and either resolves the JS promise or passes the error to reject, which turns it into a
 * string code. Gate links reach JS in two ways: the launch link is read once through
 * getPendingGateLink, and later links arrive as EVENT_GATE_LINK_OPENED events.
 */
package com.renmevan.libcitifyd

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import com.renmevan.gate.BluetoothOffException
import com.renmevan.gate.BluetoothUnavailableException
import com.renmevan.gate.DiscoverServicesException
import com.renmevan.gate.DiscoveryException
import com.renmevan.gate.GattConnectFailedException
import com.renmevan.gate.GattDisconnectedException
import com.renmevan.gate.IncorrectGatePasswordException
import com.renmevan.gate.InvalidGatePasswordFormatException
import com.renmevan.gate.LocationDisabledException
import com.renmevan.gate.NfcDisabledException
import com.renmevan.gate.NfcManager
import com.renmevan.gate.NfcUnavailableException
import com.renmevan.gate.NoLocationPermissionException
import com.renmevan.gate.NoSuchGattCharacteristicException
import com.renmevan.gate.NoSuchGattDescriptorException
import com.renmevan.gate.NoSuchGattServiceException
import com.renmevan.gate.OpenGateManager
import com.renmevan.gate.ParallelOperationNotSupportedException
import com.renmevan.gate.ReadCharacteristicException
import com.renmevan.gate.ScheduleManager
import com.renmevan.gate.TaskCancelledException
import com.renmevan.gate.WriteCharacteristicException
import com.renmevan.gate.WriteDescriptorException
import com.renmevan.gate.bluetooth.PeripheralManager
import com.renmevan.gate.firstly
import com.renmevan.gate.link.EntryLink
import com.renmevan.gate.link.EntryLinkMatcher
import com.renmevan.gate.link.ExitLink
import com.renmevan.gate.link.ExitLinkMatcher
import com.renmevan.gate.link.LinkParser
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.TimeoutException

@ReactModule(name = GateModule.NAME)
class GateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    /**
     * The same string is both the emitted event name and an exported constant under its own key,
     * so JS can read the event name from the module constants.
     */
    private val EVENT_GATE_LINK_OPENED = "EVENT_GATE_LINK_OPENED";

    /**
     * Reading any of these lateinit managers before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var peripheralManager: PeripheralManager
    private lateinit var openGateManager: OpenGateManager
    private lateinit var scheduleManager: ScheduleManager
    private lateinit var nfcManager: NfcManager
    private var pendingGateLink: Uri? = null

    override fun initialize() {
        super.initialize()
        // BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, and that
        // value is passed on as is.
        peripheralManager = PeripheralManager(reactApplicationContext, BluetoothAdapter.getDefaultAdapter())
        // The gate manager wraps the same PeripheralManager the ensure methods use, so gate
        // opening and the readiness checks share one Bluetooth state.
        openGateManager = OpenGateManager(peripheralManager)
        scheduleManager = ScheduleManager()
        nfcManager = NfcManager(reactApplicationContext)
        // The link that launched the activity is kept so JS can fetch it once through
        // getPendingGateLink. Links arriving after launch come through onNewIntent as events
        // instead. This stored link is not passed through isRenmevanMiniLink.
        pendingGateLink = currentActivity?.intent?.data
        // Registering here is what makes onNewIntent receive links that arrive while the app is
        // running.
        reactApplicationContext.addActivityEventListener(this)
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // The NFC scan, the Bluetooth state receiver and the activity listener are released here.
        // Otherwise they would outlive the bridge that added them in initialize.
        nfcManager.stopScan()
        peripheralManager.destroy()
        reactApplicationContext.removeActivityEventListener(this)
    }

    // Maps the exact exception class to the error code reported to JS
    private fun reject(promise: Promise, error: Exception) {
        // The lookup uses the runtime class of error, so a subclass of a listed exception still
        // falls to E_UNKNOWN. For example, a TimeoutException gives E_TIMEOUT, but an exception
        // class not in the map gives E_UNKNOWN. The map is rebuilt on each call.
        val code = mapOf(
            TaskCancelledException::class to "E_CANCEL",
            TimeoutException::class to  "E_TIMEOUT",
            BluetoothOffException::class to  "E_BLUETOOTH_OFF",
            BluetoothUnavailableException::class to  "E_BLUETOOTH_UNAVAILABLE",
            NoSuchGattServiceException::class to  "E_SERVICE_NOT_FOUND",
            NoSuchGattCharacteristicException::class to  "E_CHARACTERISTIC_NOT_FOUND",
            NoSuchGattDescriptorException::class to  "E_DESCRIPTOR_NOT_FOUND",
            DiscoverServicesException::class to  "E_DISCOVER_SERVICES_FAIL",
            ReadCharacteristicException::class to  "E_READ_CHARACTERISTIC_FAIL",
            WriteCharacteristicException::class to   "E_WRITE_CHARACTERISTIC_FAIL",
            WriteDescriptorException::class to   "E_WRITE_DESCRIPTOR_FAIL",
            InvalidGatePasswordFormatException::class to   "E_INVALID_PASSWORD_FORMAT",
            IncorrectGatePasswordException::class to   "E_INVALID_PASSWORD",
            GattDisconnectedException::class to   "E_CONNECTION_LOST",
            GattConnectFailedException::class to   "E_CONNECT_FAIL",
            DiscoveryException::class to   "E_DISCOVERY_FAIL",
            ParallelOperationNotSupportedException::class to   "E_PARALLEL_OPERATION_NOT_ALLOWED",
            NoLocationPermissionException::class to   "E_NO_LOCATION_PERMISSION",
            NfcUnavailableException::class to   "E_NFC_UNAVAILABLE",
            NfcDisabledException::class to   "E_NFC_DISABLED",
            LocationDisabledException::class to   "E_LOCATION_DISABLED"
        )[error::class] ?: "E_UNKNOWN"
        promise.reject(code, error.message, error)
    }


    /**
     * Availability is read when this runs, so these values show the Bluetooth and NFC state at
     * that moment, not later changes.
     */
    override fun getConstants(): MutableMap<String, Any?> {
        val constants = mutableMapOf<String, Any?>()
        constants["NFC_AVAILABLE"] = nfcManager.isAvailable()
        constants["BLUETOOTH_AVAILABLE"] = peripheralManager.isAvailable()
        constants[EVENT_GATE_LINK_OPENED] = EVENT_GATE_LINK_OPENED;
        return constants
    }

    /**
     * JS receives lotId, gateId and protocolVersion. The conversion key is added only when
     * conversionData is non-null, so JS must treat it as optional.
     */
    private fun entryLinkToMap(link: EntryLink): WritableMap {
        return Arguments.createMap()
            .apply {
                putInt("lotId", link.lotId)
                putInt("gateId", link.gateId)
                putInt("protocolVersion",link.protocolVersion)
                link.conversionData?.let {
                    putMap("conversion", Arguments.makeNativeMap(it.asMap))
                }
            }
    }

    /**
     * Uses the same keys as entryLinkToMap, so JS can handle entry and exit results with one
     * shape.
     */
    private fun exitLinkToMap(link: ExitLink): WritableMap {
        return Arguments.createMap()
            .apply {
                putInt("lotId", link.lotId)
                putInt("gateId", link.gateId)
                putInt("protocolVersion",link.protocolVersion)
                link.conversionData?.let {
                    putMap("conversion", Arguments.makeNativeMap(it.asMap))
                }
            }
    }

    @ReactMethod
    fun openGate(options: ReadableMap, promise: Promise) {
        // beaconUid may be sent as a number or a numeric string. When the value is not a number,
        // getInt raises ClassCastException and the value is read as a string instead, so 42 and
        // "42" both give 42.
        val beaconUid = try {
            options.getInt("beaconUid")
        } catch (ex: ClassCastException) {
            options.getString("beaconUid")!!.toInt()
        }
        // A password that is missing, null, not a string or does not parse as an integer is
        // rejected with E_INVALID_PASSWORD_FORMAT before any gate or Bluetooth work starts.
        val password = try {
            // For example, "1234" gives 1234, while "12a" throws NumberFormatException, which is a
            // RuntimeException and is caught below.
            options.getString("password")!!.toInt()
        } catch (ex: RuntimeException) {
            reject(promise, InvalidGatePasswordFormatException())
            return
        }

        // The application context and the one shared scheduleManager go to every gate opening. Any
        // value the chain produces is dropped, and JS gets null on success.
        firstly { openGateManager.openGate(reactApplicationContext, scheduleManager,
            beaconUid, password)
            }.then {
                promise.resolve(null)
            }.fail { ex ->
                reject(promise, ex)
            }
    }

    @ReactMethod
    fun ensureBluetoothOn(promise: Promise) {
        // This and the other ensure methods wrap one manager check each. They resolve null on
        // success and map the error through reject on failure.
        firstly { peripheralManager.ensureBluetoothOn() }
            .then { 
                promise.resolve(null) 
            }
            .fail { error ->
                reject(promise, error)
            }
    }

    @ReactMethod
    fun ensureNfcEnabled(promise: Promise) {
        firstly { nfcManager.ensureNfcEnabled() }
            .then { 
                promise.resolve(null) 
            }
            .fail { error ->
                reject(promise, error)
            }
    }

    @ReactMethod
    fun ensureLocationPermission(promise: Promise) {
        firstly { peripheralManager.ensureLocationPermission() }
            .then {
                promise.resolve(null)
            }
            .fail { error ->
                reject(promise, error)
            }
    }

    @ReactMethod
    fun ensureLocationEnabled(promise: Promise) {
        firstly { peripheralManager.ensureLocationEnabled() }
            .then {
                promise.resolve(null)
            }
            .fail { error ->
                reject(promise, error)
            }
    }

    @ReactMethod
    fun requestBluetoothAuthorizationIfNeeded(promise: Promise) {
        // Resolves null at once, without any check or prompt.
        promise.resolve(null)
    }

    @ReactMethod
    fun isEntryLink(urlString: String, promise: Promise) {
        // Uri.parse does not validate its input, so a malformed string still gives a Uri.
        // LinkParser alone decides the boolean.
        val uri = Uri.parse(urlString)
        promise.resolve(LinkParser.isEntryLink(uri))
    }

    @ReactMethod
    fun isExitLink(urlString: String, promise: Promise) {
        val uri = Uri.parse(urlString)
        promise.resolve(LinkParser.isExitLink(uri))
    }

    @ReactMethod
    fun parseEntryLink(urlString: String, promise: Promise) {
        val uri = Uri.parse(urlString)
        // A string that does not parse resolves the promise with null rather than rejecting it, so
        // JS callers must test for null.
        val link = LinkParser.parseEntryLink(uri)
        if (link != null) {
            promise.resolve(entryLinkToMap(link))
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun parseExitLink(urlString: String, promise: Promise) {
        val uri = Uri.parse(urlString)
        val link = LinkParser.parseExitLink(uri)
        if (link != null) {
            promise.resolve(exitLinkToMap(link))
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun scanEntryNFCTag(options: ReadableMap, promise: Promise) {
        // An NFC scan needs an activity. Without one, the call rejects with
        // TaskCancelledException, which reject reports as E_CANCEL.
        val activity: Activity = getCurrentActivity() ?: return reject(promise, TaskCancelledException())
        // A null lotId is passed to the matcher as null. A number is passed as that lot's id.
        val lotId: Int? = if (!options.isNull("lotId")) {
            options.getInt("lotId")
        } else {
            null
        }

        // NFC is checked first, so disabled or missing NFC rejects before any scan starts. pipe
        // starts the scan only after that check succeeds.
        firstly { nfcManager.ensureNfcEnabled() }
            .pipe { nfcManager.scanSingleURLWithMatcher(activity, EntryLinkMatcher(lotId)) }
            .then { uri ->
                val link: EntryLink = LinkParser.parseEntryLink(uri)!!
                promise.resolve(entryLinkToMap(link))
            }
            .fail { ex ->
                reject(promise, ex)
            }
    }

    @ReactMethod
    fun scanExitNFCTag(options: ReadableMap, promise: Promise) {
        val activity: Activity = getCurrentActivity() ?: return reject(promise, TaskCancelledException())
        val lotId: Int? = if (!options.isNull("lotId")) {
            options.getInt("lotId")
        } else {
            null
        }

        // Follows the same steps as scanEntryNFCTag, using ExitLinkMatcher and parseExitLink in
        // their place.
        firstly { nfcManager.ensureNfcEnabled() }
            .pipe { nfcManager.scanSingleURLWithMatcher(activity, ExitLinkMatcher(lotId)) }
            .then { uri ->
                val link: ExitLink = LinkParser.parseExitLink(uri)!!
                promise.resolve(exitLinkToMap(link))
            }
            .fail { ex ->
                reject(promise, ex)
            }
    }

    @ReactMethod
    fun cancelNFCScan() {
        // Takes no promise and sends nothing back to JS itself.
        nfcManager.cancelScanTask()
    }

    @ReactMethod
    fun getPendingGateLink(promise: Promise) {
        // Reads and clears the link, so it is handed out only once. If a launch link exists, the
        // first call resolves {url: ...} and every later call resolves null.
        val gateLink = pendingGateLink
        pendingGateLink = null
        if (gateLink != null) {
            // The {url} shape matches the payload of EVENT_GATE_LINK_OPENED, so JS can treat both
            // sources alike.
            promise.resolve(Arguments.fromBundle(bundleOf("url" to gateLink.toString())))
        } else {
            promise.resolve(null);
        }
    }

    /**
     * The emitter is looked up on each call instead of being cached.
     */
    private fun getEventEmitter() = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

    /**
     * Left empty, since this module uses no activity results.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onNewIntent(intent: Intent?) {
        // An intent without a data URI is ignored.
        val uri = intent?.data ?: return
        // Only links passing isRenmevanMiniLink are emitted, and others are dropped without
        // notice. Links emitted here are not stored in pendingGateLink.
        if (LinkParser.isRenmevanMiniLink(uri)) {
            getEventEmitter().emit(EVENT_GATE_LINK_OPENED, Arguments.fromBundle(bundleOf("url" to uri.toString())))
        }
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * Returning true declares to React Native that this module exports the map from getConstants.
     */
    override fun hasConstants(): Boolean {
        return true
    }

    companion object {
        /**
         * JavaScript finds this module among the native modules under this name.
         */
        const val NAME = "CITGateSDK"
    }
}
