/*
 * Checks the background sync pass end to end against a stub server. setUp registers the user, adds
 * one phonebook contact, and gives that number a status, a profile, a video and an image pair on
 * the server. The first test lets the dashboard schedule the pass and fires it. It then reads the
 * outcome from the contact's database row, the thumbnail file, the notification manager and shared
 * preferences. The other two tests switch the service off or block the app first, and expect the
 * contact's row to stay empty.
 */
package com.elteren.npd.phone;

import static com.elteren.npd.phone.PhoneRun.OWN;
import static com.elteren.npd.phone.PhoneRun.RAVI;
import static com.elteren.npd.phone.PhoneRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elteren.npd.AppRun;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.broadcasters.BGProcessServiceReceiverNew;
import com.elteren.npd.broadcasters.BGProcessServiceScheduleReceiverNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;
import com.elteren.npd.service.BGProcessServiceNew;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** J14: the background sync of contacts, their status, profile, video ids and thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

	/**
	 * One hour in milliseconds, the unit the stub server takes for how long a status lasts.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private AppServer server;
	private String videoId;
	private long ravi;
	private GeneralOperationsNew general = new GeneralOperationsNew();

	@Before
	public void setUp() throws Exception {
		server = PhoneRun.registeredUser();
		// Keeps the contact's phonebook id; the first test queries the phonebook table by
		// contact_id with it.
		ravi = PhoneRun.contact("Ravi", RAVI);
		server.setStatus(RAVI, "At lunch", HOUR);
		server.setProfile(RAVI, "Always busy");
		videoId = server.putVideo(RAVI, PhoneRun.video(7));
		// The image is stored as two byte arrays, and the first test expects the thumbnail file to
		// hold only the second, {5, 6, 7}.
		server.putImage(RAVI, new byte[] { 1, 2, 3, 4 }, new byte[] { 5, 6, 7 });
	}

	@Test
	public void dashboardSchedulesFiveMinutePassThatSyncsContactsAndPostsNewVideoTones() throws Exception {
		// Giving the user's own number a status lets the test check that the same pass also
		// refreshes the user's own preferences.
		server.setStatus(OWN, "Back at 5", 2 * HOUR);
		Activity dashboard = AppRun.launch();
		assertEquals(DashBoardNewActivity.class, dashboard.getClass());
		// The dashboard must have set the receiver's repeating alarm at five minutes, 300000 ms,
		// before the test fires it.
		assertEquals(5 * 60 * 1000L, PhoneRun.alarm(BGProcessServiceReceiverNew.class).interval);

		PhoneRun.fire(BGProcessServiceReceiverNew.class);
		assertTrue(PhoneRun.started(BGProcessServiceNew.class) != null);

		// row joins the named columns of the contact's row with spaces, so the status text, the
		// status feature flag and the profile come back as one string.
		assertEquals("At lunch ON Always busy", PhoneRun.row(RAVI, "status_value", "status_feature", "profile_info_value"));
		// The latest server-side video id is recorded while the local video_id column stays null,
		// so the new tone is known but has not been downloaded.
		assertEquals(videoId + " null", PhoneRun.row(RAVI, "video_id_latest_server_side", "video_id"));
		assertArrayEquals(new byte[] { 5, 6, 7 }, Files.readAllBytes(new File(PhoneRun.row(RAVI, "thumbnail_image_path")).toPath()));
		Notification tones = shadowOf(notifications()).getNotification(PropertiesNew.notification_id);
		// The count of one matches the single video put on the server in setUp.
		assertEquals("1 new contact Video tones available", shadowOf(tones).getContentText());
		assertEquals(DashBoardNewActivity.class.getName(), shadowOf(tones.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Back at 5", general.getStringSharedPreferenceValue(app(), "pref_statusValue"));
		assertTrue(general.getBooleanSharedPreferenceValue(app(), "pref_is_default_status_feature_on"));
		DataBaseInitializerNew db = new DataBaseInitializerNew(app());
		db.openDataBase();
		// Reading the contact's msisdns back by id shows that the sync kept the contact's number
		// in the phonebook table.
		try (Cursor phonebook = db.getMyDataBase().query("phonebook", new String[] { "contact_msisdns" }, "contact_id=?", new String[] { "" + ravi }, null, null, null)) {
			assertTrue(phonebook.moveToFirst());
			assertTrue(phonebook.getString(0), phonebook.getString(0).contains(RAVI));
		} finally {
			db.close();
		}
	}

	@Test
	public void serviceOffSetsNoAlarmAndStartedPassSyncsNothing() throws Exception {
		// With the service preference off, the schedule receiver must not register the repeating
		// alarm.
		general.setBooleanSharedPreferenceValue(app(), "pref_is_service_on", false);
		PhoneRun.broadcast(new Intent(app(), BGProcessServiceScheduleReceiverNew.class));
		assertNull(PhoneRun.alarm(BGProcessServiceReceiverNew.class));

		// Even when the service is started by hand, no contact row is written and no tones
		// notification is posted.
		app().startService(new Intent(app(), BGProcessServiceNew.class));
		PhoneRun.started(BGProcessServiceNew.class);
		assertNull(PhoneRun.row(RAVI, "msisdn"));
		assertNull(shadowOf(notifications()).getNotification(PropertiesNew.notification_id));
	}

	@Test
	public void blockedAppOnlyAsksForOwnUpdate() throws Exception {
		server.setStatus(OWN, "Back at 5", 2 * HOUR);
		// Validation code "3" blocks the app, yet the user's own status from the server must still
		// reach the preferences.
		general.setAppValidationCode(app(), "3", "Please clear the app data");
		app().startService(new Intent(app(), BGProcessServiceNew.class));
		PhoneRun.started(BGProcessServiceNew.class);
		assertNull(PhoneRun.row(RAVI, "msisdn"));
		assertEquals("Back at 5", general.getStringSharedPreferenceValue(app(), "pref_statusValue"));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
