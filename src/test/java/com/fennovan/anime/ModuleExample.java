/*
 * Runs the module's three jobs in turn and prints each step's result instead of asserting. The
 * keep-alive service goes through two consumers, and the sharpening effect draws four frames with
 * its toggle flipped every frame. The in-app update runs first with a newer APK and then with one
 * at the installed version. It reuses UpdateInstallerTest's helpers for running aapt, waiting on
 * the updater thread and reading the status file, and ShadowInstallerSession to give the user's
 * answer.
 */
package com.fennovan.anime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.media3.common.util.Size;

import com.fennovan.anime.stubs.ShadowGlDriver;
import com.fennovan.anime.stubs.ShadowInstallerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each job of the module as the embedding app does, with Robolectric as the host; it plays
 * only the app's and the system's parts and prints what each job gives. Started by the README's
 * command; the plain test run leaves it out. An update APK may be given with -Dupdate.apk=PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        keepAlive();
        sharpen();
        update();
    }

    private void keepAlive() {
        System.out.println("== Keep-alive service");
        DownloadForegroundService.start(app);
        locks("first consumer started");
        // The system's part: create the service that start() asked for.
        ServiceController<DownloadForegroundService> service = Robolectric.buildService(
                DownloadForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT)
                + " (channel " + notification.getChannelId() + ")");
        DownloadForegroundService.start(app);
        locks("second consumer started");
        DownloadForegroundService.stop(app);
        locks("first consumer stopped");
        DownloadForegroundService.stop(app);
        locks("last consumer stopped");
        // The service is only destroyed if the last stop asked for it to stop, as the host would
        // do.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            System.out.println("service stopped");
        }
    }

    /**
     * Prints whether Robolectric's most recent wake lock is held and whether any Wi-Fi lock is
     * active at the named step.
     */
    private void locks(String step) {
        System.out.println(step + ": wake lock held " + ShadowPowerManager.getLatestWakeLock().isHeld()
                + ", Wi-Fi lock held " + (shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount() > 0));
    }

    private void sharpen() throws Exception {
        System.out.println("== Sharpening effect");
        Anime4kLiteGlEffect effect = new Anime4kLiteGlEffect(true);
        Anime4kLiteShaderProgram program = (Anime4kLiteShaderProgram) effect.toGlShaderProgram(app, false);
        Size size = program.configure(1920, 1080);
        System.out.println("configured " + size.getWidth() + "x" + size.getHeight());
        for (int frame = 0; frame < 4; frame++) {
            // Even frames enable the effect and odd ones disable it, with timestamps about 30 fps
            // apart in microseconds: frame 2 is drawn at 66666 with uEnabled [1].
            effect.setEnabled(frame % 2 == 0);
            program.drawFrame(1, frame * 33_333L);
            List<ShadowGlDriver.Draw> draws = ShadowGlDriver.draws();
            ShadowGlDriver.Draw draw = draws.get(draws.size() - 1);
            System.out.println("frame " + frame + ": uEnabled " + Arrays.toString((int[]) draw.uniforms.get("uEnabled"))
                    + ", uTexSize " + Arrays.toString((float[]) draw.uniforms.get("uTexSize")));
        }
        program.release();
    }

    private void update() throws Exception {
        System.out.println("== In-app update");
        // The versionCode the app reports now; the first update is packaged one above it so that
        // it counts as newer.
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        // A fixed folder under target, created if missing, so the built APKs and the status file
        // are still there after the run.
        File dir = new File("target/example");
        dir.mkdirs();
        String given = System.getProperty("update.apk");
        // -Dupdate.apk replaces the packaged APK with the given one; otherwise an APK one version
        // above the installed one is built.
        String apk = given != null ? given : packaged(dir, installed + 1);
        String status = new File(dir, "status").getPath();

        UpdateInstaller.install(app, apk, status);
        UpdateInstallerTest.joinUpdater();
        // The first read comes once the worker thread has ended, the second after the main looper
        // has delivered the installer's first report, which asks the user to confirm.
        System.out.println(apk + ": " + UpdateInstallerTest.read(status));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(apk + ": " + UpdateInstallerTest.read(status));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        // A confirmation activity is only started when the install got as far as a commit; a
        // refused APK leaves none.
        if (confirm != null) {
            // The user's part: confirm the update in the system dialog.
            ShadowInstallerSession.answer(confirm, true, null);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(apk + ": " + UpdateInstallerTest.read(status));
        }

        // An APK at the installed version should be refused as not newer, so only the worker's
        // result is printed.
        String same = packaged(dir, installed);
        UpdateInstaller.install(app, same, status);
        UpdateInstallerTest.joinUpdater();
        System.out.println(same + ": " + UpdateInstallerTest.read(status));
    }

    /** This module's APK at the given versionCode, packaged by aapt. */
    private static String packaged(File dir, long versionCode) throws Exception {
        File apk = new File(dir, "anime-" + versionCode + ".apk");
        // The module's own manifest and resources with --version-code and --replace-version, so
        // the package name matches and only the version changes.
        UpdateInstallerTest.aapt(apk, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "--version-code", Long.toString(versionCode), "--replace-version");
        return apk.getPath();
    }
}
