/*
 * Runs the status screens through AppRun taps, from the setup editor (level 6) and from the
 * Dashboard (level 8). Each test checks the result three ways: the text on screen, the shared
 * prefs, and what the server tells another phone through statusSeen. A setup save or skip moves
 * the level from 6 to 7 and opens Finish, while a Dashboard save returns to the status screen.
 * Each test opens a fresh app through userAt, so prefs and server state do not carry over between
 * tests.
 */
package com.elteren.npd.setup;

import static com.elteren.npd.setup.SetupRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditStatusNewActivity;
import com.elteren.npd.activities.FinishNewActivity;
import com.elteren.npd.activities.ShowStatusNewActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the user's status (text and hours, on or off), from the setup and from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StatusJobTest {

	/**
	 * Milliseconds in one hour, used to bound the expiry and the time left.
	 */
	private static final long HOUR = 3600000L;

	/** The status the server gives a caller's phone for this user. */
	private static JSONObject statusSeen() throws Exception {
		// "+15550999" is not the user's own number, so the server answers as it would to a
		// caller's phone.
		return ask("StatusMsgRequest?method=getStatus", "msisdn", "+15550999", "contact_msisdn", OWN);
	}

	private static ListView offered(Activity edit) {
		return rows(edit.findViewById(R.id.list_status));
	}

	/** Taps the duration field, turns the picker to these hours and taps Set. */
	private static void pickHours(Activity edit, int hours) {
		AppRun.tap(edit, R.id.StatusDurationEditText);
		// The newest dialog is the duration picker that the tap just opened.
		Dialog picker = dialog();
		((NumberPicker) picker.findViewById(R.id.durationPicker)).setValue(hours);
		picker.findViewById(R.id.durationSetButton).performClick();
		AppRun.settle();
	}

	@Test
	public void theSetupSavesAPickedStatusForItsHoursThenFinishes() throws Exception {
		userAt(6);
		Activity edit = AppRun.launch();
		assertEquals(EditStatusNewActivity.class, edit.getClass());
		ListView offered = offered(edit);
		// A fresh user is offered five rows; the second one (position 1) is "Busy", and clicking
		// it copies it into the status field.
		assertEquals(5, offered.getCount());
		shadowOf(offered).performItemClick(1);
		assertEquals("Busy", text(edit, R.id.StatusEditText));
		pickHours(edit, 3);
		assertEquals("3", text(edit, R.id.StatusDurationEditText));
		// Taken before the tap, so the expiry must lie between before + 3h and now + 3h; for
		// example, before = 1,000,000 needs an expiry of at least 11,800,000.
		long before = System.currentTimeMillis();
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		assertEquals(FinishNewActivity.class, AppRun.next(edit).getClass());
		assertEquals(7, level());
		JSONObject seen = statusSeen();
		assertEquals("Busy", seen.get("statusMsg"));
		// 3 * HOUR - 60000 = 10,740,000 ms, which allows up to one minute to pass between saving
		// and asking.
		assertTrue((Long) seen.get("durationLeft") > 3 * HOUR - 60000);
		long expiry = Long.parseLong(prefs().getStringSharedPreferenceValue(context(), "pref_statusDurationValue"));
		assertTrue(expiry >= before + 3 * HOUR && expiry <= System.currentTimeMillis() + 3 * HOUR);
		assertEquals("Busy", prefs().getStringSharedPreferenceValue(context(), "pref_statusValue"));
	}

	@Test
	public void theDashboardShowsTheStatusWithItsTimeLeftAndEditsIt() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_status);
		Activity show = AppRun.next(dashboard);
		assertEquals(ShowStatusNewActivity.class, show.getClass());
		// "Online" is what a level-8 user shows before any status is saved.
		assertEquals("Online", text(show, R.id.UserStatusTextView2));
		AppRun.tap(show, R.id.EditStatusLayout);
		Activity edit = AppRun.next(show);
		((EditText) edit.findViewById(R.id.StatusEditText)).setText("At the gym");
		pickHours(edit, 2);
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		show = AppRun.next(edit);
		assertEquals(ShowStatusNewActivity.class, show.getClass());
		assertEquals("At the gym", text(show, R.id.UserStatusTextView2));
		// Two hours were picked, but some milliseconds pass before the screen reads the time, so
		// the time left shows as 1 hour 59 minutes.
		assertEquals("1 hour 59 minutes left", text(show, R.id.UserStatusDurationTextView2));
		assertEquals("At the gym", statusSeen().get("statusMsg"));
	}

	@Test
	public void theStatusIsDisabledAndEnabledAgain() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_status);
		Activity show = AppRun.next(dashboard);
		AppRun.tap(show, R.id.enableOrDisableStatuslayout);
		// The toggle reopens the status screen, so the next activity is read again.
		show = AppRun.next(show);
		assertEquals("Status feature is disabled right now ...", text(show, R.id.UserStatusTextView2));
		// msgStatus is 0 while the status is off and 1 once it is back on.
		assertEquals(0L, statusSeen().get("msgStatus"));
		AppRun.tap(show, R.id.EditStatusLayout);
		assertEquals("Status feature is disabled right now ...", alert());
		// The editor stays closed while the status is disabled; only the alert appears.
		assertNull(shadowOf(show).getNextStartedActivity());
		closeAlert();
		AppRun.tap(show, R.id.enableOrDisableStatuslayout);
		show = AppRun.next(show);
		assertEquals("Online", text(show, R.id.UserStatusTextView2));
		assertEquals(1L, statusSeen().get("msgStatus"));
	}

	@Test
	public void theLastFiveStatusesAreOfferedAgainNewestFirst() throws Exception {
		userAt(8);
		prefs().setListOfStatusSharedPreferenceValue(context(), "SetOfStatus",
				new ArrayList<String>(Arrays.asList("One", "Two", "Three", "Four", "Five")));
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_status);
		Activity show = AppRun.next(dashboard);
		AppRun.tap(show, R.id.EditStatusLayout);
		Activity edit = AppRun.next(show);
		// The saved list is shown newest first, so "Five", stored last, comes first.
		assertEquals("Five", offered(edit).getItemAtPosition(0));
		((EditText) edit.findViewById(R.id.StatusEditText)).setText("Six");
		pickHours(edit, 1);
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		show = AppRun.next(edit);
		AppRun.tap(show, R.id.EditStatusLayout);
		edit = AppRun.next(show);
		ListView offered = offered(edit);
		// After "Six" is added only five recent rows remain, so "One", the oldest, drops out;
		// "Online" follows at position 5, and positions 6 to 9 are not checked.
		assertEquals(10, offered.getCount());
		assertEquals(Arrays.asList("Six", "Five", "Four", "Three", "Two", "Online"),
				Arrays.asList(offered.getItemAtPosition(0), offered.getItemAtPosition(1), offered.getItemAtPosition(2),
						offered.getItemAtPosition(3), offered.getItemAtPosition(4), offered.getItemAtPosition(5)));
	}

	@Test
	public void theEditorRefusesAnEmptyStatusOrMissingHoursOrNoNetwork() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_status);
		Activity show = AppRun.next(dashboard);
		AppRun.tap(show, R.id.EditStatusLayout);
		Activity edit = AppRun.next(show);
		// The checks run in order (empty text, then no hours, then no network), and each alert is
		// closed so that alert() reads the next one.
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		assertEquals("Please enter a status.", alert());
		closeAlert();
		((EditText) edit.findViewById(R.id.StatusEditText)).setText("Busy");
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		assertEquals("Please enter a duration of at least 1 hour.", alert());
		closeAlert();
		pickHours(edit, 1);
		// With no active network the save stops before anything reaches the server.
		shadowOf(context().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		assertEquals("No internet connection. Please turn on mobile data or Wi-Fi.", alert());
		assertNull(shadowOf(edit).getNextStartedActivity());
		// The server still reports msgId "0", the same as in the setup-skip test below where no
		// status was ever sent.
		assertEquals("0", statusSeen().get("msgId"));
	}

	@Test
	public void theSetupSkipsTheStatusWhenNoneIsWritten() throws Exception {
		userAt(6);
		Activity edit = AppRun.launch();
		// Saving with an empty status in the setup does not alert: it moves on to Finish without
		// sending anything.
		AppRun.tap(edit, R.id.actionBarSetStatusDoneLayout);
		assertEquals(FinishNewActivity.class, AppRun.next(edit).getClass());
		assertEquals(7, level());
		assertEquals("0", statusSeen().get("msgId"));
	}

	@Test
	public void theStatusScreensOpenTheirHelpPage() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_status);
		Activity show = AppRun.next(dashboard);
		assertEquals("Status Help file:///android_asset/htmls/status_help.html", help(show, R.id.actionBarStatusHelpLayout));
		AppRun.tap(show, R.id.EditStatusLayout);
		Activity edit = AppRun.next(show);
		// Both screens open the same help page, each through its own action-bar button.
		assertEquals("Status Help file:///android_asset/htmls/status_help.html", help(edit, R.id.actionBarSetStatusHelpLayout));
	}
}
