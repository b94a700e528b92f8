package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.EditRegistrationNewActivity;
import com.elteren.npd.activities.EnterOTPNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/** Registration by OTP on the first start: the form, the OTP by SMS or typed, and what the registration stores. */
@RunWith(RobolectricTestRunner.class)
public class RegisterByOtpTest {

	/**
	 * "+31" joined to the typed "687654321"; the server keys its OTPs by this full number.
	 */
	private static final String NUMBER = "+31687654321";

	private AppServer server;
	/**
	 * Reads the boolean and int preferences, which Steps.pref cannot because it returns strings.
	 */
	private GeneralOperationsNew prefs = new GeneralOperationsNew();

	@Before
	public void setUp() throws Exception {
		server = AppRun.standIns();
		Steps.network("nl");
	}

	/** The registration screen from the launcher, filled in, Next tapped: the OTP is requested. */
	private Activity requestOtp(String name, String number) throws Exception {
		Activity registration = AppRun.launch();
		assertTrue(registration instanceof EditRegistrationNewActivity);
		Steps.type(registration, R.id.NameEditText, name);
		Steps.type(registration, R.id.NumberEditText, number);
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		return registration;
	}

	/** Nothing came by SMS: after its 30 s wait the registration screen opens the OTP screen. */
	private Activity otpScreenAfterTheWait(Activity registration) throws Exception {
		// Idling the main looper for 30 s runs the registration screen's delayed step without real
		// waiting.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Activity otpScreen = AppRun.next(registration);
		assertTrue(otpScreen instanceof EnterOTPNewActivity);
		return otpScreen;
	}

	@Test
	public void registersWithTheOtpFromTheSms() throws Exception {
		// Two phone contacts, one in national and one in international form; only Bob is a server
		// user.
		PhoneContactsProvider.add("Bob", "06 1234 5678");
		PhoneContactsProvider.add("Carol", "+31 6 2222 3333");
		server.registerUser("+31612345678", "Bob");

		Activity registration = AppRun.launch();
		Steps.type(registration, R.id.NameEditText, "Alice");
		Steps.type(registration, R.id.NumberEditText, "687654321");
		AppRun.tap(registration, R.id.SendSmsLayout);
		// Tapping the row unchecks the box; the registration stores this as
		// pref_dontSendSms2Contacts true.
		assertFalse(((CheckBox) registration.findViewById(R.id.SendSmsCheckBox)).isChecked());
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		String otp = server.lastOtp(NUMBER);
		assertNotNull(otp);
		// The OTP has been requested, and a dialog stays up while the app waits for the SMS.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The registration screen is reported as the running task before the SMS broadcast goes
		// out.
		Steps.topTask(registration);
		Steps.sms("AD-MLDNPD", "Your VyuCall OTP is " + otp);

		Activity photo = AppRun.next(registration);
		assertTrue(photo instanceof EditProfilePhotoNewActivity);
		assertTrue(photo.getIntent().getBooleanExtra("appConfigurationHappening", false));
		assertEquals(NUMBER, Steps.pref("pref_user_msisdn_full"));
		assertEquals("687654321", Steps.pref("pref_user_msisdn_value"));
		assertEquals("+31", Steps.pref("pref_user_country_code"));
		assertEquals("Alice", Steps.pref("pref_user_name"));
		// This is the IMEI set by Steps.network, stored with the registration.
		assertEquals(Steps.IMEI, Steps.pref("pref_user_imei"));
		assertTrue(prefs.getBooleanSharedPreferenceValue(Steps.app(), "pref_is_user_registered"));
		assertTrue(prefs.getBooleanSharedPreferenceValue(Steps.app(), "pref_dontSendSms2Contacts"));
		// Registration leaves the setup at level 3, on the photo screen opened with
		// appConfigurationHappening true.
		assertEquals(3, prefs.getIntSharedPreferenceValue(Steps.app(), "pref_app_configuration_level"));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Steps.app().getDatabasePath(PropertiesNew.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Phone book numbers are stored normalised: "06 1234 5678" loses its spaces and its
		// leading 0 becomes +31, giving "+31612345678"; "+31 6 2222 3333" only loses its spaces.
		assertEquals("{1=+31612345678, 2=+31622223333}", rows(db, "SELECT contact_id, contact_msisdns FROM phonebook"));
		// only Bob uses the app: the server's contacts sync brings him, under the id the app sent
		assertEquals("{1=+31612345678}", rows(db, "SELECT contact_id, msisdn FROM contacts_metadata"));
		assertEquals("{+31612345678=ON}", rows(db, "SELECT msisdn, status_feature FROM contacts_metadata"));
		db.close();
	}

	/**
	 * Reads two columns of every row into a TreeMap keyed by the first, so the result is ordered
	 * by key whatever the cursor order; a repeated key keeps its last value.
	 */
	private static String rows(SQLiteDatabase db, String sql) {
		TreeMap<String, String> rows = new TreeMap<String, String>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			rows.put(c.getString(0), c.getString(1));
		}
		c.close();
		return rows.toString();
	}

