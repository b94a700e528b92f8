package com.elteren.npd.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.EditRegistrationNewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterByOtpTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.standIns();
		Steps.network("nl");
	}

	@Test
	public void registersWithTheOtpFromTheSms() throws Exception {
		server.registerUser("+31612345678", "Bob");
		PhoneContactsProvider.add("Bob", "06 1234 5678");
		Activity registration = AppRun.launch();
		assertTrue(registration instanceof EditRegistrationNewActivity);
		Steps.type(registration, R.id.NameEditText, "Alice");
		Steps.type(registration, R.id.NumberEditText, "687654321");
		AppRun.tap(registration, R.id.actionBarEditRegisterNextLayout);
		String otp = server.lastOtp("+31687654321");
		System.out.println("OTP " + otp);
		Steps.topTask(registration);
		Steps.sms("AD-MLDNPD", "Your VyuCall OTP is " + otp);
		AppRun.settle();
		Activity next = AppRun.next(registration);
		System.out.println("next " + next);
		assertTrue(next instanceof EditProfilePhotoNewActivity);
	}
}
