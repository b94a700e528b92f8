/*
 * Runs the Dashboard → Contacts flow end to end against a ContactsWorld built fresh for each test.
 * The list starts empty, is filled by the action-bar refresh, and its thumbnails show only once
 * the screen is opened again. Rows call by tap or by swipe, and the detail screen fetches, plays
 * and deletes the photo and video tone. Server refusals, a missing network, the service switched
 * off, a status switched off, and files the server no longer has each get a test. Refreshes that
 * restart the list screen pass through ContactsWorld.next, which sends SINGLE_TOP starts to
 * onNewIntent.
 */
package com.elteren.npd.contacts;

import static com.elteren.npd.contacts.ContactsWorld.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.ContactDetailNewActivity;
import com.elteren.npd.activities.ContactsNewActivity;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.FullImageNewActivity;
import com.elteren.npd.activities.VideoPlayerNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.contacts.PhoneContactsProvider;

/**
 * Job: Dashboard → Contacts. The list of the phone's contacts who use the app, its refresh, calls
 * from a row or by a swipe, and a contact's detail with its photo and video tone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ContactsTest {

	@Test
	public void contactsListedAfterRefreshAndCalledFromRowOrSwipe() throws Exception {
		// Built only for its set-up of the server, the phone's contacts and the preferences;
		// nothing from it is read later.
		new ContactsWorld();
		Activity dashboard = AppRun.launch();
		assertTrue(dashboard instanceof DashBoardNewActivity);
		AppRun.tap(dashboard, R.id.btn_contacts);
		Activity contacts = next(dashboard);
		assertTrue(contacts instanceof ContactsNewActivity);
		// nothing synced yet: the empty view
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.NewContactsNOContact).getVisibility());
		assertEquals(View.GONE, contacts.findViewById(R.id.NewContactsListView).getVisibility());

		// Before refreshing, the activity manager is made to report the list as the top of the
		// task, as the phone would at that moment.
		onTop(contacts);
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		// The refresh's result comes back as a new start of the list screen, which next turns into
		// the screen that actually shows.
		contacts = next(contacts);
		ListView list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		// the app's users among the phone's contacts, by name; not Chetan, not the own number
		assertEquals(2, list.getAdapter().getCount());
		View asha = list.getChildAt(0), bimal = list.getChildAt(1);
		assertEquals("Asha", text(asha, R.id.ContactListName));
		assertEquals("Designer, Pune", text(asha, R.id.ContactListProfile));
		assertEquals("In a meeting", text(asha, R.id.ContactListStatus));
		// The new-video mark shows only for the contact with a tone on the server.
		assertEquals(View.VISIBLE, asha.findViewById(R.id.ContactListNewVideo).getVisibility());
		assertEquals("Bimal", text(bimal, R.id.ContactListName));
		assertEquals("No profile info", text(bimal, R.id.ContactListProfile));
		assertEquals("Online", text(bimal, R.id.ContactListStatus));
		assertEquals(View.GONE, bimal.findViewById(R.id.ContactListNewVideo).getVisibility());

		// the thumbnails arrive after the refreshed list was read: they show when the list opens again
		contacts.onBackPressed();
		dashboard = next(contacts);
		AppRun.tap(dashboard, R.id.btn_contacts);
		contacts = next(dashboard);
		list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		// 64 is the fetched thumbnail's width; the 48 in the second row differs from it, so the
		// second contact has no fetched thumbnail.
		assertEquals(64, shownWidth((ImageView) list.getChildAt(0).findViewById(R.id.ContactsListPhoto)));
		assertEquals(48, shownWidth((ImageView) list.getChildAt(1).findViewById(R.id.ContactsListPhoto)));

		// Tapping the row's calling view starts an ACTION_CALL to that row's number.
		list.getChildAt(1).findViewById(R.id.linear_callingView).performClick();
		assertCall(contacts, BIMAL);
		// Row 0 swiped right over 0.8 of the width and row 1 swiped left over 0.7 both start
		// calls, so each direction calls.
		swipe(list, 0, 0.8f);
		assertCall(contacts, ASHA);
		swipe(list, 1, -0.7f);
		assertCall(contacts, BIMAL);
	}

	@Test
	public void contactDetailShowsStatusAndFetchesPhotoAndVideoTone() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// The list is reopened so that the detail opens with the thumbnail already stored.
		Activity detail = openRow(reopenedContacts(), 0);
		assertTrue(detail instanceof ContactDetailNewActivity);
		assertEquals("Asha\n" + ASHA, text(detail.getActionBar().getCustomView(), R.id.actionBarContactDetailHeader));
		assertEquals("Designer, Pune", text(detail, R.id.ContactProfileTextView2));
		assertEquals("In a meeting", text(detail, R.id.ContactStatusTextView2));
		// Same window as in the detail test reached from the contacts app: 2 h 35 min set, 2 h
		// 30–34 min accepted.
		assertTrue(text(detail, R.id.ContactStatusDurationTextView2).matches("2 hours 3[0-4] minutes left"));
		assertEquals(64, shownWidth((ImageView) detail.findViewById(R.id.ContactPhoto)));
		AppRun.tap(detail, R.id.ContactPlayBtnLayout);
		assertEquals("No video-tone to play", alert());

		// the full photo: fetched, stored, shown
		AppRun.tap(detail, R.id.ContactPhoto);
		Activity photo = next(detail);
		assertTrue(photo instanceof FullImageNewActivity);
		assertArrayEquals(world.photo, Files.readAllBytes(new File(photo.getIntent().getStringExtra("imagePath")).toPath()));
		assertEquals(400, shownWidth((ImageView) photo.findViewById(R.id.FullPhotoImageView)));

		// the video tone: fetched, the screen shown again, played
		AppRun.tap(detail, R.id.ContactDownloadBtnlayout);
		Activity again = next(detail);
		assertTrue(detail.isFinishing() && again instanceof ContactDetailNewActivity);
		AppRun.tap(again, R.id.ContactPlayBtnLayout);
		File tone = (File) shadowOf(again).peekNextStartedActivity().getSerializableExtra("filePath");
		assertArrayEquals(world.video, Files.readAllBytes(tone.toPath()));
		Activity player = next(again);
		assertTrue(player instanceof VideoPlayerNewActivity);
		VideoView video = (VideoView) player.findViewById(R.id.new_videoView);
		assertEquals(tone.getAbsolutePath(), shadowOf(video).getVideoPath());
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// deleted: the file is gone, and the list read again knows it
		AppRun.tap(again, R.id.ContactDeleteBtnLayout);
		Activity deleted = next(again);
		assertFalse(tone.exists());
		deleted.onBackPressed();
		// After going back from the deleted detail, the list is row 0 again, and the reopened
		// detail reports nothing to play or delete.
		detail = openRow(next(deleted), 0);
		AppRun.tap(detail, R.id.ContactPlayBtnLayout);
		assertEquals("No video-tone to play", alert());
		AppRun.tap(detail, R.id.ContactDeleteBtnLayout);
		assertEquals("No video-tone to delete", alert());
	}

	@Test
	public void contactsWaitForTheServiceToBeOn() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// Switching the service preference off makes the Contacts button alert and start nothing.
		new GeneralOperationsNew().setBooleanSharedPreferenceValue(world.app, "pref_is_service_on", false);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_contacts);
		assertEquals("Service is OFF right now", alert());
		assertNull(AppRun.next(dashboard));
	}

	@Test
	public void refreshTheServerRefusesIsReportedAndRetriedByTheNextRefresh() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// Forces the server to answer with success code "0", so the refresh counts as failed.
		world.server.forceSuccessCode("0", "Server busy");
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_contacts);
		Activity contacts = next(dashboard);
		onTop(contacts);
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		// The failed refresh shows the generic error, starts no screen and leaves the empty view
		// in place.
		assertEquals(contacts.getString(R.string.some_error), alert());
		assertNull(shadowOf(contacts).peekNextStartedActivity());
		assertFalse(contacts.isFinishing());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.NewContactsNOContact).getVisibility());

		// the progress dialog closed before the refresh ends: the screen is left as it is
		world.server.clearForcedCode();
		// performClick is used instead of AppRun.tap, so the progress dialog can be closed before
		// any settle lets the refresh finish.
		contacts.getActionBar().getCustomView().findViewById(R.id.actionBarContactsRefreshLayout).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		AppRun.settle();
		assertNull(shadowOf(contacts).peekNextStartedActivity());

		// With the forced code cleared and no dialog closed, the third refresh succeeds and
		// restarts the list with 2 rows.
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		contacts = next(contacts);
		assertEquals(2, ((ListView) contacts.findViewById(R.id.NewContactsListView)).getAdapter().getCount());
	}

	@Test
	public void refreshOfAShownListAddsAContactWhoJoined() throws Exception {
		ContactsWorld world = new ContactsWorld();
		Activity contacts = refreshedContacts();
		// A new user is added on the server and on the phone only after the list has been shown,
		// so only a refresh can bring the number in.
		world.server.registerUser("+919800000005", "Deepa");
		PhoneContactsProvider.add("Deepa", "098000 00005");
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		// assertSame holds because the restart reached the shown list through onNewIntent instead
		// of creating a new screen.
		assertSame(contacts, next(contacts));
		ListView list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		// 3 rows: the two from ContactsWorld plus the newly joined contact, which comes last.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Deepa", text(list.getChildAt(2), R.id.ContactListName));
		list.getChildAt(2).findViewById(R.id.linear_callingView).performClick();
		assertCall(contacts, "+919800000005");

		// every contact gone from the phone, then one back: the emptied list shows again
		PhoneContactsProvider.clear();
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		assertSame(contacts, next(contacts));
		// With no phone contacts at all, the refresh hides the list view.
		assertEquals(View.GONE, list.getVisibility());
		PhoneContactsProvider.add("Asha", ASHA);
		AppRun.tap(contacts, R.id.actionBarContactsRefreshLayout);
		assertSame(contacts, next(contacts));
		// One contact back brings the list back and hides the empty view again, so the refresh
		// switches the views both ways.
		assertEquals(View.GONE, contacts.findViewById(R.id.NewContactsNOContact).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void statusOffOrTimeLeftAsTheContactsSetThem() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// Switched off before the refresh, so the list already reads BIMAL's status as off.
		statusFeatureOff(BIMAL);
		world.server.registerUser("+919800000005", "Deepa");
		// 50 minutes of status; the detail below accepts 45 to 49 minutes left.
		world.server.setStatus("+919800000005", "Driving", 50 * 60 * 1000L);
		PhoneContactsProvider.add("Deepa", "+919800000005");
		Activity contacts = refreshedContacts();
		ListView list = (ListView) contacts.findViewById(R.id.NewContactsListView);
		// A switched-off status reads "No status", where an unset status reads "Online".
		assertEquals("No status", text(list.getChildAt(1), R.id.ContactListStatus));
		assertEquals("Driving", text(list.getChildAt(2), R.id.ContactListStatus));

		Activity bimal = openRow(contacts, 1);
		assertEquals("No status", text(bimal, R.id.ContactStatusTextView2));
		// With the status off, the remaining-time line is hidden altogether.
		assertEquals(View.GONE, bimal.findViewById(R.id.ContactStatusDurationTextView2).getVisibility());
		assertFalse(bimal.findViewById(R.id.ContactPhoto).isClickable());
		bimal.onBackPressed();
		Activity deepa = openRow(next(bimal), 2);
		assertEquals("Driving", text(deepa, R.id.ContactStatusTextView2));
		assertTrue(text(deepa, R.id.ContactStatusDurationTextView2).matches("0 hour 4[5-9] minutes left"));
	}

	@Test
	public void withoutNetworkThePhotoAndToneAreNotFetched() throws Exception {
		new ContactsWorld();
		Activity detail = openRow(reopenedContacts(), 0);
		// Setting the active network to null makes the app see no connection, so both fetches stop
		// at the alert.
		shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String noNetwork = detail.getString(R.string.mobileDataNotActive);
		AppRun.tap(detail, R.id.ContactPhoto);
		assertEquals(noNetwork, alert());
		AppRun.tap(detail, R.id.ContactDownloadBtnlayout);
		assertEquals(noNetwork, alert());
		assertNull(AppRun.next(detail));
	}

	@Test
	public void filesTheServerNoLongerHasAreNotStored() throws Exception {
		ContactsWorld world = new ContactsWorld();
		Activity detail = openRow(reopenedContacts(), 0);
		// Emptying the server after the list and thumbnail were fetched makes both later downloads
		// come back with nothing.
		world.server.reset();
		AppRun.tap(detail, R.id.ContactPhoto);
		assertNull(AppRun.next(detail));
		// The app's media folder on external storage, under Android/data/ and the package name.
		File media = new File(Environment.getExternalStorageDirectory(), "Android/data/" + world.app.getPackageName() + "/media");
		// Only the thumbnail fetched with the list is stored; the failed photo fetch left no file.
		assertEquals(1, new File(media, "contacts/thumb").list().length); // the thumbnail only

		AppRun.tap(detail, R.id.ContactDownloadBtnlayout);
		Activity again = next(detail);
		AppRun.tap(again, R.id.ContactPlayBtnLayout);
		assertEquals("No video-tone to play", alert());
		// The failed tone fetch stores nothing under user, so play still alerts.
		assertEquals(0, new File(media, "user").list().length);
	}

	/** Bimal's own phone turns his status off, as his app does. */
	private static void statusFeatureOff(String msisdn) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("msisdn", msisdn));
		pairs.add(new BasicNameValuePair("msgStatus", "0"));
		pairs.add(new BasicNameValuePair("mode", "ANDROID"));
		assertTrue(new HttpConnection().sendData(PropertiesNew.url_disableOrEnableStatus, pairs).contains("\"success\":\"1\""));
	}

	/**
	 * Consumes the started intent, so each check reads the next call.
	 */
	private static void assertCall(Activity from, String number) {
		Intent call = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	/**
	 * Swipes a row of the list sideways by this fraction of the list's width, with real touch
	 * events, starting on the row's text (not on its call button).
	 */
	private static void swipe(ListView list, int position, float fraction) {
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The gesture runs along the row's vertical middle.
		float y = row.getTop() + row.getHeight() / 2f;
		// Right swipes start at 10% of the width and left swipes at 80%; for a list 1000 px wide,
		// 0.8 goes from 100 to 900 and -0.7 from 800 to 100.
		float from = list.getWidth() * (fraction > 0 ? 0.1f : 0.8f);
		float to = from + list.getWidth() * fraction;
		// All three events share one down time, so the list treats them as a single gesture; move
		// and up follow 50 ms and 100 ms later.
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, to, y, 0));
		AppRun.settle();
	}
}
