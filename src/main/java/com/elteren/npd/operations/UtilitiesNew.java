package com.elteren.npd.operations;

import android.content.Context;
import android.content.pm.PackageManager;

//class for all calculation 
public class UtilitiesNew {



	/**
	 * Formats as "m:ss", or "h:m:ss" when hours are nonzero. Minutes are never zero-padded, so
	 * 3723000 ms gives "1:2:03".
	 */
	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";

		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		if (hours > 0) {
			finalTimerString = hours + ":";
		}

		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}


	//Calculate progress percentage from current and total duration
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage = (double) 0;

		// Both values are cut to whole seconds. If totalDuration is below 1000, totalSeconds is 0,
		// so the result is 0 (current also 0) or Integer.MAX_VALUE (Infinity).
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress progress in percent
	 * @param totalDuration total duration in milliseconds
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// The total is cut to whole seconds first, so the result is always a multiple of 1000. For
		// example, 50% of 5999 ms gives 2000.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	/**
	 * uri is a package name. The result is true only when the PackageManager resolves it.
	 */
	public static boolean isAppInstalled(String uri, Context context) {	    
	    boolean app_installed = false;
	    try {
	        context.getPackageManager().getApplicationInfo(uri, 0);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}




}
