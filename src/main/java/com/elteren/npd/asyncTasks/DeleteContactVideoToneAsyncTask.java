/*
 * Deletes a contact's video tone in the background and then reopens the contact detail screen with
 * that contact's list entry marked as no longer playable. The constructor copies the entry at the
 * given position into a private map. onPreExecute shows a progress dialog that cannot be
 * cancelled. doInBackground waits for the sync flag to clear, opens the database, passes the video
 * id and path to deleteVideoSyncDetail and closes the database. onPostExecute edits the copied
 * map, puts it back into the list and starts a new ContactDetailNewActivity with the list before
 * finishing the current one. AsyncTaskResetAllParameters then clears every reference the task
 * holds.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactDetailNewActivity;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DeleteContactVideoToneAsyncTask extends AsyncTask<String, String, String> {
	
	private String TAG = this.getClass().getSimpleName();
	private boolean exception = false;
	private CustomProgressNewDialog customProgressDialog = null;
	private ContactDetailNewActivity activity = null;
	private String video_id = null,video_path = null;
	private DataBaseInitializerNew myDbHelper = null;
	private ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
	
	private int position = 0;
	private HashMap<String,String> userDetailMap=null;
	/**
	 * Holds the copy of the list entry. It is filled in the constructor and edited in
	 * onPostExecute, so the original entry object is never changed; only the list slot is
	 * replaced.
	 */
	private LinkedHashMap<String,String> map= new LinkedHashMap<String, String>();
	private HashMap<String,String> innerHashMap= new HashMap<String,String>();
	
	private String old_contact_id = null;
	private String old_msisdn = null;
	private String old_contact_name = null;
	private String old_video_id = null;
	private String old_delete_possible = null;
	private String old_video_id_latest_server_side = null;
	private String old_video_file_name = null;
	private String old_video_path = null;
	private String old_play_possible = null;
	private String old_download_possible = null;
	private String old_profile_info_value = null;
	private String old_status_value = null;
	private String old_status_duration_left = null;
	private String old_status_feature = null;
	private String old_thumbnail_image_path = null;
	private String old_full_image_id = null;
	private String old_full_image_path = null;
	private String old_latest_full_image_id = null;
	
	private ArrayList<LinkedHashMap<String, String>> userContactsMapList = null;

	   public DeleteContactVideoToneAsyncTask(ContactDetailNewActivity activity, String video_id, String video_path, int position,HashMap<String,String> userDetailMap, ArrayList<LinkedHashMap<String, String>> userContactsMapList ) {
	        this.activity = activity;
	        this.video_id = video_id;
	        this.video_path = video_path;
	        this.position = position;
	        this.userDetailMap = userDetailMap;
			this.userContactsMapList = userContactsMapList;
			
			  // position must be a valid index into userContactsMapList, or get throws before the
			  // task starts. This assignment replaces the empty HashMap created by the field
			  // initializer.
			  innerHashMap = userContactsMapList.get(position);
			  
			  old_contact_id = innerHashMap.get("contact_id");
			  old_msisdn = innerHashMap.get("msisdn");
			  old_contact_name = innerHashMap.get("contact_name");
			  old_video_id = innerHashMap.get("video_id");
			  old_delete_possible = innerHashMap.get("delete_possible");
			  old_video_id_latest_server_side = innerHashMap.get("video_id_latest_server_side");
			  old_video_file_name = innerHashMap.get("video_file_name");
			  old_video_path = innerHashMap.get("video_path");
			  old_play_possible = innerHashMap.get("play_possible");
			  old_download_possible = innerHashMap.get("download_possible");
			  old_profile_info_value = innerHashMap.get("profile_info_value");
			  old_status_value = innerHashMap.get("status_value");
			  old_status_duration_left = innerHashMap.get("status_duration_left");
			  old_status_feature = innerHashMap.get("status_feature");
			  old_thumbnail_image_path = innerHashMap.get("thumbnail_image_path");
			  old_full_image_id = innerHashMap.get("full_image_id");
			  old_full_image_path = innerHashMap.get("full_image_path");
			  old_latest_full_image_id = innerHashMap.get("latest_full_image_id");
			  
			  // Copies exactly these 18 keys, in this order, because LinkedHashMap keeps insertion
			  // order. Any other key in the entry is dropped, and a key the entry lacks is stored
			  // with a null value.
			  map.put("contact_id", old_contact_id);
			  map.put("msisdn", old_msisdn);
			  map.put("contact_name", old_contact_name);
			  map.put("video_id", old_video_id);
			  map.put("delete_possible", old_delete_possible);
			  map.put("video_id_latest_server_side", old_video_id_latest_server_side);
			  map.put("video_file_name", old_video_file_name);
			  map.put("video_path", old_video_path);
			  map.put("play_possible", old_play_possible);
			  map.put("download_possible", old_download_possible);
			  map.put("profile_info_value", old_profile_info_value);
			  map.put("status_value", old_status_value);
			  map.put("status_duration_left", old_status_duration_left);
			  map.put("status_feature", old_status_feature);
			  map.put("thumbnail_image_path", old_thumbnail_image_path);
			  map.put("full_image_id", old_full_image_id);
			  map.put("full_image_path", old_full_image_path);
			  map.put("latest_full_image_id", old_latest_full_image_id);
	    }
	
	
	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
		Log.d(TAG,"!!!!!!!!!!DeleteVideo asynctask onPreExecute");
        // The dialog cannot be closed with the back button. onPostExecute uses isShowing to decide
        // whether to update the screen at all.
        customProgressDialog = new CustomProgressNewDialog(activity, this);
        customProgressDialog.setCancelable(false);
        customProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG,"!!!!!!!!!!DeleteVideo asynctask doInBackground");
		try {

			// Wait until a running sync has finished; stop waiting if the sleep is interrupted
			while (SyncOperationsNew.executionInProgress) {
				// Polls once a second. An interruption ends the wait and the delete runs even if
				// the sync flag is still set.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.d(TAG, "" + e);
					break;
				}
			}

			// Opened only after the wait, so the database is not opened while a sync is still
			// running.
			myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
			myDbHelper.openDataBase();
			contactsOperations.deleteVideoSyncDetail(myDbHelper, video_id, video_path);
			
		} catch (Exception e) {
			Log.d(TAG, "-------------------------");
			Log.d(TAG, "" + e);
			exception = true;
		} finally {
			try {
				if (myDbHelper != null) {
					myDbHelper.close();
				}
				myDbHelper = null;
			} catch (Exception e) {
			}
		}
		// The result is always null. onPostExecute reads the exception field instead.
		return null;
	}


	@Override
	protected void onPostExecute(String file_url) {
		
		// If the dialog was already closed, the list is not updated and no new screen is started;
		// the task only clears its fields.
		if(!customProgressDialog.isShowing()){
			Log.d(TAG,"DeleteVideo customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
			return;
		}
        customProgressDialog.dismiss();
        customProgressDialog.resetAllParameters(); 
        customProgressDialog = null; 
        // A failed delete leaves the row and the screen as they are.
        if(exception){
        	AsyncTaskResetAllParameters();
        	return;
        }
        
        // The new activity instance gets this flag as true every time.
        boolean data_modified=true;
        
        try {
        	// Example: an entry with play_possible "1" and delete_possible "1" ends up with
        	// play_possible "0", delete_possible "0", download_possible "1" and a null video_path.
        	// All other copied values stay as they were.
        	map.put("play_possible", "0");
			map.put("download_possible", "1");
			map.put("video_path", null);
			map.put("delete_possible", "0");
			// set changes the same ArrayList object the caller passed in, so the caller's list
			// also holds the edited map before it is put into the intent.
			userContactsMapList.set(position, map);

			Intent i = new Intent(activity.getApplicationContext(),ContactDetailNewActivity.class);
			i.putExtra("userDetailMap", userDetailMap);
			i.putExtra("userContactsMap", userContactsMapList);
			i.putExtra("position", position);
			i.putExtra("data_modified", data_modified);

			// Starts the new instance first and then finishes this one, so the updated screen
			// replaces the old one instead of stacking on top of it.
			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.open_activity_fade_in,R.anim.close_activity_fade_out);
			activity.finish();
			
      } catch (Exception e) {
          Log.d(TAG,""+e);
      } finally{
        AsyncTaskResetAllParameters(); 
      }
	}

	   
	   
	  /**
	   * Runs on every exit from onPostExecute. It closes the helper if it is still open and nulls
	   * the activity, the maps and the lists so the finished task keeps no references to them.
	   */
	  void AsyncTaskResetAllParameters() {   
		 if(myDbHelper != null){
  		  myDbHelper.close();
  		  Log.d(TAG, "!!!!! Db connection closed ");
  	  }
  	  myDbHelper = null;  
  	  customProgressDialog = null;	
  	  activity = null;
  	  video_id = null; video_path = null;  
  	  contactsOperations = null;  	 
  	  userDetailMap = null; userContactsMapList = null;
  	  map = null; innerHashMap = null;
	  
	  old_contact_id = null;
	  old_msisdn = null;
	  old_contact_name = null;
	  old_video_id = null;
	  old_delete_possible = null;
	  old_video_id_latest_server_side = null;
	  old_video_file_name = null;
	  old_video_path = null;
	  old_play_possible = null;
	  old_download_possible = null;
	  old_profile_info_value = null;
	  old_status_value = null;
	  old_status_duration_left = null;
	  old_status_feature = null;
	  old_thumbnail_image_path = null;
	  old_full_image_id = null;
	  old_full_image_path = null;
	  old_latest_full_image_id = null;
	}
		 
}
