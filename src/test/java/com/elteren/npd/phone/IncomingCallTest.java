/*
 * Drives the app's incoming-call handling with phone-state broadcasts and inspects the window the
 * app adds over the call screen. A contact whose synced tone file is usable gets
 * VideoIncomingCallServiceNew, with the tone playing and the ringer on vibrate. Other numbers, or
 * a contact whose tone file holds no video, get NormalIncomingCallServiceNew's card. Each call
 * ends with an OFFHOOK or IDLE broadcast and a deliver to the service, after which the overlay
 * must be gone. Helpers write a tone file and its database record directly, report the player
 * ready, and find the overlay by its contact name view.
 */
package com.elteren.npd.phone;

import static com.elteren.npd.phone.PhoneRun.OWN;
import static com.elteren.npd.phone.PhoneRun.RAVI;
import static com.elteren.npd.phone.PhoneRun.app;
import static com.elteren.npd.phone.PhoneRun.broadcast;
import static com.elteren.npd.phone.PhoneRun.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.IWindowSession;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import android.widget.TextView;
import android.widget.VideoView;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.service.NormalIncomingCallServiceNew;
import com.elteren.npd.service.VideoIncomingCallServiceNew;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import stubs.server.AppServer;

/** J12: an incoming call shows the caller's video tone or card with the caller's profile. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	private AppServer server;
	private AudioManager audio;

	@Before
	public void setUp() throws Exception {
		server = PhoneRun.registeredUser();
		// Wi-Fi is on so that calls can fetch the caller's profile from the server.
		PhoneRun.wifi(true);
		audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void ringingContactWithVideoToneShowsItWithProfileFromServerUntilAnswered() throws Exception {
		// The sync records the server's video id for the contact; downloaded then puts the file
		// and its record in place, as the app's download would.
		PhoneRun.contact("Ravi", RAVI);
		String videoId = server.putVideo(RAVI, PhoneRun.video(3));
		PhoneRun.sync();
		File tone = downloaded(videoId, PhoneRun.video(3));
		// The profile is set after the sync, so the text shown during the call can only come from
		// a fresh server lookup.
		server.setProfile(RAVI, "Driving, call back later");

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		// While the video tone shows the ringer is on vibrate; answering must set it back to
		// normal.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		ServiceController<VideoIncomingCallServiceNew> service = PhoneRun.started(VideoIncomingCallServiceNew.class);
		View overlay = overlay();
		assertEquals("Ravi", text(overlay, R.id.new_ContactName));
		assertEquals(RAVI, text(overlay, R.id.new_IncomingNumber));
		VideoView video = (VideoView) overlay.findViewById(R.id.new_videoView);
		assertEquals(tone.getPath(), shadowOf(video).getVideoPath());

		// The profile appears only once the player reports ready, and it is then also stored in
		// the contact's row.
		prepared(video, tone.getPath());
		assertEquals("Driving, call back later", text(overlay, R.id.new_AdditionalInfo));
		assertEquals("Driving, call back later", PhoneRun.row(RAVI, "profile_info_value"));

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		// The service has to be handed the state change before the overlay is checked again.
		PhoneRun.deliver(service);
		assertNull(overlay());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
	}

	@Test
	public void otherNumberGetsCardWithProfileCachedForUnknownNumbersAndMissedCallTakesItDown() throws Exception {
		server.registerUser("+919800000077", "Plumber");
		server.setProfile("+919800000077", "Plumbing, 24 hours");

		// The number arrives in local form with a leading 0 while the server knows it in
		// international form. The card still finds the profile, and shows "Unknown" because the
		// number is not in the phonebook.
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "09800000077"));
		ServiceController<NormalIncomingCallServiceNew> service = PhoneRun.started(NormalIncomingCallServiceNew.class);
		View card = overlay();
		assertEquals("Unknown", text(card, R.id.new_ContactName));
		assertEquals("09800000077", text(card, R.id.new_IncomingNumber));
		assertEquals("Plumbing, 24 hours", text(card, R.id.new_AdditionalInfo));
		// Unlike the video tone, a card leaves the ringer at normal.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		PhoneRun.deliver(service);
		assertNull(overlay());

		// the next call from that number, without network, shows the cached profile
		PhoneRun.wifi(false);
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "09800000077"));
		service = PhoneRun.started(NormalIncomingCallServiceNew.class);
		assertEquals("Plumbing, 24 hours", text(overlay(), R.id.new_AdditionalInfo));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		PhoneRun.deliver(service);
		assertNull(overlay());
	}

	@Test
	public void contactWithBrokenToneGetsCardOrOwnToneWhenItIsForSelfToo() throws Exception {
		PhoneRun.contact("Ravi", RAVI);
		String videoId = server.putVideo(RAVI, PhoneRun.video(3));
		PhoneRun.sync();
		// The tone file holds 900 zero bytes rather than a video, so the app must fall back to the
		// card. Video.mp4 in the app's files is the user's own tone.
		downloaded(videoId, new byte[900]);
		Files.write(app().getFileStreamPath("Video.mp4").toPath(), PhoneRun.video(5));

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		ServiceController<NormalIncomingCallServiceNew> card = PhoneRun.started(NormalIncomingCallServiceNew.class);
		assertEquals("Ravi", text(overlay(), R.id.new_ContactName));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		PhoneRun.deliver(card);

		// With pref_video_tone_for_self on, the same contact gets the video service playing the
		// own tone instead of the card.
		new GeneralOperationsNew().setBooleanSharedPreferenceValue(app(), "pref_video_tone_for_self", true);
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		ServiceController<VideoIncomingCallServiceNew> video = PhoneRun.started(VideoIncomingCallServiceNew.class);
		VideoView view = (VideoView) overlay().findViewById(R.id.new_videoView);
		assertEquals(app().getFileStreamPath("Video.mp4").getPath(), shadowOf(view).getVideoPath());
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		PhoneRun.deliver(video);
		assertNull(overlay());
	}

	@Test
	public void nothingShowsWithServiceOffAppBlockedOrCallWaiting() throws Exception {
		GeneralOperationsNew general = new GeneralOperationsNew();
		PhoneRun.contact("Ravi", RAVI);
		general.setBooleanSharedPreferenceValue(app(), "pref_is_service_on", false);
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		// With the service off, the ringing broadcast starts no service at all.
		assertNull(shadowOf(app()).peekNextStartedService());

		general.setBooleanSharedPreferenceValue(app(), "pref_is_service_on", true);
		// Validation code "2" also keeps every service from starting.
		general.setAppValidationCode(app(), "2", "Please update the app");
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		assertNull(shadowOf(app()).peekNextStartedService());
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));

		general.removeAppValidationCodeValue(app());
		// With the block cleared, a RINGING that arrives while a call is already OFFHOOK is a
		// waiting call and still starts nothing.
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		assertNull(shadowOf(app()).peekNextStartedService());
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
	}

	@Test
	public void aStartArrivingAgainReplacesTheCardOrVideoShowing() throws Exception {
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "09800000077"));
		// The start request is copied before started() handles it, so the same start can be
		// delivered a second time to the running service.
		Intent again = lastStart(NormalIncomingCallServiceNew.class);
		ServiceController<NormalIncomingCallServiceNew> card = PhoneRun.started(NormalIncomingCallServiceNew.class);
		// Delivering the start again must replace what is showing, and after IDLE no overlay may
		// remain.
		app().startService(again);
		PhoneRun.deliver(card);
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		PhoneRun.deliver(card);
		assertNull(overlay());

		PhoneRun.contact("Ravi", RAVI);
		String videoId = server.putVideo(RAVI, PhoneRun.video(3));
		PhoneRun.sync();
		downloaded(videoId, PhoneRun.video(3));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, RAVI));
		again = lastStart(VideoIncomingCallServiceNew.class);
		ServiceController<VideoIncomingCallServiceNew> video = PhoneRun.started(VideoIncomingCallServiceNew.class);
		app().startService(again);
		PhoneRun.deliver(video);
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		PhoneRun.deliver(video);
		assertNull(overlay());
		// After the video call ends, no receiver for screen-off may stay registered.
		assertEquals(0, shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
	}

	@Test
	public void cardNotAllowedOverOtherAppsStopsWithoutCrashing() throws Exception {
		// the user turned off "draw over other apps": the window manager refuses the app's windows
		IWindowSession session = WindowManagerGlobal.getWindowSession();
		// Swaps the shadow's static window session for a proxy that answers ADD_PERMISSION_DENIED
		// to every addToDisplay call and passes all other calls to the real session.
		Field sessionOfRun = ShadowWindowManagerGlobal.class.getDeclaredField("windowSession");
		sessionOfRun.setAccessible(true);
		sessionOfRun.set(null, Proxy.newProxyInstance(IWindowSession.class.getClassLoader(), new Class<?>[] { IWindowSession.class },
				(proxy, method, args) -> method.getName().startsWith("addToDisplay") ? WindowManagerGlobal.ADD_PERMISSION_DENIED
						: method.invoke(session, args)));

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "09800000077"));
		PhoneRun.started(NormalIncomingCallServiceNew.class);
		// When its window is refused, the card service must stop itself rather than crash.
		assertNotNull(shadowOf(app()).getNextStoppedService());
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
	}

	/** The app's last request to start this service, as a copy to deliver again. */
	private static Intent lastStart(Class<?> type) {
		Intent start = null;
		// Keeps the last matching intent in the started list, or null when the service was never
		// requested.
		for (Intent intent : shadowOf(app()).getAllStartedServices()) {
			if (type.getName().equals(intent.getComponent().getClassName())) {
				start = new Intent(intent);
			}
		}
		return start;
	}

	/** The contact's tone as the app downloads it: a file on the phone's storage, recorded against the video id. */
	private static File downloaded(String videoId, byte[] bytes) throws Exception {
		// The file name is the current time in ms, so each call gives a new file. The parent
		// folders are created before writing.
		File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + app().getPackageName() + "/media/user/"
				+ System.currentTimeMillis() + ".mp4");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		DataBaseInitializerNew db = new DataBaseInitializerNew(app());
		db.openDataBase();
		// Recording the file under OWN with the video id ties it to the id that the sync stored
		// against the contact.
		new ContactsOperationsNew().insertVideoSyncDetail(app(), db, OWN, videoId, file.getName(), file.getPath());
		db.close();
		return file;
	}

	/** The player reports the video ready, as it does once the overlay's surface is up. */
	private static void prepared(VideoView video, String path) throws Exception {
		// Registering media info of 6000 ms for the path lets the player prepare it; the view's
		// prepared listener is then called by hand.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		com.elteren.npd.AppRun.settle();
	}

	/** The app's window over the call screen, or null when none is shown. */
	private static View overlay() {
		WindowManager manager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
			// Only the app's overlay holds a new_ContactName view, so this picks it out from any
			// other window.
			if (view.findViewById(R.id.new_ContactName) != null) {
				return view;
			}
		}
		return null;
	}

	private static String text(View overlay, int id) {
		// Fails with a clear assertion when no overlay is shown, rather than a
		// NullPointerException.
		assertNotNull(overlay);
		return ((TextView) overlay.findViewById(id)).getText().toString();
	}
}
