package com.elteren.npd.setup;

import static com.elteren.npd.setup.SetupRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elteren.Vyucall.R;
import com.elteren.npd.AppRun;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.activities.ProfilesNewActivity;
import com.elteren.npd.activities.UserProfileDetailNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.contacts.PhoneContactsProvider;

/** Job 3: the user's profiles (the text callers see), from the setup and from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesJobTest {

	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	@Test
	public void addsAProfileForTypedAndPhoneBookNumbersFromTheDashboard() throws Exception {
		userAt(8);
		long bob = PhoneContactsProvider.add("Bob", "+1 555 010 0201", "(555) 010-0202");
		Activity dashboard = AppRun.launch();
		AppRun.tap(dashboard, R.id.btn_profiles);
		Activity profiles = AppRun.next(dashboard);
		assertEquals(ProfilesNewActivity.class, profiles.getClass());
		assertEquals(View.VISIBLE, profiles.findViewById(R.id.AddProfilesNOprofile).getVisibility());

		AppRun.tap(profiles, R.id.AddProfilesTextView);
		Activity edit = AppRun.next(profiles);
		type(edit, R.id.SetProfileContactEnterInnerLayout1_editText_1, "+1");
		type(edit, R.id.SetProfileContactEnterInnerLayout2_editText_1, "5550300");
		AppRun.tap(edit, R.id.SetProfileContactEnterInnerLayout3);
		AppRun.tap(edit, R.id.SetProfilePhonebookTextView);
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob)));
		Dialog choose = dialog();
		ListView numbers = rows(choose.findViewById(R.id.chooseNumbersListView));
		assertEquals(2, numbers.getCount());
		shadowOf(numbers).performItemClick(0);
		shadowOf(numbers).performItemClick(1);
		choose.findViewById(R.id.chooseNumbersAddButton).performClick();
		assertEquals("3 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));

		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "Driving, call back later");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals("Do you want to add another profile ?", alert());
		answer(DialogInterface.BUTTON_NEGATIVE);
		Activity detail = AppRun.next(edit);
		assertEquals(UserProfileDetailNewActivity.class, detail.getClass());
		assertEquals("Driving, call back later", text(detail, R.id.UserProfileDetailTextView2));
		assertEquals("+15550300\nBob : +15550100201\nBob : +15550100202\n", text(detail, R.id.UserProfileDetailContactsTextView2));
		assertEquals("Driving, call back later", profileSeenBy("+15550100202", OWN));
		assertEquals("Driving, call back later", profileSeenBy("+15550300", OWN));
		assertEquals("", profileSeenBy("+15550999", OWN));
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

	private static View row(ListView list, int position) {
		return rows(list).getChildAt(position);
	}

	private static String rowText(ListView list, int position) {
		View row = row(list, position);
		return ((android.widget.TextView) row.findViewById(R.id.setProfileContactsItem_contactsName)).getText() + " "
				+ ((android.widget.TextView) row.findViewById(R.id.setProfileContactsItem_contactsNumber)).getText();
	}

	private static void editRow(ListView list, int position, String number) {
		row(list, position).findViewById(R.id.setProfileContactsItemLayout2).performClick();
		((EditText) row(list, position).findViewById(R.id.setProfileContactsItemLayoutEdit_editText)).setText(number);
		row(list, position).findViewById(R.id.setProfileContactsItemEditOK).performClick();
		AppRun.settle();
	}

	@Test
	public void theNumbersDialogEditsAndDeletesTheAddedNumbers() throws Exception {
		userAt(8);
		PhoneContactsProvider.add("Bob", "+15550300");
		Activity edit = newProfileEditor();
		addTyped(edit, "+1", "5550300");
		addTyped(edit, "+1", "5550301");
		AppRun.tap(edit, R.id.SetProfileTotalContactsTextView);
		ListView list = (ListView) dialog().findViewById(R.id.setProfileContactsListView);
		assertEquals("Bob +15550300", rowText(list, 0));
		assertEquals("Unknown number +15550301", rowText(list, 1));

		editRow(list, 1, "+1555abc301");
		assertEquals("This number is not valid, is already added or is your own number.", alert());
		assertEquals("Unknown number +15550301", rowText(list, 1));
		editRow(list, 1, "+15550302");
		assertEquals("Unknown number +15550302", rowText(list, 1));

		row(list, 0).findViewById(R.id.setProfileContactsItemLayout3).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows(list).getCount());
		assertEquals("Unknown number +15550302", rowText(list, 0));
		assertEquals("1 contact(s) added", text(edit, R.id.SetProfileTotalContactsTextView));

		type(edit, R.id.SetProfileContactEnterInnerLayout4_editText_1, "In a meeting");
		AppRun.tap(edit, R.id.actionBarSetProfileDoneLayout);
		assertEquals("In a meeting", profileSeenBy("+15550302", OWN));
		assertEquals("", profileSeenBy("+15550300", OWN));
		assertEquals("", profileSeenBy("+15550301", OWN));
	}
}
