// Stand-in for React Native, which can't run here: a map that native code hands to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Implements neither WritableMap nor ReadableMap, unlike React Native's.
 */
public class WritableNativeMap {
    private final HashMap<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }
}
