// Stand-in for React Native, which can't run here: a JavaScript module that native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
