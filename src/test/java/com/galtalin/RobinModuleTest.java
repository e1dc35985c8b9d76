/*
 * Drives the module registered as "Robin" only through the bridge's callMethod, as JavaScript
 * would, on a Robolectric device whose usage stats, packages, running processes, settings and
 * power state are faked through shadows. Answers arrive synchronously: callbacks append their
 * first argument to answers, and resolved wraps a promise that fails the test on rejection. Timed
 * work posted to the main looper runs only when idle advances the clock, so each test's idle calls
 * decide which probes and relaunches happen. overlays picks out the overlay-type windows, while
 * homeIntents and launchedFromOverlay drain the application's queue of started activities, so each
 * call sees only intents started since the previous drain.
 */
package com.galtalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RobinModuleTest {
    private static final String MAPS = "com.example.maps";
    private static final String CHESS = "com.example.chess";
    private static final String TELEGRAM = "org.telegram.messenger";
    /**
     * 60,000 ms; limits are passed as double multiples of it, usage totals as long.
     */
    private static final long MINUTE = 60_000;

    private Application app;
    private ReactApplicationContext bridge;
    private final List<Object> answers = new ArrayList<>();
    /**
     * Collects only the first argument of each callback, in call order.
     */
    private final Callback answer = args -> answers.add(args[0]);

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so the host, its context and the
        // recorded events start empty.
        app = RuntimeEnvironment.getApplication();
        bridge = ((ReactApplication) app).getReactNativeHost().getReactContext();
    }

    // The host registers RobinPackage's module as "Robin"; with no current activity a granted
    // permission still answers false.
    @Test
    public void robinIsRegisteredAndAnswersFalseWithoutActivity() {
        // A usage entry means usage access is granted, so the false answer can only come from the
        // missing activity.
        usedToday(MAPS, MINUTE);
        bridge.callMethod("Robin", "checkAppAccess", "usage", answer);

        assertEquals(Collections.singletonList(false), answers);
        assertEquals("Robin", RobinModule.getInstance().getName());
    }

    @Test
    public void checkAppAccessReadsEachPermission() {
        Robolectric.buildActivity(MainActivity.class).setup();
        usedToday(MAPS, MINUTE);
        // Battery access is granted for the app's own package name.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.galtalin", true);
        bridge.callMethod("Robin", "checkAppAccess", "usage", answer);
        bridge.callMethod("Robin", "checkAppAccess", "overlay", answer);
        bridge.callMethod("Robin", "checkAppAccess", "battery", answer);

        // Overlay access was never granted, so only that answer is false.
        assertEquals(Arrays.asList(true, false, true), answers);
    }

    @Test
    public void showAccessOpensSettingsAndAnswersAfterTheResult() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        usedToday(MAPS, MINUTE);
        // Usage access is already granted, so the answer comes at once and no settings screen is
        // started; otherwise the next started-for-result activity below would be the wrong one.
        bridge.callMethod("Robin", "showAccess", "usage", answer);
        assertEquals(Collections.singletonList(true), answers);

        bridge.callMethod("Robin", "showAccess", "overlay", answer);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // Android cancels the result at once for an activity started with NEW_TASK, so the flag
        // must be absent for an answer to come back.
        assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(1, request.requestCode);
        // No answer yet: the callback waits for the settings result.
        assertEquals(1, answers.size());
        ShadowSettings.setCanDrawOverlays(true);
        // The result travels activity, context, listener. The answer is true although the result
        // is RESULT_CANCELED, so it follows the permission granted just before, not the result
        // code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(true, true), answers);
    }

    @Test
    public void showAccessWithoutSettingsScreenAnswersFalse() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, since no battery settings screen is registered.
        shadowOf(app).checkActivities(true);
        bridge.callMethod("Robin", "showAccess", "battery", answer);

        assertEquals(Collections.singletonList(false), answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void getInstalledAppsListsLaunchableAppsMostUsedFirst() {
        install(CHESS, "Chess", new ColorDrawable(Color.RED));
        // Chess gets a ColorDrawable and Maps a bitmap; only Maps is expected to come back with
        // iconBase64.
        install(MAPS, "Maps", new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        usedToday(CHESS, 5 * MINUTE);
        // Maps is installed second but used longer, 30 against 5 minutes, so it is listed first.
        usedToday(MAPS, 30 * MINUTE);
        List<Object> apps = ((WritableNativeArray) resolved("getInstalledApps")).toArrayList();

        assertEquals(2, apps.size());
        Map<?, ?> maps = (Map<?, ?>) apps.get(0);
        Map<?, ?> chess = (Map<?, ?>) apps.get(1);
        assertEquals(MAPS, maps.get("packageName"));
        assertEquals("Maps", maps.get("appName"));
        // usageTime comes back as a double: 30 * 60,000 = 1,800,000.0.
        assertEquals(30.0 * MINUTE, maps.get("usageTime"));
        byte[] icon = Base64.decode((String) maps.get("iconBase64"), Base64.DEFAULT);
        // The decoded icon must start with the PNG signature bytes 0x89 'P' 'N' 'G'.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        assertEquals(CHESS, chess.get("packageName"));
        assertFalse(chess.containsKey("iconBase64"));
    }

    @Test
    public void getAppUsageStatsResolvesForegroundTimeOfTheDay() {
        usedToday(MAPS, 12 * MINUTE);
        usedToday(CHESS, 3 * MINUTE);

        // Numbers come in as double, as JavaScript numbers do; the window from midnight to now
        // gives 12 * 60,000 = 720,000.0 for Maps alone.
        assertEquals(12.0 * MINUTE, resolved("getAppUsageStats", MAPS, (double) RobinExample.midnight(), (double) System.currentTimeMillis()));
        long now = System.currentTimeMillis();
        // A window that ends a minute ago, before the entry's last timestamp six seconds ago,
        // yields 0.0.
        assertEquals(0.0, resolved("getAppUsageStats", MAPS, (double) (now - 120 * MINUTE), (double) (now - MINUTE)));
    }

    @Test
    public void checkAppAtTheLimitShowsOverlayAndEndsTheLoop() {
        usedToday(MAPS, 30 * MINUTE);
        bridge.callMethod("Robin", "checkApp", MAPS, 30.0 * MINUTE);
        idle(1000);
        // 30 of 30 minutes counts as reaching the limit: within one second the overlay is up and
        // home intents have been sent.
        assertEquals(1, overlays().size());
        assertTrue(homeIntents() > 0);
        idle(2500);

        // homeIntents drained the queue above, so this counts only intents from the next 2.5 s,
        // and none means the loop has ended.
        assertEquals(0, homeIntents());
    }

    @Test
    public void checkAppStopsTheLoopOfThePreviousApp() {
        usedToday(CHESS, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", MAPS, 5.0 * MINUTE);
        bridge.callMethod("Robin", "checkApp", CHESS, 60.0 * MINUTE);
        idle(2500);

        // Chess is under its limit, 10 of 60 minutes, and Maps was replaced, so neither app shows
        // an overlay or sends home intents.
        assertEquals(0, overlays().size());
        assertEquals(0, homeIntents());
    }

    @Test
    public void stopCheckingAppStopsLoopAndProbes() {
        usedToday(MAPS, MINUTE);
        bridge.callMethod("Robin", "checkApp", MAPS, 60.0 * MINUTE);
        // Runs the tasks due now so the check for Maps has started before it is stopped.
        idle(0);
        bridge.callMethod("Robin", "stopCheckingApp");
        usedToday(MAPS, 60 * MINUTE);
        runningProcess(MAPS);
        // Usage is now over the limit and Maps is running, yet 20 s passes without an overlay, so
        // neither the loop nor a probe is left.
        idle(20_000);

        assertEquals(0, overlays().size());
    }

    @Test
    public void showOverlayClosesTheAppAndShowsTheMessage() {
        bridge.callMethod("Robin", "showOverlay", "Maps is over its limit", "0", MAPS);

        assertEquals(1, overlays().size());
        List<CharSequence> texts = texts(overlays().get(0));
        assertTrue(texts.contains("Your time is up!"));
        assertTrue(texts.contains("Maps is over its limit"));
        // ShadowActivityManager records the package passed to killBackgroundProcesses; Maps must
        // be the one killed.
        assertEquals(MAPS, shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        assertTrue(homeIntents() > 0);
    }

    @Test
    public void overlayButtonsReturnToTheAppAndOnlyPayUnlocks() {
        bridge.callMethod("Robin", "showOverlay", "m", "0", MAPS);
        button("Pay and turn off").performClick();
        // Pay removes the overlay at once, but the relaunch and the UnlockApp event wait for the
        // one-second delay.
        assertEquals(0, overlays().size());
        assertTrue(bridge.getEmittedEvents().isEmpty());
        idle(1000);
        assertTrue(launchedFromOverlay());
        assertEquals(Collections.singletonList(new AbstractMap.SimpleEntry<>("UnlockApp", MAPS)), bridge.getEmittedEvents());

        bridge.callMethod("Robin", "showOverlay", "m", "0", CHESS);
        button("Close").performClick();
        assertEquals(0, overlays().size());
        idle(1000);
        assertTrue(launchedFromOverlay());
        // Close also relaunches MainActivity after a second, but adds no event: the count stays at
        // the earlier UnlockApp.
        assertEquals(1, bridge.getEmittedEvents().size());
    }

    @Test
    public void hideOverlayRemovesItAndProbesTheLastApp() {
        usedToday(MAPS, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", MAPS, 5.0 * MINUTE);
        // 20 s is past the series' three probes at 5, 10 and 15 s, so whatever follows comes from
        // hideOverlay.
        idle(20_000);
        bridge.callMethod("Robin", "hideOverlay");
        assertEquals(0, overlays().size());
        usedToday(MAPS, MINUTE);
        idle(5000);

        // hideOverlay started a new series for Maps, and its 5 s probe brought the overlay back.
        assertEquals(1, overlays().size());
    }

    // A series probes at 5, 10 and 15 s; an app found running over its limit gets the overlay
    // again, and after the third probe nothing more is checked.
    @Test
    public void pipSeriesProbesThreeTimesThenStops() {
        usedToday(MAPS, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", MAPS, 5.0 * MINUTE);
        idle(14_500);
        View first = overlays().get(0);
        runningProcess(MAPS);
        // 14,500 + 500 = 15,000 ms reaches the third probe, which finds Maps running and replaces
        // the overlay with a new view.
        idle(500);
        assertNotSame(first, overlays().get(0));

        usedToday(CHESS, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", CHESS, 5.0 * MINUTE);
        idle(15_000);
        View second = overlays().get(0);
        runningProcess(CHESS);
        // Chess was marked running only after its third probe at 15 s, so 20 s more brings no new
        // overlay.
        idle(20_000);
        assertSame(second, overlays().get(0));
    }

    @Test
    public void telegramProbeIgnoresOtherOrgProcesses() {
        usedToday(TELEGRAM, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", TELEGRAM, 5.0 * MINUTE);
        idle(0);
        bridge.callMethod("Robin", "hideOverlay");
        runningProcess("org.mozilla.firefox");
        // The probes of the series started by hideOverlay fall within these 15 s; a Firefox
        // process under the same "org." prefix never triggers one.
        idle(15_000);
        assertEquals(0, overlays().size());

        runningProcess("org.telegram.messenger:tgnet");
        bridge.callMethod("Robin", "hideOverlay");
        idle(5000);
        assertEquals(1, overlays().size());
        // Telegram's ":tgnet" process counts as the app; the probe shows the overlay and kills
        // that process's pid 4242.
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void newIntentRestartsTheSeriesForTheLastApp() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        usedToday(MAPS, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", MAPS, 5.0 * MINUTE);
        idle(20_000);
        View first = overlays().get(0);
        runningProcess(MAPS);
        // The new intent goes through ReactActivity to the context and on to the module's
        // listener, which starts a series for the last checked app; its 5 s probe finds Maps
        // running.
        activity.newIntent(new Intent(app, MainActivity.class));
        idle(5000);

        assertNotSame(first, overlays().get(0));
    }

    @Test
    public void bringToForegroundReordersTheCurrentActivity() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge.callMethod("Robin", "bringToForeground");

        // The intent is read from the activity, not the application, because bringToForeground
        // starts it through the current activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void monitoringServiceRunsInForegroundUntilStopped() {
        bridge.callMethod("Robin", "startAppMonitoringService");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppMonitoringService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start without running the service, so the test builds it and
        // calls onStartCommand itself.
        ServiceController<AppMonitoringService> service = Robolectric.buildService(AppMonitoringService.class, started).create();
        assertEquals(Service.START_STICKY, service.get().onStartCommand(started, 0, 1));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        bridge.callMethod("Robin", "stopAppMonitoringService");
        // The stop request is recorded the same way, naming AppMonitoringService.
        assertEquals(AppMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sendEventToJSEmitsWhileTheInstanceIsUp() {
        RobinModule.getInstance().sendEventToJS("AppLockedOut", MAPS);

        // The bridge records each emitted event as a (name, data) entry instead of sending it.
        assertEquals(Collections.singletonList(new AbstractMap.SimpleEntry<>("AppLockedOut", MAPS)), bridge.getEmittedEvents());
    }

    private Object resolved(String method, Object... args) {
        // The one-element array lets the promise store its value; it stays null if the method
        // never resolves.
        Object[] result = new Object[1];
        // The promise goes last, since callMethod matches a method by name and argument count.
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = new Promise() {
            public void resolve(Object value) {
                result[0] = value;
            }

            public void reject(String code, String message) {
                throw new AssertionError(message);
            }

            public void reject(String code, Throwable error) {
                throw new AssertionError(error);
            }
        };
        bridge.callMethod("Robin", method, withPromise);
        return result[0];
    }

    private void install(String packageName, String label, Drawable icon) {
        RobinExample.install(app, packageName, label, icon);
    }

    private void usedToday(String packageName, long millis) {
        RobinExample.usedToday(app, packageName, millis);
    }

    private void runningProcess(String processName) {
        // Replaces the whole process list with this one process; pid 4242 is what the kill check
        // looks for.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = processName;
        process.pid = 4242;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock, running every task that falls due in that time,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Windows are filtered by type so the activity's own window is never counted.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /**
     * Depth-first, so texts come in layout order; button labels are included because buttons are
     * TextViews.
     */
    private static List<CharSequence> texts(View view) {
        List<CharSequence> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private View button(String text) {
        // Only the card's direct children are searched, and the first exact text match is
        // returned.
        ViewGroup card = (ViewGroup) ((ViewGroup) overlays().get(0)).getChildAt(0);
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private int homeIntents() {
        int count = 0;
        // Draining consumes the intents, so a second call counts only intents started after this
        // one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                count++;
            }
        }
        return count;
    }

    private boolean launchedFromOverlay() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Implicit intents such as home have no component, hence the null check; draining
            // stops at the first match and leaves later intents queued.
            if (MainActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())
                    && intent.getBooleanExtra("launchFromOverlay", false)) {
                return true;
            }
        }
        return false;
    }
}
