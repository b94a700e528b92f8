/*
 * Checks what a launch from the launcher opens. A fresh install gets the registration screen, with
 * the network's country code and the app's database tables already created, and a saved
 * configuration level picks the screen and its extras. A device in a non-English locale gets an
 * alert instead and stays on the splash. The database check opens the file read-only after the
 * launch, which shows that the splash's start-up work made it.
 */
package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.EditRegistrationNewActivity;
import com.elteren.npd.activities.SplashScreenNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

/** The first start from the launcher: the splash, its database, its delay and the screen of the saved level. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.standIns();
	}

	@Test
	public void aFreshInstallOpensTheRegistrationWithTheNetworksCountryCode() throws Exception {
		// The network's country "nl" is what fills in +31.
		Steps.network("nl");
		Activity registration = AppRun.launch();

		assertTrue(registration instanceof EditRegistrationNewActivity);
		assertEquals("+31", ((TextView) registration.findViewById(R.id.CountryCodeEditText)).getText().toString());
		assertEquals("", ((TextView) registration.findViewById(R.id.NameEditText)).getText().toString());
		// A fresh install shows the terms block, and the SMS box starts checked.
		assertEquals(View.VISIBLE, registration.findViewById(R.id.linear_TAndCcondition_Layout).getVisibility());
		assertTrue(((CheckBox) registration.findViewById(R.id.SendSmsCheckBox)).isChecked());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				registration.getDatabasePath(PropertiesNew.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> tables = new ArrayList<String>();
		// Android's own tables are excluded and the names are sorted, so the list compares as one
		// fixed string.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' ORDER BY name", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		db.close();
		assertEquals("[contacts_metadata, phonebook, user_profile_info, user_profile_status_msg]", tables.toString());
	}

	@Test
	public void theSavedLevelChoosesTheScreen() throws Exception {
		Steps.registered(server, "Alice", "+31", "687654321");
		GeneralOperationsNew prefs = new GeneralOperationsNew();
		// Level 3 opens the photo screen, marked as part of the setup and carrying the user
		// details.
		prefs.setIntSharedPreferenceValue(Steps.app(), "pref_app_configuration_level", 3);
		Activity photo = AppRun.launch();
		assertTrue(photo instanceof EditProfilePhotoNewActivity);
		assertTrue(photo.getIntent().getBooleanExtra("appConfigurationHappening", false));
		// userDetailMap is a serialized HashMap keyed by the preference names.
		assertEquals("+31687654321", ((HashMap<?, ?>) photo.getIntent().getSerializableExtra("userDetailMap")).get("pref_user_msisdn_full"));

		prefs.setIntSharedPreferenceValue(Steps.app(), "pref_app_configuration_level", 8);
		// Changing the level and launching again picks a different screen in the same test.
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		assertTrue(dashboard.getIntent().getBooleanExtra("startBGService", false));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void aNonEnglishDeviceGetsTheExitAlert() throws Exception {
		// Started from the package's launch intent and read as the splash itself, since the alert
		// keeps it from moving on.
		Activity splash = AppRun.start(Steps.app().getPackageManager().getLaunchIntentForPackage(Steps.app().getPackageName()));
		assertTrue(splash instanceof SplashScreenNewActivity);
		assertEquals(Steps.app().getString(R.string.nonEnglishDevice), Steps.alertText());
		assertEquals("Ok", Steps.alertButton(Steps.OK));
		// Even after 2 s of main-looper time the splash has started no other screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
