// Stand-in for React Native, which can't run here: the context that the native modules share, and
// the host's side of the bridge. It keeps the current activity, hands activity results and new
// intents to every listener, records the events emitted to JavaScript, and calls a module's
// @ReactMethod by the module's name and the method's name, as the bridge does for JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        Log.d("ReactNative", "Event to JavaScript: " + eventName + " " + data);
        emittedEvents.add(new AbstractMap.SimpleEntry<>(eventName, data));
    };
    private Activity currentActivity;
    private boolean catalystInstanceActive;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasActiveCatalystInstance() {
        return catalystInstanceActive;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // React Native returns a proxy that calls into JavaScript; this stub returns its one
        // recording emitter for every interface, so any other interface fails the cast.
        return moduleInterface.cast(eventEmitter);
    }

    // The host's side: the instance is up once the host has registered its modules.
    public void registerModules(List<NativeModule> nativeModules) {
        for (NativeModule module : nativeModules) {
            modules.put(module.getName(), module);
        }
        catalystInstanceActive = true;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) {
            listener.onNewIntent(intent);
        }
    }

    /** Every event emitted to JavaScript, in order, as (name, data). */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    /** Calls a module's @ReactMethod as JavaScript's NativeModules[moduleName][methodName](...args). */
    public void callMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module named " + moduleName);
        }
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + methodName);
    }
}
