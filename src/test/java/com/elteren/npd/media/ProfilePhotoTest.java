/*
 * Drives the profile photo screen end to end under Robolectric with native graphics, so bitmaps
 * are really decoded, scaled and compressed. Tests launch at level 3 (setup) or 8 (Dashboard), act
 * through taps, fake picker results and dialog buttons, then check the screen, the files in the
 * user media folder and what a second phone receives from the server. The picture helper writes a
 * real JPEG for the app to crop and decode.
 */
package com.elteren.npd.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.DashBoardNewActivity;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.activities.FullImageNewActivity;
import com.elteren.npd.android.crop.CropImageActivity;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AppServer;

/** Job: the user's own profile photo (setup level 3, and from the Dashboard). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest {

	/**
	 * Clearing both before and after means a test that fails midway leaves no image.jpeg behind
	 * for the next test's existence checks.
	 */
	@Before
	@After
	public void clearMedia() {
		MediaRun.clearUserMedia();
	}

	/**
	 * The full setup path: pick, crop, upload, view, then Done advancing setup.
	 */
	@Test
	public void pickedPhotoIsCroppedSquareUploadedShownAndSetupMovesOn() throws Exception {
		Activity photo = MediaRun.launchAt(3);
		assertTrue(photo instanceof EditProfilePhotoNewActivity);
		// No photo exists yet, so the remove option is hidden.
		assertEquals(View.GONE, photo.findViewById(R.id.RemovePhotoLayout).getVisibility());

		AppRun.tap(photo, R.id.ChangePhotoLayout);
		// peek leaves the start queued for MediaRun.answer to consume.
		Intent pick = shadowOf(photo).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A 300x200 source; the crop screen must reduce it to a 200x200 square, its shorter side.
		MediaRun.answer(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));

		// The photo screen started the crop screen after the pick result; starting that intent
		// here creates it so its views can be examined.
		Activity crop = AppRun.start(shadowOf(photo).peekNextStartedActivityForResult().intent);
		assertTrue(crop instanceof CropImageActivity);
		Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		assertEquals(200, shown.getHeight());
		AppRun.tap(crop, R.id.cropDoneButton);
		// Done finishes the crop screen, and its result code and data are carried back to the
		// photo screen by hand.
		assertTrue(crop.isFinishing());
		MediaRun.answer(photo, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// After saving, the photo screen starts a fresh copy of itself, which next returns.
		Activity shownAgain = AppRun.next(photo);
		assertTrue(shownAgain instanceof EditProfilePhotoNewActivity);
		File image = new File(MediaRun.userMedia(), "image.jpeg");
		File thumb = new File(MediaRun.userMedia(), "imageThumb.jpeg");
		// Both files count together in whole KB: e.g. a 9000-byte image and a 3000-byte thumbnail
		// give 12000 / 1024 = 11, shown as "100% 11KB / 11KB".
		long sentKB = (image.length() + thumb.length()) / 1024;
		assertEquals("100% " + sentKB + "KB / " + sentKB + "KB", MediaRun.lastTransfer());
		assertEquals(View.VISIBLE, shownAgain.findViewById(R.id.RemovePhotoLayout).getVisibility());
		Bitmap onScreen = ((BitmapDrawable) ((ImageView) shownAgain.findViewById(R.id.Photo)).getDrawable()).getBitmap();
		assertEquals(200, onScreen.getWidth());
		assertEquals(200, onScreen.getHeight());
		// The thumbnail is 100 pixels wide, half the 200-pixel square.
		assertEquals(100, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
		// No temporary image remains in the cache folder after a successful save.
		assertFalse(new File(photo.getCacheDir(), "image_temp.jpeg").exists());
		String imageId = MediaRun.contactSees("ImageRequest", "completeImage", "imageId");
		// The contact's download must equal the full local image byte for byte, not the thumbnail.
		assertArrayEquals(Files.readAllBytes(image.toPath()), MediaRun.contactDownloads("ImageRequest", "downloadImage", "imageId", imageId));

		// Tapping the photo opens the full-size viewer, which shows the same 200-pixel image.
		AppRun.tap(shownAgain, R.id.Photo);
		Activity full = AppRun.next(shownAgain);
		assertTrue(full instanceof FullImageNewActivity);
		assertEquals(200, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.FullPhotoImageView)).getDrawable()).getBitmap().getWidth());

		// Done once a photo exists moves setup to level 4 and opens the video tone screen.
		AppRun.tap(shownAgain, R.id.actionBarChoosePhotoDoneLayout);
		assertEquals(4, new GeneralOperationsNew().getIntSharedPreferenceValue(photo, "pref_app_configuration_level"));
		assertTrue(AppRun.next(shownAgain) instanceof EditVideoToneNewActivity);
	}

	/**
	 * A photo already held by the server is offered from the Dashboard, declined, then accepted,
	 * then removed.
	 */
	@Test
	public void photoSetOnTheServerIsOfferedDownloadedAndRemovedFromTheDashboard() throws Exception {
		Activity dashboard = MediaRun.launchAt(8);
		assertTrue(dashboard instanceof DashBoardNewActivity);
		// A 400x300 landscape picture stored on the server for USER.
		byte[] fromServer = Files.readAllBytes(picture(400, 300).toPath());
		AppServer.get().putImage(MediaRun.USER, fromServer, null);

		AppRun.tap(dashboard, R.id.btn_photo);
		// The photo button passes through an intermediate screen that finishes itself and starts
		// the photo screen, hence two next calls.
		Activity checked = AppRun.next(dashboard);
		Activity offered = AppRun.next(checked);
		assertTrue(checked.isFinishing());
		assertTrue(offered instanceof EditProfilePhotoNewActivity);
		assertEquals("Profile photo has been set for you from the server .", MediaRun.message());
		// Declining closes the offer without downloading anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertNull(MediaRun.message());
		assertFalse(new File(MediaRun.userMedia(), "image.jpeg").exists());

		// Back on the Dashboard, a second visit brings the same offer again.
		offered.onBackPressed();
		dashboard = AppRun.next(offered);
		AppRun.tap(dashboard, R.id.btn_photo);
		offered = AppRun.next(dashboard);
		assertEquals("Profile photo has been set for you from the server .", MediaRun.message());
		// Accepting downloads the photo and the screen restarts showing it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		Activity withPhoto = AppRun.next(offered);
		// The stored image is the server's bytes unchanged, with no recompression.
		assertArrayEquals(fromServer, Files.readAllBytes(new File(MediaRun.userMedia(), "image.jpeg").toPath()));
		// For the landscape source the thumbnail is 100 pixels high.
		assertEquals(100, BitmapFactory.decodeFile(new File(MediaRun.userMedia(), "imageThumb.jpeg").getPath()).getHeight());
		// The downloaded photo is shown at its full 400-pixel width, with no square crop.
		assertEquals(400, ((BitmapDrawable) ((ImageView) withPhoto.findViewById(R.id.Photo)).getDrawable()).getBitmap().getWidth());
		assertNull(MediaRun.message());

		// Removing deletes both local files and the server copy, so a contact's sync no longer
		// reports an imageId.
		AppRun.tap(withPhoto, R.id.RemovePhotoTextView);
		Activity without = AppRun.next(withPhoto);
		assertEquals(View.GONE, without.findViewById(R.id.RemovePhotoLayout).getVisibility());
		assertNull(((ImageView) without.findViewById(R.id.Photo)).getDrawable());
		assertFalse(new File(MediaRun.userMedia(), "image.jpeg").exists());
		assertFalse(new File(MediaRun.userMedia(), "imageThumb.jpeg").exists());
		assertNull(MediaRun.contactSees("ImageRequest", "completeImage", "imageId"));
	}

	/**
	 * 4096 bytes of 'x' stand for server content that cannot decode as an image.
	 */
	@Test
	public void aPhotoFromTheServerThatIsNoImageIsNotKept() throws Exception {
		Activity dashboard = MediaRun.launchAt(8);
		byte[] notAnImage = new byte[4096];
		Arrays.fill(notAnImage, (byte) 'x');
		AppServer.get().putImage(MediaRun.USER, notAnImage, null);
		AppRun.tap(dashboard, R.id.btn_photo);
		Activity offered = AppRun.next(AppRun.next(dashboard));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		// Accepting such content leaves the screen as it is: no restart, no file, and the
		// photo-available flag stays false.
		assertNull(AppRun.next(offered));
		assertFalse(new File(MediaRun.userMedia(), "image.jpeg").exists());
		assertFalse(new GeneralOperationsNew().getBooleanSharedPreferenceValue(offered, "pref_is_user_photo_available"));
	}

	/**
	 * At level 3, Done with no photo shows no warning and simply moves on.
	 */
	@Test
	public void doneWithoutPhotoDuringSetupMovesOnToTheVideoTone() throws Exception {
		Activity photo = MediaRun.launchAt(3);
		AppRun.tap(photo, R.id.actionBarChoosePhotoDoneLayout);
		assertNull(MediaRun.message());
		assertEquals(4, new GeneralOperationsNew().getIntSharedPreferenceValue(photo, "pref_app_configuration_level"));
		Activity tone = AppRun.next(photo);
		assertTrue(tone instanceof EditVideoToneNewActivity);
		// The tone screen is told it is opened during setup.
		assertTrue(tone.getIntent().getBooleanExtra("appConfigurationHappening", false));
	}

	@Test
	public void photoErrorsShowTheirMessagesAndKeepTheScreen() throws Exception {
		Activity photo = MediaRun.launchAt(3);
		ConnectivityManager connectivity = (ConnectivityManager) photo.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network imitates no connection; the original is kept so it can be restored
		// below.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.tap(photo, R.id.ChangePhotoLayout);
		assertEquals(photo.getString(R.string.mobileDataNotActive), MediaRun.message());
		// The network check comes before the picker, so nothing is started.
		assertNull(shadowOf(photo).peekNextStartedActivity());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// a picked file that is no image: the crop screen gives up
		File notAnImage = new File(photo.getExternalCacheDir(), "notes.jpg");
		Files.write(notAnImage.toPath(), "not a picture".getBytes());
		AppRun.tap(photo, R.id.ChangePhotoLayout);
		MediaRun.answer(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
		Activity crop = AppRun.start(shadowOf(photo).peekNextStartedActivityForResult().intent);
		// The crop screen finishes during its own start-up because it cannot read the file.
		assertTrue(crop.isFinishing());
		MediaRun.answer(photo, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertEquals("Error Occured while cropping profile photo", MediaRun.message());

		// the server refuses the upload: its description, no photo kept
		AppServer.get().forceSuccessCode("0", "The photo could not be stored");
		AppRun.tap(photo, R.id.ChangePhotoLayout);
		// Under the forced code the upload is refused with this description, which the screen
		// shows as given.
		MediaRun.answer(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));
		crop = AppRun.start(shadowOf(photo).peekNextStartedActivityForResult().intent);
		AppRun.tap(crop, R.id.cropDoneButton);
		MediaRun.answer(photo, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertEquals("The photo could not be stored", MediaRun.message());
		assertFalse(new File(MediaRun.userMedia(), "image.jpeg").exists());
		// Neither the image nor the temporary file is kept, and the screen stays open for another
		// try.
		assertFalse(new File(photo.getCacheDir(), "image_temp.jpeg").exists());
		assertFalse(photo.isFinishing());
	}

	/** A landscape JPEG as a gallery holds it: red left half, blue right half. */
	private static File picture(int width, int height) throws Exception {
		// ARGB_8888 gives a full-colour bitmap for the JPEG encoder.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		// Clipping to the right half limits the second fill to it; for width 300 the split falls
		// at 150, and an odd width such as 301 gives blue the extra column.
		canvas.clipRect(width / 2, 0, width, height);
		canvas.drawColor(Color.BLUE);
		// Always the same name, so each call overwrites the previous picture.
		File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 90 yields a real lossy JPEG, as a gallery would hold.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
