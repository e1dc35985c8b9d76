// Stand-in for React Native, which can't run here: an array of maps, read back as a list of HashMaps.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    /**
     * A Java list, unlike React Native's native-backed storage.
     */
    private final ArrayList<WritableNativeMap> maps = new ArrayList<>();

    @Override
    public void pushMap(WritableNativeMap map) {
        maps.add(map);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (WritableNativeMap map : maps) {
            list.add(map.toHashMap());
        }
        return list;
    }
}
