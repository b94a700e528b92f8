/*
 * Presents the given numbers as a multiple-choice list and, when Add is pressed, hands each ticked
 * number to the editing activity and then closes. The adapter and the click listener read the same
 * numbers list, so list position i and numbers index i always name the same entry.
 */
package com.elteren.npd.dialogs;

import android.app.Dialog;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EditProfileNewActivity;

import java.util.ArrayList;

/**
 * Shown when a contact picked from the phone book has several valid numbers. The user ticks the
 * ones wanted, and Add passes each of them, in list order, to the activity's addToList.
 */
public class ChooseMobileNumbersListViewDialog extends Dialog {

	private String TAG = getClass().getSimpleName();

	public ChooseMobileNumbersListViewDialog(final ArrayList<String> numbers, final EditProfileNewActivity activity) {
		super(activity);
		setTitle(R.string.dlg_choose_numbers_title);
		setContentView(R.layout.dialog_choose_numbers);
		final ListView listView = (ListView) findViewById(R.id.chooseNumbersListView);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, numbers));
		findViewById(R.id.chooseNumbersAddButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only positions the user has touched are stored here, and get(i) is false for the
				// rest, so walking every index of numbers keeps list order and skips unticked
				// rows. With nothing ticked, nothing is added but the dialog still closes.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < numbers.size(); i++) {
					if (checked.get(i)) {
						Log.d(TAG, "#### number chosen " + numbers.get(i));
						activity.addToList(numbers.get(i));
					}
				}
				dismiss();
			}
		});
	}
}
