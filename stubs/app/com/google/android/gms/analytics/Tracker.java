/*
 * Unlike the Play services Tracker, send transmits nothing to Google Analytics.
 */
package com.google.android.gms.analytics;

/*
 * Stands in for Tracker of Google Play services analytics: keeps the current screen name and records
 * every hit sent with Log.d.
 */

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = "Tracker";

	private final int configResId;
	private String screenName;

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	/** The screen that the following hits belong to. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, "hit tracker=" + configResId + " screen=" + screenName + " " + hit);
	}
}
