// Stand-in for React Native, which can't run here: builds the context once, from the application,
// and registers the modules of every package that the app lists.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactApplicationContext getReactContext() {
        // React Native builds its context in the background; this stub builds it synchronously on
        // the first call.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : getPackages()) {
                modules.addAll(reactPackage.createNativeModules(reactContext));
            }
            reactContext.registerModules(modules);
        }
        return reactContext;
    }
}
