/*
 * Drives GateModule's openGate and its ensure helpers under Robolectric, with a simulated
 * GateDevice that advertises, answers commands and can drop its link. Each test builds a module on
 * the Bridge context and calls a @ReactMethod with a Bridge.Result promise. It then advances the
 * main looper so that scans, connections and timeouts run before the result is read. setUp readies
 * the phone (Bluetooth on, fine location granted and enabled), and single tests switch parts of
 * that off to reach each rejection code. The last test checks ScheduleManager timeouts,
 * DelayPromise and the maybe helper directly.
 */
package com.renmevan.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.renmevan.Bridge;
import com.renmevan.devices.GateDevice;
import com.renmevan.libcitifyd.GateModule;
import com.facebook.react.bridge.JavaOnlyMap;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import kotlin.Unit;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GateTest
{
    private Application app;
    private Bridge bridge;
    /**
     * Counts the gates made by gate(), so each gets its own Bluetooth address; JUnit makes a new
     * test instance per test, so the count starts at zero in every test.
     */
    private int gates;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth on, location permission granted and location enabled are the states openGate
        // checks; openGateStopsBeforeTheGateWhenPhoneOrInputIsNotReady breaks them one at a time
        // to see each rejection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Every GateModule in these tests is built on this bridge's context, so events and
        // promises from all of them go through the same Bridge.
        bridge = new Bridge(app);
    }

    private GateModule module()
    {
        // module() always calls initialize before handing the module out; the Bluetooth-off test
        // builds its module the same way but controls the adapter state at that moment.
        GateModule module = new GateModule(bridge.context);
        module.initialize();
        return module;
    }

    private static void idle(long ms)
    {
        // Moves the main looper's clock forward by ms and runs every task due in that time, so
        // scans, gate answers and timeouts happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls openGate from JS with a gate in range (or none), and lets the gate answer. */
    private Bridge.Result openGate(GateDevice gate, Object beaconUid, Object password) throws Exception
    {
        return openGate(module(), gate, beaconUid, password);
    }

    private Bridge.Result openGate(GateModule module, GateDevice gate, Object beaconUid, Object password) throws Exception
    {
        Bridge.Result result = new Bridge.Result();
        // beaconUid and password are Objects so tests can pass ints, strings or null the way JS
        // might; JavaOnlyMap is the map type the bridge hands to Java.
        module.openGate(JavaOnlyMap.of("beaconUid", beaconUid, "password", password), result.promise);
        if (gate != null) gate.advertise();
        // With a gate, one simulated second covers scan, connection and commands; with none, the
        // looper runs the full discovery timeout from Constants so the scan gives up with
        // E_TIMEOUT.
        idle(gate != null ? 1000 : Constants.Companion.getPERIPHERAL_DISCOVER_TIMEOUT());
        return result.await();
    }

    private GateDevice gate(int uid, boolean passwordEnabled, boolean hasGateService)
    {
        // Addresses run AA:BB:CC:DD:EE:01, :02 and on, as two hex digits; 123456 is the password
        // the gate accepts, as theRightPasswordOpensTheGate shows by passing "123456".
        return new GateDevice(String.format("AA:BB:CC:DD:EE:%02X", ++gates), uid, 123456, passwordEnabled, hasGateService);
    }

    @Test
    public void theRightPasswordOpensTheGate() throws Exception
    {
        GateDevice gate = gate(42, true, true);
        // The requested beacon uid and the gate's uid are both 42, and the password string matches
        // the gate's 123456.
        Bridge.Result result = openGate(gate, 42, "123456");

        assertTrue(result.toString(), result.resolved);
        // A successful openGate resolves with null rather than a value.
        assertNull(result.value);
        assertTrue(gate.isOpened());
        // A successful open ends with the link down, isConnected false and isClosed true, the same
        // end state asserted after a wrong password.
        assertFalse(gate.isConnected());
        assertTrue(gate.isClosed());
    }

    @Test
    public void aGateWithoutPasswordOpensWithoutAuthenticationForAUidGivenAsString() throws Exception
    {
        // The module starts while Bluetooth, and so BLE scanning, is off; it is on by the time the
        // gate is opened.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setBleScanAlwaysAvailable(false);
        adapter.setState(BluetoothAdapter.STATE_OFF);
        GateModule module = module();
        adapter.setState(BluetoothAdapter.STATE_ON);
        GateDevice gate = gate(7, false, true);
        // The uid is the string "7" yet matches the gate's int uid 7; the password "1" differs
        // from 123456 but the gate opens because passwordEnabled is false.
        assertTrue(openGate(module, gate, "7", "1").resolved);
        assertTrue(gate.isOpened());
        // Exactly two commands reach this passwordless gate; a change to the command sequence for
        // such gates has to update this count.
        assertEquals(2, gate.commands().size());
    }

    @Test
    public void gateFaultsReachJsAsTheirCodes() throws Exception
    {
        GateDevice wrongPassword = gate(1, true, true);
        // 654321 is not the gate's 123456, so the gate refuses it, and the module still ends with
        // the link closed.
        assertEquals("E_INVALID_PASSWORD", openGate(wrongPassword, 1, "654321").code);
        assertFalse(wrongPassword.isOpened());
        assertTrue(wrongPassword.isClosed());
        // With no gate advertising, the helper idles for the whole discovery timeout and the
        // promise rejects with E_TIMEOUT.
        assertEquals("E_TIMEOUT", openGate(null, 2, "1").code);
        // This gate advertises but has hasGateService false, so the device is found yet openGate
        // rejects with E_SERVICE_NOT_FOUND.
        assertEquals("E_SERVICE_NOT_FOUND", openGate(gate(3, true, false), 3, "1").code);

        GateDevice leaving = gate(4, true, true);
        Bridge.Result lost = new Bridge.Result();
        // openGate is called directly here, not through the helper, so the connection can be
        // dropped partway through instead of after one fixed idle.
        module().openGate(JavaOnlyMap.of("beaconUid", 4, "password", "123456"), lost.promise);
        leaving.advertise();
        // Four of the gate's answer delays give the module time to connect before the drop; the
        // next second lets it notice the lost link and reject with E_CONNECTION_LOST.
        idle(4 * GateDevice.ANSWER_DELAY_MS);
        leaving.dropConnection();
        idle(1000);
        assertEquals("E_CONNECTION_LOST", lost.code);
    }

    @Test
    public void openGateStopsBeforeTheGateWhenPhoneOrInputIsNotReady() throws Exception
    {
        // "12a" holds a letter, null is missing and the int 123456 is not a string; each one is
        // rejected as E_INVALID_PASSWORD_FORMAT.
        for (Object password : new Object[]{"12a", null, 123456})
        {
            assertEquals("E_INVALID_PASSWORD_FORMAT", openGate(null, 5, password).code);
        }
        // No BLE scan callback is registered after those three calls, so the format check rejects
        // before any scan starts.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Each step breaks one more precondition and leaves the earlier ones broken, so the codes
        // show the check order: Bluetooth support, then Bluetooth on, then permission, then
        // location enabled. For example, with permission denied and location off, the answer is
        // E_NO_LOCATION_PERMISSION.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals("E_LOCATION_DISABLED", openGate(null, 5, "1").code);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("E_NO_LOCATION_PERMISSION", openGate(null, 5, "1").code);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("E_BLUETOOTH_OFF", openGate(null, 5, "1").code);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("E_BLUETOOTH_UNAVAILABLE", openGate(null, 5, "1").code);
    }

    @Test
    public void ensureMethodsAndConstants() throws Exception
    {
        // Both the NFC shadow and the package manager feature are set, and with them NFC_AVAILABLE
        // reads true.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // TURNING_ON means Bluetooth exists but is not on yet: BLUETOOTH_AVAILABLE is still true,
        // and ensureBluetoothOn has to wait for a state broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_ON);
        GateModule module = module();
        Map<String, Object> constants = module.getConstants();
        assertEquals(true, constants.get("NFC_AVAILABLE"));
        assertEquals(true, constants.get("BLUETOOTH_AVAILABLE"));
        assertEquals("EVENT_GATE_LINK_OPENED", constants.get("EVENT_GATE_LINK_OPENED"));

        for (int state : new int[]{BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF})
        {
            Bridge.Result on = new Bridge.Result();
            module.ensureBluetoothOn(on.promise);
            // Neither resolved nor rejected until a state-change broadcast arrives.
            assertFalse(on.settled);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            // idle(0) runs the broadcast receiver on the main looper without moving the clock.
            idle(0);
            // An ON broadcast resolves with null; an OFF broadcast rejects with code
            // E_BLUETOOTH_OFF and message "Bluetooth is off".
            assertEquals(state == BluetoothAdapter.STATE_ON ? "resolved: null" : "rejected: E_BLUETOOTH_OFF Bluetooth is off", on.toString());
        }

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        Bridge.Result nfc = new Bridge.Result();
        module.ensureNfcEnabled(nfc.promise);
        // The NFC rejection is synchronous: the code is already set without any looper idling.
        assertEquals("E_NFC_DISABLED", nfc.code);

        Bridge.Result permission = new Bridge.Result();
        module.ensureLocationPermission(permission.promise);
        Bridge.Result location = new Bridge.Result();
        module.ensureLocationEnabled(location.promise);
        Bridge.Result authorization = new Bridge.Result();
        module.requestBluetoothAuthorizationIfNeeded(authorization.promise);
        // With setUp's granted permission and enabled location, all three promises resolve at
        // once, again without idling.
        assertTrue(permission.resolved && location.resolved && authorization.resolved);
    }

    @Test
    public void scheduleManagerTimeoutsAndPromiseHelpers() throws Exception
    {
        ScheduleManager scheduleManager = new ScheduleManager();
        DeferredObject<String, Exception, Void> source = new DeferredObject<>();
        // timeout wraps source in a promise that rejects after 1000 ms unless source settles
        // first.
        Promise<String, Exception, Void> settledFirst = scheduleManager.timeout(1000, source.promise());
        source.resolve("done");
        // Resolving source before the deadline leaves no task queued on the main looper, so the
        // 1000 ms timer was removed rather than left to fire.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertTrue(settledFirst.isResolved());

        boolean[] cancelled = {false};
        // The lambda is the task's cancel action; setting the flag lets the test see that the
        // timeout called it.
        CancelableTask<String> task = new CancelableTask<>(() -> {
            cancelled[0] = true;
            return Unit.INSTANCE;
        });
        Exception[] failure = {null};
        scheduleManager.timeout(100, task).fail(e -> failure[0] = e);
        idle(100);
        // After 100 ms the timeout rejects with TimeoutException, runs the cancel action and
        // leaves the task's own promise rejected too.
        assertTrue(failure[0] instanceof TimeoutException);
        assertTrue(cancelled[0]);
        assertTrue(task.promise().isRejected());

        // delay(50) is pending right after creation; waitSafely then blocks for up to 2000 ms
        // until it resolves.
        Promise<Void, Exception, Void> delay = DelayPromise.Companion.delay(50);
        assertTrue(delay.isPending());
        delay.waitSafely(2000);
        assertTrue(delay.isResolved());

        MaybeResult<?>[] maybe = {null};
        // maybe turns a rejected promise into a resolved MaybeResult, with a null result and the
        // GateException as error, so then sees both.
        UtilsKt.maybe(() -> new DeferredObject<String, Exception, Void>().reject(new GateException("no", null)))
            .then(r -> { maybe[0] = r; });
        assertNull(maybe[0].getResult());
        assertEquals("no", maybe[0].getError().getMessage());
    }
}
