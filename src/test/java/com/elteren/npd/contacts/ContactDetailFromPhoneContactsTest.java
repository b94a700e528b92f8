/*
 * Opens ContactDetailNewActivityCI the way the phone's contacts app would: it resolves an
 * ACTION_VIEW on a contact's phone Data row through the package manager to the single activity
 * that takes it. Each test builds a fresh ContactsWorld. Most tests first run refreshedContacts so
 * the app has synced its contact list from the server. The tests check the header, profile and
 * status; the photo and tone buttons with their alerts, downloads, playback and deletion; the
 * redirect to the splash before set-up is finished; number matching without a country code; and a
 * load whose dialog was closed.
 */
package com.elteren.npd.contacts;

import static com.elteren.npd.contacts.ContactsWorld.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;
import android.widget.VideoView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.ContactDetailNewActivityCI;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.FullImageNewActivity;
import com.elteren.npd.activities.SplashScreenNewActivity;
import com.elteren.npd.activities.VideoPlayerNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.contacts.PhoneContactsProvider;

/**
 * Job: a contact's detail opened from the phone's contacts app (ContactDetailNewActivityCI), by the
 * intent its manifest entry declares for a contact's phone row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ContactDetailFromPhoneContactsTest {

	@Test
	public void contactsAppOpensTheDetailWithPhotoAndVideoTone() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// The detail reads what the contacts refresh stored, so the list is synced first; without
		// it the detail would have nothing to show for ASHA.
		refreshedContacts();

		Activity detail = AppRun.start(viewPhoneRow(world, world.ashaId));
		assertTrue(detail instanceof ContactDetailNewActivityCI);
		assertEquals("Asha\n" + ASHA, text(detail.getActionBar().getCustomView(), R.id.actionBarContactDetailHeader));
		assertEquals("Designer, Pune", text(detail, R.id.ContactProfileTextView2));
		assertEquals("In a meeting", text(detail, R.id.ContactStatusTextView2));
		// STATUS_MS is (2·60+35)·60·1000 = 9,300,000 ms, i.e. 2 h 35 min; the pattern accepts any
		// remaining time from 2 h 30 to 2 h 34 min.
		assertTrue(text(detail, R.id.ContactStatusDurationTextView2).matches("2 hours 3[0-4] minutes left"));
		// 64 is the width of the thumbnail (jpeg(64, 2)), so the detail shows the thumbnail and
		// not the 400 px photo.
		assertEquals(64, shownWidth((ImageView) detail.findViewById(R.id.ContactPhoto)));
		AppRun.tap(detail, R.id.ContactPlayBtnLayout);
		// The server holds a tone for ASHA, but nothing has been downloaded yet, so play only
		// raises the alert.
		assertEquals("No video-tone to play", alert());

		AppRun.tap(detail, R.id.ContactPhoto);
		Activity photo = next(detail);
		assertTrue(photo instanceof FullImageNewActivity);
		assertEquals("Asha", photo.getIntent().getStringExtra("imageHeader"));
		// The file the photo screen was given must equal world.photo byte for byte, so the
		// download stored exactly what the server sent.
		assertArrayEquals(world.photo, Files.readAllBytes(new File(photo.getIntent().getStringExtra("imagePath")).toPath()));
		// 400 is the full photo's width, showing that the full photo loaded and not the thumbnail.
		assertEquals(400, shownWidth((ImageView) photo.findViewById(R.id.FullPhotoImageView)));

		// the tone fetched; the screen opened again for the same number
		AppRun.tap(detail, R.id.ContactDownloadBtnlayout);
		Activity again = next(detail);
		// The download finishes the current detail and starts a fresh one for the same number.
		assertTrue(detail.isFinishing() && again instanceof ContactDetailNewActivityCI);
		assertEquals(ASHA, again.getIntent().getStringExtra("contact_number"));
		assertEquals("Asha\n" + ASHA, text(again.getActionBar().getCustomView(), R.id.actionBarContactDetailHeader));
		AppRun.tap(again, R.id.ContactPlayBtnLayout);
		// peek leaves the player's intent queued, so next(again) below can still build the player
		// from it.
		File tone = (File) shadowOf(again).peekNextStartedActivity().getSerializableExtra("filePath");
		assertArrayEquals(world.video, Files.readAllBytes(tone.toPath()));
		Activity player = next(again);
		assertTrue(player instanceof VideoPlayerNewActivity);
		VideoView video = (VideoView) player.findViewById(R.id.new_videoView);
		assertEquals(tone.getAbsolutePath(), shadowOf(video).getVideoPath());
		// The player starts video only once it is prepared; the listener is fired by hand because
		// nothing else prepares a MediaPlayer here.
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		AppRun.tap(again, R.id.ContactDeleteBtnLayout);
		Activity deleted = next(again);
		// Delete removes the stored tone file and reopens the detail, so a second delete finds
		// nothing to remove.
		assertFalse(tone.exists());
		AppRun.tap(deleted, R.id.ContactDeleteBtnLayout);
		assertEquals("No video-tone to delete", alert());

		deleted.onBackPressed();
		// Back from the detail goes to the Dashboard and not to the contacts list.
		assertTrue(next(deleted) instanceof DashBoardNewActivity);
	}

	@Test
	public void beforeTheSetUpIsFinishedTheSplashOpens() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// Level 5 is below the 8 that ContactsWorld sets, so the detail treats set-up as
		// unfinished, finishes itself and starts the splash.
		new GeneralOperationsNew().setIntSharedPreferenceValue(world.app, "pref_app_configuration_level", 5);
		Activity detail = AppRun.start(viewPhoneRow(world, world.ashaId));
		assertTrue(detail.isFinishing());
		assertEquals(SplashScreenNewActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aContactWhoDoesNotUseTheAppHasNothingToShow() throws Exception {
		ContactsWorld world = new ContactsWorld();
		refreshedContacts();
		// CHETAN is in the phone's contacts but not registered on the server, so the detail shows
		// only the phone's name and number.
		Activity detail = AppRun.start(viewPhoneRow(world, world.chetanId));
		assertEquals("Chetan\n" + CHETAN, text(detail.getActionBar().getCustomView(), R.id.actionBarContactDetailHeader));
		assertEquals("No profile info", text(detail, R.id.ContactProfileTextView2));
		assertEquals("Online", text(detail, R.id.ContactStatusTextView2));
		// With no image on the server, the photo view does not take taps.
		assertFalse(detail.findViewById(R.id.ContactPhoto).isClickable());
		AppRun.tap(detail, R.id.ContactPlayBtnLayout);
		assertEquals("No video-tone to play", alert());
		AppRun.tap(detail, R.id.ContactDownloadBtnlayout);
		assertEquals("No video-tone to download", alert());
		AppRun.tap(detail, R.id.ContactDeleteBtnLayout);
		assertEquals("No video-tone to delete", alert());
	}

	@Test
	public void theRowsNumberFindsTheContactSavedWithoutCountryCodeAndNoneForARowWithoutNumber() throws Exception {
		ContactsWorld world = new ContactsWorld();
		// The server knows this user only by the +91 form of the number.
		world.server.registerUser("+919800000005", "Deepa");
		world.server.setProfile("+919800000005", "Teacher");
		// The phone saves the number in a local form with a leading 0 and a space; the header
		// below shows the +91 form, so the app matched the two.
		long deepa = PhoneContactsProvider.add("Deepa", "098000 00005");
		refreshedContacts();
		Activity detail = AppRun.start(viewPhoneRow(world, deepa));
		assertEquals("Deepa\n+919800000005", text(detail.getActionBar().getCustomView(), R.id.actionBarContactDetailHeader));
		assertEquals("Teacher", text(detail, R.id.ContactProfileTextView2));

		// A contact added with a null number still gets looked up by viewPhoneRow, and its detail
		// shows the default profile text.
		long esha = PhoneContactsProvider.add("Esha", (String) null);
		assertEquals("No profile info", text(AppRun.start(viewPhoneRow(world, esha)), R.id.ContactProfileTextView2));
	}

	@Test
	public void theDetailWhoseLoadingDialogClosedIsLeftAlone() throws Exception {
		ContactsWorld world = new ContactsWorld();
		refreshedContacts();
		// the load waits behind this until the dialog is closed
		CountDownLatch closed = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so the detail's load, queued behind this task,
		// cannot start until the latch is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				closed.await();
			} catch (InterruptedException e) {
			}
		});
		// Built directly rather than through AppRun.start, so no settle runs while the loading
		// dialog is still up.
		Activity detail = Robolectric.buildActivity(ContactDetailNewActivityCI.class, viewPhoneRow(world, world.ashaId)).setup().get();
		// The dialog is closed before the load is released; done the other way round, the load
		// would finish while the dialog was still open.
		ShadowDialog.getLatestDialog().dismiss();
		closed.countDown();
		AppRun.settle();
		assertFalse(detail.isFinishing());
		// After its dialog was closed, the finished load neither finishes the screen nor starts
		// another.
		assertNull(AppRun.next(detail));
	}

	/**
	 * The contacts app's "view" of a contact's phone row, resolved through the package manager to
	 * the activity whose intent filter takes it.
	 */
	private static Intent viewPhoneRow(ContactsWorld world, long contactId) {
		Uri row;
		// Looks up the contact's phone rows by CONTACT_ID and takes the first row's _ID as the id
		// on the Data URI, as the contacts app does for a phone row.
		try (Cursor phone = world.app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
				Phone.CONTACT_ID + "=?", new String[] { "" + contactId }, null)) {
			phone.moveToFirst();
			row = ContentUris.withAppendedId(Data.CONTENT_URI, phone.getLong(0));
		}
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(row, Phone.CONTENT_ITEM_TYPE);
		List<ResolveInfo> found = world.app.getPackageManager().queryIntentActivities(view, 0);
		// Exactly one activity must take this intent, showing that the manifest's filter matches a
		// phone row and no other activity competes for it.
		assertEquals(1, found.size());
		// Making the intent explicit gives it the component that AppRun.start needs to build the
		// activity.
		return view.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
	}
}
