package com.elteren.Vyucall;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to access Google Analytics trackers.
 */
public final class AnalyticsTrackers {

	public enum Target {
		APP
	}
	private static AnalyticsTrackers sInstance;

	/**
	 * Must be called exactly once before any getInstance(); a second call throws instead of
	 * replacing the tracker set.
	 */
	public static synchronized void initialize(Context context) {
		if (sInstance != null) {
			throw new IllegalStateException("Extra call to initialize analytics trackers");
		}

		sInstance = new AnalyticsTrackers(context);
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}

		return sInstance;
	}

	/**
	 * reference of Global-tracker
	 */
	private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

	/**
	 * Reference of application context
	 */
	private final Context mContext;

	private AnalyticsTrackers(Context context) {
		// Keeps only the application context, so this process-wide singleton never holds on to an
		// Activity.
		mContext = context.getApplicationContext();
	}


	/**
	 * @param target
	 * @return reference of TRacker class if already available otherwise create new
	 * one and return it.
	 */
	public synchronized Tracker get(Target target) {
		// Trackers are created on first request and reused afterwards; a new Target value needs
		// its own case here or get() throws.
		if (!mTrackers.containsKey(target)) {

			Tracker tracker;
			switch (target) {
			case APP:
				tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
				mTrackers.put(target, tracker);
				break;
			default:
				throw new IllegalArgumentException("Unhandled analytics target " + target);
			}

		}
		return mTrackers.get(target);
	}

}
