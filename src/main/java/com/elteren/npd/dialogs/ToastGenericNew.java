/*
 * Inflates a callee card into a custom Toast and shows that same Toast again from a main-looper
 * Handler every RESHOW_INTERVAL until CallCanceled becomes true. The flag is read before anything
 * is built and again on every tick, so one flag both blocks new cards and ends a running loop.
 */
package com.elteren.npd.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.Vyucall.R;

/**
 * Shows the callee's card (name, number, status and photo) over the screen while an outgoing call
 * is placed. A Toast lasts only a few seconds, so it is shown again until the call broadcaster
 * sets CallCanceled, which also takes the card down.
 */
public class ToastGenericNew {

	private String TAG = getClass().getSimpleName();
	/**
	 * How often the card is shown again; shorter than Toast.LENGTH_LONG so it never flickers off.
	 */
	private static final long RESHOW_INTERVAL = 3000;
	/**
	 * Nothing in this class sets it back to false, so once true this instance never shows a card
	 * again.
	 */
	public boolean CallCanceled = false;

	/**
	 * @param imagePath a stored thumbnail file path or a phone-book photo content URI; null for none
	 */
	public void showToastMessage(Context context, String number, String status, String imagePath, String name) {
		if (CallCanceled) {
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.toast_callee_status, null);
		((TextView) view.findViewById(R.id.toastCalleeName)).setText(name);
		((TextView) view.findViewById(R.id.toastCalleeNumber)).setText(number);
		((TextView) view.findViewById(R.id.toastCalleeStatus)).setText(status);
		ImageView photo = (ImageView) view.findViewById(R.id.toastCalleePhoto);
		// Both kinds of path go through Uri.parse; without a path the photo view is removed from
		// the layout, not left blank.
		if (imagePath != null) {
			photo.setImageURI(Uri.parse(imagePath));
		} else {
			photo.setVisibility(View.GONE);
		}
		final Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		Log.d(TAG, "#### showing status of " + number);
		toast.show();
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (CallCanceled) {
					Log.d(TAG, "#### call cancelled, status card removed");
					toast.cancel();
				} else {
					toast.show();
					// The runnable posts itself again, so each call of showToastMessage starts its
					// own loop, and that loop lasts until the flag is set.
					handler.postDelayed(this, RESHOW_INTERVAL);
				}
			}
		}, RESHOW_INTERVAL);
	}
}
