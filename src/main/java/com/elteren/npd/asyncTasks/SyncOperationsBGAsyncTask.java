/*
 * Runs the post-registration steps of an Android AsyncTask while a non-cancelable progress dialog
 * is shown. The background thread first polls the static SyncOperationsNew.executionInProgress
 * flag each second until it clears. It then stores the user's number, the preferences and an
 * optional profile in the app database, inserts the given contacts, and runs the sync, a thumbnail
 * download and a server update. On the UI thread, onPostExecute either shows an error alert or
 * opens the next screen and finishes the activity. AsyncTaskResetAllParameters closes any open
 * database helper and nulls the fields once the task ends or is cancelled.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.EditProfilePhotoNewActivity;
import com.elteren.npd.activities.ShowRegistrationNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;
import com.elteren.npd.operations.ProfileOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;

import java.util.LinkedHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SyncOperationsBGAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = getClass().getSimpleName();

	// Progress Dialog
	CustomProgressNewDialog customProgressNewDialog = null;
	
	// used for configuration
	boolean appConfigurationHappening = false;
	/**
	 * Supplies the context, resources and preferences for every step, and is finished in
	 * onPostExecute once the next screen starts.
	 */
	Activity activity = null;
	
	String countryCode = null, msisdn = null;
	/**
	 * Contact map handed to insertAllContactsIntoAppDB; the task does not read it itself.
	 */
	LinkedHashMap<String, String> map = null;
	
	/**
	 * Opened in doInBackground and shared by the profile insert, the contact insert and the sync;
	 * closed after the sync, or in the reset when that point is never reached.
	 */
	DataBaseInitializerNew myDbHelper = null;
	RegisterOperationsNew registerOperations = new RegisterOperationsNew();
	/**
	 * Starts true and is only narrowed with && by each step, so one failed step keeps it false;
	 * the sync result later overwrites it.
	 */
	boolean successInDBInsertion = true;
	
	// for syncing
	SyncOperationsNew syncOperations = new SyncOperationsNew();
	String URL = null;
	LinkedHashMap<String, LinkedHashMap<String, String>> final_map = null;
	LinkedHashMap<String, String>[] mapFromPhone_array = new LinkedHashMap[2];
	LinkedHashMap<String, String> contactNamesMap_fromPhone = null;
	LinkedHashMap<String, String> contactMap_fromAppDB = null;
	LinkedHashMap<String, String> contactMap_fromPhone = null;
	LinkedHashMap<String, String> hashmap_new_contacts_only = null;
	LinkedHashMap<String, String> hashmap_contact_ids_2_delete = null;
	JSONObject contacts = null;
	JSONObject outer = null;
	JSONObject contactsNames = null;
	
	// generic
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	
	String res = null;
	HttpConnection con = new HttpConnection();

	
	// json parsing and others
	JSONParser jsonParser = null;
	JSONObject rootObject = null;
	JSONObject response = null;
	/**
	 * Result code read by onPostExecute: "2" and "3" show a validation alert, "0" falls back to
	 * errorMsg, and anything else uses a string resource.
	 */
	String success = "1";

	boolean exceptionOccured = false, connectionError = false;

	String profileMsg = null, profileId = null;
	ProfileOperationsNew profileOperations = null;
	/**
	 * Text shown in the alert when no string resource is chosen, and stored with codes "2" and
	 * "3".
	 */
	String errorMsg = "";
	
	String name = null;
	
	/**
	 * The profile is stored only when both profileId and profileMsg are non-null; the flag chooses
	 * the preference writes and the next activity.
	 */
	public SyncOperationsBGAsyncTask(Activity activity, boolean appConfigurationHappening, String name, String countryCode, String msisdn, LinkedHashMap<String, String> map, String profileId, String profileMsg) {
		this.appConfigurationHappening = appConfigurationHappening;
		this.activity = activity;
		this.name = name;
		this.countryCode = countryCode;
		this.msisdn = msisdn;
		this.map = map;
		this.profileId = profileId;
		this.profileMsg = profileMsg;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### SyncOperationsBGAsyncTask asynctask onPreExecute");
    	// The dialog gets a reference to this task, and setCancelable(false) keeps a back press
    	// from dismissing it.
    	customProgressNewDialog = new CustomProgressNewDialog(activity, this, activity.getResources().getString(R.string.postRegistration));
		customProgressNewDialog.setCancelable(false);
		customProgressNewDialog.show();
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "####### SyncOperationsBGAsyncTask asynctask doInBackground");
		// A task cancelled before it starts skips all work and returns null, and AsyncTask then
		// calls onCancelled rather than onPostExecute.
		if (!this.isCancelled()){
			LinkedHashMap<String, String> userDetailmap = new LinkedHashMap<String, String>();
			try {
				// make thread sleep if some other async task is executing; stop waiting if interrupted,
				// and stop altogether when the interrupt cancelled the task
				while(SyncOperationsNew.executionInProgress) {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						Log.d(TAG, ""+ex);
						if (isCancelled()) {
							return null;
						}
						break;
					}
				}
				// insert data in db
				myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
				myDbHelper.openDataBase();
				
				// set value that reg data inserted in db
				successInDBInsertion =  registerOperations.insertOrUpdateMobileNumberIntoAppDB(activity.getApplicationContext(), name, countryCode, msisdn, generalOperations.readIMEI(activity));
				// Each later step runs only while every step before it succeeded, and all of them
				// decide whether contacts are inserted below.
				if(appConfigurationHappening) {
					// Because of the short-circuit, a failed number insert means neither
					// preference is written and configuration level 3 is never set.
					successInDBInsertion = successInDBInsertion && generalOperations.setBooleanSharedPreferenceValue(activity.getApplicationContext(), "pref_is_user_registered", true);
					successInDBInsertion = successInDBInsertion && generalOperations.setIntSharedPreferenceValue(activity.getApplicationContext(), "pref_app_configuration_level", 3);
				}
				
				if(profileId != null && profileMsg != null) {
					profileOperations = new ProfileOperationsNew();
					successInDBInsertion = successInDBInsertion && profileOperations.insertUserProfileInfoIntoAppDB(myDbHelper, profileId, profileMsg, null);
				}
				
				
				// Contacts go in only when the number, the preferences and any profile were all
				// saved.
				if(successInDBInsertion) {
					registerOperations.insertAllContactsIntoAppDB(activity, map, myDbHelper);
				}
				
				Log.d(TAG, "########### the syncing if it is not executing already");
				if (!connectionError && !exceptionOccured) {
					if("1".equals(success) && successInDBInsertion) {
						// Waits again because the inserts above can take long enough for another
						// task to start syncing. If the sleep is interrupted, the loop breaks and
						// syncing proceeds without waiting, unless the interrupt cancelled the task.
						while(SyncOperationsNew.executionInProgress) {
							try {
								Thread.sleep(1000);
							} catch (Exception ex) {
								Log.d(TAG, ""+ex);
								if (isCancelled()) {
									return null;
								}
								break;
							}
						}
						if(!exceptionOccured) {
							Log.d(TAG, "######### SyncOperations.executionInProgress");
							
							// sync user profile, contacts, statuses and videos call this method
							successInDBInsertion = syncOperations.syncContactsProfileInfoAndStatusAndVideo(activity, myDbHelper.getMyDataBase(), countryCode+msisdn);
							
							// db connection is closed here
							try {
								// The helper is closed before the thumbnail download and the
								// server update, which get only a context and the full number.
								if (myDbHelper != null) {
									myDbHelper.close();
									Log.d(TAG, "##### Db connection closed ");
								}
								myDbHelper = null;
							} catch (Exception ex) {
							}
							
							// call downloadthumbnail synchronously without locking with executionInProgress
							if (!SyncOperationsNew.executionInProgress)
								syncOperations.downloadThumbnails(activity.getApplicationContext(), countryCode + msisdn);
						
							// get update from server, update app status etc
							if(generalOperations.isMobileDataOrWifiOn(activity) != '0') {
								OwnUpdateFromServerOperation ownUpdateFromServerOperation = new OwnUpdateFromServerOperation();
								// Keys match preference names; the full number is the country code
								// joined directly with the number, e.g. "91" + "9876543210".
								userDetailmap.put("pref_user_msisdn_full", countryCode + msisdn);
								userDetailmap.put("pref_user_msisdn_value", msisdn);
								userDetailmap.put("pref_user_country_code", countryCode);
								userDetailmap.put("pref_user_name", name);
								userDetailmap.put("pref_user_imei", generalOperations.readIMEI(activity));
								
								// Byte.parseByte("0") passes the byte value 0.
								ownUpdateFromServerOperation.getUpdateFromServer(activity, appConfigurationHappening, userDetailmap, Byte.parseByte("0"));
							}
						}
					}
				}
				// Turns any failed database or sync step into the general error flag that
				// onPostExecute checks first.
				if(!successInDBInsertion)
					exceptionOccured = true;
			} catch(Exception ex) {
				Log.d(TAG, "" + ex);
				// Any exception, including one from opening the database, ends the work here and
				// is reported as an error alert.
				exceptionOccured = true;
			} finally {
				// Runs on success, failure and the early returns, emptying the map used for the
				// server update.
				userDetailmap.clear();
			}
		}
		return null;
	}

	@Override
	protected void onCancelled(String result) {
		// Only releases the database and fields; no alert or navigation happens after a cancel.
		Log.d(TAG, " ###### SyncOperationsBGAsyncTask Inside onCancelled");
		AsyncTaskResetAllParameters();
	}
	
	@Override
	protected void onPostExecute(String file_url) {
		// Close progress dialog
		if(!customProgressNewDialog.isShowing()) {
			Log.d(TAG, "SyncOperationsBGAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
        } else {
        	customProgressNewDialog.dismiss();
        	customProgressNewDialog.resetAllParameters();
        	customProgressNewDialog = null;
        	try {
            	// -1 means no string resource; with it the raw errorMsg is shown instead.
            	int error_msg_id = -1;
            	if(exceptionOccured) {
            		// Checks run in order, e.g. with no connection error, success "1" and a failed
            		// insert, the message is error_in_registering; with everything else passing it
            		// is some_error.
            		if(connectionError)
            			error_msg_id = R.string.networkError;
            		else if("0".equals(success)) 
            			error_msg_id = -1;
            		else if("2".equals(success)) {
            			// Codes "2" and "3" store the validation code with its message and differ
            			// only in the third alert argument, true for "3".
            			generalOperations.setAppValidationCode(activity, "2", errorMsg);
            			generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, false, activity.getResources().getColor(R.color.redColor));
            			return;
            		} else if("3".equals(success)) {
            			generalOperations.setAppValidationCode(activity, "3", errorMsg);
            			generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true, false, activity.getResources().getColor(R.color.redColor));
            			return;
            		} else if(!successInDBInsertion)
						error_msg_id = R.string.error_in_registering;
					else
						error_msg_id = R.string.some_error;
            	
            		if (error_msg_id != -1) {
            			// Both generic alerts pass false then true as the flag arguments, unlike
            			// the "2" and "3" alerts.
            			generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(error_msg_id), false, true, activity.getResources().getColor(R.color.redColor));
            			return;
            		} else {
            			generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false, true, activity.getResources().getColor(R.color.redColor));
            			return;
            		}
               	}
            	
            	// registration done, move on to the next screen
            	Intent i;
            	// A first-time configuration continues to the profile photo screen and passes the
            	// flag on; otherwise the registration screen opens.
            	if (appConfigurationHappening) {
            		i = new Intent(activity.getApplicationContext(), EditProfilePhotoNewActivity.class);
            		i.putExtra("appConfigurationHappening", appConfigurationHappening);
            	} else {
            		i = new Intent(activity.getApplicationContext(), ShowRegistrationNewActivity.class);
            	}
            	i.putExtra("userDetailMap", generalOperations.getUserRegistrationDetailPreferenceValue(activity.getApplicationContext()));
            	// Clearing the task removes the registration screens from the back stack, so back
            	// does not return to them.
            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            	activity.startActivity(i);
            	activity.overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
            	activity.finish();
            	// The return still runs the finally block, so the fields are reset after
            	// navigation too.
            	return;
        	} catch (Exception ex) { 
        		Log.d(TAG, "" + ex);
        	} finally {
        		AsyncTaskResetAllParameters();
        	}
		}

	}
	
	/**
	 * Called from onCancelled and onPostExecute; it closes the helper if the sync step never
	 * closed it, ignoring close errors. It drops the dialog reference without dismissing it, and
	 * leaves success null.
	 */
	void AsyncTaskResetAllParameters()
	{
		customProgressNewDialog = null;
		countryCode = null;
		msisdn = null;
		name = null;
		map = null;
		try {
		if (myDbHelper != null) {
			myDbHelper.close();
			Log.d(TAG, "##### Db connection closed ");
		}
		myDbHelper = null;
		} catch (Exception ex) {
		}
		registerOperations = null;
		
		syncOperations = null;
		URL = null;
		final_map = null;
		mapFromPhone_array = null;
		contactNamesMap_fromPhone = null;
		contactMap_fromAppDB = null;
		contactMap_fromPhone = null;
		hashmap_new_contacts_only = null;
		hashmap_contact_ids_2_delete = null;
		contacts = null;
		outer = null;
		contactsNames = null;
		
		generalOperations = null;
		res = null;
		con = null;
		jsonParser = null;
		rootObject = null;
		response = null;
		success = null;
		
		profileMsg = null;
		profileId = null;
		profileOperations = null;
		errorMsg = null;
		
	}

}
