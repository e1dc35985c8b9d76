/*
 * Creates one RobinModule bound to the given context on each call; the host calls it when it
 * builds its context.
 */
package com.galtalin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

// Пакет React Native, который создает модуль Robin
public class RobinPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RobinModule(reactContext));
        return modules;
    }
}
