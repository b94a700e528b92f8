/*
 * Sets up a NumberPicker from a resource-defined minimum to MAX_HOURS, seeds it from the caller's
 * string and returns the picked value when Set is pressed. The activity serves as both the
 * dialog's context and its result listener, so the constructor casts it and keeps it until
 * onClick.
 */
package com.elteren.npd.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.elteren.Vyucall.R;

/**
 * Lets the user pick the status duration in whole hours. The picker starts at the given value
 * (or at the minimum when it is empty or out of range), and the chosen hours go back as a string
 * to the activity, which must implement SetDurationListener.
 */
public class DurationPickerDialog extends Dialog implements View.OnClickListener {

	private String TAG = getClass().getSimpleName();
	/**
	 * Longest status duration offered, one day.
	 */
	private static final int MAX_HOURS = 24;
	private SetDurationListener setDurationListener = null;
	private NumberPicker durationPicker = null;

	public interface SetDurationListener {
		void setDurationClickListener(String durationValue);
	}

	public DurationPickerDialog(Activity activity, String currentDuration) {
		super(activity);
		// If the activity does not implement SetDurationListener, this cast throws
		// ClassCastException while the dialog is being built.
		setDurationListener = (SetDurationListener) activity;
		setTitle(R.string.dlg_duration_title);
		setContentView(R.layout.dialog_duration_picker);
		// The same resource is the smallest value EditStatusNewActivity accepts.
		int minHours = activity.getResources().getInteger(R.integer.status_duration_min_length);
		durationPicker = (NumberPicker) findViewById(R.id.durationPicker);
		durationPicker.setMinValue(minHours);
		durationPicker.setMaxValue(MAX_HOURS);
		durationPicker.setWrapSelectorWheel(false);
		// No typing into the picker, so the value read on Set is always the one shown.
		durationPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Stays at minHours when currentDuration is null (trim throws) or is not a whole number,
		// such as "2.5"; the exception is only logged.
		int hours = minHours;
		try {
			hours = Integer.parseInt(currentDuration.trim());
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		// Clamped into the picker's range: "30" shows 24, and "0" shows the minimum.
		durationPicker.setValue(Math.max(minHours, Math.min(MAX_HOURS, hours)));
		findViewById(R.id.durationSetButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "#### duration set " + durationPicker.getValue());
		setDurationListener.setDurationClickListener(String.valueOf(durationPicker.getValue()));
		dismiss();
	}
}
