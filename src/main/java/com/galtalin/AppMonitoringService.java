/*
 * Runs as a foreground service. Each start command creates the low-importance channel and posts an
 * ongoing notification with startForeground, and START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.galtalin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Сервис переднего плана, который держит процесс живым, пока модуль следит за приложениями
public class AppMonitoringService extends Service {
    private static final String CHANNEL_ID = "robin_monitoring";
    /**
     * The same id is used on every start, so a restart replaces the notification instead of adding
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel whose id already exists only updates it, so repeated starts don't
        // duplicate it.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "App monitoring", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Robin")
                .setContentText("Monitoring app usage")
                .setSmallIcon(R.drawable.tiger_popup)
                .setOngoing(true)
                .build();
        // startForeground must follow startForegroundService at once, or the system stops the service.
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only started and stopped.
        return null;
    }
}
