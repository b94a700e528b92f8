/*
 * Hosts a ListView over the edit-profile activity's contact_msisdns_arrayList, with rows built by
 * an adapter that is given both the activity and this dialog. refreshDialog creates a new adapter
 * each time, so a change to that list shows only after it is called. The public fields are there
 * for the adapter to read and set.
 */
package com.elteren.npd.dialogs;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EditProfileNewActivity;
import com.elteren.npd.adapters.SetEditProfileContactsListViewAdapter;

/**
 * Lists the numbers of the profile being edited. Every row is handled by
 * SetEditProfileContactsListViewAdapter, which changes the activity's list and records the row
 * acted on in selectedPosition.
 */
public class SetEditProfileContactsListViewDialog extends Dialog {

	private String TAG = getClass().getSimpleName();
	public EditProfileNewActivity activity = null;
	/**
	 * Row index to scroll to on each refresh. It can point past the end once rows are removed, so
	 * refreshDialog clamps it.
	 */
	public int selectedPosition = 0;
	private ListView listView = null;

	/**
	 * @param position the row to show first
	 */
	public SetEditProfileContactsListViewDialog(EditProfileNewActivity activity, int position) {
		super(activity);
		this.activity = activity;
		this.selectedPosition = position;
		setTitle(R.string.dlg_setprofile_contacts_title);
		setContentView(R.layout.dialog_setprofile_contacts);
		listView = (ListView) findViewById(R.id.setProfileContactsListView);
		// Rows hold an EditText and clickable layouts, which must be able to take focus.
		listView.setItemsCanFocus(true);
		findViewById(R.id.setProfileContactsCloseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		refreshDialog();
	}

	/**
	 * Rebinds the list from the activity's numbers and shows selectedPosition again. With no
	 * number left there is nothing to list, so the dialog closes.
	 */
	public void refreshDialog() {
		Log.d(TAG, "#### refreshDialog selectedPosition " + selectedPosition);
		if (activity.contact_msisdns_arrayList.size() == 0) {
			dismiss();
			return;
		}
		listView.setAdapter(new SetEditProfileContactsListViewAdapter(activity, this));
		// Clamped to the last row: with three numbers left and selectedPosition 5, row 2 is shown.
		// The size check above keeps size - 1 from going below zero.
		listView.setSelection(Math.min(selectedPosition, activity.contact_msisdns_arrayList.size() - 1));
	}
}
