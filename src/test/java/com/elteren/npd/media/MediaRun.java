package com.elteren.npd.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

/** Set-up shared by the photo and video-tone jobs: the registered user, picker results, messages, a contact's view of the server. */
final class MediaRun {

	/**
	 * The registering phone's number in international form; the tests set it up as the owner of
	 * the photo and video tone.
	 */
	static final String USER = "+919812345670";
	/**
	 * The second phone; post sends this number as its msisdn, with the leading plus dropped and
	 * sent URL-encoded as %2B.
	 */
	static final String CONTACT = "+919800000001";

	private MediaRun() {
	}

	/** The user registered on the server and, through the app's own code, on the phone at this configuration level; then the launcher. */
	static Activity launchAt(int level) throws Exception {
		// Registration must be stored before launch, because the tests expect the first screen to
		// follow the stored level: 3 opens the photo screen, 4 the video tone screen, 8 the
		// Dashboard.
		registeredAt(level);
		return AppRun.launch();
	}

	/** The user registered on the server and, through the app's own code, on the phone at this configuration level. */
	static void registeredAt(int level) throws Exception {
		// The user exists on the server before the phone-side records are written, matching a
		// finished registration.
		AppServer server = AppRun.standIns();
		server.registerUser(USER, "Asha");
		Context app = RuntimeEnvironment.getApplication();
		// Must come before readIMEI below, which reads the device id through the shadowed
		// telephony service.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		GeneralOperationsNew general = new GeneralOperationsNew();
		// The number is stored split into country code and local part, the local part being USER
		// without its "+91".
		new RegisterOperationsNew().insertOrUpdateMobileNumberIntoAppDB(app, "Asha", "+91", "9812345670", general.readIMEI(app));
		// Together these preferences mark the phone as registered with the service on; the level
		// sets how far through setup the app believes it is.
		general.setBooleanSharedPreferenceValue(app, "pref_is_user_registered", true);
		general.setBooleanSharedPreferenceValue(app, "pref_is_service_on", true);
		general.setIntSharedPreferenceValue(app, "pref_app_configuration_level", level);
	}

	/** The app's own media folder (the phone's /data/data/<package>/media/user/). */
	static File userMedia() {
		// The folder where the tests expect image.jpeg, imageThumb.jpeg and Video_trimmed.mp4 to
		// appear or disappear.
		return new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/media/user/");
	}

	static void clearUserMedia() {
		// listFiles returns null while the folder does not exist yet, and the loop condition then
		// ends at once; only direct files are deleted, and failed deletes are ignored.
		File[] files = userMedia().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** Hands the picker's or crop screen's result to the screen that asked for it, and lets what it starts finish. */
	static void answer(Activity caller, int resultCode, Intent data) {
		// The for-result record gives the exact intent the caller started, so the result arrives
		// under the caller's own request code; if nothing was started this is null and the next
		// line throws.
		ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		// Consumes the same start from the plain started-activity queue, so a later
		// peekNextStartedActivity in a test sees only starts made after this answer.
		shadowOf(caller).getNextStartedActivity();
		shadowOf(caller).receiveResult(asked.intent, resultCode, data);
		// Lets the work the caller's result handler posts, such as opening the crop screen, run
		// before the test looks.
		AppRun.settle();
	}

	/** The text of the app's message dialog on screen, or null. */
	static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown, it was dismissed, or it lacks the message view (a
		// progress dialog, for example), so tests can assertNull after a dismissal.
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.dialog_custom_msg) == null) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.dialog_custom_msg)).getText().toString();
	}

	/** The last upload/download progress dialog shown: its bar and its "x KB / y KB" line at the end of the transfer. */
	static String lastTransfer() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks newest to oldest so the most recent transfer dialog wins; e.g. a 12 KB upload
		// reads "100% 12KB / 12KB".
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof DownloadAndUploadProgressNewDialog) {
				DownloadAndUploadProgressNewDialog transfer = (DownloadAndUploadProgressNewDialog) shown.get(i);
				return transfer.progressBar.getProgress() + "% " + transfer.textView_transfer.getText();
			}
		}
		return null;
	}

	/** What a contact's phone syncs about the user: the id under key from servlet?method=complete..., or null. */
	static String contactSees(String servlet, String method, String key) throws Exception {
		// Registers the second phone and lists USER among its contacts, so the server includes
		// USER's details in that phone's sync reply.
		AppServer.get().registerUser(CONTACT, "Ravi");
		AppServer.get().addContact(CONTACT, "7", USER);
		// The reply is read as response.contact_msisdn_details, and only the first entry is used;
		// a missing key yields null, which tests expect after a photo is removed or the tone is
		// withheld from contacts.
		JSONObject reply = (JSONObject) new JSONParser().parse(new String(post(servlet, method, ""), StandardCharsets.UTF_8));
		JSONArray list = (JSONArray) ((JSONObject) reply.get("response")).get("contact_msisdn_details");
		return (String) ((JSONObject) list.get(0)).get(key);
	}

	/** The bytes a contact downloads with servlet?method=method&amp;key=id. */
	static byte[] contactDownloads(String servlet, String method, String key, String id) throws Exception {
		// The key and id are appended without encoding, so the id must already be safe in a form
		// body.
		return post(servlet, method, "&" + key + "=" + id);
	}

	private static byte[] post(String servlet, String method, String more) throws Exception {
		// The base address comes from the server.url system property; setDoOutput turns the
		// request into a POST whose form body is written below.
		HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("server.url") + servlet + "?method=" + method).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			// A raw plus in a form body would decode as a space, hence substring(1) and %2B; every
			// request carries the same fixed imei, version and mode fields.
			out.write(("imei=1&msisdn=%2B" + CONTACT.substring(1) + "&version=1&mode=ANDROID" + more).getBytes(StandardCharsets.US_ASCII));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// getInputStream throws on an HTTP error status, so a refused request fails the test
		// instead of returning bytes.
		try (InputStream in = con.getInputStream()) {
			in.transferTo(bytes);
		}
		return bytes.toByteArray();
	}
}
