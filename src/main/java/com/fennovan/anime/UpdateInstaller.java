/*
 * Installs a newer APK of this same app through a PackageInstaller session and reports progress as
 * a two-line state/message file at a status path the caller supplies. install claims the single
 * operation slot under STATE_LOCK, makes a SessionTracker active and runs runInstall on a worker
 * thread, which checks the APK, creates and commits a session and registers a session callback.
 * Completion then arrives by several routes that race under STATE_LOCK: the status broadcast
 * (onPendingUserAction, onStatusResult), the session callback's onFinished, and lifecycle
 * callbacks that schedule checkDismissedOnReturn after the confirmation dialog. Each route first
 * checks that its tracker is still activeTracker and not terminal, so a superseded or finished
 * operation leaves the current one alone.
 */
package com.fennovan.anime;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateInstaller {
    /**
     * Two minutes (120000 ms); an operation that is not terminal and is older than this can be
     * replaced by a new install call even while its session still exists.
     */
    private static final long STALE_BUSY_TIMEOUT_MS = 2L * 60L * 1000L;
    /**
     * Wait after a failed onFinished before reporting cancellation, which gives the status
     * broadcast time to finish the tracker with the installer's own message.
     */
    private static final long CALLBACK_FALLBACK_DELAY_MS = 500L;
    // Delay after returning from the confirmation dialog before checking
    // whether the session is gone (i.e. the user cancelled).
    private static final long DIALOG_RETURN_GRACE_MS = 1_200L;
    /**
     * 512 KiB chunk used when streaming the APK into the session.
     */
    private static final int COPY_BUFFER_BYTES = 512 * 1024;

    /**
     * Guards activeTracker, nextGeneration and the mutable SessionTracker fields; writeStatus uses
     * the class monitor instead, so a status write made inside this lock takes that monitor
     * second.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Main-thread handler on which session callbacks are delivered and the delayed dismissal and
     * fallback checks run.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // Starts in non-busy state.
    static final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * The only operation whose callbacks may change shared state; install replaces it, and it is
     * set back to null when an operation ends.
     */
    private static SessionTracker activeTracker;
    private static long nextGeneration = 1L;

    private UpdateInstaller() {
    }

    /**
     * Replaces the status file atomically: the state line and message line are written to path +
     * ".tmp", synced to disk, and the temp file is renamed over path, so a reader sees the old or
     * the new content rather than a half-written file. The message is flattened to one line and
     * cut to 300 characters so it stays on the second line. A null or blank path writes nothing,
     * and every error is swallowed.
     */
    static synchronized void writeStatus(String path, String state, String message) {
        if (path == null || path.trim().isEmpty()) return;
        try {
            // A null message becomes an empty line; the replace calls apply only to a non-null
            // message.
            String safeMessage = message == null ? "" : message
                    .replace('\n', ' ')
                    .replace('\r', ' ');
            if (safeMessage.length() > 300) safeMessage = safeMessage.substring(0, 300);

            File temporary = new File(path + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write((state + "\n" + safeMessage + "\n").getBytes(StandardCharsets.UTF_8));
                stream.getFD().sync();
            }
            Os.rename(temporary.getAbsolutePath(), path);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private static long version(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Starts an update unless another one holds the slot and cannot be superseded, in which case
     * the call returns without writing any status. A null context or blank statusPath also returns
     * silently, while a null path is accepted and later fails as "unreadable apk". The new tracker
     * is made active under the lock before the worker starts, so callbacks of the previous
     * operation find they are stale.
     */
    public static void install(Context context, String path, String statusPath) {
        if (context == null || statusPath == null || statusPath.trim().isEmpty()) return;

        final Context appContext = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        final SessionTracker tracker;

        synchronized (STATE_LOCK) {
            // compareAndSet claims a free slot; when busy is already set, canSupersedeLocked
            // decides, and busy simply stays true for the new operation.
            if (!busy.compareAndSet(false, true) && !canSupersedeLocked(appContext)) return;

            // Replace the previous operation, abandoning its session. It may still be current
            // while busy is clear, after the user returned from the dialog with the session kept.
            if (activeTracker != null) {
                activeTracker.terminal = true;
            }
            // Tolerates a null activeTracker. Only here is the old session abandoned (true); the
            // completion paths pass false because their session has already ended.
            cleanupTrackerLocked(appContext, activeTracker, true);

            tracker = new SessionTracker(nextGeneration++, statusPath);
            activeTracker = tracker;
        }

        try {
            // If the thread cannot start, fail reports it and releases busy, since this tracker is
            // already active.
            new Thread(() -> runInstall(appContext, path, tracker), "fennovan-updater").start();
        } catch (Throwable thrown) {
            fail(appContext, tracker, thrown.toString());
        }
    }

    /**
     * Called by the status receiver just before it opens the system confirmation dialog. It marks
     * the matching tracker as awaiting the user, which also lets a new install supersede it, and
     * watches the app's activities to learn when the user comes back. A session id mismatch is
     * rejected only when both ids are valid, so INVALID_ID on either side matches. Only the first
     * call per tracker registers callbacks, and without an Application context no dismissal check
     * is ever scheduled.
     */
    static void onPendingUserAction(Context context, int sessionId) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        synchronized (STATE_LOCK) {
            final SessionTracker tracker = activeTracker;
            if (tracker == null || tracker.terminal) return;
            if (sessionId != PackageInstaller.SessionInfo.INVALID_ID &&
                    tracker.sessionId != PackageInstaller.SessionInfo.INVALID_ID &&
                    tracker.sessionId != sessionId) {
                return;
            }
            if (tracker.awaitingUserAction) return;

            tracker.awaitingUserAction = true;

            if (!(appContext instanceof Application)) return;
            // Reference time for the 300 ms rule in onActivityResumed.
            final long pendingAtMs = SystemClock.elapsedRealtime();
            final Application.ActivityLifecycleCallbacks callbacks =
                    new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                @Override public void onActivityStarted(Activity activity) {}
                // Example: a resume 100 ms after the request with no pause seen is ignored, while
                // one after a pause, or 300 ms or more later, counts as the return. The callbacks
                // unregister themselves under the lock so only one check is scheduled, and the
                // check is posted after the lock is released.
                @Override public void onActivityResumed(Activity activity) {
                    synchronized (STATE_LOCK) {
                        if (activeTracker != tracker || tracker.terminal) return;
                        // Treat a resume as the return from the dialog only after a
                        // pause was seen or enough time has passed since the request.
                        boolean elapsedDialogReturn =
                                SystemClock.elapsedRealtime() - pendingAtMs >= 300L;
                        if (!tracker.awaitingUserAction ||
                                (!tracker.sawPauseForDialog && !elapsedDialogReturn)) {
                            return;
                        }
                        unregisterLifecycleLockedSafe(appContext, tracker);
                    }

                    // checkDismissedOnReturn checks again that the tracker is current, since a
                    // status result may end it during the delay.
                    MAIN_HANDLER.postDelayed(
                            () -> checkDismissedOnReturn(appContext, tracker),
                            DIALOG_RETURN_GRACE_MS);
                }
                // Any activity pause after the request, such as the one caused by the dialog
                // opening, marks that the dialog took the foreground.
                @Override public void onActivityPaused(Activity activity) {
                    synchronized (STATE_LOCK) {
                        if (activeTracker == tracker) tracker.sawPauseForDialog = true;
                    }
                }
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivitySaveInstanceState(
                        Activity activity, Bundle outState) {
                }
                @Override public void onActivityDestroyed(Activity activity) {}
            };
            // Kept on the tracker so cleanupTrackerLocked can unregister it whichever route ends
            // the operation.
            tracker.lifecycleCallbacks = callbacks;
            ((Application) appContext).registerActivityLifecycleCallbacks(callbacks);
        }
    }

    /**
     * Handles a final status broadcast after the receiver has written installed or failed: it ends
     * the matching tracker without abandoning its session and releases busy. With no active
     * tracker it only clears busy; a result for a different valid session id is ignored and leaves
     * busy unchanged.
     */
    static void onStatusResult(Context context, int sessionId) {
        if (context != null && context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        synchronized (STATE_LOCK) {
            if (activeTracker == null) {
                // No tracked operation: just release the busy flag.
                busy.set(false);
                return;
            }
            if (sessionId != PackageInstaller.SessionInfo.INVALID_ID &&
                    activeTracker.sessionId != PackageInstaller.SessionInfo.INVALID_ID &&
                    activeTracker.sessionId != sessionId) {
                return;
            }
            activeTracker.terminal = true;
            cleanupTrackerLocked(context, activeTracker, false);
            activeTracker = null;
            busy.set(false);
        }
    }

    /**
     * Runs on the main thread after the grace period that follows the return from the dialog. If
     * the session no longer exists, or the tracker never got a session id, the update is treated
     * as cancelled and the status file says so. If the session still exists, busy is released but
     * the tracker stays active and awaiting, so a later status broadcast can still finish it and a
     * new install may supersede it.
     */
    private static void checkDismissedOnReturn(
            Context context,
            SessionTracker tracker) {
        synchronized (STATE_LOCK) {
            if (activeTracker != tracker || tracker.terminal ||
                    !tracker.awaitingUserAction) {
                return;
            }

            boolean cancelled = false;
            // A failed query leaves cancelled false, so an uncertain answer never reports a
            // cancellation.
            try {
                PackageInstaller installer =
                        context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionInfo session =
                        tracker.sessionId == PackageInstaller.SessionInfo.INVALID_ID
                                ? null
                                : installer.getSessionInfo(tracker.sessionId);
                cancelled = session == null;
            } catch (Throwable ignored) {
            }

            if (cancelled) {
                tracker.terminal = true;
                cleanupTrackerLocked(context, tracker, false);
                activeTracker = null;
                busy.set(false);
                writeStatus(tracker.statusPath, "failed", "update cancelled");
            } else {
                busy.set(false);
            }
        }
    }

    /**
     * Decides, with STATE_LOCK held and busy already set, whether a new install may replace the
     * current operation. Example: for an operation started at 0 s whose session still exists, a
     * call at 90 s is refused and one at 120 s or later is accepted. A session the installer no
     * longer knows allows it at any age; before a session id is recorded, or if the query throws,
     * only the first checks and the timeout can allow it.
     */
    private static boolean canSupersedeLocked(Context context) {
        SessionTracker current = activeTracker;
        if (current == null || current.terminal || current.awaitingUserAction) {
            return true;
        }

        long elapsed = SystemClock.elapsedRealtime() - activeTracker.startedAtMs;
        if (elapsed >= STALE_BUSY_TIMEOUT_MS) return true;

        if (activeTracker.sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
            try {
                PackageInstaller installer =
                        context.getPackageManager().getPackageInstaller();
                return installer.getSessionInfo(activeTracker.sessionId) == null;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Listens for onFinished of this tracker's session on the main thread. Success ends the
     * tracker here; failure only frees its callbacks and busy and leaves the tracker for the
     * status broadcast, which carries the installer's message, with "update cancelled" written
     * after 500 ms if the broadcast has not ended it. busy is cleared only when no operation or
     * this one is active, so a newer operation's flag is left alone.
     */
    private static void registerSessionCallback(
            Context appContext,
            PackageInstaller installer,
            SessionTracker tracker) {
        PackageInstaller.SessionCallback callback = new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) {}
            @Override public void onBadgingChanged(int sessionId) {}
            @Override public void onActiveChanged(int sessionId, boolean active) {}
            @Override public void onProgressChanged(int sessionId, float progress) {}

            @Override public void onFinished(int sessionId, boolean success) {
                // Read without the lock; runInstall sets the id before it registers this callback.
                if (sessionId != tracker.sessionId) return;
                synchronized (STATE_LOCK) {
                    if (activeTracker == tracker) {
                        // Free callbacks and release the busy flag; on failure the
                        // tracker stays active until the fallback below runs.
                        cleanupTrackerLocked(appContext, tracker, false);
                        if (success) {
                            tracker.terminal = true;
                            activeTracker = null;
                        }
                    }
                    if (activeTracker == null || activeTracker == tracker) {
                        busy.set(false);
                    }
                }
                if (!success) {
                    // If no status broadcast has finished the tracker by now,
                    // report the update as cancelled.
                    MAIN_HANDLER.postDelayed(() -> {
                        synchronized (STATE_LOCK) {
                            if (activeTracker != tracker || tracker.terminal) return;
                            tracker.terminal = true;
                            cleanupTrackerLocked(appContext, tracker, false);
                            activeTracker = null;
                            busy.set(false);
                            writeStatus(tracker.statusPath, "failed", "update cancelled");
                        }
                    }, CALLBACK_FALLBACK_DELAY_MS);
                }
            }
        };

        // Registered only while the tracker is still current, so a superseded tracker does not
        // gain a callback; if registration throws, the field is cleared so cleanup skips it.
        synchronized (STATE_LOCK) {
            if (activeTracker != tracker || tracker.terminal) return;
            tracker.sessionCallback = callback;
            try {
                installer.registerSessionCallback(callback, MAIN_HANDLER);
            } catch (Throwable ignored) {
                tracker.sessionCallback = null;
            }
        }
    }

    /**
     * Unregisters the tracker's lifecycle callbacks when the context is an Application and clears
     * the field in any case, so a second call does nothing. The caller holds STATE_LOCK.
     */
    private static void unregisterLifecycleLockedSafe(Context context, SessionTracker tracker) {
        if (tracker == null || tracker.lifecycleCallbacks == null) return;
        if (context instanceof Application) {
            try {
                ((Application) context)
                        .unregisterActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
            } catch (Throwable ignored) {
            }
        }
        tracker.lifecycleCallbacks = null;
    }

    /**
     * Frees a tracker's registrations, and its session when abandonSession is true, ignoring
     * errors. It never changes activeTracker or busy, which each caller updates itself; a null
     * tracker returns at once and a null context skips the installer steps.
     */
    private static void cleanupTrackerLocked(
            Context context,
            SessionTracker tracker,
            boolean abandonSession) {
        if (tracker == null) return;
        unregisterLifecycleLockedSafe(context, tracker);
        if (tracker.sessionCallback != null && context != null) {
            try {
                context.getPackageManager()
                        .getPackageInstaller()
                        .unregisterSessionCallback(tracker.sessionCallback);
            } catch (Throwable ignored) {
            }
            tracker.sessionCallback = null;
        }
        if (abandonSession && context != null &&
                tracker.sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
            try {
                context.getPackageManager()
                        .getPackageInstaller()
                        .abandonSession(tracker.sessionId);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Worker-thread body: checks the APK, then creates, fills and commits a session whose result
     * is broadcast to UpdateStatusReceiver. The APK must parse, carry this app's package name and
     * have a strictly higher version; for example installed 41 and APK 41 fails as "not newer". An
     * exception before the commit abandons the created session and fails the tracker; after the
     * commit the outcome is left to the broadcast and the session callback.
     */
    private static void runInstall(Context context, String path, SessionTracker tracker) {
        String statusPath = tracker.statusPath;
        PackageInstaller installer = null;
        int sessionId = PackageInstaller.SessionInfo.INVALID_ID;
        boolean committed = false;
        try {
            File apk = path == null ? null : new File(path);
            PackageInfo apkInfo = apk != null && apk.isFile()
                    ? context.getPackageManager().getPackageArchiveInfo(path, 0)
                    : null;
            if (apkInfo == null) {
                fail(context, tracker, "unreadable apk");
                return;
            }
            if (!context.getPackageName().equals(apkInfo.packageName)) {
                fail(context, tracker, "wrong package");
                return;
            }
            PackageInfo currentInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (version(apkInfo) <= version(currentInfo)) {
                fail(context, tracker, "not newer");
                return;
            }

            writeStatus(statusPath, "installing", "preparing update");
            installer = context.getPackageManager().getPackageInstaller();
            // Abandons every session this app already owns, including leftovers of superseded
            // operations.
            for (PackageInstaller.SessionInfo existing : installer.getMySessions()) {
                installer.abandonSession(existing.getSessionId());
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(apk.length());
            // On API 31 and later the session asks for user confirmation even where it could
            // otherwise be skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }

            sessionId = installer.createSession(params);
            // If another install superseded this one while the session was being created, the new
            // session is abandoned and the worker exits without writing status.
            synchronized (STATE_LOCK) {
                if (activeTracker != tracker || tracker.terminal) {
                    try {
                        installer.abandonSession(sessionId);
                    } catch (Throwable ignored) {
                    }
                    return;
                }
                tracker.sessionId = sessionId;
            }

            // Registered before the commit so an early onFinished is not missed.
            registerSessionCallback(context, installer, tracker);

            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                try (FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[COPY_BUFFER_BYTES];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(output);
                }

                // Using the session id as request code keeps each session's PendingIntent
                // distinct, and the extras tell the receiver where to write status and which
                // session the result is for. FLAG_MUTABLE on API 31 and later lets the installer
                // add its status extras to the broadcast.
                PendingIntent pending = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        new Intent(context, UpdateStatusReceiver.class)
                                .putExtra("status_path", statusPath)
                                .putExtra(
                                        PackageInstaller.EXTRA_SESSION_ID,
                                        sessionId),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(pending.getIntentSender());
                committed = true;
            } finally {
                // The session handle is closed whether or not commit succeeded.
                session.close();
            }
        } catch (Throwable thrown) {
            // An exception after the commit is ignored, since the broadcast and session callback
            // report the outcome.
            if (!committed) {
                if (installer != null &&
                        sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
                    try {
                        installer.abandonSession(sessionId);
                    } catch (Throwable ignored) {
                    }
                }
                fail(context, tracker, thrown.toString());
            }
        }
    }

    /**
     * Writes the failed status, then marks the tracker terminal; state is cleaned and busy
     * released only if the tracker is still active, so the failure of a stale tracker cannot
     * disturb a newer operation.
     */
    private static void fail(Context context, SessionTracker tracker, String message) {
        writeStatus(tracker.statusPath, "failed", message);
        synchronized (STATE_LOCK) {
            tracker.terminal = true;
            if (activeTracker == tracker) {
                cleanupTrackerLocked(context, tracker, false);
                activeTracker = null;
                busy.set(false);
            }
        }
    }

    /**
     * Per-operation state shared by the worker thread, the broadcasts and the main-thread
     * callbacks; its mutable fields are changed under STATE_LOCK. terminal means the operation has
     * ended and every route must ignore it, and awaitingUserAction is set once the confirmation
     * dialog is requested.
     */
    private static final class SessionTracker {
        final long generation;
        final String statusPath;
        final long startedAtMs;

        /**
         * Stays INVALID_ID until runInstall records the created session.
         */
        int sessionId = PackageInstaller.SessionInfo.INVALID_ID;
        PackageInstaller.SessionCallback sessionCallback;
        Application.ActivityLifecycleCallbacks lifecycleCallbacks;
        boolean awaitingUserAction;
        boolean sawPauseForDialog;
        boolean terminal;

        SessionTracker(long generation, String statusPath) {
            this.generation = generation;
            this.statusPath = statusPath;
            this.startedAtMs = SystemClock.elapsedRealtime();
        }
    }
}
