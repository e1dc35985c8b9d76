package com.galtalin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

// Реализуем интерфейс ActivityEventListener для получения событий активности
public class RobinModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private final ReactApplicationContext reactContext; // Контекст приложения React
    private Handler handler; // Объект Handler для отложенного выполнения кода
    private Runnable runnableCode; // Выполняемый код
    private WindowManager windowManager; // Менеджер окон для создания оверлея
    private Callback accessCallback; // Колбек для обработки результата запроса прав
    /**
     * Views added to windowManager by showOverlay. Only hideOverlay removes them and clears the
     * list.
     */
    private List<View> openWindows = new ArrayList<>(); // Список открытых окон
    private String accessType; // Тип запроса прав

    /**
     * Milliseconds: the usage-stats baseline plus wall-clock time added by TimeTrackingTask.
     */
    private double totalTimeSpent = 0; // Общее время, проведенное в приложении
    private long lastCheckTime = 0; // Время последней проверки

    private static RobinModule instance; // Отсылка к единственному экземпляру класса

    // Переменные для отслеживания времени, проведенного в приложении из PiP режима
    private static final long TIME_ERROR_MARGIN = 2500; // Погрешность времени таймера в миллисекундах (2.5 секунды)
    /**
     * Today's foreground time at the last baseline point, in ms. checkPipWindow counts growth of
     * more than 500 ms over it as use.
     */
    private double lastRecordedTimeSpent = 0; // Последнее зафиксированное время использования целевого приложения
    
    // Переменные для отслеживания запущенных приложений в PiP режиме
    private Handler pipCheckHandler; // Хэндлер для проверки PiP окон
    private Runnable pipCheckRunnable; // Задача для проверки PiP окон
    private String currentlyCheckedPackage; // Текущий пакет для проверки
    /**
     * Stays between 0 and MAX_PIP_CHECK_ATTEMPTS. It is reset whenever a series starts or ends.
     */
    private int pipCheckAttempts = 0; // Количество попыток проверки PiP
    private static final int MAX_PIP_CHECK_ATTEMPTS = 3; // Максимальное количество попыток проверки PiP
    /**
     * Unlike currentlyCheckedPackage, this is never cleared, so later restarts can reuse it.
     */
    private String lastCheckedPackage; // Последнее проверяемое приложение

    // Переменные для хранения информации о блокировке из JavaScript
    private double lastTimeLimit; // Последний предел времени, установленный из JavaScript
    private double currentTimeLimit; // Текущий лимит времени использования приложения

    // Конструктор класса
    public RobinModule(ReactApplicationContext reactContext) {
        super(reactContext); // Вызываем конструктор базового класса
        this.reactContext = reactContext; // Инициализируем контекст приложения
        windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE); // Получаем менеджер окон
        // The static instance is overwritten by every new module.
        instance = this; // Устанавливаем ссылку на экземпляр
        // Registration is needed for onActivityResult to receive request code 1 from showAccess.
        reactContext.addActivityEventListener(this); // Подписываемся на события активности
    }

    // Внутренний класс для периодической проверки приложений
    private class TimeTrackingTask implements Runnable {
        private final String packageName; // Имя пакета приложения для проверки
        private final double timeLimit; // Лимит времени на использование

        public TimeTrackingTask(String packageName, double timeLimit) {
            this.packageName = packageName;
            this.timeLimit = timeLimit;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis(); // Получаем текущее время
            // The first tick after checkApp gives an elapsed time of about 0, because
            // lastCheckTime is set just before the task is posted. Each later tick adds about 2500
            // ms of wall-clock time on top of the usage-stats baseline.
            double elapsed = currentTime - lastCheckTime; // Рассчитываем время, прошедшее с последней проверки
            totalTimeSpent += elapsed; // Добавляем это время к общему времени

            Log.d("RobinLogs", "Time spent in " + packageName + ": " + totalTimeSpent + "ms");

            Calendar calendar = Calendar.getInstance(); // Получаем текущий календарь
            calendar.setTimeInMillis(currentTime); // Устанавливаем время
            // This matches only while the clock reads 00:00. With ticks every 2.5 s, about 24
            // ticks fall in that minute, and each one zeroes the total after it was added. The
            // limit therefore cannot be reached during that minute unless timeLimit is 0 or less.
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                totalTimeSpent = 0; // Сбрасываем общее время в полночь
            }

            // Both values are in milliseconds. When the limit is hit, the task is not reposted,
            // and that is what ends the loop. stopCheckingAppImpl then zeroes totalTimeSpent and
            // lastCheckTime.
            if (totalTimeSpent >= timeLimit) {
                showOverlay("Time limit reached", "0", packageName); // Показываем оверлей
                stopCheckingAppImpl(); // Прекращаем проверку
            } else {
                lastCheckTime = currentTime; // Обновляем время последней проверки
                handler.postDelayed(this, TIME_ERROR_MARGIN); // Планируем следующую проверку через 2.5 секунды
            }
        }
    }

    // Реализация метода из интерфейса - проверка необходимости обработки нового интента
    @Override
    public void onNewIntent(Intent intent) {
        // Если есть сохраненные данные, перезапускаем проверку
        if (currentlyCheckedPackage == null && lastCheckedPackage != null && lastTimeLimit > 0) {
            // A series restarts only when none is running, a package was checked before, and its
            // limit is positive.
            Log.d("RobinLogs", "Restarting PiP check from onNewIntent");
            startPipWindowCheck(lastCheckedPackage, lastTimeLimit);
        }
    }

    @Override
    public String getName() {
        return "Robin";
    }

    @ReactMethod
    public void showAccess(String accessType, Callback accessCallback) {
        Activity currentActivity = getCurrentActivity();
        // With no current activity, false is reported and no settings screen is opened.
        if (currentActivity == null) {
            accessCallback.invoke(false);
            return;
        }

        // Only one request can be pending. A second call overwrites the callback of the first, and
        // that first callback is never invoked.
        this.accessCallback = accessCallback;
        this.accessType = accessType;

        boolean hasUsageAccess = checkUsageAccess();
        boolean hasOverlayPermission = Settings.canDrawOverlays(reactContext);
        String packageName = reactContext.getPackageName();
        PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);

        Intent intent = null;

        // An accessType other than "usage", "overlay" or "battery", or one that is already
        // granted, leaves intent null and reports true.
        if (accessType.equals("usage") && !hasUsageAccess) {
            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + packageName));
        } else if (accessType.equals("overlay") && !hasOverlayPermission) {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        } else if (accessType.equals("battery") && !isIgnoringBatteryOptimizations) {
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
        }

        if (intent != null) {
            Log.d("RobinLogs", "Starting activity for result with intent: " + intent.getAction());
            try {
                // Request code 1 is what onActivityResult matches on.
                currentActivity.startActivityForResult(intent, 1);
            } catch (android.content.ActivityNotFoundException e) {
                Log.e("RobinLogs", "Activity not found for intent: " + intent.getAction(), e);
                // Fallback to general settings if specific action fails
                try {
                    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    currentActivity.startActivity(settingsIntent);
                } catch (Exception ex) {
                    Log.e("RobinLogs", "Не удалось открыть общие настройки", ex);
                }
                // When no settings screen for the permission exists, the general settings screen
                // is tried and false is reported at once. The callback is cleared so
                // onActivityResult cannot invoke it again.
                if (this.accessCallback != null) {
                    this.accessCallback.invoke(false);
                    this.accessCallback = null;
                }
            }
        } else {
            Log.d("RobinLogs", "All permissions already granted.");
            accessCallback.invoke(true);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // resultCode is not used. The grant is judged by re-reading the live permission state.
        if (requestCode == 1) {
            boolean hasUsageAccess = checkUsageAccess();
            boolean hasOverlayPermission = Settings.canDrawOverlays(reactContext);
            String packageName = reactContext.getPackageName();
            PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);

            if (accessCallback != null) {
                boolean permissionGranted = false;
                // An unknown accessType reports false here, while showAccess reports true for it.
                switch (accessType) {
                    case "usage":
                        permissionGranted = hasUsageAccess;
                        break;
                    case "overlay":
                        permissionGranted = hasOverlayPermission;
                        break;
                    case "battery":
                        permissionGranted = isIgnoringBatteryOptimizations;
                        break;
                }
                Log.d("RobinLogs", "Permission granted: " + permissionGranted);
                accessCallback.invoke(permissionGranted);
                accessCallback = null;
                accessType = null;
            }
        }
    }

    /**
     * Access is inferred from a non-empty result for the last 24 h. An empty list means either no
     * access or no recorded usage.
     */
    private boolean checkUsageAccess() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) reactContext.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 60 * 60 * 24, time);
        return stats != null && !stats.isEmpty();
    }

    // Метод запуска проверки времени использования приложения
    @ReactMethod
    public void checkApp(String packageName, double timeLimit) {
        // This must run before the baseline below is set, because it zeroes totalTimeSpent and
        // lastCheckTime, and before the handler is replaced, because a Handler removes only its own
        // callbacks.
        stopCheckingAppImpl(); // Останавливаем предыдущую проверку (если она была)
        handler = new Handler(); // Создаем новый Handler

        // Определяем начало сегодняшнего дня
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startTimeLong = calendar.getTimeInMillis(); // время начала в миллисекундах
        Log.d("RobinLogs", "Start time first timestamp:  " + startTimeLong + " second timestamp: " + System.currentTimeMillis());
        // The baseline is today's foreground time from usage stats. From here on, TimeTrackingTask
        // only adds elapsed wall-clock time to it.
        totalTimeSpent = getAppUsageStatsImpl(packageName, startTimeLong, System.currentTimeMillis()); // получаем время использования с начала дня
        Log.d("RobinLogs", "Start time spent in " + packageName + ": " + totalTimeSpent + "ms");

        lastCheckTime = System.currentTimeMillis(); // устанавливаем время последней проверки
        
        // Запускаем проверку PiP окон для этого приложения
        startPipWindowCheck(packageName, timeLimit);

        // Создаем задачу для проверки времени использования приложения
        runnableCode = new TimeTrackingTask(packageName, timeLimit);
        handler.post(runnableCode);
    }

    // Метод приостановки блокировки приложения
    @ReactMethod
    private void stopCheckingApp() {
        stopCheckingAppImpl();
        stopPipWindowCheck();
    }

    // Метод для запуска проверки PiP окна для конкретного приложения
    private void startPipWindowCheck(String packageName, double timeLimit) {
        stopPipWindowCheck(); // Останавливаем предыдущую проверку PiP, если она была
        
        currentlyCheckedPackage = packageName;
        currentTimeLimit = timeLimit;
        lastCheckedPackage = packageName; // Сохраняем последнее проверяемое приложение
        lastTimeLimit = timeLimit; // Сохраняем последний лимит времени
        pipCheckAttempts = 0;
        
        // Определяем начало сегодняшнего дня
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTimeLong = calendar.getTimeInMillis();
        
        // Запоминаем текущее время использования для отслеживания изменений
        lastRecordedTimeSpent = getAppUsageStatsImpl(packageName, startTimeLong, System.currentTimeMillis());
        
        // lastRecordedTimeSpent, read just above, is the baseline checkPipWindow compares against.
        // showOverlay also resets it before closing the app.
        Log.d("RobinPiP", "Запланирована серия проверок PiP для " + packageName + ". Текущее время использования: " 
              + lastRecordedTimeSpent + "мс, лимит: " + timeLimit + "мс");
        
        // Создаем Handler и задачу проверки PiP
        pipCheckHandler = new Handler(Looper.getMainLooper());
        // Any earlier series was cancelled by stopPipWindowCheck above, so only one PiP series is
        // queued at a time. The first probe runs 5 s after this call.
        pipCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkPipWindow();
            }
        };
        
        // Запускаем проверку через 5 секунд
        pipCheckHandler.postDelayed(pipCheckRunnable, 5000);
    }
    
    // Метод для остановки проверки PiP окна
    private void stopPipWindowCheck() {
        if (pipCheckHandler != null && pipCheckRunnable != null) {
            pipCheckHandler.removeCallbacks(pipCheckRunnable);
            Log.d("RobinPiP", "Проверка PiP окна остановлена");
        }
        // lastCheckedPackage and lastTimeLimit are left as they are, so hideOverlay and
        // onNewIntent can restart a series after a stop.
        currentlyCheckedPackage = null;
        pipCheckAttempts = 0;
    }
    
    // Метод для проверки наличия PiP окна приложения
    private void checkPipWindow() {
        try {
            // Проверяем, задано ли целевое приложение
            if (currentlyCheckedPackage == null) {
                Log.d("RobinPiP", "Проверка PiP отменена - целевое приложение не определено");
                return;
            }
            
            // Увеличиваем счетчик попыток проверки
            pipCheckAttempts++;
            
            Log.d("RobinPiP", "Выполняется проверка PiP окна для: " + currentlyCheckedPackage + " (попытка " + pipCheckAttempts + "/" + MAX_PIP_CHECK_ATTEMPTS + ")");
            
            // Специальная проверка для Telegram
            boolean specialCheckResult = false;
            // The extra scan runs only for the org.telegram.messenger package. Its result is OR-ed
            // into the decision below.
            if (currentlyCheckedPackage.equals("org.telegram.messenger")) {
                specialCheckResult = checkSpecialAppPip(currentlyCheckedPackage);
                if (specialCheckResult) {
                    Log.d("RobinPiP", "PiP окно Telegram обнаружено через специальную проверку!");
                }
            }
            
            // The detectors run in order: process list, app tasks, then recent usage stats. Each
            // one runs only if the earlier ones found nothing. An exception in any of them leaves
            // isAppActive at whatever was found before it.
            ActivityManager activityManager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
            
            // Проверка активности приложения
            boolean isAppActive = false;
            
            try {
                // Получаем список запущенных процессов
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

                // Проверка через список запущенных процессов
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                        if (processInfo != null && processInfo.processName != null && 
                            processInfo.processName.equals(currentlyCheckedPackage)) {
                            Log.d("RobinPiP", "Приложение найдено в списке процессов: " + currentlyCheckedPackage);
                            isAppActive = true;
                            break;
                        }
                    }
                }
                
                // Проверка через список активных задач
                if (!isAppActive) {
                    List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                    if (appTasks != null) {
                        for (ActivityManager.AppTask task : appTasks) {
                            if (task != null) {
                                try {
                                    if (task.getTaskInfo() != null && task.getTaskInfo().topActivity != null &&
                                        task.getTaskInfo().topActivity.getPackageName().equals(currentlyCheckedPackage)) {
                                        Log.d("RobinPiP", "Приложение найдено в списке задач: " + currentlyCheckedPackage);
                                        isAppActive = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    // Ошибку getTaskInfo для отдельной задачи пропускаем и переходим к следующей
                                }
                            }
                        }
                    }
                }
                
                // Дополнительная проверка через UsageStats
                if (!isAppActive) {
                    String activePackage = getActivePackageName();
                    if (activePackage != null && activePackage.equals(currentlyCheckedPackage)) {
                        Log.d("RobinPiP", "Приложение определено как активное через UsageStats: " + currentlyCheckedPackage);
                        isAppActive = true;
                    }
                }
            } catch (Exception e) {
                Log.e("RobinPiP", "Ошибка при проверке запущенных процессов: " + e.getMessage());
            }
            
            // Получаем текущее время использования через UsageStats
            // Определяем начало сегодняшнего дня
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startTimeLong = calendar.getTimeInMillis();
            
            // Получаем текущее время использования
            double currentTimeSpent = getAppUsageStatsImpl(currentlyCheckedPackage, startTimeLong, System.currentTimeMillis());
            
            // Выводим подробную отладочную информацию
            Log.d("RobinPiP", "Статистика: приложение запущено: " + isAppActive + 
                  ", время до блокировки: " + lastRecordedTimeSpent + "мс, " +
                  "текущее время: " + currentTimeSpent + "мс, " +
                  "разница: " + (currentTimeSpent - lastRecordedTimeSpent) + "мс, " +
                  "лимит: " + currentTimeLimit + "мс");
            
            // PiP окно считается обнаруженным, если:
            // 1. Приложение активно в PiP или обычном режиме, ИЛИ
            // 2. Время использования значительно увеличилось с момента блокировки, ИЛИ
            // 3. Специальная проверка на определение PiP окна была успешной
            
            boolean isPipActive = isAppActive || 
                                (currentTimeSpent > lastRecordedTimeSpent + 500) ||
                                specialCheckResult;
            
            // The app counts as in use if any detector found it, or if today's foreground time
            // grew by more than 500 ms past lastRecordedTimeSpent. For example, a baseline of
            // 600000 ms and a current value of 600400 ms is not enough, but 600501 ms is.
            if (isPipActive) {
                Log.d("RobinPiP", "Обнаружено активное PiP окно! Приложение активно или время использования увеличилось.");
                
                // At or over the limit, the overlay is shown again. Below it, checkApp restarts
                // the regular tracking loop for the same package and limit.
                if (currentTimeSpent >= currentTimeLimit) {
                    // Время превышает лимит, показываем оверлей
                    Log.d("RobinPiP", "Время превышает лимит, показываем оверлей для PiP окна");
                    showOverlay("Time limit reached", "0", currentlyCheckedPackage);
                } else {
                    // Время не превышает лимит, но PiP окно активно - запускаем общую проверку приложения
                    Log.d("RobinPiP", "PiP окно активно, но лимит не превышен. Запускаем стандартную проверку.");
                    this.checkApp(currentlyCheckedPackage, currentTimeLimit);
                }
                
                // Полностью очищаем состояние проверки PiP
                currentlyCheckedPackage = null;
                pipCheckAttempts = 0;
            } else {
                // PiP окно не обнаружено, продолжаем попытки проверки
                Log.d("RobinPiP", "PiP окно не обнаружено на попытке " + pipCheckAttempts);
                
                // Checks run 5 s apart, so a series started by startPipWindowCheck probes at about
                // 5, 10 and 15 s. After the third miss the state is cleared and nothing is
                // rescheduled.
                if (pipCheckAttempts < MAX_PIP_CHECK_ATTEMPTS) {
                    // Планируем следующую проверку через 5 секунд
                    pipCheckHandler.postDelayed(pipCheckRunnable, 5000);
                } else {
                    // Достигли максимального количества попыток, сбрасываем состояние
                    Log.d("RobinPiP", "Достигнуто максимальное количество попыток, PiP окно не обнаружено");
                    currentlyCheckedPackage = null;
                    pipCheckAttempts = 0;
                }
            }
        } catch (Exception e) {
            // A failed check still counts toward MAX_PIP_CHECK_ATTEMPTS, so a series that keeps
            // throwing also stops after three attempts.
            Log.e("RobinPiP", "Ошибка при проверке PiP окна: " + e.getMessage(), e);
            
            // В случае ошибки продолжаем проверку, если не достигли лимита
            if (pipCheckAttempts < MAX_PIP_CHECK_ATTEMPTS) {
                pipCheckHandler.postDelayed(pipCheckRunnable, 5000);
            } else {
                currentlyCheckedPackage = null;
                pipCheckAttempts = 0;
            }
        }
    }
    
    // Метод специальной проверки запущенных процессов и сервисов (используется для Telegram)
    private boolean checkSpecialAppPip(String packageName) {
        // The result is true if the process scan, the service scan or the name scan finds a match.
        // An exception part-way through returns whatever the earlier scans already found.
        boolean processFound = false;
        boolean serviceFound = false;
        try {            
            // Проверка по запущенным приложениям через ActivityManager
            ActivityManager activityManager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    if (processInfo != null && processInfo.processName != null && 
                        processInfo.processName.contains(packageName.split("\\.")[1])) {
                        Log.d("RobinPiP", "Обнаружен процесс по частичному совпадению: " + processInfo.processName);
                        processFound = true;
                        break;
                    }
                }
            }
            
            // Проверка по запущенным сервисам
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            
            if (services != null) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (service != null && service.service != null && service.service.getPackageName() != null && 
                        service.service.getPackageName().contains(packageName.split("\\.")[1])) {
                        Log.d("RobinPiP", "Обнаружен сервис по частичному совпадению: " + service.service.getPackageName());
                        serviceFound = true;
                        break;
                    }
                }
            }
            
            // Специальная проверка для Telegram
            if (packageName.equals("org.telegram.messenger") && processes != null) {
                // A process whose name contains "telegram" or "tgnet" returns true at once,
                // whatever the two partial-match scans found.
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    if (processInfo != null && processInfo.processName != null && 
                        (processInfo.processName.contains("telegram") || 
                         processInfo.processName.contains("tgnet"))) {
                        
                        Log.d("RobinPiP", "Обнаружен специфический процесс Telegram: " + processInfo.processName);
                        return true; // Возвращаем true сразу, если нашли специальный процесс Telegram
                    }
                }
            }
            
            return processFound || serviceFound;
        } catch (Exception e) {
            Log.e("RobinPiP", "Ошибка при специальной проверке PiP: " + e.getMessage());
            // Возвращаем то, что успели обнаружить до ошибки
            return processFound || serviceFound;
        }
    }

    // Метод получения списка всех установленных приложений на устройстве
    @ReactMethod
    public void getInstalledApps(Promise promise) {
        try {
            PackageManager packageManager = reactContext.getPackageManager();
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    
            // Создание кэша времени использования
            Map<String, Double> usageTimeCache = new HashMap<>();
    
            // Время для статистики (за последние сутки)
            long currentTime = System.currentTimeMillis();
            long startTime = currentTime - TimeUnit.DAYS.toMillis(1); // 1 день назад
    
            for (ApplicationInfo packageInfo : packages) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                // Only packages with a launch intent are listed, and com.galtalin is excluded.
                // The second loop below must apply the same filter.
                if (launchIntent == null || "com.galtalin".equals(packageInfo.packageName)) continue; // Пропускаем наше приложение
    
                // Получаем время использования
                double usageTime = getAppUsageStatsImpl(packageInfo.packageName, startTime, currentTime);
                usageTimeCache.put(packageInfo.packageName, usageTime);
            }
    
            // Преобразуем пакеты в список и сортируем
            List<ApplicationInfo> sortedPackages = new ArrayList<>();
            for (ApplicationInfo packageInfo : packages) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                if (launchIntent == null || "com.galtalin".equals(packageInfo.packageName)) continue; // Пропускаем наше приложение
    
                sortedPackages.add(packageInfo);
            }
    
            // Сортировка по времени использования
            sortedPackages.sort((ApplicationInfo a, ApplicationInfo b) -> {
                double usageTimeA = usageTimeCache.getOrDefault(a.packageName, 0.0);
                double usageTimeB = usageTimeCache.getOrDefault(b.packageName, 0.0);
    
                return Double.compare(usageTimeB, usageTimeA); // Сортировка по убыванию
            });
    
            WritableArray appsArray = new WritableNativeArray();
    
            for (ApplicationInfo packageInfo : sortedPackages) {
                WritableNativeMap appMap = new WritableNativeMap();
    
                appMap.putString("packageName", packageInfo.packageName);
                appMap.putString("appName", packageManager.getApplicationLabel(packageInfo).toString());
    
                Drawable drawable = packageManager.getApplicationIcon(packageInfo);
                if (drawable != null) {
                    String base64Icon = getAppIconBase64(drawable);
                    // When the icon cannot be encoded, the iconBase64 key is simply left out of
                    // that app's map.
                    if (base64Icon != null) {
                        appMap.putString("iconBase64", base64Icon);
                    }
                }
    
                appMap.putDouble("usageTime", usageTimeCache.getOrDefault(packageInfo.packageName, 0.0));
                appsArray.pushMap(appMap);
            }
    
            promise.resolve(appsArray);
        } catch (Exception e) {
            // Any failure, for example in a label or icon lookup, rejects the whole list.
            promise.reject("Error", e);
        }
      }
    
    // Метод вывода нашего приложения на передний план из JS
    @ReactMethod
    public void bringToForeground() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }

    // Метод проверки выданных разрешений (usage, overlay, battery)
    @ReactMethod
    public void checkAppAccess(String accessType, Callback accessCallback) {
        String packageName = reactContext.getPackageName(); // package name of reactContext

        PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName); // Игнорирует ли приложение оптимизацию бат. ресурсов
    
        Activity activity = getCurrentActivity();
        // With no current activity, false is reported even if the permission is granted.
        if (activity == null) {
            accessCallback.invoke(false);
            return;
        }
    
        boolean hasUsageAccess = checkUsageAccess(); // Проверка разрешения на доступ к данным об использовании
        boolean hasOverlayPermission = Settings.canDrawOverlays(reactContext); // Проверка разрешения демонстрировать окна прилож. поверх других
    
        // An accessType other than the three known values reports true.
        if (accessType.equals("usage") && !hasUsageAccess) {
            accessCallback.invoke(false);
            return;
        } else if (accessType.equals("overlay") && !hasOverlayPermission) {
            accessCallback.invoke(false);
            return;
        } else if (accessType.equals("battery") && !isIgnoringBatteryOptimizations) {
            accessCallback.invoke(false);
            return;
        }

        accessCallback.invoke(true);
    }    

    // Метод для проверки времени использования приложений через UsageStatsManager
    private double getAppUsageStatsImpl(String packageName, double startTime, double endTime) {
        double usageTime = 0; // Переменная для хранения общего времени, проведенного в приложении
    
        // The query window opens 5 s before startTime and closes at endTime. For a startTime of
        // today's midnight, that runs from 23:59:55 yesterday to endTime.
        long startTimeLong = (long) startTime - 5*1000;
        long endTimeLong = (long) endTime;


        UsageStatsManager usageStatsManager = (UsageStatsManager) reactContext.getSystemService(Context.USAGE_STATS_SERVICE);
    
        List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTimeLong, endTimeLong);
    
        for (UsageStats usageStats : statsList) {
            if (usageStats.getPackageName().equals(packageName)) {
                if ((usageStats.getLastTimeUsed() < startTimeLong) || (usageStats.getLastTimeUsed() > endTimeLong)) continue;
                Log.d("RobinLogs", "Package: " + usageStats.getPackageName());
                Log.d("RobinLogs", "Last time used: " + usageStats.getLastTimeUsed());
                Log.d("RobinLogs", "First time stamp: " + usageStats.getFirstTimeStamp());
                Log.d("RobinLogs", "Last time stamp: " + usageStats.getLastTimeStamp());
                Log.d("RobinLogs", "Total time in foreground: " + usageStats.getTotalTimeInForeground());
                Log.d("RobinLogs", "startTimeLong: " + startTimeLong);
                Log.d("RobinLogs", "endTimeLong: " + endTimeLong);
                usageTime += usageStats.getTotalTimeInForeground();
            }
        }
        return usageTime;
    }


    @ReactMethod
    public void getAppUsageStats(String packageName, double startTime, double endTime, Promise promise) {
        // The value is the sum of getTotalTimeInForeground, in milliseconds, over matching
        // entries.
        double usageTime = getAppUsageStatsImpl(packageName, startTime, endTime);
        if (usageTime >= 0) {
            if (promise != null) {
                promise.resolve(usageTime);
            }
        } else {
            if (promise != null) {
                promise.reject("ERROR", "Usage stats not available before Android Lollipop or other error occurred.");
            }
        }
    }

    // Метод преобразования иконки приложения в base64 строку для отправки в JS
    private String getAppIconBase64(Drawable drawable) {
        try {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // A drawable with no intrinsic size reports -1, createBitmap then throws, and the
                // catch returns null.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks, so JS receives a multi-line string.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("InstalledAppsModule", "Error getting icon base64", e);
            return null;
        }
    }

    public void stopCheckingAppImpl() {
        // The counters are reset only when a loop was started through checkApp.
        if (handler != null && runnableCode != null) {
            Log.d("RobinLogs", "Stopping the app check cycle.");
            handler.removeCallbacks(runnableCode);
            totalTimeSpent = 0; // Обнуляем общее время, проведенное в приложении
            lastCheckTime = 0; // Обнуляем время последней проверки
        } else {
            Log.d("RobinLogs", "Handler or runnableCode is null, cannot stop the cycle.");
        }
    }

    @ReactMethod
    public void showOverlay(String message, String message2, String packageName) {
        // At most one overlay is kept. Hiding the old one also restarts a PiP series through
        // hideOverlay.
        if (!openWindows.isEmpty()) {
            hideOverlay();
        }

        Log.d("RobinPiP", "Показываем оверлей: " + message + " " + message2 + " " + packageName);
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTimeLong = calendar.getTimeInMillis();
        
        lastRecordedTimeSpent = getAppUsageStatsImpl(packageName, startTimeLong, System.currentTimeMillis());
        pipCheckAttempts = 0;
        
        // The baseline is read before forceCloseApp runs, so foreground time gained after closing
        // shows up as growth in the next PiP check. forceCloseApp itself restarts that check,
        // which reads the baseline again.
        forceCloseApp(packageName);
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
    
        LinearLayout overlayLayout = new LinearLayout(reactContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                screenWidth,
                screenHeight
        );
        overlayLayout.setLayoutParams(layoutParams);
        // An alpha of 0xB0 is 176 of 255, about 69 % opaque.
        overlayLayout.setBackgroundColor(Color.parseColor("#B0000000")); // Полупрозрачный черный фон
        overlayLayout.setGravity(Gravity.CENTER);
    
        LinearLayout contentLayout = new LinearLayout(reactContext);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(32, 32, 32, 32); // Добавим padding
        contentLayout.setBackgroundColor(Color.WHITE); // Белый фон для контента
        // The content card takes 90 % of the screen width, for example 972 px on a 1080 px screen.
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                (int)(screenWidth * 0.9), 
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(contentLayoutParams);
        
        // TYPE_APPLICATION_OVERLAY needs API 26 and the overlay permission requested through
        // showAccess("overlay"). FLAG_NOT_FOCUSABLE lets key input pass to the window behind,
        // while touches on the overlay still reach its buttons.
        WindowManager.LayoutParams fullScreenParams = new WindowManager.LayoutParams(
                screenWidth,
                screenHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        fullScreenParams.gravity = Gravity.CENTER;
        fullScreenParams.x = 0;
        fullScreenParams.y = 0;
        
        ImageView tigerImage = new ImageView(reactContext);
        tigerImage.setImageResource(R.drawable.tiger_popup);
        // These sizes, margins and paddings are raw pixels, not dp, so their on-screen size
        // changes with display density. setTextSize values below are in sp.
        LinearLayout.LayoutParams tigerParams = new LinearLayout.LayoutParams(
                300, // Размер изображения тигра
                300
        );
        tigerParams.topMargin = 24;
        tigerParams.bottomMargin = 24;
        tigerImage.setLayoutParams(tigerParams);
        contentLayout.addView(tigerImage);
    
        TextView titleText = new TextView(reactContext);
        titleText.setText("Your time is up!");
        titleText.setTextSize(18);
        titleText.setTextColor(Color.parseColor("#1E1E1E")); // Цвет текста #1E1E1E
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, 8, 0, 0);
        contentLayout.addView(titleText);
    
        TextView messageText = new TextView(reactContext);
        messageText.setText(message);
        messageText.setTextSize(16);
        messageText.setTextColor(Color.parseColor("#1E1E1E")); // Цвет текста #1E1E1E
        messageText.setGravity(Gravity.CENTER);
        contentLayout.addView(messageText);
    
        TextView message2Text = new TextView(reactContext);
        message2Text.setText("Don't forget, your time is your money!");
        message2Text.setTextSize(16);
        message2Text.setTextColor(Color.parseColor("#1E1E1E")); 
        message2Text.setGravity(Gravity.CENTER);
        message2Text.setPadding(0, 8, 0, 20);
        contentLayout.addView(message2Text);
    
        Button payButton = new Button(reactContext);
        payButton.setText("Pay and turn off");
        payButton.setTextSize(18);
        payButton.setTextColor(Color.WHITE);
        payButton.setTransformationMethod(null);
        payButton.setBackgroundColor(Color.parseColor("#FE812E"));
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is removed before launching this app, so it does not cover it.
                try {
                    // Скрываем оверлей
                    hideOverlay();
                    
                    // Полностью закрываем приложение с помощью расширенного метода
                    forceCloseApp(packageName);
                    
                    // Переключаемся на наше приложение
                    launchOurApp();
                    
                    // С задержкой отправляем событие UnlockApp в JS
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        // 800 ms falls after launchOurApp's launch at 300 ms and its retry at 550
                        // ms, and at about the time of the 800 ms bring-to-front. The UnlockApp
                        // event with the package name is sent only from this button.
                        @Override
                        public void run() {
                            try {
                                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                        .emit("UnlockApp", packageName);
                            } catch (Exception e) {
                                Log.e("RobinLogs", "Error sending JS event", e);
                            }
                        }
                    }, 800);
                } catch (Exception e) {
                    Log.e("RobinLogs", "Error in action button handler", e);
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.topMargin = 48;
        buttonParams.bottomMargin = 32;
        payButton.setLayoutParams(buttonParams);
        contentLayout.addView(payButton);
        
        Button cancelButton = new Button(reactContext);
        cancelButton.setText("Close");
        cancelButton.setTextSize(16);
        cancelButton.setTextColor(Color.parseColor("#808080")); // Серый цвет для неактивной кнопки
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setTransformationMethod(null);
        // This does the same as the button above, but sends no UnlockApp event.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Скрываем оверлей
                hideOverlay();
                
                // Принудительно закрываем прилож. и переключаемся на наше приложение
                forceCloseApp(packageName);
                launchOurApp();
            }
        });
        contentLayout.addView(cancelButton);
        
        overlayLayout.addView(contentLayout);
        openWindows.add(overlayLayout);
        // The view is recorded in openWindows first, so hideOverlay can find it later. openWindows
        // holds every view added to windowManager here.
        windowManager.addView(overlayLayout, fullScreenParams);
    }

    @ReactMethod
    public void hideOverlay() {
        // A view that fails to be removed is logged, and the list is still cleared, so it is never
        // retried.
        for (View openWindow : openWindows) {
            try {
                windowManager.removeView(openWindow);
            } catch (Exception e) {
                Log.e("RobinPiP", "Ошибка при удалении оверлея", e);
            }
        }
        openWindows.clear();
        
        // После скрытия оверлея возобновляем мониторинг PiP
        if (currentlyCheckedPackage != null && !currentlyCheckedPackage.isEmpty()) {
            // Every call restarts a PiP series, including the call made from showOverlay. The
            // current package is preferred, then the last one with its last limit.
            Log.d("RobinPiP", "Планируем проверку PiP после закрытия оверлея");
            startPipWindowCheck(currentlyCheckedPackage, currentTimeLimit);
        } else if (lastCheckedPackage != null && !lastCheckedPackage.isEmpty()) {
            // Если текущий пакет не установлен, но есть последний проверенный пакет
            Log.d("RobinPiP", "Планируем проверку PiP для предыдущего приложения");
            startPipWindowCheck(lastCheckedPackage, lastTimeLimit);
        }
    }
    
    // Метод для принудительного закрытия приложения
    private void forceCloseApp(String packageName) {
        try {
            Log.d("RobinPiP", "Попытка закрыть приложение: " + packageName);
            
            // Only the org.telegram.messenger package gets the extra process kill, three delayed
            // home intents instead of one, and the BACK key events.
            boolean isTelegram = packageName.equals("org.telegram.messenger");
            
            // 1. Сначала несколько раз переходим на домашний экран,
            // чтобы вывести приложение из PiP-режима
            for (int i = 0; i < 3; i++) {
                // Three home intents are sent, 100 ms apart. Thread.sleep blocks the calling
                // thread for about 300 ms in total.
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                launcherIntent.addCategory(Intent.CATEGORY_HOME);
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(launcherIntent);
                try { Thread.sleep(100); } catch (InterruptedException e) {}
            }
            
            // 2. Завершаем фоновые процессы приложения
            ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
            // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and acts only
            // on processes the system treats as background.
            am.killBackgroundProcesses(packageName);
            
            // 3. Для Telegram применяем дополнительные методы принудительного закрытия
            if (isTelegram) {
                // Специальные методы для закрытия Telegram
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process != null && process.processName != null && 
                            (process.processName.contains("telegram") || 
                             process.processName.contains("tgnet"))) {
                            // Принудительно завершаем процесс Telegram
                            android.os.Process.killProcess(process.pid);
                            Log.d("RobinPiP", "Принудительная остановка процесса: " + process.processName);
                        }
                    }
                }
            }
            
            // 4. На Android 9+ повторно переходим на домашний экран с задержкой
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and above, delayed home intents fire at 200 ms, or at 200, 400 and 600
                // ms for org.telegram.messenger.
                int maxAttempts = isTelegram ? 3 : 1;
                for (int i = 0; i < maxAttempts; i++) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent closeIntent = new Intent();
                            closeIntent.setAction(Intent.ACTION_MAIN);
                            closeIntent.addCategory(Intent.CATEGORY_HOME);
                            closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            reactContext.startActivity(closeIntent);
                        }
                    }, (i + 1) * 200);
                }
            }

            // 5. Выполняем shell-команду как последнюю резервную опцию
            executeShellCommand("am force-stop " + packageName);
            
            // BACK key events fire at 300, 600 and 900 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Используем специальный метод для Telegram
                if (isTelegram) {
                    Log.d("RobinPiP", "Применение экстренных мер для закрытия Telegram PiP");
                    // Несколько раз симулируем нажатие BACK
                    for (int i = 0; i < 3; i++) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Попытка закрыть PiP окно через команду input keyevent
                                    Runtime.getRuntime().exec("input keyevent KEYCODE_BACK");
                                } catch (Exception e) {
                                    Log.e("RobinPiP", "Не удалось симулировать нажатие BACK", e);
                                }
                            }
                        }, (i + 1) * 300);
                    }
                }
            }
            
            Log.d("RobinPiP", "Завершены попытки закрытия для: " + packageName);
            
            // Планируем проверку PiP окна после закрытия приложения
            if (!packageName.isEmpty()) {
                // Если у нас есть текущий лимит времени (был установлен через checkApp), используем его
                // В противном случае используем lastTimeLimit (если есть)
                double effectiveTimeLimit = 0;
                
                // currentTimeLimit is preferred, then lastTimeLimit. If both are 0 or less, no PiP
                // series is started.
                if (currentTimeLimit > 0) {
                    Log.d("RobinPiP", "Планируем проверку PiP после закрытия приложения");
                    effectiveTimeLimit = currentTimeLimit;
                } else if (lastTimeLimit > 0) {
                    Log.d("RobinPiP", "Планируем проверку PiP после закрытия приложения (предыдущий лимит)");
                    effectiveTimeLimit = lastTimeLimit;
                }
                
                // Если у нас есть действительный лимит времени, планируем проверку
                if (effectiveTimeLimit > 0) {
                    // Вызываем проверку PiP окна с задержкой через startPipWindowCheck
                    startPipWindowCheck(packageName, effectiveTimeLimit);
                }
            }
        } catch (Exception e) {
            Log.e("RobinPiP", "Ошибка при попытке закрытия приложения", e);
        }
    }

    @ReactMethod
    public void startAppMonitoringService() {
        Intent serviceIntent = new Intent(reactContext, AppMonitoringService.class);
        // From API 26, a service started this way must call startForeground soon after starting,
        // or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(serviceIntent);
        } else {
            reactContext.startService(serviceIntent);
        }
    }

    @ReactMethod
    public void stopAppMonitoringService() {
        Intent serviceIntent = new Intent(reactContext, AppMonitoringService.class);
        reactContext.stopService(serviceIntent);
    }

    /**
     * This returns the most recently constructed module, because each constructor call replaces
     * it. It is null before any module exists.
     */
    public static RobinModule getInstance() {
        return instance;
    }

    // Вспомогательный метод для определения текущего активного приложения
    private String getActivePackageName() {
        try {
            // Сначала пробуем определить через UsageStatsManager
            UsageStatsManager usageStatsManager = (UsageStatsManager) 
                reactContext.getSystemService(Context.USAGE_STATS_SERVICE);
            
            // Получаем статистику использования приложений за последние 30 секунд
            long endTime = System.currentTimeMillis();
            long beginTime = endTime - 1000 * 30; // 30 секунд назад
            
            // This asks for daily buckets but limits them to the last 30 s.
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
            
            if (stats != null && !stats.isEmpty()) {
                // Сортируем по времени последнего использования
                TreeMap<Long, UsageStats> sortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    // Исключаем наше собственное приложение из списка
                    if (!usageStats.getPackageName().equals("com.galtalin")) {
                        // Entries are keyed by last-used time, so two packages with the same
                        // timestamp keep only the one seen last. com.galtalin is skipped.
                        sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                }
                
                // Only the most recent entry is considered, and only if it was used less than 10 s
                // ago. Otherwise the ActivityManager fallbacks run.
                if (!sortedMap.isEmpty()) {
                    // Берем самое последнее используемое приложение
                    UsageStats lastApp = sortedMap.get(sortedMap.lastKey());
                    Log.d("RobinPiP", "Наиболее недавно использованное приложение (исключая Robin): " + lastApp.getPackageName() + 
                          ", последнее использование: " + lastApp.getLastTimeUsed() + 
                          ", сейчас: " + endTime + ", разница: " + (endTime - lastApp.getLastTimeUsed()) + "мс");
                    
                    // Если приложение использовалось недавно (в последние 10 секунд)
                    if (endTime - lastApp.getLastTimeUsed() < 1000 * 10) {
                        return lastApp.getPackageName();
                    }
                }
            }
            
            // Запасной вариант - ищем через ActivityManager
            ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
            String foregroundPackage = "";
            
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            if (appTasks != null && !appTasks.isEmpty()) {
                // У AppTask нет метода getPackageName напрямую
                // Вместо этого получаем информацию через getTaskInfo().topActivity
                for (ActivityManager.AppTask appTask : appTasks) {
                    if (appTask != null) {
                        try {
                            if (appTask.getTaskInfo() != null && appTask.getTaskInfo().topActivity != null) {
                                foregroundPackage = appTask.getTaskInfo().topActivity.getPackageName();
                                break;
                            }
                        } catch (Exception e) {
                            // Игнорируем ошибку для данной задачи и продолжаем с другими
                        }
                    }
                }
            }
            
            if (foregroundPackage.isEmpty()) {
                // Последняя попытка - через устаревший getRunningTasks
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                    foregroundPackage = tasks.get(0).topActivity.getPackageName();
                }
            }
            
            if (!foregroundPackage.isEmpty()) {
                Log.d("RobinPiP", "Текущее активное приложение (через ActivityManager): " + foregroundPackage);
                return foregroundPackage;
            }
        } catch (Exception e) {
            Log.e("RobinPiP", "Ошибка при получении текущего приложения", e);
        }
        
        // Returns null when no detector finds a package or when an exception is thrown.
        return null;
    }

    // Метод для запуска нашего приложения
    private void launchOurApp() {
        try {
            // Создаем интент запуска нашего приложения
            Intent launchIntent = new Intent(reactContext, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top of its task receives
            // the intent through onNewIntent instead of a new instance being created.
            launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
            launchIntent.putExtra("launchFromOverlay", true);
            launchIntent.putExtra("timestamp", System.currentTimeMillis());
            
            // The task captures the current package and limit now, because the click handler's
            // forceCloseApp call can start a new PiP series and change them during the 300 ms
            // delay. RetryLaunchTask uses these captured values.
            // Запускаем приложение с небольшой задержкой
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedLaunchTask(this, launchIntent, currentlyCheckedPackage, currentTimeLimit), 300);
        } catch (Exception e) {
            Log.e("RobinPiP", "Ошибка при планировании запуска приложения", e);
        }
    }
    
    // Отправка события в JS 
    public void sendEventToJS(String eventName, String packageName) {
        // Without an active catalyst instance the event is dropped and only logged.
        if (reactContext.hasActiveCatalystInstance()){
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, packageName);
        } else {
            Log.d("RobinLogs", "Cannot send event, CatalystInstance not active");
        }
    }
    
    // Метод для выполнения shell-команд (Android 8+)
    private void executeShellCommand(String command) {
        try {
            // Process.waitFor with a timeout is available from API 26, which is why this is
            // guarded. Below API 26 the command is never run. The caller blocks for up to 1 s, and
            // the process is then destroyed, which also closes its streams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("RobinLogs", "Attempting to execute shell command: " + command);
                Runtime runtime = Runtime.getRuntime();
                java.lang.Process process = runtime.exec(command);
                
                // Ожидаем, но с ограничением времени
                process.waitFor(1, TimeUnit.SECONDS);
                process.destroy();
            }
        } catch (Exception e) {
            Log.e("RobinLogs", "Error executing shell command", e);
        }
    }

    // Внутренний класс для запуска приложения
    private static class DelayedLaunchTask implements Runnable {
        /**
         * Timeline from launchOurApp: at 300 ms the intent starts, bringAppToFront is scheduled
         * for 800 ms, and RetryLaunchTask for 550 ms.
         */
        final RobinModule module;
        final Intent intent;
        final String packageName;
        final double timeLimit;

        DelayedLaunchTask(RobinModule module, Intent intent, String packageName, double timeLimit) {
            this.module = module;
            this.intent = intent;
            this.packageName = packageName;
            this.timeLimit = timeLimit;
        }

        @Override
        public void run() {
            try {
                module.reactContext.startActivity(intent);
                Log.d("RobinPiP", "Приложение запущено после задержки");

                // Выводим наше приложение на передний план
                module.bringAppToFront();

                // The retry runs 250 ms after the first launch.
                new Handler(Looper.getMainLooper()).postDelayed(new RetryLaunchTask(this), 250);
            } catch (Exception e) {
                Log.e("RobinPiP", "Ошибка при запуске приложения после задержки", e);
            }
        }
    }

    // Внутренний класс для второй попытки запуска приложения
    private static class RetryLaunchTask implements Runnable {
        final DelayedLaunchTask delayedTask;

        RetryLaunchTask(DelayedLaunchTask delayedTask) {
            this.delayedTask = delayedTask;
        }

        @Override
        public void run() {
            // With no current activity, the retry does nothing and no PiP series is started from
            // here.
            Activity currentActivity = delayedTask.module.getCurrentActivity();
            if (currentActivity != null) {
                try {
                    Intent mainIntent = new Intent(currentActivity, currentActivity.getClass());
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    currentActivity.startActivity(mainIntent);

                    Log.d("RobinPiP", "Вторая попытка запуска через активити");

                    // Запускаем отдельную проверку для заданного времени
                    if (delayedTask.packageName != null && !delayedTask.packageName.isEmpty()) {
                        Log.d("RobinPiP", "Планируем проверку PiP после запуска приложения");
                        delayedTask.module.startPipWindowCheck(delayedTask.packageName, delayedTask.timeLimit);
                    }
                } catch (Exception e) {
                    Log.e("RobinPiP", "Ошибка при второй попытке запуска", e);
                }
            }
        }
    }

    // Метод для возврата нашего приложения на передний план
    private void bringAppToFront() {
        try {
            // Выводим текущее активити на передний план с задержкой
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runs 500 ms after scheduling and does nothing when there is no current
                    // activity.
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        Log.d("RobinLogs", "Bringing our app to front");
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.setShowWhenLocked(true);
                                activity.setTurnScreenOn(true);
                            }
                            
                            Intent intent = new Intent(activity, activity.getClass());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e("RobinLogs", "Error in bringAppToFront activity logic", e);
                        }
                    }
                }
            }, 500);
        } catch (Exception e) {
            Log.e("RobinLogs", "Error bringing app to front", e);
        }
    }

}
