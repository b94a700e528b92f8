/*
 * Checks the change-name screen reached from the dashboard through the registration details. The
 * new name is saved trimmed, while the registered name typed again is refused. A failure code from
 * the server leaves the old name both on screen and in the preferences. Each test starts from a
 * user "Alice" registered with a Dutch network, and nameScreen walks the taps and checks each
 * screen's class on the way.
 */
package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.EditNameNewActivity;
import com.elteren.npd.activities.ShowRegistrationNewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** Dashboard → registration details → Change name. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNameTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.standIns();
		Steps.network("nl");
		// The name, country code and number here are the ones the assertions later expect to see.
		Steps.registered(server, "Alice", "+31", "687654321");
	}

	private Activity nameScreen() throws Exception {
		// Each AppRun.next reads the activity the one before started, so the screens must be
		// opened in this order.
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		AppRun.tap(dashboard, R.id.btn_name);
		Activity details = AppRun.next(dashboard);
		assertTrue(details instanceof ShowRegistrationNewActivity);
		AppRun.tap(details, R.id.ChangeNameLayout1);
		Activity name = AppRun.next(details);
		assertTrue(name instanceof EditNameNewActivity);
		return name;
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void changesTheName() throws Exception {
		Activity name = nameScreen();
		assertEquals("Alice", shown(name, R.id.EditNameEditText));
		// Leading and trailing spaces are typed on purpose; the saved and shown name is "Alice
		// Smith".
		Steps.type(name, R.id.EditNameEditText, "  Alice Smith ");
		AppRun.tap(name, R.id.actionBarEditNameDoneLayout);

		Activity details = AppRun.next(name);
		assertTrue(details instanceof ShowRegistrationNewActivity);
		assertEquals("Alice Smith", shown(details, R.id.NameRegisteredTextView1));
		assertEquals("687654321", shown(details, R.id.NumberRegisteredTextView1));
		assertEquals("Alice Smith", Steps.pref("pref_user_name"));
		assertTrue(name.isFinishing());
	}

	@Test
	public void theSameNameIsRefused() throws Exception {
		Activity name = nameScreen();
		// " alice " is refused even though its spaces and case differ from "Alice".
		Steps.type(name, R.id.EditNameEditText, " alice ");
		AppRun.tap(name, R.id.actionBarEditNameDoneLayout);
		assertEquals("New name entered is same as registered name", Steps.alertText());
		// A refused name starts no new screen.
		assertNull(shadowOf(name).getNextStartedActivity());
	}

	@Test
	public void aRefusedChangeKeepsTheOldName() throws Exception {
		Activity name = nameScreen();
		// The server answers with code "0" and this message, and the app shows the message in its
		// alert.
		server.forceSuccessCode("0", "The name could not be changed");
		Steps.type(name, R.id.EditNameEditText, "Alice Smith");
		AppRun.tap(name, R.id.actionBarEditNameDoneLayout);
		assertEquals("The name could not be changed", Steps.alertText());
		Steps.press(Steps.OK);

		// Going back after the refusal returns to the details with the name and the preference
		// unchanged.
		name.onBackPressed();
		Activity details = AppRun.next(name);
		assertTrue(details instanceof ShowRegistrationNewActivity);
		assertEquals("Alice", shown(details, R.id.NameRegisteredTextView1));
		assertEquals("Alice", Steps.pref("pref_user_name"));
	}
}
