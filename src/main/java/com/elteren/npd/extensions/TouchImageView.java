/*
 * Draws its image through one Matrix that three paths change. fitImage resets it to a centred fit
 * when the image or the view size changes, the scale listener scales it around the pinch focus,
 * and one-finger moves translate it. After each gesture step, keepImageInView corrects the
 * translation, so the image stays centred on a short side and shows no empty margin on a side it
 * covers.
 */
package com.elteren.npd.extensions;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for the full photo: the image starts fitted and centred, two fingers zoom it (up to
 * MAX_ZOOM times) around their focus, and one finger pans it while it is larger than the view.
 */
public class TouchImageView extends ImageView {

	private String TAG = getClass().getSimpleName();
	private static final float MAX_ZOOM = 4f;
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector = null;
	private PointF last = new PointF();
	/**
	 * Zoom relative to the fitted scale, kept between 1 and MAX_ZOOM; fitImage sets it back to 1.
	 */
	private float zoom = 1f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				// Scaling by this ratio keeps the matrix in step with the clamped zoom. At zoom
				// 3.8, a factor of 1.2 gives newZoom 4 and a scale of about 1.05; at either limit
				// the ratio is 1.
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepImageInView();
				return true;
			}
		});
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the image to fit the view, centred, and resets the zoom.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// The smaller ratio makes the whole image fit. A 400x200 image in a 200x200 view gives
		// scale 0.5 and is drawn 200x100, then moved 50 down to centre it.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2f, (getHeight() - scale * d.getIntrinsicHeight()) / 2f);
		zoom = 1f;
		setImageMatrix(matrix);
		Log.d(TAG, "#### image fitted at scale " + scale);
	}

	/**
	 * Centres the image along a side where it is smaller than the view, and otherwise stops its
	 * edges from moving inside the view.
	 */
	private void keepImageInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		// On a side where the image is larger than the view, -rect.left is negative only if the
		// left edge has moved into the view, and getWidth() - rect.right is positive only if the
		// right edge has. While the image covers the view, at most one of these applies, and it
		// pulls that edge back to the border.
		float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2f - rect.left
				: Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
		float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2f - rect.top
				: Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on panning from the finger that stays down.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stay), event.getY(stay));
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch and while more than one finger is down, so pinch
			// movement is not applied twice.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepImageInView();
				last.set(event.getX(), event.getY());
			}
			break;
		default:
			break;
		}
		return true;
	}
}
