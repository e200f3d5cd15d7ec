/*
 * Stand-in for the system installer's status reports (test side). Robolectric's own session
 * commit at once reports success with no status, where the real installer, with user action
 * required, first asks the user to confirm. This shadow extends Robolectric's session shadow,
 * which does everything else: commit reports STATUS_PENDING_USER_ACTION with a confirmation
 * intent; the caller (test or example) then gives the user's answer to that dialog with answer()
 * or dismiss().
 */
package com.fennovan.anime.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {

    private IntentSender committedTo;

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        committedTo = statusReceiver;
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        report(statusReceiver, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(Intent.EXTRA_INTENT, confirm));
    }

    /**
     * The user answers the dialog that confirm opened: the session finishes, its callbacks are
     * told, and success, or a failure with message, goes to the IntentSender it was committed to.
     */
    public static void answer(Intent confirm, boolean accepted, String message) throws IOException {
        int sessionId = confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        ShadowInstallerSession session = Shadow.extract(installer().openSession(sessionId));
        remove(sessionId);
        Handler main = new Handler(Looper.getMainLooper());
        for (PackageInstaller.SessionCallback callback : installerShadow().getAllSessionCallbacks()) {
            main.post(() -> callback.onFinished(sessionId, accepted));
        }
        Intent status = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, accepted
                        ? PackageInstaller.STATUS_SUCCESS
                        : PackageInstaller.STATUS_FAILURE_ABORTED);
        if (!accepted) {
            status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        }
        report(session.committedTo, status);
    }

    /** The dialog that confirm opened is closed without an answer: the session goes, nothing is sent. */
    public static void dismiss(Intent confirm) {
        remove(confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
    }

    private static void report(IntentSender target, Intent status) {
        try {
            target.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void remove(int sessionId) {
        ShadowPackageInstaller shadow = installerShadow();
        ReflectionHelpers.<Map<Integer, ?>>getField(shadow, "sessionInfos").remove(sessionId);
        ReflectionHelpers.<Map<Integer, ?>>getField(shadow, "sessions").remove(sessionId);
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    private static ShadowPackageInstaller installerShadow() {
        return Shadow.extract(installer());
    }
}
