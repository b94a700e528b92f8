/*
 * Covers the end of the setup and the Dashboard, with users placed at a setup level by SetupRun's
 * userAt. Finish moves level 7 to 8, turns service and status on and opens the Dashboard, which
 * every later launch then opens. The Dashboard tests tap its buttons and its two switches, read
 * the switches through switches(), and use poked() to see which receivers each switch broadcasts
 * to. With the service off, every feature button only raises an alert, and its positive answer
 * turns the service back on. Share starts an ACTION_SEND only once the messaging app's package is
 * installed.
 */
package com.elteren.npd.setup;

import static com.elteren.npd.setup.SetupRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.ContactsNewActivity;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.activities.FinishNewActivity;
import com.elteren.npd.activities.ProfilesNewActivity;
import com.elteren.npd.activities.ShowRegistrationNewActivity;
import com.elteren.npd.activities.ShowStatusNewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/** Job 5: the last setup screen; job 6: the Dashboard, the app's home. */
@RunWith(RobolectricTestRunner.class)
public class FinishAndDashboardJobTest {

	private static boolean pref(String key) {
		return prefs().getBooleanSharedPreferenceValue(context(), key);
	}

	/** The receivers the app's broadcasts since the last call went to. */
	private static List<String> poked() {
		// Each broadcast here is explicit to one of the app's receivers; the receiver's class
		// name, stripped of its package, is listed in send order.
		List<String> poked = new ArrayList<String>();
		for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
			poked.add(sent.getComponent().getClassName().replace("com.elteren.npd.broadcasters.", ""));
		}
		// Clearing makes each call report only what was sent since the previous call, which is why
		// the tests call poked() once before the tap.
		shadowOf((Application) context()).clearBroadcastIntents();
		return poked;
	}

	private static String switches(Activity dashboard) {
		// One string for both switches: the value text and checkbox state of the service, then of
		// auto sync, e.g. "ON true / OFF false".
		return text(dashboard, R.id.DashboardServiceValueTextView) + " "
				+ ((CheckBox) dashboard.findViewById(R.id.DashboardServiceCheckBox)).isChecked() + " / "
				+ text(dashboard, R.id.DashboardAutoSyncValueTextView) + " "
				+ ((CheckBox) dashboard.findViewById(R.id.DashboardAutoSyncCheckBox)).isChecked();
	}

	@Test
	public void finishingTheSetupTurnsTheServiceOnAndOpensTheDashboard() throws Exception {
		userAt(7);
		Activity finish = AppRun.launch();
		assertEquals(FinishNewActivity.class, finish.getClass());
		AppRun.tap(finish, R.id.actionBarFinishDoneLayout);
		Activity dashboard = AppRun.next(finish);
		assertEquals(DashBoardNewActivity.class, dashboard.getClass());
		assertEquals(8, level());
		assertTrue(pref("pref_is_service_on"));
		assertTrue(pref("pref_is_status_on"));
		assertEquals("ON true / OFF false", switches(dashboard));
		// Level 8 is stored, so a fresh launch opens the Dashboard directly.
		assertEquals(DashBoardNewActivity.class, AppRun.launch().getClass());
	}

	@Test
	public void eachDashboardButtonOpensItsScreenAndBackReturns() throws Exception {
		AppServer server = userAt(8);
		server.registerUser("+15550201", "Bob");
		server.addContact(OWN, "1", "+15550201");
		PhoneContactsProvider.add("Bob", "+15550201");
		Activity dashboard = AppRun.launch();
		// Pairs of a button id and the screen that button must open.
		Object[][] buttons = { { R.id.btn_name, ShowRegistrationNewActivity.class },
				{ R.id.btn_photo, EditProfilePhotoNewActivity.class }, { R.id.btn_videoTone, EditVideoToneNewActivity.class },
				{ R.id.btn_profiles, ProfilesNewActivity.class }, { R.id.btn_status, ShowStatusNewActivity.class },
				{ R.id.btn_contacts, ContactsNewActivity.class } };
		for (Object[] button : buttons) {
			AppRun.tap(dashboard, (Integer) button[0]);
			Activity screen = AppRun.next(dashboard);
			assertEquals(button[1], screen.getClass());
			// The Dashboard finishes when it opens a screen, and back from that screen starts a
			// new Dashboard, so the next iteration taps on that new one.
			assertTrue(dashboard.isFinishing());
			screen.onBackPressed();
			AppRun.settle();
			dashboard = AppRun.next(screen);
			assertEquals(DashBoardNewActivity.class, dashboard.getClass());
		}
	}

	@Test
	public void theServiceSwitchTurnsTheServiceOffAndAButtonOffersToTurnItOn() throws Exception {
		userAt(8);
		prefs().setBooleanSharedPreferenceValue(context(), "pref_is_autoDownloadOnWifi_on", true);
		Activity dashboard = AppRun.launch();
		assertEquals("ON true / ON true", switches(dashboard));
		// Drops the broadcasts sent while the Dashboard started.
		poked();
		AppRun.tap(dashboard, R.id.DashboardServiceLayout);
		// Turning the service off notifies these three receivers, in this order.
		assertEquals(Arrays.asList("WifiReceiver", "BatteryLevelReceiver", "AccelerometerScheduleReceiverNew"), poked());
		dashboard = AppRun.next(dashboard);
		assertEquals("OFF false / OFF false", switches(dashboard));
		assertFalse(pref("pref_is_service_on"));
		// Auto download was on before and goes off together with the service.
		assertFalse(pref("pref_is_autoDownloadOnWifi_on"));

		int[] needService = { R.id.btn_name, R.id.btn_photo, R.id.btn_videoTone, R.id.btn_profiles, R.id.btn_status,
				R.id.btn_contacts, R.id.DashboardAutoSyncLayout };
		for (int id : needService) {
			AppRun.tap(dashboard, id);
			// With the service off, every one of these taps shows the same alert.
			assertEquals("Service is OFF right now", alert());
			// The negative answer starts nothing and leaves auto download off.
			answer(DialogInterface.BUTTON_NEGATIVE);
			assertNull(shadowOf(dashboard).getNextStartedActivity());
		}
		assertFalse(pref("pref_is_autoDownloadOnWifi_on"));
		AppRun.tap(dashboard, R.id.btn_status);
		// The positive answer turns the service back on but leaves auto download off.
		answer(DialogInterface.BUTTON_POSITIVE);
		dashboard = AppRun.next(dashboard);
		assertEquals("ON true / OFF false", switches(dashboard));
		assertTrue(pref("pref_is_service_on"));
	}

	@Test
	public void theAutoDownloadSwitchTurnsDownloadsOnWifiOnAndOff() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		poked();
		AppRun.tap(dashboard, R.id.DashboardAutoSyncLayout);
		// Turning auto download on notifies only the wifi receiver.
		assertEquals(Arrays.asList("WifiReceiver"), poked());
		dashboard = AppRun.next(dashboard);
		assertEquals("ON true / ON true", switches(dashboard));
		assertTrue(pref("pref_is_autoDownloadOnWifi_on"));
		AppRun.tap(dashboard, R.id.DashboardAutoSyncLayout);
		dashboard = AppRun.next(dashboard);
		assertEquals("ON true / OFF false", switches(dashboard));
		assertFalse(pref("pref_is_autoDownloadOnWifi_on"));
	}

	@Test
	public void shareSendsTheInviteThroughWhatsAppOrAsksToInstallIt() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.linear_share_dashboard);
		// With the package not installed, a toast asks for it and nothing is started.
		assertEquals("Please install Whatsapp to invite friends", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(dashboard).getNextStartedActivity());

		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		// Registering the package with the package manager shadow lets the next share find it.
		shadowOf(context().getPackageManager()).installPackage(whatsapp);
		AppRun.tap(dashboard, R.id.linear_share_dashboard);
		Intent invite = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("com.whatsapp", invite.getPackage());
		// The invite text is the trimmed Share_text, one space, then the store link for the app's
		// package.
		assertEquals(dashboard.getString(R.string.Share_text).trim() + " https://play.google.com/store/apps/details?id=com.elteren.Vyucall",
				invite.getStringExtra(Intent.EXTRA_TEXT));
	}
}
