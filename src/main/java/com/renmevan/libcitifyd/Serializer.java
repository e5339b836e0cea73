/*
 * Converts org.json trees into React Native bridge arrays and maps, recursing through nested
 * objects and arrays. It also wraps one shared Gson instance to read and write JSON streams and to
 * turn any object into a WritableMap through a JSON round trip.
 */
package com.renmevan.libcitifyd;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serializer {
    /**
     * serializeNulls makes null fields appear as JSON null, so serializeObject yields putNull
     * entries instead of dropping those keys.
     */
    private static Gson sGson = new GsonBuilder().serializeNulls().create();

    /**
     * Null input gives null output. Elements of any unhandled type, such as a Long like
     * 10000000000 parsed by org.json, are logged and skipped, so the result can be shorter than
     * the input.
     */
    public static WritableArray toArray (JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object obj = jsonArray.opt(i);
            // org.json uses the JSONObject.NULL sentinel for JSON null, so a plain null check
            // alone would miss it.
            if (obj == null || obj == JSONObject.NULL) {
                writableArray.pushNull();
            } else if (obj instanceof String) {
                writableArray.pushString((String) obj);
            } else if (obj instanceof Integer) {
                writableArray.pushInt((Integer) obj);
            } else if (obj instanceof Double) {
                writableArray.pushDouble((Double) obj);
            } else if (obj instanceof Boolean) {
                writableArray.pushBoolean((Boolean) obj);
            } else if (obj instanceof JSONObject) {
                writableArray.pushMap(toMap((JSONObject) obj));
            } else if (obj instanceof JSONArray) {
                writableArray.pushArray(toArray((JSONArray) obj));
            } else {
                Log.e("RenmevanSerializer", "Could not serialize JSON object");
            }
        }
        return writableArray;
    }


    /**
     * Uses the same type mapping as toArray, and a key whose value has an unhandled type is left
     * out of the map.
     */
    public static WritableMap toMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        WritableMap map = Arguments.createMap();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.opt(key);
            if (value == null || value == JSONObject.NULL) {
                map.putNull(key);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else {
                Log.e("RenmevanSerializer", "Could not serialize JSON object");
            }
        }
        return map;
    }

    public static <T> T readJsonStream(InputStream in, Class<T> classOfT) throws JsonSyntaxException, JsonIOException, IOException {
        // Uses the platform default charset and does not close the stream, which stays owned by
        // the caller.
        InputStreamReader reader = new InputStreamReader(in);
        return sGson.fromJson(reader, classOfT);
    }

    public static void writeJsonStream (FileOutputStream out, Object object) throws JsonIOException, IOException {
        final String data = sGson.toJson(object);
        // The writer is flushed but not closed, so closing the underlying stream is left to the
        // caller.
        OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write(data);
        writer.flush();
    }

    /**
     * Goes from object to JSON string, then to JSONObject, then to WritableMap. An object that
     * Gson writes as a non-object, such as a String or a list, makes the JSONObject constructor
     * throw, and the method returns null.
     */
    public static WritableMap serializeObject(Object object) {
        if (object == null) return null;

        try {
            final String data = sGson.toJson(object);
            JSONObject jsonObject = new JSONObject(data);
            return toMap(jsonObject);
        } catch (JSONException e) {
            Log.e("RenmevanSerializer", "Could not serialize JSON object", e);
            return null;
        }
    }
}
