/*
 * Checks the change-number screen reached from the dashboard through the registration details. A
 * new number goes through an OTP sent by the server and ends on the details screen with the new
 * number saved, while the registered number typed again is refused before any OTP is asked for.
 * Setup registers "Alice" with +31 687654321 on a Dutch network, and changeNumberScreen walks the
 * taps down to the registration screen.
 */
package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditRegistrationNewActivity;
import com.elteren.npd.activities.EnterOTPNewActivity;
import com.elteren.npd.activities.ShowRegistrationNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

/** Dashboard → registration details → Change number. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.standIns();
		Steps.network("nl");
		Steps.registered(server, "Alice", "+31", "687654321");
	}

	private Activity changeNumberScreen() throws Exception {
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_name);
		Activity details = AppRun.next(dashboard);
		AppRun.tap(details, R.id.ChangeNumberLayout);
		Activity registration = AppRun.next(details);
		assertTrue(registration instanceof EditRegistrationNewActivity);
		return registration;
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void changesTheNumberByOtp() throws Exception {
		Activity registration = changeNumberScreen();
		// The terms-and-conditions block is hidden when editing an existing registration, while a
		// fresh install shows it.
		assertEquals(View.GONE, registration.findViewById(R.id.linear_TAndCcondition_Layout).getVisibility());
		assertEquals("Alice", shown(registration, R.id.NameEditText));
		assertEquals("+31", shown(registration, R.id.CountryCodeEditText));
		assertEquals("687654321", shown(registration, R.id.NumberEditText));

		// Only the national part is changed; the country code stays +31.
		Steps.type(registration, R.id.NumberEditText, "612121212");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		// Runs main-looper work posted up to 30 s ahead, so the OTP screen has been started before
		// AppRun.next looks for it.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Activity otpScreen = AppRun.next(registration);
		assertTrue(otpScreen instanceof EnterOTPNewActivity);
		// The OTP is read from the server under the full number, "+31" joined to "612121212".
		Steps.type(otpScreen, R.id.OTPEditText, server.lastOtp("+31612121212"));
		AppRun.tap(otpScreen, R.id.actionBarEnterOtpDoneLayout);

		Activity details = AppRun.next(otpScreen);
		assertTrue(details instanceof ShowRegistrationNewActivity);
		assertEquals("612121212", shown(details, R.id.NumberRegisteredTextView1));
		assertEquals("+31", shown(details, R.id.CountryCodeRegisteredTextView1));
		assertEquals("Alice", shown(details, R.id.NameRegisteredTextView1));
		assertEquals("+31612121212", Steps.pref("pref_user_msisdn_full"));
		// After the change the configuration level is still 8, so the app does not send the user
		// through setup again.
		assertEquals(8, new GeneralOperationsNew().getIntSharedPreferenceValue(Steps.app(), "pref_app_configuration_level"));
	}

	@Test
	public void theSameNumberIsRefusedAndBackReturnsToTheDetails() throws Exception {
		Activity registration = changeNumberScreen();
		// Spaces around the same number still count as the same number.
		Steps.type(registration, R.id.NumberEditText, " 687654321 ");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		assertEquals("New number entered is same as registered number", Steps.alertText());
		Steps.press(Steps.OK);
		// No OTP exists for the old number, so the refusal came before any server request for it.
		assertNull(server.lastOtp("+31687654321"));

		registration.onBackPressed();
		// Back brings up no further alert and goes straight to the details.
		assertNull(Steps.alert());
		Activity details = AppRun.next(registration);
		assertTrue(details instanceof ShowRegistrationNewActivity);
		assertEquals("687654321", shown(details, R.id.NumberRegisteredTextView1));
	}
}
