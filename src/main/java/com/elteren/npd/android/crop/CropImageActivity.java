package com.elteren.npd.android.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elteren.Vyucall.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen opened by Crop.start. It shows the part of the picked image that will be kept
 * (for asSquare, the largest centred square); Done writes it as a JPEG to the output Uri and
 * returns RESULT_OK, Cancel returns RESULT_CANCELED. An image that cannot be read or written
 * returns Crop.RESULT_ERROR.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	private String TAG = getClass().getSimpleName();
	/**
	 * Longest side the picked image is decoded at, so a camera photo does not fill the memory.
	 */
	private static final int MAX_DECODE_SIZE = 2048;
	private Bitmap croppedBitmap = null;
	private Uri outputUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		outputUri = (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			Bitmap bitmap = decode(getIntent().getData());
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (getIntent().getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
				width = Math.min(width, height);
				height = width;
			}
			croppedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			setResult(Crop.RESULT_ERROR);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.cropImageView)).setImageBitmap(croppedBitmap);
		findViewById(R.id.cropDoneButton).setOnClickListener(this);
		findViewById(R.id.cropCancelButton).setOnClickListener(this);
	}

	/**
	 * Reads the image, halving its size until its longest side fits MAX_DECODE_SIZE.
	 * Throws when the Uri holds no decodable image.
	 */
	private Bitmap decode(Uri source) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(source);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				throw new Exception("not an image: " + source);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cropDoneButton:
			OutputStream out = null;
			try {
				// A file Uri (the caller's cache file) is written directly; any other through its
				// provider.
				if ("file".equals(outputUri.getScheme())) {
					out = new FileOutputStream(outputUri.getPath());
				} else {
					out = getContentResolver().openOutputStream(outputUri);
				}
				if (!croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					throw new Exception("JPEG not written");
				}
				Log.d(TAG, "#### cropped image written to " + outputUri);
				setResult(RESULT_OK);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
				setResult(Crop.RESULT_ERROR);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					Log.d(TAG, "" + e);
				}
			}
			finish();
			break;
		case R.id.cropCancelButton:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}
