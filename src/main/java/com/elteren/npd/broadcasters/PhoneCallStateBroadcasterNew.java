/*
 * Reacts to phone call broadcasts. For an incoming call it either plays a video ringtone or shows
 * a custom incoming call screen, and for an outgoing call it looks up the callee's status and
 * shows it as a toast. onReceive branches on the intent action and the "state" extra, and compares
 * that with the previous state kept in static fields: RINGING then IDLE is a missed call, RINGING
 * then OFFHOOK is an answered call, and RINGING while OFFHOOK is a waiting call. For incoming
 * calls, ShouldVideoToneServiceBeOpened picks a video from the contacts_metadata table or the
 * app's own Video.mp4. Then playVideo or startNormalIncomingCallUI starts the matching service,
 * and the stop methods send the stop action and restore the ringer mode. For outgoing calls the
 * GetCalleeStatus task reads the stored status, asks the server, stores the reply and shows the
 * result through ToastGenericNew.
 */
package com.elteren.npd.broadcasters;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.ToastGenericNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;
import com.elteren.npd.service.NormalIncomingCallServiceNew;
import com.elteren.npd.service.VideoIncomingCallServiceNew;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PhoneCallStateBroadcasterNew extends BroadcastReceiver{

	private String TAG = this.getClass().getSimpleName();
	/**
	 * Number of the current call, taken from the outgoing or incoming extra; GetCalleeStatus reads
	 * it later from a background thread and again in onPostExecute, so a newer broadcast can
	 * change it under a running task.
	 */
	public static String phone_number = null;
	/**
	 * The "state" extra of the previous broadcast. It becomes null after an IDLE broadcast, and
	 * after any broadcast without a "state" extra, so a later RINGING is not mistaken for call
	 * waiting.
	 */
	private static String lastKnownPhoneState = null;
	/**
	 * True after a ring or an answered ring, false when OFFHOOK arrives without a ring before it;
	 * at IDLE it tells a received call from an outgoing one.
	 */
	private static boolean isIncoming = false;
	/**
	 * Per-call values filled in by ShouldVideoToneServiceBeOpened and sent as service extras;
	 * onReceive's finally clears videoPath, contact_id and correctedPhoneNumber, while imagePath
	 * is reset at the start of the next check.
	 */
	private String videoPath = null;
	private String contact_id = null;
	private String correctedPhoneNumber = null;
	private String imagePath = null;
	/**
	 * Ringer mode seen just before muting ("normal", "vibrate" or "mute"); stopVideo uses it to
	 * decide what to restore.
	 */
	private static String RingtoneStatus = "normal";
	/**
	 * Stream volumes are only read when the ringer was in normal mode; otherwise the values from
	 * an earlier call (or 0 and 7 at first) are passed to the video service.
	 */
	private static int ringtone_volume = 0;
	private static int media_volume = 0;
	private static int ringtoneMaxVolume = 7;
	/**
	 * Outcome of the video check for the current ring; it decides whether the stop calls go to the
	 * video service or the normal call service, and both stop methods set it back to false.
	 */
	private static boolean shouldVideoToneServiceBeOpened = true;
	/**
	 * Set once a start request was sent for this ring, so a repeated RINGING broadcast does not
	 * start a second service; cleared on IDLE.
	 */
	public static  boolean lollipopAlreadyRinging = false;
	/**
	 * True when onReceive finishes normally or returns early, false when it catches an exception.
	 */
	public static boolean executionDone = false;
	/**
	 * Shared between the receiver and GetCalleeStatus; at most one task is kept here, and starting
	 * a new one cancels the old one first.
	 */
	public static ToastGenericNew toastGeneric = null;
	public static GetCalleeStatus getCalleeStatus = null;
	public static boolean LolliPopIsCallWaiting = false;
	/**
	 * Context of the outgoing-call broadcast; GetCalleeStatus uses it both in the background and
	 * when it shows the toast.
	 */
	private Context context1 = null;
	
	PhoneStateListener customPhoneListener = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d(TAG,"PhoneCallStateBroadcasterNew started");
			
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			// Registers the listener only while this instance has none, so repeated broadcasts to
			// the same instance do not add more listeners.
			if(customPhoneListener == null) {
				customPhoneListener = new PhoneStateListener();
				
				telephony.listen(customPhoneListener, 
						PhoneStateListener.LISTEN_CALL_STATE);
			}
			
			Bundle data = intent.getExtras();
			// A broadcast without extras skips all handling and leaves lastKnownPhoneState as it
			// was.
			if(data != null && !data.isEmpty()) {
				
				//if service is OFF, go out from here immidiately
				
				GeneralOperationsNew mGeneralOperationsNew = new GeneralOperationsNew();
				
				// When the user is not registered or the service is switched off, the call is
				// forgotten and the stored state is not touched.
				if (!mGeneralOperationsNew.getBooleanSharedPreferenceValue(context,"pref_is_user_registered") || !mGeneralOperationsNew.getBooleanSharedPreferenceValue(context,"pref_is_service_on")){
					phone_number = null;
					executionDone = true;
					return;
				}
				String newPhoneState = null;
				if(intent.hasExtra("state"))
					newPhoneState = intent.getStringExtra("state");
				
				Log.d(TAG, "newPhoneState :::::::  "+newPhoneState+" lastKnownPhoneState "+lastKnownPhoneState);
				// The outgoing action is checked before any state; if such an intent has no
				// "state" extra, lastKnownPhoneState becomes null at the end.
				if(Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())){
					
					phone_number = intent.getStringExtra
							(Intent.EXTRA_PHONE_NUMBER);
					Log.d(TAG, "Outgoing call Phone Number!!!!!!! : "+phone_number);
					context1 = context;
					LolliPopIsCallWaiting = false;
					
					//to display status
					try {
						// A status lookup still running for an earlier call is cancelled and its
						// toast marked canceled, so only the latest call's status can appear.
						if(getCalleeStatus != null && !getCalleeStatus.isCancelled()) {
							//Dismiss current toast
							if(toastGeneric != null)
								toastGeneric.CallCanceled = true;
							try{
								getCalleeStatus.cancel(true);
							} catch (Exception e) {}
							try {
								getCalleeStatus = null;
								toastGeneric = null;
							} catch (Exception e) {
								Log.d(TAG,""+e);
							}
						}
						getCalleeStatus = new GetCalleeStatus();
						// THREAD_POOL_EXECUTOR lets the network lookup run beside other AsyncTasks
						// instead of queuing behind them on the default serial executor.
						getCalleeStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { });
					} catch (Exception e) {
						Log.d(TAG,""+e);
					}
					
				}
				
				else if(data.getString(TelephonyManager.EXTRA_STATE)
						.equals(TelephonyManager.EXTRA_STATE_RINGING)){
					
					phone_number = data
							.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
					Log.d(TAG, "Incoming Call Phone Number!!!!!!! : "+phone_number);
					
					
					
					isIncoming = true;
					
					// A ring while the last state was OFFHOOK is a second call during an active
					// one; it only sets the waiting flag and starts neither video nor call screen.
					if(lastKnownPhoneState != null && lastKnownPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
						Log.d(TAG, "@@@@Call is in waiting state !!!!!!");
						LolliPopIsCallWaiting = true;
					} else {
						// Starts at most one service per ring, and none for a waiting call.
						if(!LolliPopIsCallWaiting && !lollipopAlreadyRinging) {//Go ahead
							String appValidCode = mGeneralOperationsNew.getStringSharedPreferenceValue(context,"pref_appValidCode");
							// Codes "2" and "3" stop here before anything starts;
							// lollipopAlreadyRinging stays false, so later IDLE or OFFHOOK
							// broadcasts will not try to stop a service.
							if(appValidCode != null && ("2".equals(appValidCode) || "3".equals(appValidCode))) {
								//app code 2 or 3: the app must not work
								return;
							}
							
							//check for vtone
							shouldVideoToneServiceBeOpened = ShouldVideoToneServiceBeOpened(context);
							// The flag is set before muting and playing, so an IDLE or OFFHOOK
							// that follows knows a service was started.
							if(shouldVideoToneServiceBeOpened){
								lollipopAlreadyRinging = true;
								CheckAndMuteIfPhoneisNotMute(context);
								playVideo(context, phone_number);
							}
							else{
								lollipopAlreadyRinging = true;
								startNormalIncomingCallUI(context, phone_number);
							}
						}
					}
				}
				
				else if(data.getString(TelephonyManager.EXTRA_STATE)
						.equals(TelephonyManager.EXTRA_STATE_IDLE)){
					
					Log.d(TAG, "2....newPhoneState "+newPhoneState+"    lastKnownPhoneState "+lastKnownPhoneState);
					
					
					// RINGING then IDLE is a missed call: stop whichever service this ring
					// started, only if one was started.
					if(lastKnownPhoneState != null && lastKnownPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){//Missed call
						Log.d(TAG, "Missed call !!!!!!!");
						
						
						if(shouldVideoToneServiceBeOpened && lollipopAlreadyRinging){
							stopVideo(context);
						}
						else if(!shouldVideoToneServiceBeOpened && lollipopAlreadyRinging){
							stopNormalIncomingCallUI(context);
						}
						
						
					}
					else{
						
						// IDLE after an answered incoming call needs only the flag resets below.
						if(isIncoming){//Call ended
							Log.d(TAG, "Received Call Ended !!!!!!!");
							

						}
						else{//Call ended
							// IDLE after a dialled call: cancel the status lookup and mark its
							// toast canceled, the same way a new outgoing call does.
							Log.d(TAG, " Outgoing Call Ended !!!!!!!");
							//to display status
							try {
								if(getCalleeStatus != null && !getCalleeStatus.isCancelled()) {
									//Dismiss current toast
									if(toastGeneric != null)
										toastGeneric.CallCanceled = true;
									try{
										getCalleeStatus.cancel(true);
									} catch (Exception e) {}
									try {
										getCalleeStatus = null;
										toastGeneric = null;
										
									} catch (Exception e) {
										Log.d(TAG, ""+e);
									}
								}
								
							} catch (Exception e) {
								Log.d(TAG, ""+e);
							}
						}
					}
					
					// Both flags are reset so the next ring can start a service again.
					lollipopAlreadyRinging = false;
					LolliPopIsCallWaiting = false;
					
					// Setting this to null makes lastKnownPhoneState null after every IDLE, which
					// is the state the ringing branch treats as "not in a call".
					newPhoneState = null;
					
				}
				
				else if(data.getString(TelephonyManager.EXTRA_STATE)
						.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
					
					LolliPopIsCallWaiting = false;
					Log.d(TAG, "3....newPhoneState "+newPhoneState+"    lastKnownPhoneState "+lastKnownPhoneState);
					
					// RINGING then OFFHOOK means the incoming call was answered, so the ringtone
					// video or call screen is stopped.
					if(lastKnownPhoneState != null && lastKnownPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){//Incoming Call is received
						Log.d(TAG, "Call is received !!!!!!!");
						
						isIncoming = true;
						
						if(shouldVideoToneServiceBeOpened && lollipopAlreadyRinging){
							stopVideo(context);
						}
						else if(!shouldVideoToneServiceBeOpened && lollipopAlreadyRinging){
							stopNormalIncomingCallUI(context);
						}
						
						
					}
					else{
						// OFFHOOK without a ring before it is a call this phone dialled.
						isIncoming = false;
						Log.d(TAG, "@@@// This code will execute when the call is dialled .");
					}
					
					LolliPopIsCallWaiting = false;
				}
				
				// Stored for the next broadcast, whichever branch ran.
				lastKnownPhoneState = newPhoneState;
			}
			executionDone = true;
		} catch (Exception e) {
			Log.d(TAG,""+e);
			// Any exception, including a missing state extra, ends handling with executionDone
			// false, and lastKnownPhoneState is not updated.
			executionDone = false;
		} finally {
			Log.d(TAG,"PhoneCallStateBroadcasterNew executionDone  "+executionDone);
			videoPath = null;
			contact_id = null;
			correctedPhoneNumber = null;
		}
	}



	/**
	 * Waits one second on the calling thread, then starts the video service with the ringer
	 * snapshot and the per-call values from the last ShouldVideoToneServiceBeOpened call.
	 */
	private void playVideo(Context context, String phone_number) {
		Log.d(TAG, "************************************");
		
		try {
			Thread.sleep(1000);
			context.startService(new Intent(context, VideoIncomingCallServiceNew.class)
			.setAction("startVideo")
			.putExtra("ringtoneStatus", RingtoneStatus)
			.putExtra("phone_number", phone_number)
			.putExtra("ringtone_volume", ringtone_volume)
			.putExtra("media_volume", media_volume)
			.putExtra("ringtoneMaxVolume", ringtoneMaxVolume)
			.putExtra("correctedPhoneNumber", correctedPhoneNumber)
			.putExtra("contact_id", contact_id)
			.putExtra("video_path", videoPath)
			.putExtra("imagePath", imagePath));
		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
	}



	/**
	 * Ringer mode is restored only when it was normal or vibrate before the ring; a phone that was
	 * silent is left as it is.
	 */
	private void stopVideo(Context con) {
		Log.d(TAG, "###################################");
		
		if("normal".equals(RingtoneStatus) || "vibrate".equals(RingtoneStatus))
			CheckAndUnMuteRingtone(con);
		
		
		try {
			con.startService(new Intent(con, VideoIncomingCallServiceNew.class)
			.setAction("stopVideo"));
		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
		
		shouldVideoToneServiceBeOpened = false;
	}
	
	/**
	 * Same one-second wait as playVideo; the normal call screen gets the contact values but no
	 * audio settings, and the ringer is left unchanged.
	 */
	private void startNormalIncomingCallUI(Context context, String phone_number) {
		Log.d(TAG, "************************************");
		
		try {
			Thread.sleep(1000);
			context.startService(new Intent(context, NormalIncomingCallServiceNew.class)
			.setAction("startCall")
			.putExtra("phone_number", phone_number)
			.putExtra("correctedPhoneNumber", correctedPhoneNumber)
			.putExtra("contact_id", contact_id)
			.putExtra("imagePath", imagePath));
		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
		
	}



	/**
	 * Sends the stop action to the normal call service and clears the video flag until the next
	 * ring computes it again.
	 */
	private void stopNormalIncomingCallUI(Context con) {
		Log.d(TAG, "###################################");
		
		try {
			con.startService(new Intent(con, NormalIncomingCallServiceNew.class)
			.setAction("stopCall"));
		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
		
		shouldVideoToneServiceBeOpened = false;
	}



	/**
	 * Only in normal mode does it save the volumes and switch the phone to vibrate, so the video
	 * plays without the ringtone; in vibrate or silent mode the ringer is not changed. An
	 * exception is ignored, and RingtoneStatus then keeps the value from the previous call.
	 */
	private void CheckAndMuteIfPhoneisNotMute(Context con){
		AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
		try {
			if(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				RingtoneStatus = "vibrate";
			else if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				RingtoneStatus = "mute";
			else{/*normal*/
				RingtoneStatus = "normal";
				getRingerVolume(con, am);
				MuteRingtone(con, am);
			}

			Log.d(TAG, "@@@@@@@ RingtoneStatus "+RingtoneStatus);
		}
		catch(Exception e){}

	}


	/**
	 * Uses vibrate rather than silent, so the phone still vibrates while the video plays.
	 */
	private void MuteRingtone(Context con, AudioManager am) {
		try{
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
		catch(Exception e){
			Log.d(TAG, ""+e);
		}
	}



	/**
	 * Undoes CheckAndMuteIfPhoneisNotMute: "normal" goes back to normal mode, "vibrate" is set to
	 * vibrate again, and "mute" changes nothing.
	 */
	private void CheckAndUnMuteRingtone(Context context){

		if("normal".equals(RingtoneStatus)){

			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			try{
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			catch(Exception e){}
		}

		else if("vibrate".equals(RingtoneStatus)){
			Log.d(TAG, "@@@@@@@@@ setting the ringtone to vibrate again if it was changed to silent by turning phone face downwards ");
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			try{
				am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
			catch(Exception e){

			}
		}

	}





	/**
	 * Reads the current ring and music volumes and the ring stream maximum into the static fields;
	 * if this fails, the older values stay.
	 */
	private void getRingerVolume(Context cnt, AudioManager mAudioManager){

		try{

			ringtone_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			Log.d(TAG, "ringtone_volume "+ringtone_volume);

			media_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			Log.d(TAG, "media_volume "+media_volume);


			ringtoneMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			Log.d(TAG, "ringtoneMaxVolume "+ringtoneMaxVolume);

		}
		catch (Exception e) {
			Log.d(TAG, ""+e);
		}
	}

	/**
	 * Returns true when a video should play, setting videoPath on the way. A flag marks "no usable
	 * contact video": the number is unknown, the contact has no row or an empty video_path, or a
	 * path on external storage is unmounted, missing, unreadable or smaller than 1024 bytes. When
	 * flagged, the app's own Video.mp4 is used only if pref_video_tone_for_self is on, otherwise
	 * the result is false. Example: a known contact whose stored video is a 600-byte file on the
	 * SD card, with the preference on, plays Video.mp4. Any exception returns false.
	 */
	private boolean ShouldVideoToneServiceBeOpened(Context cont){

		DataBaseInitializerNew db = null;
		Cursor cursor = null;
		String extStore = null;
		String[] columns = new String[] {"video_file_name",
				"video_path", "thumbnail_image_path"};

		GeneralOperationsNew mGeneralOperationsNew = new GeneralOperationsNew();
		boolean flag = false;
		// Cleared first so an image from an earlier call is never sent with this one.
		imagePath = null;

		try{
			//fetch the country code of user from shared pref
			db = new DataBaseInitializerNew(cont.getApplicationContext());
			db.openDataBase();

			String country_code = mGeneralOperationsNew.getStringSharedPreferenceValue(cont, "pref_user_country_code");

			//correct the mobile number for proper matching of msisdn in the table
			correctedPhoneNumber = mGeneralOperationsNew.correctTheMsisdn(phone_number, country_code);


			// A null id means the number is not in the phone book, which always falls back to the
			// generic video.
			contact_id = mGeneralOperationsNew.getContactIdOfContact(phone_number, cont);

			if(contact_id == null){//UNKNOWN NUMBER

				flag = true;

			}

			else{


				//give higher priority to DB records from contacts_metadata table only

				cursor = db.getMyDataBase().query("contacts_metadata", 
						columns,
						"msisdn=?", new String[] {correctedPhoneNumber}, 
						null, null, null);

				// A known contact with no metadata row gets the generic video and its phone book
				// picture.
				if (cursor.getCount() == 0){

					flag = true;

					imagePath = getImageOfContactFromPhoneBook(cont, correctedPhoneNumber);
				}


				else if(cursor.moveToNext()){

					//use the stored image path if the file exists, else take the image from the phone book
					imagePath = cursor.getString(2);
					// A stored thumbnail path is used only while the file still exists.
					if( imagePath == null || !(new File(imagePath).exists())){

						imagePath = getImageOfContactFromPhoneBook(cont, correctedPhoneNumber);
					}

					//check if video path is NULL or EMPTY

					if(cursor.getString(1) == null || "".equals(cursor.getString(1).trim())){//check for user specific video
						flag = true;//video is not detected
					}

					else{


						//video is available in record
						//check if the file is present for reading
						videoPath = cursor.getString(1);


						//check if video path is in sdcard
						try{
							extStore = Environment.getExternalStorageDirectory().getAbsolutePath();

							// Only paths under external storage are checked for mount state,
							// existence and size; any other non-empty path is accepted without
							// checks.
							if(videoPath.startsWith(extStore)){
								if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){

									flag = true;

								}

								else{
									File video_file = new File(videoPath);
									if(video_file.exists() && video_file.canRead()){

										// Files under 1024 bytes are treated as broken and fall
										// back to the generic video.
										if(video_file.canRead() && video_file.length() < 1024)//check if file is not corrupted
											flag = true;
									}
									else{
										flag = true;
									}

								}
							}//end of if check for video path in sdcard


						}

						catch(Exception e){
							flag = true;
						}


					}
				}
			}


			if(flag){//no user corresponding video, now check for generic video subject to default demo video condition


				//check if user specific or generic video is NOT recorded

				if(mGeneralOperationsNew.getBooleanSharedPreferenceValue(cont, "pref_video_tone_for_self")){
					// Resolves Video.mp4 in the app's private files directory; the file's
					// existence is not checked here.
					videoPath = cont.getFileStreamPath("Video.mp4").getAbsolutePath();
				}
				else{
					return false;
				}			
			}
			
			return true;
		}

		catch (Exception e) {
			return false;
		}
		finally{
			// Runs on every return, including the early ones above, so the cursor and database are
			// always released.
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}

			if(db != null)
				db.close();


		}
	}
	
	
	/**
	 * Looks the number up through the contacts PhoneLookup filter and returns the thumbnail of the
	 * first match. That value is a content URI string, not a file path, and it is null when
	 * nothing matches or the query fails.
	 */
	private String getImageOfContactFromPhoneBook(Context context, String mobileNumber) {
		String ImagePath = null;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
			cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null);
			if (cursor.moveToFirst()) {
				ImagePath = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
			}

		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
		finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e) {}
				
			}
		}
		return ImagePath;
	}
	
	/**
	 * Same PhoneLookup query as above, returning the display name of the first match, or null when
	 * there is none or the lookup fails.
	 */
	private String getName(Context context, String mobileNumber) {
		String display_name = null;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
			cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor.moveToFirst()) {
				display_name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
		finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e) {}
				
			}
		}
		return display_name;
	}
	
	/**
	 * Background lookup of the dialled callee's status. The instance fields carry the result from
	 * doInBackground to onPostExecute, and fetched_online turns "true" only when a status from the
	 * server was used.
	 */
	class GetCalleeStatus extends AsyncTask<String, String, String> {
		
		String callee_status = null;
		String callee_name = null;
		String imagePath = null;
		String contacts_metadata_table = "contacts_metadata";
		String fetched_online = "false";
		
		/**
		 * Before starting background thread
		 * */
		@Override
		protected void onPreExecute() {
			
			Log.d(TAG, "@@@@@@@ GetCalleeStatus onPreExecute ");
			// Clears the shared toast so a new status toast starts from nothing.
			toastGeneric = null;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... f_url) {
			// Uses the context saved by the outgoing-call broadcast, because the task has no
			// context of its own.
			displayCalleeStatus(context1);
			return null;
		}
		
		@Override
		protected void onCancelled(String file_url) {
		}


		/**
		 * After completing background task show the callee status
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			try {
				// A cancelled task shows nothing, and an empty or null status shows nothing
				// either.
				if(!isCancelled()) {
					if(callee_status != null && !"".equals(callee_status)){
						
						//******************** GA  **********************
						VyuCallApplication.getInstance().trackEvent("Outgoing Call with status fetched from server", fetched_online, "");
						//*************************************************
						
						toastGeneric = new ToastGenericNew();
						// Reads the static number at display time; if no contact name is found or
						// it is blank, the number itself is shown as the title.
						callee_name = getName(context1, phone_number);
						toastGeneric.showToastMessage(context1, phone_number, callee_status, imagePath, (callee_name == null || "".equals(callee_name.trim())) ? phone_number : callee_name);
					}
					
					callee_status = null;
					imagePath = null;
					callee_name = null;
				}
			} catch (Exception e) {
				Log.d(TAG, ""+e);
			}
			
		}
		
		
	
		/**
		 * Takes a status from the local database first and then asks the server, which can replace
		 * it. Without a contact the stored status for an unknown number is used. A contact's row
		 * gives its own status_value unless the feature is "OFF", or "Online" when the status has
		 * expired or is empty and the default status preference is on.
		 */
		private void displayCalleeStatus(Context con){
			DataBaseInitializerNew db = null;
			Cursor cursor = null;
			GeneralOperationsNew mGeneralOperations = new GeneralOperationsNew();
			boolean flag = false;
			
			HttpConnection httpconnection = new HttpConnection();
			// kept here: onReceive's finally clears the receiver's fields while this runs in the background
			String correctedPhoneNumber = null, contact_id = null;
			
			String[] columns = new String[] {"status_value", "status_feature","status_duration_left", "thumbnail_image_path"};


			try{
				

				boolean pref_is_default_status_feature_on = mGeneralOperations.getBooleanSharedPreferenceValue(con,"pref_is_default_status_feature_on");
				
				db = new DataBaseInitializerNew(con.getApplicationContext());
				db.openDataBase();
				
				//stop if the app code is invalid
				String appValidCode = mGeneralOperations.getStringSharedPreferenceValue(con,"pref_appValidCode");
				// Returning here skips the server call; the finally block still closes the
				// database.
				if(appValidCode != null && ("2".equals(appValidCode) || "3".equals(appValidCode))) {
					return;
				}
				
				String country_code = mGeneralOperations.getStringSharedPreferenceValue(con, "pref_user_country_code");
				
				//correct the mobile number for proper matching of msisdn in the table
				correctedPhoneNumber = mGeneralOperations.correctTheMsisdn(phone_number, country_code);
				
				contact_id = mGeneralOperations.getContactIdOfContact(phone_number, con);
				
				if(contact_id == null){//UNKNOWN NUMBER
					
					callee_status = mGeneralOperations.getUnknownNumberStatus(con, correctedPhoneNumber);
					
					flag = true;
				}
				
				else{
					// The flag is set on both branches, so the server is asked for every number
					// unless an exception occurs first.
					flag = true;
					Log.d(TAG, "@@@@@@@ displayCalleeStatus from DB ");

					cursor = db.getMyDataBase().query(contacts_metadata_table, 
							columns,
							"msisdn=? and status_feature is NOT NULL", new String[] {correctedPhoneNumber}, 
							null, null, null);
					
					Log.d(TAG, "@@@@@@@ displayCalleeStatus count "+cursor.getCount());
					
					// Only the first matching row is used.
					if(cursor.getCount() != 0 && cursor.moveToNext()){
						
						//use the stored image path if the file exists, else take the image from the phone book
						imagePath = cursor.getString(3);
						if( imagePath == null || !(new File(imagePath).exists())){
							
							imagePath = getImageOfContactFromPhoneBook(con, correctedPhoneNumber);
						}
						
						// A null, empty or any value other than exactly "OFF" lets the stored
						// status through; "OFF" leaves callee_status null as far as the database
						// is concerned.
						if(cursor.getString(1) == null || "".equals(cursor.getString(1).trim()) || !("OFF".equals(cursor.getString(1).trim()))){//status feature  not "OFF"
							
							// status_duration_left holds an absolute expiry time in epoch
							// milliseconds (insertOrUpdateStatusofContact stores now plus the
							// duration), so a value before now means the status has run out.
							if(cursor.getString(2) != null && !"".equals(cursor.getString(2).trim()) && cursor.getLong(2) < System.currentTimeMillis()){//user status is expired
								//check default status feature
								if(pref_is_default_status_feature_on){
									callee_status = "Online";
								}
							}
							else{
								
								if(cursor.getString(0) == null || "".equals(cursor.getString(0).trim())){
									if(pref_is_default_status_feature_on){
										callee_status = "Online";
									}
								}	
								else{//user has set his own status
									callee_status = cursor.getString(0);
								}
							}
						}
						
					}
				}
				
				//check about status of the user from server
				if (flag) {
					
					// A '0' result ends the lookup without a server call, and any status already
					// found locally is still shown.
					if(mGeneralOperations.is3GOrWifiOn(context1) == '0')
						return;
					
					String URL = PropertiesNew.url_getCalleeStatus;
					
					List<NameValuePair> iAmbNameValuePairs = new ArrayList<NameValuePair>();
					iAmbNameValuePairs.add(new BasicNameValuePair("imei", mGeneralOperations.readIMEI(con)));
					iAmbNameValuePairs.add(new BasicNameValuePair("msisdn", mGeneralOperations.getStringSharedPreferenceValue(con, "pref_user_msisdn_full")));
					iAmbNameValuePairs.add(new BasicNameValuePair("version", mGeneralOperations.AppVersion(con)));
					iAmbNameValuePairs.add(new BasicNameValuePair("contact_msisdn", correctedPhoneNumber));
					iAmbNameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));

					String res = null;

					// The boolean argument passed depends only on whether a local status was
					// already found.
					if(callee_status != null)
						res = httpconnection.sendDataFast(URL, iAmbNameValuePairs, true, 0);
					else
						res = httpconnection.sendDataFast(URL, iAmbNameValuePairs, false, 0);
					
					Log.d(TAG, "status : "+res);
					//response object "response" holds success, msgStatus (1 = status enabled),
					//durationLeft, statusMsg and msgId
					

					if (res != null || callee_status != null) {
						
						if(res != null){//request executed successfully on server
							//check for error code
							JSONParser parser=new JSONParser();

							// The reply must be a JSON object holding a "response" object; a
							// different shape throws, is logged, and leaves the local status in
							// place.
							JSONObject topObject = (JSONObject) parser.parse(res);

							JSONObject response = (JSONObject)topObject.get("response");
							String success = (((String)response.get("success")).trim());
							//check for success message
							if("1".equals(success)){

								//STEP 1 : STATUS_VALUE
								long msgStatus = (Long)response.get("msgStatus");

								// A server status is accepted only with a non-null statusMsg, a
								// durationLeft above zero and a msgId other than "0". It is stored
								// even when msgStatus is not 1, but then it is saved with feature
								// "OFF" and the displayed status stays the local one.
								if(response.get("statusMsg") != null && response.get("durationLeft") != null && (Long)response.get("durationLeft") > 0  && !((((String)response.get("msgId")).equals("0")))){
									if(msgStatus == 1)
									{
										callee_status = ((String)response.get("statusMsg")).trim();
										fetched_online = "true";
									}

									//Store the status value in database
									if(contact_id == null){
										// Numbers without a contact are stored through the
										// unknown-number store and not in contacts_metadata.
										mGeneralOperations.storeUnknownNumberStatus(con, callee_status, correctedPhoneNumber);
									}
									else						
										insertOrUpdateStatusofContact(con, db, correctedPhoneNumber, contact_id, ((String)response.get("statusMsg")), ((Long)response.get("durationLeft")), ((String)response.get("msgId")), ((msgStatus == 1) ? "ON" : "OFF"));
								}
								else{
									// When the server has no valid status, the default "Online"
									// applies only if the preference is on; if success is not "1",
									// the local status is kept.
									if(pref_is_default_status_feature_on){
										callee_status = "Online";
									}
								}

							}//end of if block when action id is success

						}//end of else when response is available

					}
				}//end of flag if check
			}
			
			
			catch (Exception e) {
				Log.d(TAG, ""+e);
			}
			finally{
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
				if(db != null)
					try {
						db.close();
					} catch (Exception e) {}
			}
		
			
		}
		
		
		

		/**
		 * Function to insert or update the status of a contact in db
		 * @throws Exception 
		 * */
		void insertOrUpdateStatusofContact(Context cont, DataBaseInitializerNew db, String msisdn, String contact_id, String status_value, long durationLeft, String statusId, String status_feature) throws Exception{
			
			// Converts the server's relative durationLeft into an absolute expiry time. Example:
			// durationLeft 3600000 received at time T stores T + 3600000, which the check in
			// displayCalleeStatus compares with the current time. New rows get a null contact_id;
			// existing rows are matched by msisdn. Any database error is rethrown and caught by
			// displayCalleeStatus.
			ContentValues vals = new ContentValues();

			boolean flag;

			String[] contact_details = new String[]{msisdn};

			try{


				flag = isContactAvailable(cont, db, msisdn, contact_id);

				// Insert needs msisdn and contact_id as well, since the row does not exist yet;
				// update keeps them.
				if(!flag){//insert


					vals.put("msisdn", msisdn);
					vals.putNull("contact_id");
					vals.put("status_id", statusId);
					vals.put("status_value", status_value);
					vals.put("status_duration_left", System.currentTimeMillis() + durationLeft);
					vals.put("status_feature", status_feature);

					db.getMyDataBase().insert(contacts_metadata_table, null, vals);
				}

				else{
					//update row in contacts_metadata_table
					vals.put("status_id", statusId);
					vals.put("status_value", status_value);
					vals.put("status_duration_left", System.currentTimeMillis() + durationLeft);
					vals.put("status_feature", status_feature);

					db.getMyDataBase().update(contacts_metadata_table, vals, "msisdn=?", contact_details);
				}

			}
			catch(Exception e){
				throw e;
			}

		}
		
		
		/**
		 * Function to check if contact is available or not in db
		 * */
		private boolean isContactAvailable(Context cont, DataBaseInitializerNew db, String msisdn, String contact_id){
			Cursor cursor = null;
			String[] columns = new String[] {"msisdn"};


			String[] contact_details = new String[]{msisdn};


			try{
				
				cursor = db.getMyDataBase().query(contacts_metadata_table, 
						columns,
						"msisdn=?", contact_details, 
						null, null, null);



				if (cursor.getCount() == 0){
					return false;
				}

				else{
					return true;
				}

			}

			catch (Exception e) {
				Log.d(TAG, ""+e);
			}

			finally{
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}

			}

			return false;
		}
		
	}//end of INNER CLASS
	
}
