/*
 * Builds a title-less transfer dialog from a layout, fills the header and an optional sub-line,
 * and exposes the bar and the text view as public fields that the task updates directly. The task
 * reference is held only so that a back-key cancel can be passed on to it. resetAllParameters
 * breaks that link and leaves the views in place.
 */
package com.elteren.npd.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elteren.Vyucall.R;

/**
 * Progress dialog of a download or upload. The task drives progressBar (0 to 100) and
 * textView_transfer ("x KB / y KB"). Backing out of the dialog cancels the task with
 * cancel(true), which the transfer loops notice through isCancelled().
 */
public class DownloadAndUploadProgressNewDialog extends Dialog {

	private String TAG = getClass().getSimpleName();
	public ProgressBar progressBar = null;
	public TextView textView_transfer = null;
	@SuppressWarnings("rawtypes")
	private AsyncTask asyncTask = null;

	/**
	 * @param title header of the dialog, e.g. "Downloading..."
	 * @param subText line under the header; hidden when empty
	 */
	@SuppressWarnings("rawtypes")
	public DownloadAndUploadProgressNewDialog(Activity activity, AsyncTask asyncTask, String title, String subText) {
		super(activity);
		this.asyncTask = asyncTask;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_transfer_progress);
		((TextView) findViewById(R.id.transferProgressTitle)).setText(title);
		// Trimming first means "  " counts as empty too; in that case, and for null, the sub-line
		// view keeps the visibility the layout gives it.
		if (subText != null && !"".equals(subText.trim())) {
			TextView subTextView = (TextView) findViewById(R.id.transferProgressSubText);
			subTextView.setText(subText);
			subTextView.setVisibility(View.VISIBLE);
		}
		progressBar = (ProgressBar) findViewById(R.id.transferProgressBar);
		textView_transfer = (TextView) findViewById(R.id.transferProgressText);
		// A touch outside would cancel the dialog, and the transfer with it; only the back key may
		// do that.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "#### transfer dialog cancelled by the user");
				if (DownloadAndUploadProgressNewDialog.this.asyncTask != null) {
					DownloadAndUploadProgressNewDialog.this.asyncTask.cancel(true);
				}
			}
		});
	}

	/**
	 * Drops the reference to the task. Safe to call more than once. The public views are kept,
	 * because a worker thread may still read them until it sees the task cancelled.
	 */
	public void resetAllParameters() {
		Log.d(TAG, "DownloadAndUploadProgressNewDialog resetAllParameters");
		asyncTask = null;
	}
}
