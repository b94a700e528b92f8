/*
 * Exercises the video tone flow: picking a clip from the gallery, the format and size checks,
 * choosing a start point on the duration screen, trimming and upload, a tone offered by the
 * server, playback, and the two enable switches. Robolectric has no real media stack, so each clip
 * is a real MP4 resource copied into DCIM, with its duration, mime type and a frame described to
 * ShadowMediaMetadataRetriever. The picker's answer is resolved through the Gallery provider
 * registered under the media store authority. The trimmed result is read back with mp4parser and
 * compared frame by frame with the source.
 */
package com.elteren.npd.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.activities.EditVideoToneNewActivity;
import com.elteren.npd.activities.EnterVideoToneDurationNewActivity;
import com.elteren.npd.activities.VideoPlayerNewActivity;
import com.elteren.npd.activities.WebViewNewActivity;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import stubs.server.AppServer;

/** Job: the user's own video tone (setup level 4, and from the Dashboard). */
@RunWith(RobolectricTestRunner.class)
public class VideoToneTest {

	/** The phone's media store as the video picker answers from it: the picked video's file path (_data). */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; keyed by the URIs that
		 * picked() hands out.
		 */
		static final Map<Uri, String> videos = new HashMap<Uri, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor holds only the _data column whatever projection is asked; an unknown URI
			// gives a cursor with zero rows.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
			if (videos.containsKey(uri)) {
				cursor.addRow(new Object[] { videos.get(uri) });
			}
			return cursor;
		}

		/**
		 * The picker path needs only query; the remaining operations return neutral values.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	@After
	public void clearMedia() {
		MediaRun.clearUserMedia();
		// Clearing the map also restarts picked()'s numbering at 1 for each test.
		Gallery.videos.clear();
	}

	/**
	 * A 40 s clip passes every check; the start is set at 10 s, then trimmed to 15 s, uploaded and
	 * shared.
	 */
	@Test
	public void pickedVideoIsCheckedTrimmedToFifteenSecondsUploadedAndSetupMovesOn() throws Exception {
		Activity tone = MediaRun.launchAt(4);
		assertTrue(tone instanceof EditVideoToneNewActivity);
		// Described as a 40 s landscape 64x36 MP4.
		File clip = clip("clip.mp4", 40000, "video/mp4", 64, 36);

		AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
		// The browse tap starts a chooser, and the actual pick intent travels inside it as
		// EXTRA_INTENT.
		Intent pick = shadowOf(tone).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
		MediaRun.answer(tone, Activity.RESULT_OK, new Intent().setData(picked(clip)));
		// No message means every check passed.
		assertNull(MediaRun.message());

		Activity duration = AppRun.next(tone);
		assertTrue(duration instanceof EnterVideoToneDurationNewActivity);
		// The player must report ready with its 40000 ms length before the seek bar can map
		// positions.
		ready(duration, 40000);
		// the user drags the bar to a quarter of the clip (10 s)
		SeekBar bar = (SeekBar) duration.findViewById(R.id.SetVideoToneDurationSongProgressBar);
		drag(bar, 0.25f);
		// A quarter of 40000 ms is 10000 ms.
		assertEquals(10000, ((VideoView) duration.findViewById(R.id.SetVideoToneDurationVideoView)).getCurrentPosition());
		// Done trims, uploads and moves on to the profile screen.
		AppRun.tap(duration, R.id.actionBarSetStartPointDoneLayout);

		Activity profile = AppRun.next(duration);
		assertTrue(profile instanceof EditProfileNewActivity);
		GeneralOperationsNew general = new GeneralOperationsNew();
		// Setup reaches level 5, and the tone is marked available and enabled for contacts.
		assertEquals(5, general.getIntSharedPreferenceValue(tone, "pref_app_configuration_level"));
		assertTrue(general.getBooleanSharedPreferenceValue(tone, "pref_is_user_video_tone_available"));
		assertTrue(general.getBooleanSharedPreferenceValue(tone, "pref_video_tone_enabled_for_contacts"));
		// The trimmed working file in the user media folder is gone once the upload is done.
		assertFalse(new File(MediaRun.userMedia(), "Video_trimmed.mp4").exists());
		// The kept tone lives in the app's files folder as Video.mp4, not in the user media
		// folder.
		File own = tone.getFileStreamPath("Video.mp4");
		assertEquals("100% " + own.length() / 1024 + "KB / " + own.length() / 1024 + "KB", MediaRun.lastTransfer());
		// from the key frame at 8 s, the frames that end by 23 s: the clip's frames 20 to 56 (0.4 s each)
		Track trimmed = MovieCreator.build(own.getPath()).getTracks().get(0);
		// 37 frames × 0.4 s = 14.8 s: the cut starts at the key frame at 8 s (frame 20) below the
		// chosen 10 s and keeps whole frames ending by 8 + 15 = 23 s, so frame 56, ending at 22.8
		// s, is the last one.
		assertEquals(14.8, seconds(trimmed), 0.001);
		List<Sample> frames = MovieCreator.build(clip.getPath()).getTracks().get(0).getSamples();
		assertEquals(37, trimmed.getSamples().size());
		for (int i = 0; i < 37; i++) {
			// Equal sample bytes show that frames are copied, not re-encoded.
			assertEquals(frames.get(20 + i).asByteBuffer(), trimmed.getSamples().get(i).asByteBuffer());
		}
		String videoId = MediaRun.contactSees("VideoRequest", "completeVideo", "videoId");
		assertArrayEquals(Files.readAllBytes(own.toPath()), MediaRun.contactDownloads("VideoRequest", "downloadVideo", "videoId", videoId));
	}

	/**
	 * A tone held by the server is accepted, played, then switched off and on for self and
	 * contacts.
	 */
	@Test
	public void toneSetOnTheServerIsDownloadedPlayedAndSwitchedFromTheDashboard() throws Exception {
		Activity dashboard = MediaRun.launchAt(8);
		// With a null mime nothing is described to the shadows; only the file's bytes are used as
		// server content.
		byte[] fromServer = Files.readAllBytes(clip("server.mp4", 40000, null, 0, 0).toPath());
		// The id the server assigns, checked again when contacts regain the tone.
		String videoId = AppServer.get().putVideo(MediaRun.USER, fromServer);

		AppRun.tap(dashboard, R.id.btn_videoTone);
		Activity checked = AppRun.next(dashboard);
		Activity offered = AppRun.next(checked);
		// As with the photo, an intermediate screen finishes itself and starts the tone screen
		// with the offer.
		assertTrue(checked.isFinishing());
		assertTrue(offered instanceof EditVideoToneNewActivity);
		assertEquals("Video tone has been set for you from the server .", MediaRun.message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		// Accepting downloads the tone and restarts the screen with the play button and both boxes
		// ticked.
		Activity tone = AppRun.next(offered);
		assertTrue(tone instanceof EditVideoToneNewActivity);
		assertNull(MediaRun.message());
		File own = tone.getFileStreamPath("Video.mp4");
		assertArrayEquals(fromServer, Files.readAllBytes(own.toPath()));
		assertEquals(View.VISIBLE, tone.findViewById(R.id.UserVideoPlayBtnLayout).getVisibility());
		assertTrue(((CheckBox) tone.findViewById(R.id.VideoToneSetForSelfCheckBox)).isChecked());
		assertTrue(((CheckBox) tone.findViewById(R.id.EnableOrDisableVideoToneForContactsCheckBox)).isChecked());

		AppRun.tap(tone, R.id.UserVideoPlayBtnLayout);
		Activity player = AppRun.next(tone);
		assertTrue(player instanceof VideoPlayerNewActivity);
		VideoView video = (VideoView) player.findViewById(R.id.new_videoView);
		ShadowVideoView playing = shadowOf(video);
		// The player opens the downloaded Video.mp4 itself.
		assertEquals(own.getPath(), playing.getVideoPath());
		playing.setDuration(40000);
		MediaPlayer first = new MediaPlayer();
		// The duration and prepared callback imitate the phone's player becoming ready.
		playing.getOnPreparedListener().onPrepared(first);
		assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
		// the user leaves the player and comes back; the phone's VideoView lets its player go with
		// its surface and prepares a new one, and Forward is pressed before that is done
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(player);
		system.callActivityOnStop(player);
		// The first player is released as the phone does while stopped, and no new onPrepared is
		// delivered before Forward is pressed.
		first.release();
		system.callActivityOnRestart(player);
		system.callActivityOnStart(player);
		system.callActivityOnResume(player);
		player.findViewById(R.id.new_btnForward).performClick();
		// Forward still moves 3000 ms from the start, read from the VideoView rather than the
		// released player.
		assertEquals(3000, video.getCurrentPosition());

		// Each switch tap writes its preference and restarts the screen, which next returns.
		AppRun.tap(tone, R.id.VideoToneSetForSelflayout);
		tone = AppRun.next(tone);
		GeneralOperationsNew general = new GeneralOperationsNew();
		assertFalse(general.getBooleanSharedPreferenceValue(tone, "pref_video_tone_for_self"));
		assertFalse(((CheckBox) tone.findViewById(R.id.VideoToneSetForSelfCheckBox)).isChecked());

		AppRun.tap(tone, R.id.EnableOrDisableVideoToneForContactslayout);
		tone = AppRun.next(tone);
		assertFalse(general.getBooleanSharedPreferenceValue(tone, "pref_video_tone_enabled_for_contacts"));
		assertFalse(((CheckBox) tone.findViewById(R.id.EnableOrDisableVideoToneForContactsCheckBox)).isChecked());
		// Withholding the tone from contacts removes its id from what a contact syncs.
		assertNull(MediaRun.contactSees("VideoRequest", "completeVideo", "videoId"));
		AppRun.tap(tone, R.id.EnableOrDisableVideoToneForContactslayout);
		tone = AppRun.next(tone);
		assertTrue(((CheckBox) tone.findViewById(R.id.EnableOrDisableVideoToneForContactsCheckBox)).isChecked());
		// Turning it back on restores the same server id, not a new upload.
		assertEquals(videoId, MediaRun.contactSees("VideoRequest", "completeVideo", "videoId"));
	}

	/**
	 * During setup a server-held tone is first declined, then accepted on a second launch.
	 */
	@Test
	public void toneSetOnTheServerDuringSetupIsSkippedThenDownloadedAndSetupMovesOn() throws Exception {
		// Registered without launching, so the server's tone and the sync are in place before the
		// first screen opens.
		MediaRun.registeredAt(4);
		Context app = RuntimeEnvironment.getApplication();
		byte[] fromServer = Files.readAllBytes(clip("server.mp4", 40000, null, 0, 0).toPath());
		AppServer.get().putVideo(MediaRun.USER, fromServer);
		// what registration's sync learnt from the server
		GeneralOperationsNew general = new GeneralOperationsNew();
		// Runs the sync directly, before launch, so the tone screen has the server's tone to offer
		// when it opens.
		new OwnUpdateFromServerOperation().getUpdateFromServer(app, true, general.getUserRegistrationDetailPreferenceValue(app), (byte) 0);

		Activity offered = AppRun.launch();
		assertEquals("Video tone has been set for you from the server .", MediaRun.message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertNull(MediaRun.message());
		// Declining leaves no Video.mp4 and keeps the browse option visible.
		assertFalse(offered.getFileStreamPath("Video.mp4").exists());
		assertEquals(View.VISIBLE, offered.findViewById(R.id.BrowseFromGalleryTextViewLayout).getVisibility());

		// A fresh launch offers the tone again.
		offered = AppRun.launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		// Accepting downloads it and finishes this setup step, opening the profile screen at level
		// 5.
		assertTrue(AppRun.next(offered) instanceof EditProfileNewActivity);
		assertEquals(5, general.getIntSharedPreferenceValue(app, "pref_app_configuration_level"));
		assertArrayEquals(fromServer, Files.readAllBytes(offered.getFileStreamPath("Video.mp4").toPath()));
		// The stored id awaiting download is emptied once the file is in place.
		assertEquals("", general.getStringSharedPreferenceValue(app, "pref_ownCorporateVideoIdForDownload"));
	}

	/**
	 * Each refused pick shows the message of the first check it fails, and no duration screen
	 * starts.
	 */
	@Test
	public void videoChecksRefuseWithTheirMessagesInOrder() throws Exception {
		Activity tone = MediaRun.launchAt(4);
		ConnectivityManager connectivity = (ConnectivityManager) tone.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
		assertEquals(tone.getString(R.string.mobileDataNotActive), MediaRun.message());
		assertNull(shadowOf(tone).peekNextStartedActivity());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		File big = clip("big.mp4", 40000, "video/mp4", 64, 36);
		try (RandomAccessFile grown = new RandomAccessFile(big, "rw")) {
			// 251 × 1024 × 1024 = 263192576 bytes, one MiB over the limit; padding the file keeps
			// its described metadata, so only the size check fails.
			grown.setLength(251L * 1024 * 1024);
		}
		// the first check failed is the one told: MP4, then landscape, then at least 5 s, then at most 250 MiB
		File[] refused = { clip("clip.3gp", 3000, "video/3gpp", 36, 64), clip("portrait.mp4", 3000, "video/mp4", 36, 64),
				clip("short.mp4", 4999, "video/mp4", 64, 36), clip("unread.mp4", 0, null, 0, 0), big };
		// Messages are matched to the refused files by index.
		int[] messages = { R.string.videoFormatError, R.string.videoWidthHeightError, R.string.videoTooSmall,
				R.string.videoFormatUnknownError, R.string.SelectedVideoIsBig };
		for (int i = 0; i < refused.length; i++) {
			AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
			MediaRun.answer(tone, Activity.RESULT_OK, new Intent().setData(picked(refused[i])));
			// The file name is the assertion's failure message, so a mismatch tells which file
			// broke.
			assertEquals(refused[i].getName(), tone.getString(messages[i]), MediaRun.message());
			// Nothing is started after a refusal.
			assertNull(shadowOf(tone).peekNextStartedActivity());
		}
	}

	/**
	 * Done on the duration screen checks the network, then the cut, then the server reply, and
	 * none of these failures moves setup on.
	 */
	@Test
	public void doneOnTheDurationScreenRefusesWithoutNetworkAnUncuttableFileAndARefusedUpload() throws Exception {
		Activity tone = MediaRun.launchAt(4);
		// The metadata still describes a valid 40 s landscape MP4, so the pick checks pass and the
		// failure comes only when cutting.
		File broken = clip("broken.mp4", 40000, "video/mp4", 64, 36);
		Files.write(broken.toPath(), new byte[] { 0, 0, 0, 8, 0x66, 0x72, 0x65, 0x65 }); // an MP4 box with no movie in it
		AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
		MediaRun.answer(tone, Activity.RESULT_OK, new Intent().setData(picked(broken)));
		Activity duration = AppRun.next(tone);
		ready(duration, 40000);

		ConnectivityManager connectivity = (ConnectivityManager) tone.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The network is checked at Done before any cutting.
		AppRun.tap(duration, R.id.actionBarSetStartPointDoneLayout);
		assertEquals(tone.getString(R.string.mobileDataNotActive), MediaRun.message());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		AppRun.tap(duration, R.id.actionBarSetStartPointDoneLayout);
		// With the network back, the unreadable movie gives the generic error message.
		assertEquals(tone.getString(R.string.some_error), MediaRun.message());

		AppServer.get().forceSuccessCode("0", "The video tone could not be stored");
		File clip = clip("clip.mp4", 40000, "video/mp4", 64, 36);
		AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
		MediaRun.answer(tone, Activity.RESULT_OK, new Intent().setData(picked(clip)));
		duration = AppRun.next(tone);
		ready(duration, 40000);
		// The well-formed clip cuts, but the forced server code refuses the upload.
		AppRun.tap(duration, R.id.actionBarSetStartPointDoneLayout);
		assertEquals("The video tone could not be stored", MediaRun.message());
		// The refused upload leaves the screen open, starts nothing, keeps no trimmed or final
		// file, and setup stays at level 4.
		assertFalse(duration.isFinishing());
		assertNull(shadowOf(duration).peekNextStartedActivity());
		assertFalse(new File(MediaRun.userMedia(), "Video_trimmed.mp4").exists());
		assertFalse(tone.getFileStreamPath("Video.mp4").exists());
		assertEquals(4, new GeneralOperationsNew().getIntSharedPreferenceValue(tone, "pref_app_configuration_level"));
	}

	/**
	 * The duration screen is paused, stopped and destroyed while its video is paused, and its
	 * progress updates must stop with it.
	 */
	@Test
	public void theDurationScreenEndedByThePhoneWithTheVideoPausedEndsItsProgressUpdates() throws Exception {
		Activity tone = MediaRun.launchAt(4);
		AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
		MediaRun.answer(tone, Activity.RESULT_OK, new Intent().setData(picked(clip("clip.mp4", 40000, "video/mp4", 64, 36))));
		Activity duration = AppRun.next(tone);
		ready(duration, 40000);
		// the user switches to another app, and the phone then ends the screen to free memory
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(duration);
		system.callActivityOnStop(duration);
		system.callActivityOnDestroy(duration);
		// Runs a second of queued main-looper work after destroy; any progress update still
		// scheduled runs here, and the test passes only if none raises.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(duration.isDestroyed());
	}

	/**
	 * Each screen's Help opens the web page screen with that screen's header and page.
	 */
	@Test
	public void helpPagesOpenFromThePhotoToneAndDurationScreens() throws Exception {
		Activity photo = MediaRun.launchAt(3);
		help(photo, R.id.actionBarChoosePhotoHelpLayout, "Profile Photo Help", "profile_photo_help.html");
		// Done without a photo leads to the tone screen.
		AppRun.tap(photo, R.id.actionBarChoosePhotoDoneLayout);
		Activity tone = AppRun.next(photo);
		help(tone, R.id.actionBarSetVideoToneHelpLayout, "Video-Tone Help", "video_help.html");
		AppRun.tap(tone, R.id.BrowseFromGalleryTextView);
		MediaRun.answer(tone, Activity.RESULT_OK, new Intent().setData(picked(clip("clip.mp4", 40000, "video/mp4", 64, 36))));
		// The duration screen shares the tone screen's header and page.
		help(AppRun.next(tone), R.id.actionBarSetStartPointHelpLayout, "Video-Tone Help", "video_help.html");
	}

	/** Taps a screen's Help: the help screen shows its header and loads the app's page for it. */
	private static void help(Activity screen, int helpId, String header, String page) throws Exception {
		AppRun.tap(screen, helpId);
		Activity help = AppRun.next(screen);
		assertTrue(help instanceof WebViewNewActivity);
		// The header lives in the help screen's custom action bar view.
		assertEquals(header, ((TextView) help.getActionBar().getCustomView().findViewById(R.id.actionBarWebViewHeader)).getText().toString());
		// Pages load from the app's assets under htmls/.
		assertEquals("file:///android_asset/htmls/" + page, shadowOf((WebView) help.findViewById(R.id.WebView)).getLastLoadedUrl());
		// The asset must exist and look like an HTML page.
		try (InputStream in = help.getAssets().open("htmls/" + page)) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body"));
		}
	}

	/**
	 * A video in the phone's gallery under this name: the test's small real MP4 (40 s, 64x36, H.264,
	 * 0.4 s frames, which don't divide 15 s, a key frame every 4 s), as the media shadows describe it (mime null: not at all;
	 * getFrameAtTime() reads the frame the shadow holds at time 1). tone.mp4 was made with
	 * ffmpeg -f lavfi -i color=c=blue:s=64x36:r=5/2:d=40 -c:v libx264 -preset veryslow -g 10 -keyint_min 10
	 * -sc_threshold 0 -bf 0 -pix_fmt yuv420p -profile:v baseline -map_metadata -1 -fflags +bitexact
	 * -flags:v +bitexact -movflags +faststart tone.mp4
	 */
	private static File clip(String name, long durationMs, String mime, int width, int height) throws Exception {
		// mkdirs because the DCIM folder may not yet exist in Robolectric's external storage.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, name);
		try (InputStream in = VideoToneTest.class.getResourceAsStream("tone.mp4")) {
			// Replaces any earlier copy, since names such as clip.mp4 are reused within a test.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (mime != null) {
			// The described duration need not match the real 40 s file; short.mp4, for example, is
			// described as 4999 ms.
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
			// Width and height come only from this frame, so a described 36x64 clip counts as
			// portrait though the file itself is 64x36.
			ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}
		return file;
	}

	/** The media store entry the picker hands back for a file. */
	private static Uri picked(File file) {
		// Registering again each call is harmless for the data, which lives in the static map.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// The first pick in a test gets .../1, the next .../2; the same file picked twice gets two
		// different URIs.
		Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + (Gallery.videos.size() + 1));
		Gallery.videos.put(uri, file.getPath());
		return uri;
	}

	/** The phone's player has opened the clip on the duration screen. */
	private static void ready(Activity duration, int durationMs) {
		ShadowVideoView video = shadowOf((VideoView) duration.findViewById(R.id.SetVideoToneDurationVideoView));
		// The duration must be set before onPrepared so the screen reads the full length when told
		// the player is ready.
		video.setDuration(durationMs);
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		// Lets the work the prepared callback posts run.
		AppRun.settle();
	}

	/** A finger put on the seek bar at this fraction of its track and lifted. */
	private static void drag(SeekBar bar, float fraction) {
		// x lies inside the track between the paddings: e.g. width 500 with paddings of 20 and
		// fraction 0.25 gives 20 + 460 × 0.25 = 135.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		long now = SystemClock.uptimeMillis();
		// A press and a release at the same point, 100 ms apart and with no move, make the bar
		// jump to that position.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		AppRun.settle();
	}

	/**
	 * Track length in seconds: sample durations summed in timescale units, then divided by the
	 * timescale; e.g. a total of 14800 at a timescale of 1000 gives 14.8.
	 */
	private static double seconds(Track track) {
		// A long total avoids int overflow on long tracks or fine timescales.
		long total = 0;
		for (long d : track.getSampleDurations()) {
			total += d;
		}
		return (double) total / track.getTrackMetaData().getTimescale();
	}
}
