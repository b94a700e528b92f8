package com.elteren.Vyucall;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object. It sets up the analytics trackers once and sends screen views and
 * events through the APP tracker. The track methods never throw: callers use them outside any try
 * block, also from worker threads.
 */
public class VyuCallApplication extends Application {

	private String TAG = getClass().getSimpleName();

	private static VyuCallApplication mInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		try {
			AnalyticsTrackers.initialize(this);
			AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	public static synchronized VyuCallApplication getInstance() {
		return mInstance;
	}

	public synchronized void trackScreenView(String screenName) {
		try {
			Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
			t.setScreenName(screenName);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	public synchronized void trackEvent(String category, String action, String label) {
		try {
			Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}
}
