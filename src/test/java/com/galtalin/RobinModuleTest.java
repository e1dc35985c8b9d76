package com.galtalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RobinModuleTest {
    private static final String TELEGRAM = "org.telegram.messenger";
    private static final long MINUTE = 60_000;

    private Application app;
    private ReactApplicationContext bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bridge = ((ReactApplication) app).getReactNativeHost().getReactContext();
    }

    @Test
    public void checkAppStopsTheLoopOfThePreviousApp() {
        usedToday("com.example.b", 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", "com.example.a", 5.0 * MINUTE);
        bridge.callMethod("Robin", "checkApp", "com.example.b", 60.0 * MINUTE);
        idle(2500);

        assertEquals(0, overlays().size());
        assertEquals(0, homeIntents());
    }

    @Test
    public void telegramProbeIgnoresOtherOrgProcesses() {
        usedToday(TELEGRAM, 10 * MINUTE);
        bridge.callMethod("Robin", "checkApp", TELEGRAM, 5.0 * MINUTE);
        idle(0);
        assertEquals(1, overlays().size());
        bridge.callMethod("Robin", "hideOverlay");
        runningProcess("org.mozilla.firefox");
        idle(15_000);

        assertEquals(0, overlays().size());
    }

    // Foreground time today, last used ten seconds ago.
    private void usedToday(String packageName, long millis) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long lastUsed = System.currentTimeMillis() - 10_000;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(midnight.getTimeInMillis())
                        .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).setTotalTimeInForeground(millis).build());
    }

    private void runningProcess(String processName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = processName;
        process.pid = 4242;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private int homeIntents() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                count++;
            }
        }
        return count;
    }
}
