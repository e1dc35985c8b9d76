// Stand-in for React Native, which can't run here: an array that native code hands to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray {
    /**
     * Only pushMap here.
     */
    void pushMap(WritableNativeMap map);
}
