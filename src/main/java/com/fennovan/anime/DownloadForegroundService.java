package com.fennovan.anime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground service that keeps active downloads and stream playback alive
 * while the app is backgrounded, screen is off, or the user switches apps.
 *
 * It is started with the dataSync foreground-service type.
 */
public class DownloadForegroundService extends Service {

    private static final String TAG = "DownloadFgService";

    private static final String CHANNEL_ID = "fennovan_downloads";
    private static final String CHANNEL_NAME = "Downloads & Streaming";
    private static final int NOTIFICATION_ID = 1001;

    /** Wake lock tag for keeping the CPU alive during long transfers. */
    private static final String WAKE_LOCK_TAG = "FennovanAnime:DownloadWakeLock";
    private static final String WIFI_LOCK_TAG = "FennovanAnime:DownloadWifiLock";

    /** Number of active download/streaming consumers keeping the service alive. */
    private static final AtomicInteger REF_COUNT = new AtomicInteger(0);
    /**
     * Guards REF_COUNT changes together with lock state, activeInstance and foregroundStarted, so
     * count and locks never disagree.
     */
    private static final Object LOCK = new Object();

    /**
     * Static and volatile because the static start()/stop() read these fields. They are written
     * under LOCK, but onStartCommand() also reads foregroundStarted outside it.
     */
    private static volatile DownloadForegroundService activeInstance;
    private static volatile boolean foregroundStarted = false;

    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        // Prefer the application context so the locks and the service launch
        // are not tied to the caller's activity/window context.
        Context safeContext = context.getApplicationContext();
        if (safeContext == null) {
            safeContext = context;
        }
        boolean shouldStartService;
        synchronized (LOCK) {
            int count = REF_COUNT.incrementAndGet();
            acquireLocksLocked(safeContext);
            // Launch on the first consumer, or whenever no instance exists. An instance may be
            // gone while consumers remain, for example after onTimeout() or a denied
            // startForeground().
            shouldStartService = count == 1 || activeInstance == null;
        }
        // Only launch the service if there is still at least one consumer; a
        // concurrent stop() may have brought the count back to zero between
        // the synchronized block above and this point.
        if (shouldStartService && REF_COUNT.get() > 0) {
            Intent intent = new Intent(safeContext, DownloadForegroundService.class);
            try {
                // From O on, a service launched this way must call startForeground() soon after.
                // onCreate() does this through ensureForeground().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeContext.startForegroundService(intent);
                } else {
                    safeContext.startService(intent);
                }
            } catch (IllegalStateException | SecurityException e) {
                // The service could not be started. The WakeLock/WifiLock
                // acquired above stay held so transfers can continue; the
                // exception is swallowed so the caller never crashes.
                Log.w(TAG, "Foreground service start denied; keeping WakeLock/WifiLock held", e);
            }
        }
    }

    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        Context safeContext = context.getApplicationContext();
        if (safeContext == null) {
            safeContext = context;
        }
        DownloadForegroundService service;
        boolean shouldStopService;
        synchronized (LOCK) {
            // Floors the count at zero, so an unmatched or repeated stop() is a no-op rather than
            // driving the count negative and making the next start() fail to see itself as the
            // first consumer.
            int count = REF_COUNT.updateAndGet(c -> c > 0 ? c - 1 : 0);
            if (count == 0) {
                releaseLocksLocked();
                // A service that never reached the foreground is not stopped here. In that case
                // onStartCommand() already stopped itself once it found foregroundStarted false.
                shouldStopService = activeInstance != null && foregroundStarted;
                service = shouldStopService ? activeInstance : null;
            } else {
                shouldStopService = false;
                service = null;
            }
        }
        // Only stop the service when the last consumer is gone and a running
        // instance was promoted to the foreground.
        if (shouldStopService && service != null) {
            try {
                // If stopService() throws, the instance captured under LOCK is stopped directly
                // instead.
                safeContext.stopService(new Intent(safeContext, DownloadForegroundService.class));
            } catch (Throwable t) {
                Log.w(TAG, "Context.stopService failed; calling stopSelf()", t);
                try {
                    service.stopSelf();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void acquireLocksLocked(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            if (pm != null) {
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                    // Not reference counted, so one release() frees the lock however many times
                    // start() acquired it. REF_COUNT is the only counter of consumers.
                    wakeLock.setReferenceCounted(false);
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to acquire PARTIAL_WAKE_LOCK", t);
        }
        try {
            WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
            if (wm != null) {
                if (wifiLock == null) {
                    // WIFI_MODE_FULL_LOW_LATENCY exists only from Q. Older releases fall back to
                    // the high-performance mode.
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifiLock = wm.createWifiLock(mode, WIFI_LOCK_TAG);
                    wifiLock.setReferenceCounted(false);
                }
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to acquire WifiLock", t);
        }
    }

    private static void releaseLocksLocked() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable ignored) {
            }
            // Dropped after release so the next acquire creates a fresh lock from whichever
            // context it is given.
            wakeLock = null;
        }
        if (wifiLock != null) {
            try {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            } catch (Throwable ignored) {
            }
            wifiLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service. Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            activeInstance = this;
            // Consumers registered before this instance existed. The locks may have been released
            // by an earlier onTimeout(), so they are taken again.
            if (REF_COUNT.get() > 0) {
                // Consumers are still registered; make sure the locks are held,
                // using the application context where available.
                Context app = getApplicationContext();
                acquireLocksLocked(app != null ? app : this);
            }
        }
        ensureForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate() already tried once. Retry only if that attempt was rejected.
        if (!foregroundStarted) {
            ensureForeground();
        }
        boolean shouldStopService;
        synchronized (LOCK) {
            // Stops itself when no consumers remain or promotion to the foreground failed. The
            // static locks stay held either way while REF_COUNT is above zero.
            shouldStopService = REF_COUNT.get() <= 0 || !foregroundStarted;
            if (REF_COUNT.get() > 0) {
                // Re-assert CPU + Wi-Fi locks while consumers are active.
                Context app = getApplicationContext();
                acquireLocksLocked(app != null ? app : this);
            }
        }
        if (shouldStopService) {
            if (foregroundStarted) {
                stopForegroundCompat();
            }
            stopSelfResult(startId);
        }

        // This service only exists to keep transfers alive while they are
        // active, so it must not be restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "dataSync foreground service timed out (startId=" + startId
                + ", fgsType=" + fgsType + ")");
        // The foreground time limit was reached; release the locks and stop
        // instead of trying to return to the foreground.
        synchronized (LOCK) {
            releaseLocksLocked();
            // Cleared before stopSelf() so stop() does not treat this instance as still being in
            // the foreground.
            foregroundStarted = false;
        }
        stopForegroundCompat();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        synchronized (LOCK) {
            if (activeInstance == this) {
                activeInstance = null;
            }
            foregroundStarted = false;
            // Release the locks only when no consumers remain; a consumer registered since the
            // last stop() still needs them.
            if (REF_COUNT.get() == 0) {
                releaseLocksLocked();
            }
        }
        super.onDestroy();
    }

    private void stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        // Cleared even when stopForeground() throws, so later checks never treat the service as
        // still in the foreground.
        foregroundStarted = false;
    }

    private void ensureForeground() {
        ensureNotificationChannel(this);
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The type passed here must be one the manifest declares for this service. The
                // three-argument overload exists only from Q.
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foregroundStarted = true;
        } catch (IllegalStateException | SecurityException e) {
            // The OS may reject startForeground() while the app is in the
            // background. The WakeLock/WifiLock keep the CPU and Wi-Fi alive
            // on their own, so just record the failure and carry on.
            foregroundStarted = false;
            Log.w(TAG, "startForeground denied", e);
        }
    }

    private static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm == null) {
                return;
            }
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            if (existing != null) {
                // Channel already exists — don't clobber user/system customisations.
                return;
            }
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Keeps active downloads and streams running reliably");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(getString(R.string.app_name))
                .setContentText("Active download or stream")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // From O on, the channel's IMPORTANCE_LOW governs ranking, so priority only matters on
        // older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        // Show the foreground service notification immediately instead of
        // letting the system defer it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents from S on. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
        }

        return builder.build();
    }
}
