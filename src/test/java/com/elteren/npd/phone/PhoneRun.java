/*
 * Drives the app as the phone would around it, so the phone tests can start from a set-up user.
 * registeredUser must run first: it gets the server object, resets the receivers' static flags,
 * and fills the database and preferences as a finished setup leaves them. contact, sync and row
 * then manage contacts on both sides and read back the contacts_metadata table. broadcast,
 * started, deliver, alarm and fire hand system events to the app and let its work run through
 * AppRun.settle. fromRavi and statusOnServer talk to the server as a second phone would.
 */
package com.elteren.npd.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.elteren.npd.AppRun;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.broadcasters.AccelerometerReceiver;
import com.elteren.npd.broadcasters.AccelerometerScheduleReceiverNew;
import com.elteren.npd.broadcasters.BGProcessServiceScheduleReceiverNew;
import com.elteren.npd.broadcasters.BatteryLevelReceiver;
import com.elteren.npd.broadcasters.PhoneCallStateBroadcasterNew;
import com.elteren.npd.broadcasters.WifiReceiver;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/**
 * The phone around the app for the jobs the phone starts: a user who finished the setup, contacts in
 * the phone and on the server, broadcasts and alarms as the system sends them, and services started
 * as their intents say.
 */
final class PhoneRun {

	/**
	 * OWN is the user's full number, the "+91" code joined to the "9800000001" stored in
	 * registeredUser; contacts are added under it on the server and sync runs for it.
	 */
	static final String OWN = "+919800000001";
	static final String RAVI = "+919800000002";

	private PhoneRun() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-ins, and a user "Asha" at configuration level 8 with service and status on. */
	static AppServer registeredUser() throws Exception {
		AppServer server = AppRun.standIns();
		// The flags are static fields, so they are reset here to give every test the same start,
		// whatever earlier tests left in them.
		freshProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets the check URL back to the app's own server, since WifiDownloadTest points it at a
		// local socket for one test.
		System.setProperty("download.check.url", PropertiesNew.url);
		Context context = app();
		// The device id is fixed before readIMEI reads it, so the stored registration always holds
		// the same value.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		GeneralOperationsNew general = new GeneralOperationsNew();
		new RegisterOperationsNew().insertOrUpdateMobileNumberIntoAppDB(context, "Asha", "+91", "9800000001", general.readIMEI(context));
		general.setBooleanSharedPreferenceValue(context, "pref_is_user_registered", true);
		// Level 8 is the one that opens the dashboard at launch, as FirstStartTest shows.
		general.setIntSharedPreferenceValue(context, "pref_app_configuration_level", 8);
		general.setBooleanSharedPreferenceValue(context, "pref_is_service_on", true);
		general.setBooleanSharedPreferenceValue(context, "pref_is_status_on", true);
		// The server must know OWN as well, or requests sent for it would find no user.
		server.registerUser(OWN, "Asha");
		return server;
	}

	/** The receivers' process-wide flags as a newly started app process has them. */
	private static void freshProcess() {
		PhoneCallStateBroadcasterNew.executionDone = false;
		PhoneCallStateBroadcasterNew.lollipopAlreadyRinging = false;
		BGProcessServiceScheduleReceiverNew.executionDone = false;
		AccelerometerScheduleReceiverNew.executionDone = false;
		AccelerometerReceiver.executionDone = false;
		AccelerometerReceiver.alarmSet = false;
		BatteryLevelReceiver.executionDone = false;
		WifiReceiver.executionDone = false;
		WifiReceiver.alarmSet = false;
		WifiReceiver.WiFiConnected = false;
		WifiReceiver.downloadAllVideoTonesAsyncTask = null;
	}

	/** A registered user in the phone's contacts, known to the server as the user's contact. */
	static long contact(String name, String msisdn) {
		// The id the contacts provider assigns is used, as a string, as this contact's id on the
		// server, which ties the phone entry to the server entry.
		long id = PhoneContactsProvider.add(name, msisdn);
		AppServer.get().registerUser(msisdn, name);
		AppServer.get().addContact(OWN, "" + id, msisdn);
		return id;
	}

	/** One pass of the app's contact sync, as the background job runs it. */
	static void sync() {
		DataBaseInitializerNew db = new DataBaseInitializerNew(app());
		db.openDataBase();
		// The database is closed in finally, so a sync that throws does not leave it open for the
		// next step.
		try {
			new SyncOperationsNew().syncContactsProfileInfoAndStatusAndVideo(app(), db.getMyDataBase(), OWN);
		} finally {
			db.close();
		}
	}

