/*
 * Builds the world the contacts tests run in and gives them helpers for moving between screens.
 * The constructor must run first in each test: through AppRun.standIns it resets the server and
 * the contacts provider, then it registers the app's user in its local database and preferences,
 * puts the users and their media on the server, and adds four phone contacts. next,
 * refreshedContacts, reopenedContacts and openRow chain screens the way the app starts them,
 * including SINGLE_TOP restarts. alert, text and shownWidth read what a screen shows, and jpeg and
 * mp4 make the media bytes the server hands out.
 */
package com.elteren.npd.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/**
 * Set-up shared by the contacts tests: the user registered at level 8 (as the finished set-up leaves
 * it), two contacts on the server (Asha with status, profile, photo and video tone; Bimal with
 * nothing set), the phone's contacts holding both, the own number and Chetan, who does not use the
 * app, and the phone's storage mounted. Plus what the phone does around the app.
 */
final class ContactsWorld {

	static final String OWN = "+919800000001";
	static final String ASHA = "+919800000002";
	static final String BIMAL = "+919800000003";
	static final String CHETAN = "+919800000004";
	/**
	 * (2·60+35)·60·1000 = 9,300,000 ms, i.e. 2 h 35 min.
	 */
	static final long STATUS_MS = (2 * 60 + 35) * 60 * 1000L;

	final AppServer server;
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Field initialisers run before the constructor body, so the media exist when they are put on
	 * the server; different seeds make the photo and thumbnail differ.
	 */
	final byte[] photo = jpeg(400, 1);
	final byte[] thumb = jpeg(64, 2);
	final byte[] video = mp4();
	/**
	 * Filled in by the constructor so tests can open a specific contact's phone row.
	 */
	long ashaId, chetanId;

	ContactsWorld() throws Exception {
		// Runs first, so the reset server and the cleared contacts provider are empty before
		// anything is added.
		server = AppRun.standIns();
		// Storage is reported as mounted so the app can write its media files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The local record of the app's own user, whose parts joined give OWN.
		new RegisterOperationsNew().insertOrUpdateMobileNumberIntoAppDB(app, "Ravi", "+91", "9800000001", "355000000000001");
		GeneralOperationsNew settings = new GeneralOperationsNew();
		settings.setBooleanSharedPreferenceValue(app, "pref_is_user_registered", true);
		// Level 8 counts as finished set-up; a lower level sends screens to the splash.
		settings.setIntSharedPreferenceValue(app, "pref_app_configuration_level", 8);
		settings.setBooleanSharedPreferenceValue(app, "pref_is_status_on", true);
		settings.setBooleanSharedPreferenceValue(app, "pref_is_service_on", true);
		server.registerUser(OWN, "Ravi");
		server.registerUser(ASHA, "Asha");
		server.setStatus(ASHA, "In a meeting", STATUS_MS);
		server.setProfile(ASHA, "Designer, Pune");
		server.putImage(ASHA, photo, thumb);
		server.putVideo(ASHA, video);
		server.registerUser(BIMAL, "Bimal");
		// The own number is among the phone's contacts, so tests can check that the list leaves it
		// out.
		PhoneContactsProvider.add("Me", OWN);
		ashaId = PhoneContactsProvider.add("Asha", ASHA);
		PhoneContactsProvider.add("Bimal", BIMAL);
		chetanId = PhoneContactsProvider.add("Chetan", CHETAN);
	}

	/** Tells the activity manager that this screen is on top of the app's task, as the phone reports it. */
	static void onTop(Activity screen) {
		// A task with this screen as both its base and its top, and only one activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen.getComponentName();
		task.baseActivity = screen.getComponentName();
		task.numActivities = 1;
		shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * The screen {@code from} starts next, once its background work has started it (waiting up to
	 * 20 s, since a task's thread may not have begun when AppRun.settle looks); a SINGLE_TOP start of
	 * {@code from}'s own class reaches {@code from}.onNewIntent, as on the phone when that screen is
	 * on top (then the screen that shows: {@code from} itself or one it started).
	 */
	static Activity next(Activity from) throws Exception {
		// Waits up to 20,000 ms, one settle at a time, for an intent to appear; peek leaves the
		// intent in place.
		long end = System.currentTimeMillis() + 20000;
		Intent intent;
		while ((intent = shadowOf(from).peekNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			AppRun.settle();
		}
		// Only a SINGLE_TOP start of this screen's own class, while it is still running, goes to
		// onNewIntent; every other start builds a new screen.
		if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !from.isFinishing()
				&& from.getClass().getName().equals(intent.getComponent().getClassName())) {
			// The intent is consumed before redelivery, so AppRun.next below sees only what
			// onNewIntent starts.
			shadowOf(from).getNextStartedActivity();
			new Instrumentation().callActivityOnNewIntent(from, intent);
			AppRun.settle();
			Activity started = AppRun.next(from);
			// Returns the screen onNewIntent started, or the same screen when it started nothing.
			return started != null ? started : from;
		}
		return AppRun.next(from);
	}

	/** From the launcher through Dashboard → Contacts and its refresh: the list the refresh shows. */
	static Activity refreshedContacts() throws Exception {
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_contacts);
		Activity contacts = next(dashboard);
		onTop(contacts);
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		// The refresh's restart of the list, resolved by next to the screen that shows.
		return next(contacts);
	}

	/** The refreshed list left and opened again from Dashboard, so it shows the thumbnails fetched since. */
	static Activity reopenedContacts() throws Exception {
		Activity contacts = refreshedContacts();
		// Back from the list returns to the Dashboard, whose Contacts button opens a fresh list.
		contacts.onBackPressed();
		Activity dashboard = next(contacts);
		AppRun.tap(dashboard, R.id.btn_contacts);
		return next(dashboard);
	}

	/** Taps a row of the contacts list and returns the contact's detail screen. */
	static Activity openRow(Activity contacts, int position) throws Exception {
		ListView list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		// The child view is indexed from the first visible row, while the click passes the adapter
		// position and its id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		return next(contacts);
	}

	/** The text of the app's alert showing last, or null. */
	static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one has been closed.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// The message is read from the app's dialog_custom_msg view; a dialog without that view
		// gives null.
		TextView message = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.dialog_custom_msg);
		return message == null ? null : message.getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Width of the picture an image view shows (0 for none). */
	static int shownWidth(ImageView view) {
		// 0 when nothing is set.
		return view.getDrawable() == null ? 0 : view.getDrawable().getIntrinsicWidth();
	}

	/** A real JPEG of size x size noisy pixels. */
	static byte[] jpeg(int size, long seed) {
		int[] pixels = new int[size * size];
		Random random = new Random(seed);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced to 0xff and the colour is random in 0..0xFFFFFF; a fixed seed gives
			// the same bytes on every run.
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A small MP4 file as the server hands it out: an ftyp box and an mdat box of 4 KB. */
	static byte[] mp4() {
		// 24 + 8 + 4096 = 4128 bytes.
		byte[] bytes = new byte[24 + 8 + 4096];
		byte[] head = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
				0, 0, 16, 8, 'm', 'd', 'a', 't' };
		new Random(3).nextBytes(bytes);
		// The random fill is overwritten at the start by the 32 header bytes, so only the
		// remaining 4096 bytes stay random.
		System.arraycopy(head, 0, bytes, 0, head.length);
		return bytes;
	}
}
