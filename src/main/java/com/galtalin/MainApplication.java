/*
 * Supplies the React Native host: the host asks getPackages for its package list, which holds only
 * RobinPackage, and so registers the Robin module.
 */
package com.galtalin;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

// Приложение, чей хост React Native регистрирует пакет Robin
public class MainApplication extends Application implements ReactApplication {
    /**
     * One host for the application's lifetime, so every getReactNativeHost call sees the same
     * context.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new RobinPackage());
            return packages;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
