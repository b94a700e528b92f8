/*
 * Checks that, with the auto-download switch on, a Wi-Fi connection downloads the new video tones
 * of the contacts and records them in contacts_metadata. A connection with the switch off starts
 * nothing, and losing Wi-Fi cancels a download in progress. Setup makes Ravi a contact with a
 * video on the server. wifiChanged only runs the receivers' main-thread part, so a test can watch
 * the static download task and the receiver's alarm while the task is still running, and only
 * calls AppRun.settle when it wants the task finished.
 */
package com.elteren.npd.phone;

import static com.elteren.npd.phone.PhoneRun.RAVI;
import static com.elteren.npd.phone.PhoneRun.app;
import static com.elteren.npd.phone.PhoneRun.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.broadcasters.WifiReceiver;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

/** J16: contacts' new video tones downloaded automatically on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class WifiDownloadTest {

	private static final String MINA = "+919800000003";

	private AppServer server;
	private String raviTone;

	@Before
	public void setUp() throws Exception {
		server = PhoneRun.registeredUser();
		PhoneRun.contact("Ravi", RAVI);
		// putVideo returns the video's id, which the download must store in the row's video_id.
		raviTone = server.putVideo(RAVI, PhoneRun.video(3));
	}

	@Test
	public void wifiWithAutoDownloadOnDownloadsContactsNewTones() throws Exception {
		PhoneRun.contact("Mina", MINA);
		String minaTone = server.putVideo(MINA, PhoneRun.video(4));
		PhoneRun.sync();
		// The sync posts the app's notification under notification_id, and the finished download
		// removes it again.
		assertNotNull(shadowOf(notifications()).getNotification(PropertiesNew.notification_id));
		Activity dashboard = AppRun.launch();
		// Tapping the dashboard's auto-sync layout is what turns the preference on.
		AppRun.tap(dashboard, R.id.DashboardAutoSyncLayout);
		assertTrue(new GeneralOperationsNew().getBooleanSharedPreferenceValue(app(), "pref_is_autoDownloadOnWifi_on"));

		wifiChanged(PhoneRun.wifi(true));
		// wifiChanged leaves the download running, so settle is needed before the files and rows
		// can be checked.
		AppRun.settle();
		assertEquals(raviTone, row(RAVI, "video_id"));
		assertArrayEquals(PhoneRun.video(3), Files.readAllBytes(new File(row(RAVI, "video_path")).toPath()));
		assertEquals(minaTone, row(MINA, "video_id"));
		assertArrayEquals(PhoneRun.video(4), Files.readAllBytes(new File(row(MINA, "video_path")).toPath()));
		assertNull(shadowOf(notifications()).getNotification(PropertiesNew.notification_id));
		// The receiver's alarm repeats every 20 minutes, 1,200,000 ms.
		assertEquals(20 * 60 * 1000L, PhoneRun.alarm(WifiReceiver.class).interval);
	}

	@Test
	public void nothingWithSwitchOffAndDisconnectCancelsRunningDownloadAndAlarm() throws Exception {
		PhoneRun.sync();
		wifiChanged(PhoneRun.wifi(true));
		AppRun.settle();
		// With the switch still off, a connection starts no task and sets no alarm.
		assertNull(WifiReceiver.downloadAllVideoTonesAsyncTask);
		assertNull(PhoneRun.alarm(WifiReceiver.class));

		new GeneralOperationsNew().setBooleanSharedPreferenceValue(app(), "pref_is_autoDownloadOnWifi_on", true);
		// A loopback server socket with a backlog of one that never replies keeps the download's
		// first request waiting, so the task stays RUNNING.
		try (ServerSocket slowNetwork = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("download.check.url", "http://127.0.0.1:" + slowNetwork.getLocalPort() + "/app/");
			wifiChanged(PhoneRun.wifi(true));
			// accept blocks until the task connects, which proves the download has started before
			// the status is read.
			Socket probe = slowNetwork.accept();
			assertEquals(AsyncTask.Status.RUNNING, WifiReceiver.downloadAllVideoTonesAsyncTask.getStatus());
			assertNotNull(PhoneRun.alarm(WifiReceiver.class));

			wifiChanged(PhoneRun.wifi(false));
			// The disconnect broadcast cancels the task and removes the alarm while the task is
			// still blocked.
			assertTrue(WifiReceiver.downloadAllVideoTonesAsyncTask.isCancelled());
			assertNull(PhoneRun.alarm(WifiReceiver.class));
			// Closing the accepted socket releases the blocked request, so the cancelled task can
			// end.
			probe.close();
		}
		AppRun.settle();
		assertNull(WifiReceiver.downloadAllVideoTonesAsyncTask);
		// Nothing was saved, so video_id is null, which row reads back as "null".
		assertEquals("null", row(RAVI, "video_id"));
	}

	/** The phone's Wi-Fi state broadcast, delivered to the receivers (their tasks keep running). */
	private static void wifiChanged(NetworkInfo info) {
		// Only the main looper is idled, so background work the receiver started keeps running
		// after this returns.
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		ShadowLooper.idleMainLooper();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
