/*
 * Lets the user edit their registered name. The intent extra "userDetailMap" supplies the stored
 * "pref_user_name", which is shown in the edit field. Tapping the custom action bar done button
 * runs three checks in order: the name has changed, it passes the length check, and a connection
 * is up. If all pass, a copy of the map holding the trimmed name is handed to EditNameAsyncTask.
 * Back press reopens ShowRegistrationNewActivity with the untouched map and finishes this screen.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.EditNameAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;

import java.util.HashMap;

public class EditNameNewActivity extends Activity implements View.OnClickListener {

	private String TAG = EditNameNewActivity.this.getClass().getSimpleName();

	/* for handling actionBar */
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null; // actionBar

	/* UI elements */
	private EditText NameEditText = null;

	/* actionBar items */
	private LinearLayout actionBarEditNameDoneLayout = null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private String nameValue = null;
	private String old_nameValue = null;
	private HashMap<String, String> userDetailMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### EditNameNewActivity started");
		setContentView(R.layout.activity_new_name_edit);

		// Must follow setContentView, since findViewById searches the layout set there.
		NameEditText = (EditText) findViewById(R.id.EditNameEditText);

		try {
			// get extended data of intent
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				try {

					// The action bar, and with it the done button, is only set up when the intent
					// carries extras.
					initializeActionBar();

					// If the extra is absent, the map stays null, the next line throws, the catch
					// logs it and the field stays empty.
					userDetailMap = (HashMap) extras.get("userDetailMap");

					old_nameValue = userDetailMap.get("pref_user_name");
					NameEditText.setText(old_nameValue);

				} catch (Exception error) {
					Log.d(TAG, "" + error);
				}
			}
		}

		catch (Exception error) {
			Log.d(TAG, "" + error);
		}

	}

	private void initializeActionBar() {
		try {

			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(EditNameNewActivity.this);

			// Inflated with no parent because the view is attached to the action bar through
			// setCustomView below.
			mCustomView = mInflater
					.inflate(R.layout.actionbar_edit_name, null);

			actionBarEditNameDoneLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarEditNameDoneLayout);
			// This activity handles the click; onClick tells views apart by id.
			actionBarEditNameDoneLayout.setOnClickListener(this);

			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);

		}

		catch (Exception e) {
			Log.d(TAG, "" + e);
		}

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME");
		super.onResume();

		// Reports a screen view on every resume, not only on first creation.
		VyuCallApplication.getInstance().trackScreenView("Name edit Screen");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "#### ON PAUSE####");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "##### onDestroy");
		super.onDestroy();
	}

	/**
	 * Clears the fields after finishing, so no code that reads them may run once finish has been
	 * called.
	 */
	@Override
	public void finish() {

		super.finish();

		mActionBar = null;
		mInflater = null;
		mCustomView = null; // actionBar
		NameEditText = null;
		generalOperations = null;
		nameValue = null;
		old_nameValue = null;
		userDetailMap = null;

	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");

		try {
			Intent showRegistrationNewActivityIntent = new Intent(
					getApplicationContext(),
					ShowRegistrationNewActivity.class);

			// Passes the original map, so the previous screen still shows the stored name rather
			// than the edited one.
			showRegistrationNewActivityIntent.putExtra("userDetailMap",
					userDetailMap);
			startActivity(showRegistrationNewActivityIntent);

			overridePendingTransition(R.anim.open_activity_left_2_right,
					R.anim.close_activity_fade_out);

			// finish() is necessary as we want the current activity when user
			// hit's back key it should not come back to current page, instead it
			// should move back to previous activity
			finish();
		}

		catch (Exception e) {
			Log.d(TAG, "" + e);
		}

	}

	/********************* ACTION BAR OPERATIONS *********************/
	@Override
	public void onClick(View v) {

		// Only the done button is handled; any other id falls through to default and is ignored.
		switch (v.getId()) {

		case R.id.actionBarEditNameDoneLayout:

			nameValue = NameEditText.getText().toString();

			if (checkIfNameIsChanged()) {

				if (validateNameInput()) {

					// A result of '0' means no connection: an alert is shown and no request is
					// sent.
					if (generalOperations.isMobileDataOrWifiOn(this) == '0') {

						generalOperations.showGenericOrClearDataOrUpdateAppAlert(
								EditNameNewActivity.this, getResources()
										.getString(R.string.mobileDataNotActive),
								false, true, getResources().getColor(
										R.color.redColor));

					}

					else {

						// Trimmed before sending; both checks above also compare trimmed text, so
						// the saved value matches what was checked.
						nameValue = nameValue.trim();
						// The task gets a copy with the new name, so after a refused change a back
						// press still shows the stored name.
						HashMap<String, String> newDetailMap = new HashMap<String, String>(userDetailMap);
						newDetailMap.put("pref_user_name", nameValue);

						try {

							EditNameAsyncTask editNameAsyncTask = new EditNameAsyncTask(
									EditNameNewActivity.this, newDetailMap);

							// Runs with no arguments because the task gets the activity and map
							// through its constructor.
							editNameAsyncTask.execute(new String[] {});
						}

						catch (Exception error) {
							Log.d(TAG, "" + error);
						}

					}

				}

				else {

					// Shown when the trimmed name is shorter than the configured minimum.
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(
							EditNameNewActivity.this, getResources().getString(
									R.string.NameValidation), false, true,
							getResources().getColor(R.color.redColor));

				}

			}

			else {

				// Reached when the entered name matches the stored one, ignoring case and
				// surrounding spaces.
				generalOperations.showGenericOrClearDataOrUpdateAppAlert(
						EditNameNewActivity.this,
						"New name entered is same as registered name", false,
						true, getResources().getColor(R.color.redColor));

			}

			break;

		default:
			break;
		}

	}

	/**
	 * checks whether username is changed
	 */
	private boolean checkIfNameIsChanged() {
		// Example: stored "Anna" and entered " anna " trims to "anna"; the lowercase forms are
		// equal, so this stays false and the same-name alert shows. If either value is null, the
		// name counts as changed. An exception leaves false.
		boolean isChanged = false;

		try {
			if ((old_nameValue != null) && (nameValue != null)) {
				String non_changed_old_Name = old_nameValue;
				String new_name_entered = nameValue.trim();
				if (!non_changed_old_Name.toLowerCase().equals(
						new_name_entered.toLowerCase())) {
					isChanged = true;
				}

			}

			else {
				isChanged = true;
			}

		} catch (Exception error) {
			Log.d(TAG, "" + error);
		}

		return isChanged;
	}

	/********************* END OF ACTION BAR OPERATIONS *********************/

	/********************* NAME VALIDATION LOGIC *********************/

	/**
	 * validates name string entered by user--> whether it's not null and its
	 * trimmed length is at least the configured minimum name length
	 */
	private boolean validateNameInput() {
		// Example: if Name_min_length were 3, "  ab " trims to "ab" of length 2 and is rejected. A
		// name of exactly the minimum length passes because the test is greater-or-equal.
		boolean isValid = false;

		try {
			if ((nameValue != null)) {
				if ((nameValue.trim().length()) >= getResources().getInteger(
						R.integer.Name_min_length)) {
					isValid = true;
				}

			}
		} catch (Exception error) {
			Log.d(TAG, "" + error);
		}

		return isValid;

	}

}
