/*
 * React Native module CITSetApi that keeps a map in setapi.json under the app's files directory.
 * The map is loaded at initialize, exposed to JavaScript as the DATA constant, and replaced or
 * deleted through setData. It can also end the app process.
 */
package com.renmevan.libcitifyd;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SetApiModule extends ReactContextBaseJavaModule {
    /**
     * Holds the last data read at initialize or written by setData, and is null until then.
     */
    private Map mData;

    public SetApiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * One path, shared by the read, the write and the delete.
     */
    File getFile() {
        return new File(getReactApplicationContext().getFilesDir(), "setapi.json");
    }

    /**
     * On a missing or unreadable file mData stays null and DATA is exposed as null.
     */
    @Override
    public void initialize() {
        super.initialize();
        final File f = getFile();

        if (f.exists()) {
            try (FileInputStream stream = new FileInputStream(f)) {
                // With Map.class, Gson's default object mapping brings JSON numbers back as
                // Double.
                mData = Serializer.readJsonStream(stream, Map.class);
            } catch (Exception e) {
                Log.e("RENMEVAN", "Could not parse setapi file", e);
            }
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap();
        constants.put("DATA", mData);
        return constants;
    }

    /**
     * A null argument deletes the file and resolves even when the delete fails; mData keeps its
     * previous value.
     */
    @ReactMethod
    public void setData(ReadableMap data, Promise promise) {
        final File f = getFile();
        if (data == null) {
            f.delete();
            promise.resolve(null);
        } else {
            // Opening the stream truncates the file first, and mData changes only after the write
            // succeeds.
            try (FileOutputStream stream = new FileOutputStream(f)) {
                HashMap newData = data.toHashMap();
                Serializer.writeJsonStream(stream, newData);
                mData = newData;
                promise.resolve(null);
            } catch (Exception e) {
                Log.e("RENMEVAN", "Could not write setapi file", e);
                promise.reject(e);
            }
        }
    }

    @ReactMethod
    public void reloadApp () {
        final Activity activity = getCurrentActivity();
        if (activity == null) return;
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                activity.finishAffinity();
                System.exit(0);
            }
        });
    }

    @Override
    public String getName() {
        return "CITSetApi";
    }

    @Override
    public boolean hasConstants() {
        return true;
    }
}
