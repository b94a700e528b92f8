/*
 * Gives one shared instance; getInstance ignores its context here, whereas the library's
 * getInstance uses it.
 */
package com.google.android.gms.analytics;

/*
 * Stands in for GoogleAnalytics of Google Play services analytics (not available here): gives the
 * trackers through which the app reports screens and events; those hits are only logged.
 */

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	private static final String TAG = "GoogleAnalytics";

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** The tracker configured by the given XML resource (only its id is kept, to name the hits). */
	public Tracker newTracker(int configResId) {
		Log.d(TAG, "newTracker " + configResId);
		return new Tracker(configResId);
	}
}
