package com.elteren.npd.setup;

import static com.elteren.npd.setup.SetupRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.activities.EditStatusNewActivity;
import com.elteren.npd.activities.ProfilesNewActivity;
import com.elteren.npd.activities.UserProfileDetailNewActivity;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;
import com.elteren.npd.operations.ProfileOperationsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.contacts.PhoneContactsProvider;
import stubs.server.AppServer;

/** Job 3: the user's profiles (the text callers see), from the setup and from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesJobTest {

	/**
	 * Sets the field's text directly, with no key events.
	 */
	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	/** Taps "from phone book" and picks this contact in the phone's contact picker. */
	private static void pick(Activity edit, long contact) {
		AppRun.tap(edit, R.id.SetProfilePhonebookTextView);
		// The tap must start the contacts picker for a result: ACTION_PICK on the contacts URI.
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
		// Returns the picked contact's URI as the picker would, then settles so the editor has
		// read the contact.
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		AppRun.settle();
	}

	@Test
	public void addsAProfileForTypedAndPhoneBookNumbersFromTheDashboard() throws Exception {
		userAt(8);
		// Bob has two numbers, so picking him opens the chooser.
		long bob = PhoneContactsProvider.add("Bob", "+1 555 010 0201", "(555) 010-0202");
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_profiles);
		Activity profiles = AppRun.next(dashboard);
		assertEquals(ProfilesNewActivity.class, profiles.getClass());
		// No profiles exist yet, so the empty-list hint is visible.
		assertEquals(View.VISIBLE, profiles.findViewById(R.id.AddProfilesNOprofile).getVisibility());

		AppRun.tap(profiles, R.id.AddProfilesTextView);
		Activity edit = AppRun.next(profiles);
		type(edit, R.id.SetProfileContactEnterInnerLayout1_editText_1, "+1");
		// "+1" and "5550300" are added together as "+15550300".
		type(edit, R.id.SetProfileContactEnterInnerLayout2_editText_1, "5550300");
		AppRun.tap(edit, R.id.SetProfileContactEnterInnerLayout3);
		pick(edit, bob);
		Dialog choose = dialog();
		ListView numbers = rows(choose.findViewById(R.id.chooseNumbersListView));
		assertEquals(2, numbers.getCount());
		// Phone book numbers are normalised: "+1 555 010 0201" becomes "+15550100201", and "(555)
		// 010-0202" becomes "+15550100202".
		assertEquals("+15550100201", numbers.getItemAtPosition(0));
		// Only the second number is selected, so the total counts the typed number plus this one:
		// 2.
		shadowOf(numbers).performItemClick(1);
		choose.findViewById(R.id.chooseNumbersAddButton).performClick();
		assertEquals("2 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));

		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Driving, call back later");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals("Do you want to add another profile ?", alert());
		// Answering no to another profile opens the saved profile's detail.
		answer(DialogInterface.BUTTON_NEGATIVE);
		Activity detail = AppRun.next(edit);
		assertEquals(UserProfileDetailNewActivity.class, detail.getClass());
		assertEquals("Driving, call back later", text(detail, R.id.UserProfileDetailTextView2));
		// Typed numbers are listed bare and phone book numbers as "name : number", one per line.
		assertEquals("+15550300\nBob : +15550100202\n", text(detail, R.id.UserProfileDetailContactsTextView2));
		assertEquals("Driving, call back later", profileSeenBy("+15550100202", OWN));
		// Bob's unchosen number gets no profile, and neither does a number outside the list.
		assertEquals("", profileSeenBy("+15550100201", OWN));
		assertEquals("Driving, call back later", profileSeenBy("+15550300", OWN));
		assertEquals("", profileSeenBy("+15550999", OWN));
	}

	@Test
	public void anotherProfileFollowsWhenTheUserWantsOneAndBothAreListed() throws Exception {
		userAt(8);
		PhoneContactsProvider.add("Bob", "+15550201");
		Activity edit = newProfileEditor();
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Busy today");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		// Answering yes to another profile opens a fresh editor with empty text.
		answer(DialogInterface.BUTTON_POSITIVE);
		edit = AppRun.next(edit);
		assertEquals(EditProfileNewActivity.class, edit.getClass());
		assertEquals("", text(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1));
		// Typed "5550201" with "+1" matches Bob's phone book number, so the detail shows his name
		// with it.
		addTyped(edit, "+1", "5550201");
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Bob, I call you back");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		answer(DialogInterface.BUTTON_NEGATIVE);
		Activity detail = AppRun.next(edit);
		assertEquals("Bob, I call you back", text(detail, R.id.UserProfileDetailTextView2));
		assertEquals("Bob : +15550201\n", text(detail, R.id.UserProfileDetailContactsTextView2));
		detail.onBackPressed();
		Activity profiles = AppRun.next(detail);
		ListView list = rows(profiles.findViewById(R.id.NewContactsListView));
		assertEquals(2, list.getCount());
		// Newest first: the second profile is at row 0 and the first at row 1.
		assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Bob, I call you back"));
		assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Bob"));
		assertEquals(1, shadowOf(list).findIndexOfItemContainingText("Busy today"));
		// Bob's number gets his own profile, while another number, here +15550999, gets the
		// profile saved without numbers.
		assertEquals("Bob, I call you back", profileSeenBy("+15550201", OWN));
		assertEquals("Busy today", profileSeenBy("+15550999", OWN));
	}

	/** Opens the profile editor for a new profile as the user does: Dashboard, Profiles, Add. */
	private static Activity newProfileEditor() throws Exception {
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_profiles);
		Activity profiles = AppRun.next(dashboard);
		AppRun.tap(profiles, R.id.AddProfilesTextView);
		return AppRun.next(profiles);
	}

	private static void addTyped(Activity edit, String cc, String number) {
		type(edit, R.id.SetProfileContactEnterInnerLayout1_editText_1, cc);
		type(edit, R.id.SetProfileContactEnterInnerLayout2_editText_1, number);
		AppRun.tap(edit, R.id.SetProfileContactEnterInnerLayout3);
	}

	/**
	 * getChildAt counts only the rows laid out on screen, so position is an on-screen position.
	 */
	private static View row(ListView list, int position) {
		return rows(list).getChildAt(position);
	}

	private static String rowText(ListView list, int position) {
		View row = row(list, position);
		// The row's name and number, e.g. "Bob +15550300"; typed numbers show "Unknown number" as
		// the name.
		return ((android.widget.TextView) row.findViewById(R.id.setProfileContactsItem_contactsName)).getText() + " "
				+ ((android.widget.TextView) row.findViewById(R.id.setProfileContactsItem_contactsNumber)).getText();
	}

	private static void editRow(ListView list, int position, String number) {
		// Opens the row's edit box, replaces its text, confirms with OK, then settles.
		row(list, position).findViewById(R.id.setProfileContactsItemLayout2).performClick();
		((EditText) row(list, position).findViewById(R.id.setProfileContactsItemLayoutEdit_editText)).setText(number);
		row(list, position).findViewById(R.id.setProfileContactsItemEditOK).performClick();
		AppRun.settle();
	}

	@Test
	public void theNumbersDialogEditsAndDeletesTheAddedNumbers() throws Exception {
		userAt(8);
		// The national "0555 0300" is stored as "+15550300", as the first row shows below.
		long bob = PhoneContactsProvider.add("Bob", "0555 0300");
		Activity edit = newProfileEditor();
		pick(edit, bob);
		assertEquals("1 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));
		addTyped(edit, "+1", "5550301");
		AppRun.tap(edit, R.id.SetProfileTotalContactsTextView);
		ListView list = (ListView) dialog().findViewById(R.id.setProfileContactsListView);
		assertEquals("Bob +15550300", rowText(list, 0));
		assertEquals("Unknown number +15550301", rowText(list, 1));

		// Letters are refused with an alert, and the row keeps its old number.
		editRow(list, 1, "+1555abc301");
		assertEquals("This number is not valid, is already added or is your own number.", alert());
		assertEquals("Unknown number +15550301", rowText(list, 1));
		editRow(list, 1, "+15550302");
		assertEquals("Unknown number +15550302", rowText(list, 1));

		// Layout3 deletes the row once the answer is positive; the total drops back to 1.
		row(list, 0).findViewById(R.id.setProfileContactsItemLayout3).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows(list).getCount());
		assertEquals("Unknown number +15550302", rowText(list, 0));
		assertEquals("1 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));

		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "In a meeting");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		// Only the remaining, edited number gets the profile; the deleted number and the replaced
		// one get none.
		assertEquals("In a meeting", profileSeenBy("+15550302", OWN));
		assertEquals("", profileSeenBy("+15550300", OWN));
		assertEquals("", profileSeenBy("+15550301", OWN));
	}

	@Test
	public void aPickedContactWhoseLastPhoneRowHasNoNumberIsAdded() throws Exception {
		userAt(8);
		// Bob's second phone row has a null number; picking him still adds one number.
		long bob = PhoneContactsProvider.add("Bob", "+15550201", null);
		Activity edit = newProfileEditor();
		pick(edit, bob);
		assertEquals("1 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));
	}

	@Test
	public void aRowLeftInEditModeAndScrolledAwayLeavesNoEditBoxOnAnotherNumber() throws Exception {
		userAt(8);
		Activity edit = newProfileEditor();
		// Twenty typed numbers, +15550310 through +15550329, enough for the dialog's list to
		// scroll.
		for (int i = 10; i < 30; i++) {
			addTyped(edit, "+1", "55503" + i);
		}
		AppRun.tap(edit, R.id.SetProfileTotalContactsTextView);
		ListView list = (ListView) dialog().findViewById(R.id.setProfileContactsListView);
		// The first visible row is put into edit mode and left there with unconfirmed text.
		list.getChildAt(0).findViewById(R.id.setProfileContactsItemLayout2).performClick();
		((EditText) list.getChildAt(0).findViewById(R.id.setProfileContactsItemLayoutEdit_editText)).setText("+1555");
		// the finger scrolls the list on, so the rows shown next reuse the ones scrolled away
		for (int i = 0; i < 4; i++) {
			// Four half-height scrolls, settling after each, so the list lays out its rows between
			// them.
			list.scrollListBy(list.getHeight() / 2);
			AppRun.settle();
		}
		// No row laid out now may show an edit box, including one drawn in the view that held the
		// unfinished edit.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.setProfileContactsItemLayoutEdit).getVisibility());
		}
		// A fresh tap still opens edit mode.
		list.getChildAt(0).findViewById(R.id.setProfileContactsItemLayout2).performClick();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.setProfileContactsItemLayoutEdit).getVisibility());
	}

	/** Two profiles saved before, on the server and in the app's database as the app saves them: Bob's, then the generic one. */
	private static void twoProfiles() throws Exception {
		DataBaseInitializerNew db = new DataBaseInitializerNew(context());
		db.openDataBase();
		new ProfileOperationsNew().insertUserProfileInfoIntoAppDB(db, serverProfile(OWN, "For Bob", "+15550201"), "For Bob", "+15550201");
		// The 5 ms pause keeps the second insert later than the first; the tests below rely on the
		// generic profile at row 0 and Bob's at row 1.
		Thread.sleep(5);
		new ProfileOperationsNew().insertUserProfileInfoIntoAppDB(db, serverProfile(OWN, "For everyone", null), "For everyone", null);
		db.close();
	}

	/** Dashboard, Profiles, and the profile at this row of the list. */
	private static Activity profileDetail(int position) throws Exception {
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_profiles);
		Activity profiles = AppRun.next(dashboard);
		shadowOf(rows(profiles.findViewById(R.id.NewContactsListView))).performItemClick(position);
		return AppRun.next(profiles);
	}

	@Test
	public void editingAProfileShowsTheEditedProfile() throws Exception {
		userAt(8);
		twoProfiles();
		// Row 1 is Bob's profile.
		Activity detail = profileDetail(1);
		assertEquals("For Bob", text(detail, R.id.UserProfileDetailTextView2));
		AppRun.tap(detail, R.id.actionBarProfileDetailEditLayout);
		Activity edit = AppRun.next(detail);
		assertEquals("For Bob", text(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1));
		assertEquals("1 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Bob: at the gym");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		detail = AppRun.next(edit);
		assertEquals(UserProfileDetailNewActivity.class, detail.getClass());
		assertEquals("Bob: at the gym", text(detail, R.id.UserProfileDetailTextView2));
		// The number is listed bare, since no phone contact holds it in this test.
		assertEquals("+15550201\n", text(detail, R.id.UserProfileDetailContactsTextView2));
		assertEquals("Bob: at the gym", profileSeenBy("+15550201", OWN));
		assertEquals("For everyone", profileSeenBy("+15550999", OWN));
	}

	@Test
	public void deletingAProfileLeavesTheOthersListed() throws Exception {
		userAt(8);
		twoProfiles();
		Activity detail = profileDetail(0);
		// A profile without numbers is shown as applying to all contacts.
		assertEquals("This profile is shown to all your contacts.", text(detail, R.id.UserProfileDetailContactsTextView2));
		AppRun.tap(detail, R.id.actionBarProfileDetailDeleteLayout);
		Activity profiles = AppRun.next(detail);
		assertEquals(ProfilesNewActivity.class, profiles.getClass());
		ListView list = rows(profiles.findViewById(R.id.NewContactsListView));
		assertEquals(1, list.getCount());
		assertEquals(0, shadowOf(list).findIndexOfItemContainingText("For Bob"));
		// With the generic profile deleted, a number outside Bob's gets no profile, while Bob
		// keeps his.
		assertEquals("", profileSeenBy("+15550999", OWN));
		assertEquals("For Bob", profileSeenBy("+15550201", OWN));
	}

	@Test
	public void theSetupSavesTheProfileForAllContactsThenAsksForTheStatus() throws Exception {
		userAt(5);
		Activity edit = AppRun.launch();
		assertEquals(EditProfileNewActivity.class, edit.getClass());
		// Inside the setup the phone book option is hidden, and the profile is saved for all
		// contacts.
		assertEquals(View.GONE, edit.findViewById(R.id.SetProfilePhonebookLayout).getVisibility());
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Call me after six");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals(EditStatusNewActivity.class, AppRun.next(edit).getClass());
		// Saving moves the setup from level 5 to 6 and opens the status screen.
		assertEquals(6, level());
		assertEquals("Call me after six", profileSeenBy("+15550999", OWN));
	}

	@Test
	public void theSetupOffersTheProfileTheServerSetForEditing() throws Exception {
		AppServer server = userAt(5);
		String id = server.setProfile(OWN, "Set by your company");
		// Pulls the user's data from the server through the app's own operation, so the server-set
		// profile is stored before the launch.
		new OwnUpdateFromServerOperation().getUpdateFromServer(context(), true,
				prefs().getUserRegistrationDetailPreferenceValue(context()), (byte) 0);
		Activity edit = AppRun.launch();
		assertEquals("Set by your company", text(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1));
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Set by your company, ext. 12");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals(EditStatusNewActivity.class, AppRun.next(edit).getClass());
		assertEquals("Set by your company, ext. 12", profileSeenBy("+15550999", OWN));
		// The edit changed the server's profile in place: the same profile id comes back
		// afterwards.
		assertEquals(id, ask("ProfileRequest?method=getProfile", "msisdn", "+15550999", "contact_msisdn", OWN).get("profileId"));
	}

	@Test
	public void theSetupSkipsTheProfileWhenNoTextIsWritten() throws Exception {
		userAt(5);
		Activity edit = AppRun.launch();
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals(EditStatusNewActivity.class, AppRun.next(edit).getClass());
		assertEquals(6, level());
		// With no text written, the setup still moves on to level 6, and the server reports
		// profile id "0".
		assertEquals("0", ask("ProfileRequest?method=getProfile", "msisdn", "+15550999", "contact_msisdn", OWN).get("profileId"));
	}

	@Test
	public void theEditorRefusesAnEmptyTextAndInvalidTypedNumbers() throws Exception {
		userAt(8);
		Activity edit = newProfileEditor();
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "   ");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals("Please enter the profile info.", alert());
		assertNull(shadowOf(edit).getNextStartedActivity());

		String badCode = "Please enter a valid country code starting with +.";
		String badNumber = "Please enter a valid mobile number.";
		String notValid = "This number is not valid, is already added or is your own number.";
		// Each case adds one typed number and expects this alert, or none when it is null; the
		// accepted "+1" "5550300" is then refused when repeated, leaving one number added.
		String[][] cases = { { "1", "5550300", badCode }, { "+9+1", "5550300", badCode }, { "+1", "55503", badNumber },
				{ "+1", "5550100", notValid }, { "+1", "55503ab", notValid }, { "+1", "5550300", null }, { "+1", "5550300", notValid } };
		for (String[] c : cases) {
			// Called before each case, so an earlier alert cannot be read as this case's.
			closeAlert();
			addTyped(edit, c[0], c[1]);
			assertEquals(c[0] + " " + c[1], c[2], alert());
		}
		assertEquals("1 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));
	}

	@Test
	public void aProfileTheServerNoLongerHasIsRefusedWithItsReason() throws Exception {
		userAt(8);
		DataBaseInitializerNew db = new DataBaseInitializerNew(context());
		db.openDataBase();
		// Profile id "999" exists only in the app's database, so saving an edit of it gets the
		// server's refusal.
		new ProfileOperationsNew().insertUserProfileInfoIntoAppDB(db, "999", "Old text", null);
		db.close();
		Activity detail = profileDetail(0);
		AppRun.tap(detail, R.id.actionBarProfileDetailEditLayout);
		Activity edit = AppRun.next(detail);
		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "New text");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals("This profile does not exist", alert());
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void theProfileScreensOpenTheirHelpPage() throws Exception {
		userAt(8);
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_profiles);
		Activity profiles = AppRun.next(dashboard);
		// Header and loaded URL of the help screen; both profile screens open the same asset.
		assertEquals("Profiles Help file:///android_asset/htmls/profile_help.html", help(profiles, R.id.actionBarProfilesHelpLayout));
		AppRun.tap(profiles, R.id.AddProfilesTextView);
		Activity edit = AppRun.next(profiles);
		assertEquals("Profile Help file:///android_asset/htmls/profile_help.html", help(edit, R.id.actionBarSetProfileHelpLayout));
	}
}