	/** The values of these columns of the contacts_metadata row of this number, joined by spaces; null for none. */
	static String row(String msisdn, String... columns) {
		DataBaseInitializerNew db = new DataBaseInitializerNew(app());
		db.openDataBase();
		// Only the asked-for columns are queried, so cursor index i matches columns[i].
		try (Cursor cursor = db.getMyDataBase().query("contacts_metadata", columns, "msisdn=?", new String[] { msisdn }, null, null, null)) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// String.valueOf turns a null first column into "null"; a null video_id therefore
			// reads back as "null", which WifiDownloadTest asserts.
			StringBuilder values = new StringBuilder(String.valueOf(cursor.getString(0)));
			for (int i = 1; i < columns.length; i++) {
				values.append(' ').append(cursor.getString(i));
			}
			return values.toString();
		} finally {
			db.close();
		}
	}

	/** Some bytes standing for a small video file (the app skips downloads under 1 KB). */
	static byte[] video(int seed) {
		// 4096 bytes keeps the file above the 1 KB the app skips.
		byte[] mp4 = new byte[4096];
		byte[] head = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
		System.arraycopy(head, 0, mp4, 0, head.length);
		// The bytes after the fixed head depend on the seed: with seed 3, byte 12 is 36 and byte
		// 100 is (byte) 300 = 44, so video(3) and video(4) differ and a downloaded file can be
		// matched to its seed.
		for (int i = head.length; i < mp4.length; i++) {
			mp4[i] = (byte) (i * seed);
		}
		return mp4;
	}

	/** Sends a broadcast as the system does and lets the receivers and their tasks run. */
	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		AppRun.settle();
	}

	static Intent phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		// The incoming-number extra is only added for a non-null number; outgoing and idle states
		// pass null.
		return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	/** The active network: Wi-Fi, connected or not. */
	static NetworkInfo wifi(boolean connected) {
		// Both the detailed and the plain state follow the flag, so every check the app makes sees
		// the same answer.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		// When disconnected there is no active network at all, not a disconnected Wi-Fi one.
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		return info;
	}

	/**
	 * Starts the service the app last asked for of this type, as the system would, and hands back its
	 * controller; null when the app asked for none. Other start requests are dropped.
	 */
	static <T extends Service> ServiceController<T> started(Class<T> type) {
		Intent intent = null;
		// The whole queue of start requests is drained; the last one for this class wins and the
		// rest are lost.
		for (Intent next = shadowOf(app()).getNextStartedService(); next != null; next = shadowOf(app()).getNextStartedService()) {
			if (next.getComponent().getClassName().equals(type.getName())) {
				intent = next;
			}
		}
		if (intent == null) {
			return null;
		}
		// The first delivery uses start id 1; deliver uses 2 for the next.
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		AppRun.settle();
		return service;
	}

	/**
	 * The next start request for a running service, delivered to it as the system would; a service that
	 * then asks to be stopped is destroyed.
	 */
	static <T extends Service> void deliver(ServiceController<T> service) {
		// Takes the next queued start request, whatever service it was meant for.
		service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
		AppRun.settle();
		// A queued stop request after the command means the service asked to stop, so it goes
		// through destroy as the system would run it.
		if (shadowOf(app()).getNextStoppedService() != null) {
			service.destroy();
			AppRun.settle();
		}
	}

	/** The app's alarm for this receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		// Returns the first scheduled alarm whose PendingIntent targets the receiver class.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** The alarm going off: its PendingIntent is sent. */
	static void fire(Class<?> receiver) throws Exception {
		// The receiver's alarm must already be scheduled, since alarm returns null otherwise.
		alarm(receiver).operation.send();
		AppRun.settle();
	}

	/** A request Ravi's phone sends to the server; returns the reply's "response". */
	static JSONObject fromRavi(String url, String params) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// Only Ravi's number is URL-encoded here; params goes into the form body as given, so
			// callers encode their own values.
			out.write(("msisdn=" + URLEncoder.encode(RAVI, "UTF-8") + "&" + params).getBytes(StandardCharsets.US_ASCII));
		}
		String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The reply must be a JSON object; only its "response" member is returned.
		return (JSONObject) ((JSONObject) new JSONParser().parse(reply)).get("response");
	}

	/** The user's status as another phone reads it from the server: statusMsg, durationLeft (ms), msgStatus. */
	static JSONObject statusOnServer(String msisdn) throws Exception {
		// The query is sent as Ravi, asking about the given number.
		return fromRavi(PropertiesNew.url_getCalleeStatus, "contact_msisdn=" + URLEncoder.encode(msisdn, "UTF-8"));
	}
}
