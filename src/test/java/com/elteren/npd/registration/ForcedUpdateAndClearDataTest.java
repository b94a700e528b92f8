package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.EditRegistrationNewActivity;
import com.elteren.npd.activities.SplashScreenNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

/** The server's "2" (update the app) and "3" (clear its data), and the stored code on the next start. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateAndClearDataTest {

	/**
	 * The tests force the next result code on this server and clear it again, which separates what
	 * the server sends from what the app has stored.
	 */
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.standIns();
		Steps.network("nl");
		Steps.registered(server, "Alice", "+31", "687654321");
	}

	/** Dashboard → registration details → the change screen behind the given row. */
	private Activity changeScreen(int row) throws Exception {
		// Each call launches the app afresh; with the user at level 8 the launcher lands on the
		// Dashboard, as checked just below.
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		AppRun.tap(dashboard, R.id.btn_name);
		Activity details = AppRun.next(dashboard);
		AppRun.tap(details, row);
		return AppRun.next(details);
	}

	@Test
	public void anUpdateCodeSendsToTheStoreAndBlocksTheDashboard() throws Exception {
		Activity name = changeScreen(R.id.ChangeNameLayout1);
		// Forced before the Done tap, so the save request is answered with code "2" and this
		// message.
		server.forceSuccessCode("2", "Please update VyuCall.");
		Steps.type(name, R.id.EditNameEditText, "Alice Smith");
		AppRun.tap(name, R.id.actionBarEditNameDoneLayout);

		assertEquals("Please update VyuCall.", Steps.alertText());
		assertEquals("Update", Steps.alertButton(Steps.OK));
		// Code and message are kept in preferences, which is what lets the next launch repeat the
		// alert after the server stops forcing the code.
		assertEquals("2", Steps.pref("pref_appValidCode"));
		assertEquals("Please update VyuCall.", Steps.pref("pref_appValidMsg"));
		Steps.press(Steps.OK);
		Intent store = shadowOf(name).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.elteren.Vyucall", store.getDataString());
		assertTrue(name.isFinishing());
		// The name change was not saved: the stored name is still the one from setUp.
		assertEquals("Alice", Steps.pref("pref_user_name"));

		server.clearForcedCode();
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		// With the server answering normally again, this alert can only come from the stored code
		// and message.
		assertEquals("Please update VyuCall.", Steps.alertText());
		assertEquals("Update", Steps.alertButton(Steps.OK));
		AppRun.tap(dashboard, R.id.btn_name);
		// While code "2" is stored, a Dashboard button starts no screen.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void aClearDataCodeWipesTheAppAndStartsOverAtTheSplash() throws Exception {
		// Three bytes in the files directory; the wipe must remove this file along with the
		// database.
		File video = new File(Steps.app().getFilesDir(), "Video.mp4");
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Activity registration = changeScreen(R.id.ChangeNumberLayout);
		assertTrue(registration instanceof EditRegistrationNewActivity);
		server.forceSuccessCode("3", "Please clear the app's data.");
		Steps.type(registration, R.id.NumberEditText, "612121212");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);

		assertEquals("Please clear the app's data.", Steps.alertText());
		assertEquals("Clear Data", Steps.alertButton(Steps.OK));
		assertEquals("3", Steps.pref("pref_appValidCode"));

		// the app started again before the data was cleared: the Dashboard shows the stored code only
		server.clearForcedCode();
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		assertEquals("Please clear the app's data.", Steps.alertText());
		// Pressing Clear Data on the Dashboard's repeated alert performs the wipe.
		Steps.press(Steps.OK);

		assertFalse(video.exists());
		assertFalse(Steps.app().getDatabasePath(PropertiesNew.DB_NAME).exists());
		// Emptied preferences read back as "", both for the stored number and for the stored code.
		assertEquals("", Steps.pref("pref_user_msisdn_full"));
		assertEquals("", Steps.pref("pref_appValidCode"));
		assertTrue(dashboard.isFinishing());
		Activity splash = AppRun.next(dashboard);
		assertTrue(splash instanceof SplashScreenNewActivity);
		// The splash screen moves on after a delay; idling the main looper for 2 s lets that step
		// run before AppRun.next.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Activity again = AppRun.next(splash);
		assertTrue(again instanceof EditRegistrationNewActivity);
		assertEquals(View.VISIBLE, again.findViewById(R.id.linear_TAndCcondition_Layout).getVisibility());
		// Level 1 with the terms row visible means the setup starts over at registration.
		assertEquals(1, new GeneralOperationsNew().getIntSharedPreferenceValue(Steps.app(), "pref_app_configuration_level"));
	}
}
