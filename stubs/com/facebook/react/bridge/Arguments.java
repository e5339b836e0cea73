/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments. The real class builds its maps
 * and arrays in JNI code that is built for Android only and cannot load on the JVM; this one builds
 * the same data with react-android's own JavaOnlyMap and JavaOnlyArray. The build leaves the real
 * class out of the class path, so every run loads this one. Only the members the project calls.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public class Arguments {

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  public static WritableMap makeNativeMap(Map<String, Object> objects) {
    WritableMap map = createMap();
    if (objects != null) {
      for (Map.Entry<String, Object> entry : objects.entrySet()) {
        put(map, entry.getKey(), entry.getValue());
      }
    }
    return map;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableMap map = createMap();
    for (String key : bundle.keySet()) {
      put(map, key, bundle.get(key));
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  private static void put(WritableMap map, String key, Object value) {
    if (value == null) {
      map.putNull(key);
    } else if (value instanceof Boolean) {
      map.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      map.putInt(key, (Integer) value);
    } else if (value instanceof Number) {
      map.putDouble(key, ((Number) value).doubleValue());
    } else if (value instanceof Bundle) {
      map.putMap(key, fromBundle((Bundle) value));
    } else if (value instanceof Map) {
      map.putMap(key, makeNativeMap((Map<String, Object>) value));
    } else {
      map.putString(key, value.toString());
    }
  }
}
