/*
 * Receives the PackageInstaller commit result for an update session and turns it into a status
 * file entry plus a call into UpdateInstaller. A pending-user-action result opens the system
 * confirmation dialog and leaves the operation running; any other result, or any error, writes a
 * final status and then lets UpdateInstaller end the matching operation.
 */
package com.fennovan.anime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String statusPath = null;
        // Missing extras fall back to INVALID_ID, which UpdateInstaller treats as matching any
        // session, and to STATUS_FAILURE.
        int sessionId = PackageInstaller.SessionInfo.INVALID_ID;
        try {
            statusPath = intent.getStringExtra("status_path");
            sessionId = intent.getIntExtra(
                    PackageInstaller.EXTRA_SESSION_ID,
                    PackageInstaller.SessionInfo.INVALID_ID);
            int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm;
                // API 33 and later use the typed getParcelableExtra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    confirm = intent.getParcelableExtra(
                            Intent.EXTRA_INTENT,
                            Intent.class);
                } else {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (confirm == null) throw new IllegalStateException("missing confirmation intent");
                // A receiver context has no task of its own, so the dialog needs NEW_TASK to
                // start.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Called before startActivity so the lifecycle callbacks are in place to see the
                // pause the dialog causes.
                UpdateInstaller.onPendingUserAction(context, sessionId);
                context.startActivity(confirm);
                UpdateInstaller.writeStatus(
                        statusPath,
                        "pending_user",
                        "confirm the update in the system dialog");
                // onStatusResult is not called, so the operation stays active until the final
                // result or dismissal check.
                return;
            }

            if (status == PackageInstaller.STATUS_SUCCESS) {
                UpdateInstaller.writeStatus(statusPath, "installed", "update installed");
            } else {
                // Without an installer message the numeric status code is written.
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                UpdateInstaller.writeStatus(
                        statusPath,
                        "failed",
                        message == null ? Integer.toString(status) : message);
            }
            UpdateInstaller.onStatusResult(context, sessionId);
        } catch (Throwable thrown) {
            // Any fault, including while launching the confirmation dialog, is
            // reported as a failure.
            UpdateInstaller.writeStatus(statusPath, "failed", thrown.toString());
            UpdateInstaller.onStatusResult(context, sessionId);
        }
    }
}