	@Test
	public void anSmsFromAnotherSenderIsNotTaken() throws Exception {
		Activity registration = requestOtp("Alice", "687654321");
		Steps.topTask(registration);
		// The right OTP, but from a different sender.
		Steps.sms("AD-MYBANK", "Your code is " + server.lastOtp(NUMBER));
		AppRun.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Nothing was started and no number was stored, so the dialog is still waiting.
		assertNull(shadowOf(registration).getNextStartedActivity());
		assertEquals("", Steps.pref("pref_user_msisdn_full"));
	}

	@Test
	public void theOtpTypedOnTheOtpScreenAfterAWrongOneAndARegenerate() throws Exception {
		Activity registration = AppRun.launch();
		Steps.type(registration, R.id.NameEditText, "Alice");
		Steps.type(registration, R.id.NumberEditText, "687654321");
		// A reference number in national form; the OTP screen receives it as "+31611112222".
		Steps.type(registration, R.id.ReferenceNumberEditText, "0611112222");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		Activity otpScreen = otpScreenAfterTheWait(registration);
		assertEquals("+31611112222", otpScreen.getIntent().getStringExtra("ReferenceNumber"));

		String first = server.lastOtp(NUMBER);
		// Any six digits other than the real OTP: "111111" if the OTP is "000000", otherwise
		// "000000".
		Steps.type(otpScreen, R.id.OTPEditText, first.equals("000000") ? "111111" : "000000");
		AppRun.tap(otpScreen, R.id.actionBarEnterOtpDoneLayout);
		assertEquals("The OTP is not correct", Steps.alertText());
		Steps.press(Steps.OK);

		// Regenerating asks the server for a new OTP, so lastOtp then returns the fresh one typed
		// below.
		AppRun.tap(otpScreen, R.id.RegenerateOTPTextView);
		assertEquals(Steps.app().getString(R.string.otp_sent), Steps.alertText());
		Steps.press(Steps.OK);

		Steps.type(otpScreen, R.id.OTPEditText, server.lastOtp(NUMBER));
		AppRun.tap(otpScreen, R.id.actionBarEnterOtpDoneLayout);
		Activity photo = AppRun.next(otpScreen);
		assertTrue(photo instanceof EditProfilePhotoNewActivity);
		assertEquals(NUMBER, Steps.pref("pref_user_msisdn_full"));
	}

	@Test
	public void anOtpStillValidLeadsToTheOtpScreen() throws Exception {
		Activity registration = requestOtp("Alice", "687654321");
		Activity otpScreen = otpScreenAfterTheWait(registration);
		// Back finishes the OTP screen, leaving the registration screen, which is still open.
		otpScreen.onBackPressed();
		assertTrue(otpScreen.isFinishing());

		// A second Next while the first OTP is still valid requests no new OTP; the alert sends
		// the user back to the OTP screen.
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		assertEquals("The OTP sent to " + NUMBER + " is still valid. Please enter it.", Steps.alertText());
		Steps.press(Steps.OK);
		assertTrue(AppRun.next(registration) instanceof EnterOTPNewActivity);
	}

	@Test
	public void theFormsErrorsShowTheirMessagesThenTheMendedFormRegisters() throws Exception {
		// A name made of one space fails the name check.
		Activity registration = requestOtp(" ", "687654321");
		assertEquals(Steps.app().getString(R.string.NameValidation), Steps.alertText());
		Steps.press(Steps.OK);

		Steps.type(registration, R.id.NameEditText, "Alice");
		// The errors come one at a time: a country code without +, then a six-digit number, then a
		// reference number equal to the user's own.
		Steps.type(registration, R.id.CountryCodeEditText, "31");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		assertEquals(Steps.app().getString(R.string.countryCodeValidationMsg), Steps.alertText());
		Steps.press(Steps.OK);

		Steps.type(registration, R.id.CountryCodeEditText, "+31");
		Steps.type(registration, R.id.NumberEditText, "687654");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		assertEquals(Steps.app().getString(R.string.MobileNumberValidation_1), Steps.alertText());
		Steps.press(Steps.OK);

		Steps.type(registration, R.id.NumberEditText, "687654321");
		Steps.type(registration, R.id.ReferenceNumberEditText, "687654321");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		assertEquals(Steps.app().getString(R.string.refMobileNumberSameValidation_1), Steps.alertText());
		Steps.press(Steps.OK);
		// None of the failed submits requested an OTP.
		assertNull(server.lastOtp(NUMBER));

		// once mended, the form asks for one OTP, and its SMS is validated once
		Steps.type(registration, R.id.ReferenceNumberEditText, "");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		Steps.topTask(registration);
		Steps.sms("AD-MLDNPD", "Your VyuCall OTP is " + server.lastOtp(NUMBER));
		assertTrue(AppRun.next(registration) instanceof EditProfilePhotoNewActivity);
		// The SMS was taken only once: no alert remains after the photo screen opens.
		assertNull(Steps.alert());
	}

	@Test
	public void withoutANetworkNoOtpIsRequested() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Steps.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Next shows the mobile-data alert instead of contacting the
		// server.
		shadowOf(cm).setActiveNetworkInfo(null);
		requestOtp("Alice", "687654321");
		assertEquals(Steps.app().getString(R.string.mobileDataNotActive), Steps.alertText());
		assertNull(server.lastOtp(NUMBER));
	}
}
