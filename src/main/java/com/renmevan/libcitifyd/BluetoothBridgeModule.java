/*
 * Reports Bluetooth adapter state to JavaScript, both on request and as pushed events. The
 * constructor registers a receiver for adapter state changes, and onCatalystInstanceDestroy
 * unregisters it, so the two must pair for each module instance. Each change is mapped through
 * adapterStatusToString and emitted under the exported event name, and getBluetoothStatus resolves
 * a promise with the same strings.
 */
package com.renmevan.libcitifyd;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This is a bridge to tell the JS thread when the bluetooth status has changed
 */
public class BluetoothBridgeModule extends ReactContextBaseJavaModule
{
    /**
     * Exported by getConstants and also used as the name of every emitted event.
     */
    private static final String EVENT_BLUETOOTH_STATUS_CHANGED = "renmevan.EVENT_BLUETOOTH_STATUS_CHANGED";

    /**
     * A private broadcast receiver listening for bluetooth state changes
     */
    private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing EXTRA_STATE falls back to BluetoothAdapter.ERROR, which matches none of
            // the handled states and so becomes "unknown".
            int status = intent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
            );

            onBluetoothStatusChanged(status);
        }
    };

    public BluetoothBridgeModule(ReactApplicationContext reactContext)
    {
        super(reactContext);

        // Registered for each module instance; it stays active until onCatalystInstanceDestroy
        // unregisters it.
        reactContext.registerReceiver(
            mBluetoothStateReceiver,
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        );
    }

    @Override
    public void onCatalystInstanceDestroy()
    {
        super.onCatalystInstanceDestroy();

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this must run once per registration.
        getReactApplicationContext().unregisterReceiver(mBluetoothStateReceiver);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants()
    {
        HashMap<String, Object> constants = new HashMap<>();

        constants.put("EVENT_BLUETOOTH_STATUS_CHANGED", EVENT_BLUETOOTH_STATUS_CHANGED);

        return constants;
    }

    @ReactMethod
    void getBluetoothStatus(Promise promise)
    {
        // getDefaultAdapter returns null on devices without Bluetooth, which is the rejected case.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null)
        {
            // Resolves with one of off, on, poweringOff, poweringOn or unknown.
            promise.resolve(
                adapterStatusToString(
                    bluetoothAdapter.getState()
                )
            );
        } else {
            promise.reject("BluetoothAdapter was null");
        }
    }

    /**
     * Called when bluetooth status has changed
     * @param status
     */
    void onBluetoothStatusChanged(int status)
    {
        // Without this guard, getJSModule would be called on a null context.
        if (getReactApplicationContext() == null)
        {
            return;
        }

        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(
                EVENT_BLUETOOTH_STATUS_CHANGED,
                adapterStatusToString(status)
            );
    }

    /**
     * Convert android bluetooth status into the status string used by JS
     * @param status
     */
    String adapterStatusToString(int status)
    {
        String bluetoothStatus;

        // Example: STATE_TURNING_ON maps to "poweringOn"; any value outside the four states, such
        // as ERROR, maps to "unknown".
        switch (status)
        {
            case BluetoothAdapter.STATE_OFF:
                bluetoothStatus = "off";
                break;
            case BluetoothAdapter.STATE_ON:
                bluetoothStatus = "on";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                bluetoothStatus = "poweringOff";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                bluetoothStatus = "poweringOn";
                break;
            default:
                bluetoothStatus = "unknown";
        }

        return bluetoothStatus;
    }

    @Override
    public boolean hasConstants() {
        return true;
    }

    @Override
    public String getName()
    {
        // JavaScript looks the module up by this name, so changing it breaks existing JS callers.
        return "BluetoothBridge";
    }
}
