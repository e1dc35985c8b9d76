/*
 * Plays one session end to end. Setting up MainActivity gives the bridge context a current
 * activity, and install and usedToday fake two launchable apps with usage today. The context,
 * built on first request, routes each callMethod to the Robin module at once. The run lists apps
 * through a printing promise, asks about overlay access through a callback, and checks Chess
 * against a 15-minute limit it has already passed. It then runs the main looper so the overlay
 * window exists, clicks the overlay's first button, lets one more second pass, and prints the
 * started activities and emitted events. The tests also use install, midnight and usedToday.
 */
package com.galtalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

/**
 * The start: a short run of the app under Robolectric. It does the hosts' part (Android launches
 * MainActivity, the device has two apps with usage today and usage access), then calls the "Robin"
 * module through the React Native stand-in's bridge as the app's JavaScript would, and prints what
 * came back. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RobinExample {
    /**
     * Robolectric's application for this run; the cast to ReactApplication below needs it to
     * implement that interface.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // Setup runs through resume, and ReactActivity.onResume hands the activity to the context,
        // which is how the module gets a current activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        // One 48x48 ARGB bitmap icon, shared by both apps; its pixels are left blank.
        Drawable icon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        install(app, "com.example.maps", "Maps", icon);
        install(app, "com.example.chess", "Chess", icon);
        // 45 * 60 * 1000 = 2,700,000 ms, which fits in int before widening to long; Chess's 20
        // minutes is 1,200,000 ms.
        usedToday(app, "com.example.maps", 45 * 60 * 1000);
        usedToday(app, "com.example.chess", 20 * 60 * 1000);
        // The first getReactContext call builds the context and registers every package's modules,
        // so "Robin" is callable from here on.
        ReactApplicationContext bridge = ((ReactApplication) app).getReactNativeHost().getReactContext();

        // callMethod appends this promise as the last argument, and the method runs before
        // callMethod returns, so these prints come before the next call.
        bridge.callMethod("Robin", "getInstalledApps", new Promise() {
            public void resolve(Object apps) {
                for (Object listed : ((WritableNativeArray) apps).toArrayList()) {
                    Map<?, ?> map = (Map<?, ?>) listed;
                    // String.valueOf turns a missing iconBase64 into "null", so an app without an
                    // icon prints a length of 4.
                    System.out.println("getInstalledApps: " + map.get("appName") + " (" + map.get("packageName") + "), used "
                            + map.get("usageTime") + " ms today, icon of " + String.valueOf(map.get("iconBase64")).length() + " base64 chars");
                }
            }

            public void reject(String code, String message) {
                System.out.println("getInstalledApps rejected: " + message);
            }

            public void reject(String code, Throwable error) {
                System.out.println("getInstalledApps rejected: " + error);
            }
        });
        // The callback gets one argument, the access answer, which this lambda prints.
        bridge.callMethod("Robin", "checkAppAccess", "overlay",
                (Callback) args -> System.out.println("checkAppAccess(overlay): " + args[0]));

        // Chess has a limit of 15 minutes and has been used for 20 today.
        bridge.callMethod("Robin", "checkApp", "com.example.chess", 15 * 60 * 1000.0);
        // Runs the main-looper tasks that are already due, which the window lookup below relies
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The overlay is taken to be the last window added, after the activity's own window.
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        // The overlay's first child is the card that holds its texts and buttons.
        ViewGroup card = (ViewGroup) ((ViewGroup) overlay).getChildAt(0);
        Button pay = null;
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            // Button extends TextView, so button labels print here too.
            if (child instanceof TextView) {
                System.out.println("overlay: " + ((TextView) child).getText());
            }
            // Only the first Button in child order is kept and treated as the pay button.
            if (child instanceof Button && pay == null) {
                pay = (Button) child;
            }
        }
        pay.performClick();
        // Advances the clock one second; the tests see the relaunch and the UnlockApp event only
        // after this delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started;
        // Drains every started activity and prints only the relaunches that carry
        // launchFromOverlay; home intents and others are skipped.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.hasExtra("launchFromOverlay")) {
                System.out.println("started: " + started.getComponent().getShortClassName()
                        + " launchFromOverlay=" + started.getBooleanExtra("launchFromOverlay", false));
            }
        }
        // After a pay click for Chess, the tests expect one ("UnlockApp", package) entry here.
        System.out.println("events to JavaScript: " + bridge.getEmittedEvents());
    }

    // The device's side, shared with the tests: a launchable app with its label and icon.
    static void install(Application app, String packageName, String label, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label goes in applicationInfo.name, and the tests read it back as appName.
        info.applicationInfo.name = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A .Main activity with a MAIN/LAUNCHER filter makes the package resolve as a launchable
        // app.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
    }

    /**
     * Today's 00:00:00.000 in the default time zone, in epoch milliseconds; usage entries start
     * here and the tests use it as the start of the day.
     */
    static long midnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    // Adds foreground time today, last used six seconds ago;
    // any entry at all means usage access.
    static void usedToday(Application app, String packageName, long millis) {
        long lastUsed = System.currentTimeMillis() - 6_000;
        // Each entry runs from local midnight to lastUsed, with millis as its foreground total,
        // filed under INTERVAL_BEST.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(midnight())
                        .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).setTotalTimeInForeground(millis).build());
    }
}
