/*
 * Builds a registered Robolectric user by running the app's own registration, sync and own-update
 * steps against the test server, then sets the configuration level the test asks for. The other
 * helpers read the newest alert or dialog, lay out list rows, follow a help button to its web
 * page, and post form requests to the server as some other phone would. userAt must run first in
 * each test: it fills the prefs and database that level() and the screens read, and it clears
 * earlier dialogs so that alert() and dialog() see only what the test opens.
 */
package com.elteren.npd.setup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;
import com.elteren.npd.operations.RegisterOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

/** Set-up shared by the setup-screen and Dashboard job tests: the registered user, dialogs, the server's view. */
final class SetupRun {

	static final String CC = "+1";
	static final String NUMBER = "5550100";
	/**
	 * Joining the two gives "+1" + "5550100" = "+15550100", the number registered on the server
	 * and the one the status tests query as contact_msisdn.
	 */
	static final String OWN = CC + NUMBER;

	private SetupRun() {
	}

	/**
	 * The user registered as the app registers one (prefs, registration-time sync and own update) and on the
	 * server, at this configuration level; level 8 also has the service and status on as Finish leaves them.
	 */
	static AppServer userAt(int level) throws Exception {
		AppServer server = AppRun.standIns();
		server.registerUser(OWN, "Ann");
		Context context = RuntimeEnvironment.getApplication();
		GeneralOperationsNew prefs = new GeneralOperationsNew();
		// The app-side row is keyed by the same name and number the server got, and uses the IMEI
		// the prefs report.
		new RegisterOperationsNew().insertOrUpdateMobileNumberIntoAppDB(context, "Ann", CC, NUMBER, prefs.readIMEI(context));
		prefs.setBooleanSharedPreferenceValue(context, "pref_is_user_registered", true);
		// The sync needs an open database handle, so one is opened just for that call and closed
		// right after; nothing stays open into the test.
		DataBaseInitializerNew db = new DataBaseInitializerNew(context);
		db.openDataBase();
		new SyncOperationsNew().syncContactsProfileInfoAndStatusAndVideo(context, db.getMyDataBase(), OWN);
		db.close();
		new OwnUpdateFromServerOperation().getUpdateFromServer(context, true,
				prefs.getUserRegistrationDetailPreferenceValue(context), (byte) 0);
		// The level is written after the registration steps, so the test's level is what the app
		// reads at launch, whatever those steps stored.
		prefs.setIntSharedPreferenceValue(context, "pref_app_configuration_level", level);
		// Only level 8 turns the service and status flags on; lower levels leave them as the steps
		// above left them.
		if (level == 8) {
			prefs.setBooleanSharedPreferenceValue(context, "pref_is_service_on", true);
			prefs.setBooleanSharedPreferenceValue(context, "pref_is_status_on", true);
		}
		// Forgets dialogs shown so far, so dialog() reports only dialogs the test itself opens.
		ShadowDialog.reset();
		return server;
	}

	static GeneralOperationsNew prefs() {
		return new GeneralOperationsNew();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static int level() {
		return prefs().getIntSharedPreferenceValue(context(), "pref_app_configuration_level");
	}

	/** The message of the app's alert showing last (its custom view's text), or null when none shows. */
	static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed or cancelled alert counts as none, so closeAlert() followed by alert() gives
		// null.
		if (alert == null || !alert.isShowing()) {
			return null;
		}
		// An alert without the dialog_custom_msg view makes findViewById return null, so this
		// throws a NullPointerException rather than returning null.
		return ((TextView) alert.findViewById(R.id.dialog_custom_msg)).getText().toString();
	}

	/** Closes the alert showing last, as Back would. */
	static void closeAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null) {
			alert.cancel();
		}
		// Settling lets any cancel listener's work finish before the test goes on.
		AppRun.settle();
	}

	/** Taps a button of the alert showing last and lets what it starts finish. */
	static void answer(int which) {
		// which is a DialogInterface button constant such as BUTTON_POSITIVE (-1); with no alert
		// at all, this throws a NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppRun.settle();
	}

	/** The dialog showing last. */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The rows of a list, laid out. */
	static ListView rows(View list) {
		// Turns the adapter's items into child views, so the shadow can click a row by position.
		shadowOf((ListView) list).populateItems();
		return (ListView) list;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the help button of a screen's action bar; returns the help screen's header and the page it loaded. */
	static String help(android.app.Activity screen, int id) throws Exception {
		AppRun.tap(screen, id);
		android.app.Activity web = AppRun.next(screen);
		String header = ((TextView) web.getActionBar().getCustomView().findViewById(R.id.actionBarWebViewHeader)).getText().toString();
		String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.WebView)).getLastLoadedUrl();
		web.getAssets().open(url.replace("file:///android_asset/", "")).close();
		return header + " " + url;
	}

	/** What the server answers another app (e.g. a contact's phone) for this method and these pairs. */
	static JSONObject ask(String servletAndMethod, String... pairs) throws Exception {
		// Pairs are read two at a time as name, value; a pair whose value is null is left out, and
		// an odd count throws at pairs[i + 1].
		StringBuilder body = new StringBuilder("mode=ANDROID");
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null)
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(AppServer.startOnce() + servletAndMethod).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An HTTP error status makes getInputStream throw, so a server failure fails the test
		// here.
		try (InputStream in = con.getInputStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Only the reply's "response" object is returned; if the reply has none, the result is
			// null and callers that call get on it throw.
			return (JSONObject) ((JSONObject) new JSONParser().parse(reply)).get("response");
		}
	}

	/** The profile text the server gives a caller's phone for this owner (empty when none). */
	static String profileSeenBy(String viewer, String owner) throws Exception {
		return (String) ask("ProfileRequest?method=getProfile", "msisdn", viewer, "contact_msisdn", owner).get("profileMsg");
	}

	/** Creates a profile on the server as the app's setProfile does; returns its id. */
	static String serverProfile(String owner, String text, String contacts) throws Exception {
		// A null contacts value drops contact_msisdn from the request, following ask's rule.
		return (String) ask("ProfileRequest?method=setProfile", "msisdn", owner, "message", text,
				"contact_msisdn", contacts).get("profileId");
	}
}
