/*
 * Static helpers shared by the registration tests. They set what the phone reports (network ISO,
 * IMEI, running task) and deliver an SMS as a real SMS_RECEIVED broadcast carrying a hand-built
 * PDU. They also type into fields, read and press the showing alert, and seed a registered user
 * through the app's own operations. Helpers that fire an event end with AppRun.settle(), so
 * callers can assert straight after. The alert helpers look only at the latest AlertDialog, and
 * only while it is showing.
 */
package com.elteren.npd.registration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AppServer;

/**
 * What the phone supplies in the registration jobs (its network, an SMS, its running task), typing and
 * the alerts, and a user who finished the setup earlier (set through the app's own operations).
 */
final class Steps {

	/**
	 * Set as the device id by network() and stored with the user by registered(), so the tests
	 * compare stored values against it.
	 */
	static final String IMEI = "356938035643809";
	/**
	 * Button constants passed to alertButton and press.
	 */
	static final int OK = DialogInterface.BUTTON_POSITIVE;
	static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

	private Steps() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user who registered and finished the setup (level 8, service on), known to the server. */
	static void registered(AppServer server, String name, String countryCode, String number) {
		// The server learns the joined number, e.g. "+31" + "687654321" gives "+31687654321".
		server.registerUser(countryCode + number, name);
		GeneralOperationsNew prefs = new GeneralOperationsNew();
		// The app's own insert stores name, country code, number and IMEI as a real registration
		// would.
		new RegisterOperationsNew().insertOrUpdateMobileNumberIntoAppDB(app(), name, countryCode, number, IMEI);
		prefs.setBooleanSharedPreferenceValue(app(), "pref_is_user_registered", true);
		// Level 8 with the service on is the state in which the launcher opens the Dashboard in
		// these tests.
		prefs.setIntSharedPreferenceValue(app(), "pref_app_configuration_level", 8);
		prefs.setBooleanSharedPreferenceValue(app(), "pref_is_service_on", true);
	}

	static String pref(String key) {
		return new GeneralOperationsNew().getStringSharedPreferenceValue(app(), key);
	}

	/** The network the phone is on (ISO country) and its IMEI. */
	static void network(String iso) {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso(iso);
		shadowOf(tm).setDeviceId(IMEI);
	}

	/** The task the system reports as running: the given screen alone in it. */
	static void topTask(Activity top) {
		// A single-screen task with the given activity as both top and base; it is the only task
		// the ActivityManager shadow will report.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(top, top.getClass());
		task.baseActivity = task.topActivity;
		task.numActivities = 1;
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** An SMS arrives: the SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU. */
	static void sms(String sender, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus extra holds one PDU, and format "3gpp" marks it as GSM so it is parsed the way
		// deliverPdu built it.
		intent.putExtra("pdus", new Object[] { deliverPdu(sender, text) });
		intent.putExtra("format", "3gpp");
		app().sendBroadcast(intent);
		// Settling runs the app's receiver, and whatever it posts, before the caller asserts.
		AppRun.settle();
	}

	/** SMS-DELIVER with an alphanumeric sender and a GSM 7-bit body (letters, digits, space, '-' as in ASCII). */
	static byte[] deliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		byte[] from = pack7(sender);
		// Seven bits per character, rounded up to semi-octets: "AD-MLDNPD" has 9 characters, so
		// (63 + 3) / 4 = 16.
		pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
		pdu.write(0xD0); // alphanumeric address
		pdu.write(from, 0, from.length);
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // GSM 7-bit default alphabet
		pdu.write(new byte[] { 0x52, 0x50, 0x11, 0x21, 0x43, 0x65, 0x00 }, 0, 7); // time stamp
		// This counts septets, not bytes; the packed body is shorter, e.g. 20 characters fit in
		// (140 + 7) / 8 = 18 bytes.
		pdu.write(text.length()); // user data length in septets
		byte[] body = pack7(text);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	private static byte[] pack7(String s) {
		// Bytes needed for 7 bits per character, rounded up: 9 characters need (63 + 7) / 8 = 8
		// bytes.
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		int bit = 0;
		for (char c : s.toCharArray()) {
			// Only the low 7 bits are kept; for the allowed characters these are the septet values
			// themselves.
			int v = c & 0x7F;
			int i = bit / 8, shift = bit % 8;
			out[i] |= (byte) (v << shift);
			// A character starting at bit 0 or 1 of its byte fits inside it, while from shift 2 on
			// its top bits spill into the next byte. For example, the second character starts at
			// bit 7, so its lowest bit lands in byte 0 and the other six bits, v >> 1, land in
			// byte 1.
			if (shift > 1) {
				out[i + 1] |= (byte) (v >> (8 - shift));
			}
			bit += 7;
		}
		return out;
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The alert on screen (null when none is showing) and its message. */
	static AlertDialog alert() {
		// Robolectric keeps the last alert even after it is dismissed, hence the isShowing check.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() ? alert : null;
	}

	static String alertText() {
		AlertDialog alert = alert();
		assertNotNull("an alert is showing", alert);
		// The message sits in the app's custom dialog view, not in the AlertDialog's own message
		// field.
		return ((TextView) alert.findViewById(R.id.dialog_custom_msg)).getText().toString();
	}

	static String alertButton(int which) {
		return alert().getButton(which).getText().toString();
	}

	static void press(int which) {
		alert().getButton(which).performClick();
		// Settles so the button's handler, and anything it starts, has run.
		AppRun.settle();
	}
}
