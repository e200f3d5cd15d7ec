/*
 * Tests the consumer counting of DownloadForegroundService. The first start asks the host for the
 * service, and while it runs a wake lock and a Wi-Fi lock are held. Later starts only add a
 * consumer, and the last stop releases both locks and asks for the service to stop. Robolectric
 * plays the host, so each test builds the service from the intent that the first start produced.
 * The second test checks that the system's foreground timeout drops the locks and stops the
 * service by itself.
 */
package com.fennovan.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadForegroundServiceTest {

    @Test
    public void twoConsumersKeepTheServiceInTheForegroundUntilTheLastStops() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);

        DownloadForegroundService.start(app);
        // The host's part: create the service that the first start asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        ServiceController<DownloadForegroundService> controller =
                Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1);
        DownloadForegroundService.start(app);
        assertNull("a second consumer keeps the running service", shadowOf(app).getNextStartedService());

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Fennovan Anime", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Active download or stream", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher_foreground, notification.getSmallIcon().getResId());
        assertEquals("fennovan_downloads", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("fennovan_downloads"));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, controller.get().getForegroundServiceType());
        // Robolectric's most recently created wake lock, which here is the one the service took.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // With two consumers the first stop only lowers the count: the wake lock stays held and no
        // stop of the service is requested.
        DownloadForegroundService.stop(app);
        assertTrue(wakeLock.isHeld());
        assertNull(shadowOf(app).getNextStoppedService());

        DownloadForegroundService.stop(app);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertNotNull("the last stop stops the service", shadowOf(app).getNextStoppedService());
        controller.destroy();

        // Once the count is back at zero, an extra stop and calls with a null context change
        // nothing: no service is started or stopped and no Wi-Fi lock is taken.
        DownloadForegroundService.stop(app);
        DownloadForegroundService.stop(null);
        DownloadForegroundService.start(null);
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void timeoutReleasesTheLocksAndStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadForegroundService.start(app);
        ServiceController<DownloadForegroundService> controller = Robolectric.buildService(
                DownloadForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // This is the call the system makes when a data-sync foreground service runs out of its
        // allowed time; the test makes it by hand with start id 1.
        controller.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        // The service leaves the foreground and stops itself, without waiting for the consumer's
        // stop.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Gives back the consumer that this test's start added.
        DownloadForegroundService.stop(app);
    }
}
