/*
 * Checks that an outgoing call puts up a toast card with the callee's name, number and status, and
 * takes it down once the call ends. Each test starts from PhoneRun.registeredUser and Wi-Fi on,
 * sets up contacts and status on the server, and runs PhoneRun.sync so the local contacts_metadata
 * table holds them. The dial helper sends the outgoing-call broadcast and waits for the receiver's
 * static status lookup to finish. hangUp sends the off-hook and idle phone states. Assertions read
 * the toast's views and the database row for the number.
 */
package com.elteren.npd.phone;

import static com.elteren.npd.phone.PhoneRun.RAVI;
import static com.elteren.npd.phone.PhoneRun.app;
import static com.elteren.npd.phone.PhoneRun.broadcast;
import static com.elteren.npd.phone.PhoneRun.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.Vyucall.R;
import com.elteren.npd.broadcasters.PhoneCallStateBroadcasterNew;
import com.elteren.npd.AppRun;
import com.elteren.npd.properties.PropertiesNew;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/** J13: an outgoing call shows the callee's current status. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

	/**
	 * Status durations are in milliseconds, so 2 * HOUR is 7,200,000.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// The server has to be kept because the tests set statuses and users on it after setup.
		server = PhoneRun.registeredUser();
		PhoneRun.wifi(true);
	}

	@Test
	public void callingContactShowsStatusFromServerUntilCallEnds() throws Exception {
		PhoneRun.contact("Ravi", RAVI);
		PhoneRun.sync();
		// The status is set before dialling so the lookup started by the call finds it on the
		// server.
		server.setStatus(RAVI, "In a meeting", 2 * HOUR);

		dial("09800000002");
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Ravi", text(toast, R.id.toastCalleeName));
		assertEquals("09800000002", text(toast, R.id.toastCalleeNumber));
		assertEquals("In a meeting", text(toast, R.id.toastCalleeStatus));
		// row joins status_value and status_feature with a space: "In a meeting" plus "ON" gives
		// this string.
		assertEquals("In a meeting ON", PhoneRun.row(RAVI, "status_value", "status_feature"));

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		// Runs work posted on the main looper up to 4 s ahead, so a delayed cancel of the card has
		// fired before it is checked.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void unknownNumberStatusIsCachedAndShownWithoutNetwork() throws Exception {
		server.registerUser("+919800000077", "Plumber");
		server.setStatus("+919800000077", "On a job till 4", 3 * HOUR);
		dial("+919800000077");
		assertEquals("+919800000077", text(ShadowToast.getLatestToast(), R.id.toastCalleeName));
		assertEquals("On a job till 4", text(ShadowToast.getLatestToast(), R.id.toastCalleeStatus));
		hangUp();

		// With no active network, the second call can only show the status kept from the first
		// lookup.
		PhoneRun.wifi(false);
		ShadowToast.reset();
		dial("+919800000077");
		assertEquals("On a job till 4", text(ShadowToast.getLatestToast(), R.id.toastCalleeStatus));
		hangUp();
	}

	@Test
	public void contactWithoutStatusShowsOnlineAndOneWhoTurnedStatusOffShowsNothing() throws Exception {
		PhoneRun.contact("Ravi", RAVI);
		PhoneRun.sync();
		dial(RAVI);
		assertEquals("Online", text(ShadowToast.getLatestToast(), R.id.toastCalleeStatus));
		hangUp();

		server.setStatus(RAVI, "In a meeting", 2 * HOUR);
		PhoneRun.fromRavi(PropertiesNew.url_disableOrEnableStatus, "msgStatus=0");
		PhoneRun.sync();
		ShadowToast.reset();
		dial(RAVI);
		// A callee who turned status off gets no card at all, though the row still keeps the old
		// text with the feature flag OFF.
		assertNull(ShadowToast.getLatestToast());
		assertEquals("In a meeting OFF", PhoneRun.row(RAVI, "status_value", "status_feature"));
		hangUp();
	}

	/** The phone's outgoing-call broadcast (an ordered one) for the number dialled. */
	private static void dial(String number) {
		// The lookup lives in a static field that may still hold the finished task of an earlier
		// call, so a new lookup is only recognised when the reference changes.
		AsyncTask<?, ?, ?> before = PhoneCallStateBroadcasterNew.getCalleeStatus;
		app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
		// the status lookup the call starts, until its card is up (at most 10 s)
		for (int i = 0; i < 50; i++) {
			AsyncTask<?, ?, ?> lookup = PhoneCallStateBroadcasterNew.getCalleeStatus;
			// The loop stops as soon as a new task is done; if none shows up it runs all 50 passes
			// and returns, and the caller's assertions fail instead.
			if (lookup != before && lookup.getStatus() == AsyncTask.Status.FINISHED) {
				break;
			}
			AppRun.settle();
		}
		// One more pass runs what the finished lookup queued, so the card is up before the caller
		// reads it.
		AppRun.settle();
	}

	private static void hangUp() {
		// Off-hook comes before idle, as when a dialled call connects and then ends.
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
	}

	private static String text(Toast toast, int id) {
		// The toast must carry a custom view holding the TextView with this id.
		View card = toast.getView();
		return ((TextView) card.findViewById(id)).getText().toString();
	}
}
