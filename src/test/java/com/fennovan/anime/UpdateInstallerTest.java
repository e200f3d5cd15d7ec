/*
 * Tests UpdateInstaller.install, which checks an APK on a worker thread and reports progress in a
 * status file of two lines, a state and then a message. A newer APK of this package goes into a
 * session that ShadowInstallerSession holds at user confirmation until the test answers. A missing
 * file, another package or a version not above the installed one fail before any session is
 * opened. Declining and dismissing the dialog are tested too, and the static helpers are shared
 * with ModuleExample.
 */
package com.fennovan.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.fennovan.anime.stubs.ShadowInstallerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newerApkIsInstalledOnceTheUserConfirms() throws Exception {
        String status = status();
        UpdateInstaller.install(app, apk("com.fennovan.anime", 2), status);
        joinUpdater();
        // The worker has ended, but the installer's first report waits on the main looper, so the
        // status still shows the preparing step.
        assertEquals("installing / preparing update", read(status));

        Intent confirm = awaitConfirmation(status);
        ShadowInstallerSession.answer(confirm, true, null);
        // Delivers the success report that answer() sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installed / update installed", read(status));
    }

    @Test
    public void refusedApksEndInFailureWithoutASession() throws Exception {
        String[][] cases = {
            {new File(folder.getRoot(), "missing.apk").getPath(), "failed / unreadable apk"},
            {apk("com.example.other", 2), "failed / wrong package"},
            {apk("com.fennovan.anime", 1), "failed / not newer"},
        };
        for (String[] c : cases) {
            String status = status();
            UpdateInstaller.install(app, c[0], status);
            joinUpdater();
            assertEquals(c[1], read(status));
        }
        // No case reached a session, so the installer lists none.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void declinedConfirmationFailsWithTheInstallersMessage() throws Exception {
        String status = status();
        UpdateInstaller.install(app, apk("com.fennovan.anime", 3), status);
        joinUpdater();
        // Declining sends STATUS_FAILURE_ABORTED with this message and also posts
        // onFinished(false) to the session callbacks.
        ShadowInstallerSession.answer(awaitConfirmation(status), false, "INSTALL_FAILED_ABORTED: User rejected");
        // Past the session callback's fallback, which must not overwrite the installer's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("failed / INSTALL_FAILED_ABORTED: User rejected", read(status));
    }

    @Test
    public void dialogLeftWithoutAnAnswerIsReportedCancelledWhenTheAppResumes() throws Exception {
        // A started and resumed activity, so the app can be paused and resumed around the dialog.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String status = status();
        UpdateInstaller.install(app, apk("com.fennovan.anime", 4), status);
        joinUpdater();
        Intent confirm = awaitConfirmation(status);
        // The dialog covers the app and the session is dropped with no report, so the app coming
        // back is the only sign that the user left without answering.
        activity.pause();
        ShadowInstallerSession.dismiss(confirm);
        activity.resume();
        // Moves the main looper two seconds ahead, so that work posted with a delay runs as well
        // as work posted at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("failed / update cancelled", read(status));
    }

    /** Delivers the installer's first report and returns the confirmation activity it started. */
    private Intent awaitConfirmation(String status) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pending_user / confirm the update in the system dialog", read(status));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertNotNull(confirm);
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, confirm.getAction());
        return confirm;
    }

    private String status() throws Exception {
        // A new empty file in the temporary folder, one per install.
        return folder.newFile().getPath();
    }

    /** The status file as the app reads it: state and message. */
    static String read(String status) throws Exception {
        // Joins the file's lines, for example state pending_user and its message, into
        // "pending_user / confirm the update in the system dialog".
        return String.join(" / ", Files.readAllLines(new File(status).toPath(), StandardCharsets.UTF_8));
    }

    /** An APK of the given package and version, packaged by aapt from a tiny manifest. */
    private String apk(String packageName, int versionCode) throws Exception {
        File dir = folder.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        // A manifest with only the package and versionCode, which is enough for aapt to build an
        // APK.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" />\n");
        File apk = new File(dir, "update.apk");
        aapt(apk, "-M", manifest.getPath());
        return apk.getPath();
    }

    /** Packages apk with aapt from the given arguments (a manifest, resources, overrides). */
    static void aapt(File apk, String... args) throws Exception {
        // -f overwrites an existing APK and -I links against the framework resources at that
        // system path; a non-zero exit fails the test.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** Waits for install()'s worker thread, which has started by the time install() returns. */
    static void joinUpdater() throws InterruptedException {
        // Finds the worker by its thread name; join waits up to ten seconds and returns at once if
        // the thread has already ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("fennovan-updater")) {
                thread.join(10_000);
            }
        }
    }
}
