/*
 * Touches arrive only once setListView installs this adapter as the list's touch listener. A swipe
 * is judged once, when the finger lifts, from the down and up points alone, while the library
 * follows the finger and slides the row.
 */
package com.wdullaer.swipeactionadapter;

/*
 * Stands in for SwipeActionAdapter of the swipe-action list library (com.wdullaer:swipeactionadapter 1.4.x,
 * not available here), with the members ContactsNewActivity uses. It wraps the list's adapter and watches
 * horizontal swipes over the rows of its ListView. A swipe wider than normalSwipeFraction of the list's
 * width is direction 1 (right) or -1 (left), one wider than FAR_SWIPE_FRACTION is 2 or -2; the listener
 * gets it through onSwipe. Rows are not moved and the backgrounds are not drawn.
 */

import android.database.DataSetObserver;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

	private static final String TAG = "SwipeActionAdapter";

	/** Fraction of the list's width past which a swipe is a far one (direction 2 or -2). */
	private static final float FAR_SWIPE_FRACTION = 0.75f;

	public interface SwipeActionListener {
		boolean hasActions(int position);

		boolean shouldDismiss(int position, int direction);

		void onSwipe(int[] positionList, int[] directionList);
	}

	private final BaseAdapter mAdapter;
	private ListView mListView;
	private SwipeActionListener mListener;
	/**
	 * Set by setDimBackgrounds and setFixedBackgrounds but never read, since no background is
	 * drawn here; in the library both change how the backgrounds behind a swiped row are shown.
	 */
	private boolean mDimBackgrounds;
	private boolean mFixedBackgrounds;
	private float mNormalSwipeFraction = 0.25f;
	private final SparseIntArray mBackgrounds = new SparseIntArray();

	private float mDownX;
	private float mDownY;
	private int mDownPosition = AdapterView.INVALID_POSITION;

	public SwipeActionAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		// Changes the wrapped adapter announces reach the list through this one.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				SwipeActionAdapter.super.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				SwipeActionAdapter.super.notifyDataSetInvalidated();
			}
		});
	}

	public SwipeActionAdapter setListView(ListView listView) {
		mListView = listView;
		mListView.setOnTouchListener(this);
		return this;
	}

	public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
		mListener = listener;
		return this;
	}

	public SwipeActionAdapter setDimBackgrounds(boolean dimBackgrounds) {
		mDimBackgrounds = dimBackgrounds;
		return this;
	}

	public SwipeActionAdapter setFixedBackgrounds(boolean fixedBackgrounds) {
		mFixedBackgrounds = fixedBackgrounds;
		return this;
	}

	public SwipeActionAdapter setNormalSwipeFraction(float normalSwipeFraction) {
		mNormalSwipeFraction = normalSwipeFraction;
		return this;
	}

	/** The layout shown behind a row swiped in the given direction (kept, not drawn here). */
	public SwipeActionAdapter addBackground(int direction, int layoutResId) {
		mBackgrounds.put(direction, layoutResId);
		return this;
	}

	@Override
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mAdapter.getView(position, convertView, parent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
			return false;
		case MotionEvent.ACTION_UP:
			int position = mDownPosition;
			mDownPosition = AdapterView.INVALID_POSITION;
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			if (position == AdapterView.INVALID_POSITION || mListener == null || mListView.getWidth() == 0
					|| Math.abs(dx) <= Math.abs(dy)) {
				return false;
			}
			float fraction = Math.abs(dx) / mListView.getWidth();
			if (fraction < mNormalSwipeFraction || !mListener.hasActions(position)) {
				return false;
			}
			int direction = fraction >= FAR_SWIPE_FRACTION ? 2 : 1;
			if (dx < 0) {
				direction = -direction;
			}
			Log.d(TAG, "swipe position " + position + " direction " + direction);
			// The list must not also take the gesture for a click on the row.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			mListView.onTouchEvent(cancel);
			cancel.recycle();
			// Without row animation a dismissed row and a returning one look the same.
			boolean dismiss = mListener.shouldDismiss(position, direction);
			Log.d(TAG, "dismiss " + dismiss);
			mListener.onSwipe(new int[] { position }, new int[] { direction });
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDownPosition = AdapterView.INVALID_POSITION;
			return false;
		default:
			return false;
		}
	}
}
