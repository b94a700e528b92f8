package com.elteren.npd.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Builder for the crop screen: new Crop(source).output(uri).asSquare().start(activity). The
 * result comes back to the activity's onActivityResult under REQUEST_CROP, with RESULT_OK once
 * the cropped JPEG is written to the output Uri, or RESULT_ERROR when it could not be made.
 */
public class Crop {

	private String TAG = getClass().getSimpleName();
	public static final int REQUEST_PICK = 9162;
	public static final int REQUEST_CROP = 6709;
	public static final int RESULT_ERROR = 404;
	static final String EXTRA_SQUARE = "square";
	private Intent cropIntent = null;

	public Crop(Uri source) {
		cropIntent = new Intent();
		cropIntent.setData(source);
	}

	public Crop output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	public Crop asSquare() {
		cropIntent.putExtra(EXTRA_SQUARE, true);
		return this;
	}

	public void start(Activity activity) {
		Log.d(TAG, "#### crop " + cropIntent.getData());
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	/**
	 * Asks the system for an image; the picked Uri comes back under REQUEST_PICK.
	 */
	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}
}
