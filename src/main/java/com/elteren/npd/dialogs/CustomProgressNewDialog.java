/*
 * Wraps a running AsyncTask in a title-less spinner dialog whose text can be replaced when it is
 * built. Cancelling the dialog is the only way back to the task: the cancel listener forwards it
 * as cancel(true). resetAllParameters cuts that link, so a later cancel reaches no task.
 */
package com.elteren.npd.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.elteren.Vyucall.R;

/**
 * Modal progress dialog shown by a task while it runs. It holds the task, so a user who backs
 * out of the dialog cancels the task with cancel(true); the task then finds the dialog no longer
 * showing and drops its result. Tasks that must not be interrupted call setCancelable(false).
 */
public class CustomProgressNewDialog extends Dialog {

	private String TAG = getClass().getSimpleName();
	@SuppressWarnings("rawtypes")
	private AsyncTask asyncTask = null;
	private TextView messageTextView = null;

	@SuppressWarnings("rawtypes")
	public CustomProgressNewDialog(Activity activity, AsyncTask asyncTask) {
		this(activity, asyncTask, null);
	}

	/**
	 * @param message shown next to the spinner; null keeps the default "Please wait" text
	 */
	@SuppressWarnings("rawtypes")
	public CustomProgressNewDialog(Activity activity, AsyncTask asyncTask, String message) {
		super(activity);
		this.asyncTask = asyncTask;
		// The title-less feature has to be requested before setContentView, or the dialog
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom_progress);
		messageTextView = (TextView) findViewById(R.id.customProgressMessage);
		if (message != null) {
			messageTextView.setText(message);
		}
		// Only the back key cancels, not a stray touch beside the dialog.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "#### progress dialog cancelled by the user");
				// The task may already be gone: resetAllParameters drops it, and the OTP flow
				// keeps this dialog showing after its task has finished.
				if (CustomProgressNewDialog.this.asyncTask != null) {
					// With true, the task's worker thread may be interrupted, and the task then
					// gets onCancelled in place of onPostExecute.
					CustomProgressNewDialog.this.asyncTask.cancel(true);
				}
			}
		});
	}

	/**
	 * Drops the references to the task and the views. Safe to call more than once; the dialog
	 * itself stays usable (isShowing, dismiss).
	 */
	public void resetAllParameters() {
		Log.d(TAG, "CustomProgressNewDialog resetAllParameters");
		asyncTask = null;
		messageTextView = null;
	}
}
