/*
 * Stand-in for a parking gate, a Bluetooth LE device, played under Robolectric's Bluetooth shadows
 * through the app's own ScanCallback and BluetoothGattCallback. It advertises the name CTF1-<uid>
 * with service ffe0, accepts the connection, offers characteristic ffe1 with its 2902 descriptor,
 * answers command 0x3c with 0x11 while its password is enabled (0x00 when not), answers 0x3f with
 * 0x01 only when the three password bytes match its password as GatePassword.parse makes them, and
 * records every command, the open command 0x63 0x01 among them. It answers after a gate's delay on
 * the main looper, so timeouts and answers run on Robolectric's clock.
 */
package com.renmevan.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renmevan.gate.ShortUUID;
import com.renmevan.gate.bluetooth.GatePassword;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class GateDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final long ANSWER_DELAY_MS = 100;

    private final BluetoothDevice device;
    private final String name;
    private final byte[] password;
    private final boolean passwordEnabled;
    private final boolean hasGateService;
    private final List<byte[]> commands = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    public GateDevice(String address, int uid, int password, boolean passwordEnabled, boolean hasGateService) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = "CTF1-" + uid;
        this.password = GatePassword.Companion.parse(password);
        this.passwordEnabled = passwordEnabled;
        this.hasGateService = hasGateService;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Sends one advertisement to every LE scan that is running. */
    public void advertise() {
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(3);
        advertisement.write(0x03); // complete list of 16-bit service UUIDs: ffe0
        advertisement.write(0xe0);
        advertisement.write(0xff);
        advertisement.write(name.length() + 1);
        advertisement.write(0x09); // complete local name
        advertisement.write(name.getBytes(), 0, name.length());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.toByteArray()),
            -60, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Every command written to the gate, in order. */
    public List<byte[]> commands() {
        return commands;
    }

    public boolean isOpened() {
        for (byte[] command : commands) {
            if (Arrays.equals(command, new byte[]{0x63, 0x01})) return true;
        }
        return false;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The app has released its GATT client for this gate. */
    public boolean isClosed() {
        return gatt != null && shadowOf(gatt).isClosed();
    }

    /** The gate goes out of range: the connection drops. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(
            ShortUUID.Companion.fromString(hasGateService ? "ffe0" : "180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            ShortUUID.Companion.fromString("ffe1"),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
            ShortUUID.Companion.fromString("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(new byte[]{0x00});
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new GateSide(shadow.getGattCallback()));
        handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), ANSWER_DELAY_MS);
    }

    /** Passes the GATT events on to the app, and answers the commands it writes. */
    private class GateSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        GateSide(BluetoothGattCallback app) {
            this.app = app;
        }

        // A real stack reports these later, on another thread; so does the gate here.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.postDelayed(() -> app.onServicesDiscovered(gatt, status), ANSWER_DELAY_MS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.postDelayed(() -> app.onCharacteristicRead(gatt, characteristic, status), ANSWER_DELAY_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.postDelayed(() -> app.onDescriptorWrite(gatt, descriptor, status), ANSWER_DELAY_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            commands.add(command);
            if (command[0] == 0x3c) {
                answer(gatt, characteristic, passwordEnabled ? 0x11 : 0x00);
            } else if (command[0] == 0x3f) {
                boolean matches = Arrays.equals(Arrays.copyOfRange(command, 1, command.length), password);
                answer(gatt, characteristic, matches ? 0x01 : 0x00);
            }
        }

        private void answer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int response) {
            handler.postDelayed(() -> {
                characteristic.setValue(new byte[]{(byte) response});
                app.onCharacteristicChanged(gatt, characteristic);
            }, ANSWER_DELAY_MS);
        }
    }
}
