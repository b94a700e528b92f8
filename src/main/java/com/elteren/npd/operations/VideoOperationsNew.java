/*
 * Writes three video-tone flags into the private preferences file "PrefsFile", each under a key
 * equal to its parameter name, and returns true once they are committed or false if any step
 * throws.
 */
package com.elteren.npd.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

//class for all operations on video to insert in preferences 

public class VideoOperationsNew {


	private String TAG = getClass().getSimpleName();

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	//store video tone flags in shared preferences
	public boolean insertVideoInfoIntoDB(final Context context, boolean pref_is_user_video_tone_available, boolean pref_video_tone_for_self,
			boolean pref_video_tone_enabled_for_contacts)
	{

		try
		{
			settings= context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
			editor=settings.edit();
			editor.putBoolean("pref_is_user_video_tone_available", pref_is_user_video_tone_available);
			editor.putBoolean("pref_video_tone_for_self", pref_video_tone_for_self);
			editor.putBoolean("pref_video_tone_enabled_for_contacts", pref_video_tone_enabled_for_contacts);
			// commit writes synchronously, but its own boolean result is ignored, so only a thrown
			// exception makes this method return false.
			editor.commit();
		}
		catch(Exception e)
		{
			Log.d(TAG,""+e);
			return false;
		}
		finally
		{
			// Runs on both the success and the failure path, so the object keeps no preferences
			// handle between calls.
			settings=null;
			editor=null;
		}
		return true;
	}


}
