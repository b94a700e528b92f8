/*
 * Brings the app's stored contact list in line with the phone's address book, uploads newly found
 * numbers to the server, then refreshes profile data and thumbnails and can reopen the contacts
 * screen. doInBackground reads phone contacts and app-database contacts through
 * RegisterOperationsNew, splits them into new and deleted entries, and posts the new ones as JSON.
 * Only on a server success of "1" is the local database rewritten. Results pass to onPostExecute
 * through instance fields. onPostExecute hands the loaded contacts to ContactsNewActivity, and
 * both it and onCancelled end by clearing every reference.
 */
package com.elteren.npd.asyncTasks;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactsNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.RegisterOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Takes no useful input or output types; every result travels in the fields below, set on the
 * worker thread and read on the UI thread.
 */
public class SyncContactsAsyncTask extends AsyncTask<String, String, String> {

	// /////////////////////////////////////
	// CLASS INSTANCES //
	// //////////////////////////////////
	private String TAG = getClass().getSimpleName();
	/**
	 * Created only when syncOtherInfoToo is true, so it stays null for silent background syncs.
	 */
	CustomProgressNewDialog customProgressDialog = null;
	Context activity = null;
	LinkedHashMap<String, String> map = null;
	DataBaseInitializerNew myDbHelper = null;
	RegisterOperationsNew registerOperations = new RegisterOperationsNew();
	/**
	 * Starts true so that a run with nothing to add or delete still passes the gate before the
	 * profile sync.
	 */
	boolean successInDBInsertion = true;
	SyncOperationsNew syncOperations = new SyncOperationsNew();
	/**
	 * Set in doInBackground when the contacts screen is on top of the task; onPostExecute uses it
	 * to decide whether to relaunch that screen.
	 */
	boolean isContactNewActivityOpen = false;
	String URL = null;
	LinkedHashMap<String, LinkedHashMap<String, String>> final_map = null;
	/**
	 * Index 0 holds the phone's contact numbers and index 1 their names, as unpacked in
	 * doInBackground.
	 */
	LinkedHashMap<String, String>[] mapFromPhone_array = new LinkedHashMap[2];
	LinkedHashMap<String, String> contactNamesMap_fromPhone = null;
	LinkedHashMap<String, String> contactMap_fromAppDB = null;
	LinkedHashMap<String, String> contactMap_fromPhone = null;
	LinkedHashMap<String, String> hashmap_new_contacts_only = null;
	LinkedHashMap<String, String> hashmap_contact_ids_2_delete = null;
	JSONObject contacts = null;
	JSONObject outer = null;
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	String res = null;
	HttpConnection con = null;
	JSONParser jsonParser = null;
	JSONObject rootObject = null;
	JSONObject response = null;
	JSONObject contactsNames = null;
	/**
	 * Starts at "1" so the success check still passes when no upload is made, for example when
	 * only deletions are found.
	 */
	String success = "1";
	/**
	 * Marks any failed step; onPostExecute turns it into an alert or an early return.
	 */
	boolean exceptionOccured = false;
	/**
	 * Set only when the upload gets no reply, and picks the network-error message over the generic
	 * one.
	 */
	boolean connectionError = false;
	ContactsOperationsNew contactsOperations = new ContactsOperationsNew();

	// //////////////////////////////////////
	// METHOD PARAMETERS //
	// //////////////////////////////////////
	private HashMap<String, String> userDetailMap = null;
	private String imei = null;
	private String fullMsisdn = null;
	private String countryCode = null;
	private String userName = null;
	private ArrayList<LinkedHashMap<String, String>> contactsInfo;
	private boolean syncOtherInfoToo = false;

	/**
	 * Reads the MSISDN, IMEI, country code and user name out of userDetailMap, so the map must be
	 * non-null. When syncOtherInfoToo is true the context is cast to Activity, so it must be one.
	 */
	public SyncContactsAsyncTask(Context activity,
			HashMap<String, String> userDetailMap, boolean syncOtherInfoToo) {

		this.activity = activity;
		this.userDetailMap = userDetailMap;
		this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
		this.imei = userDetailMap.get("pref_user_imei");
		this.countryCode = userDetailMap.get("pref_user_country_code");
		this.userName = userDetailMap.get("pref_user_name");
		this.syncOtherInfoToo = syncOtherInfoToo;

	}

	/**
	 * Shows a non-cancelable progress dialog only for a user-requested refresh; it is given this
	 * task so the dialog can refer back to it.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "!!!!!!!!!!SyncContacts asynctask onPreExecute");

		if (syncOtherInfoToo) {

			customProgressDialog = new CustomProgressNewDialog(
					(Activity) activity, this,
					"Refreshing contacts" + "\nPlease wait ...");
			customProgressDialog.show();
			customProgressDialog.setCancelable(false);
		}

	}

	/**
	 * Ignores its arguments and always returns null.
	 */
	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "!!!!!!!!!!SyncContacts asynctask doInBackground");
		try {
			// ///////////////////////////////////////////////////////////////
			// FIRST OPTION IS TO ALWAYS ATTEMPT TO UPDATE CONTACTS ON SYNCING
			// //////////////////////////////////////////////////////////////
			// ///////////////////////////////////////////////////////////////
			// GET CONTACT FROM THE PHONE
			// ///////////////////////////////////////////////////////////////
			myDbHelper = new DataBaseInitializerNew(
					activity.getApplicationContext());
			// The database must be open before getAllPhoneContactsFromAppDB and getNewContacts
			// read it.
			myDbHelper.openDataBase();
			URL = PropertiesNew.url_updateContacts;
			mapFromPhone_array = registerOperations
					.getAllPhoneContactsFromPhone(activity, countryCode,
							fullMsisdn);
			contactMap_fromPhone = mapFromPhone_array[0];
			contactNamesMap_fromPhone = mapFromPhone_array[1];

			// ///////////////////////////////////////////////////////////////
			// GET CONTACT FROM THE APPLICATION DATABASE
			// ///////////////////////////////////////////////////////////////
			contactMap_fromAppDB = registerOperations
					.getAllPhoneContactsFromAppDB(myDbHelper);

			if (null != contactMap_fromPhone) {
				Log.d(TAG, "##### contactMap_fromPhone size "
						+ contactMap_fromPhone.size());
			}

			if (null != contactMap_fromAppDB) {
				Log.d(TAG, "##### contactMap_fromAppDB size "
						+ contactMap_fromAppDB.size());
			}

			// ///////////////////////////////////////////////////////////////
			// GET NEW CONTACTS FROM THE PHONE DATABASE TO BE UPDATED AND
			// CONTACTS TO BE DELETED FROM APPLICATION DATABASE
			// ///////////////////////////////////////////////////////////////
			final_map = registerOperations.getNewContacts(myDbHelper,
					contactMap_fromPhone, contactMap_fromAppDB);

			if (null != final_map.get("newContacts")) {
				hashmap_new_contacts_only = final_map
						.get("newContacts");
			}

			if (null != final_map.get("deleteContacts")) {
				hashmap_contact_ids_2_delete = final_map
						.get("deleteContacts");
			}

			if (null != hashmap_new_contacts_only) {
				Log.d(TAG, "@@@@@@@@@hashmap_new_contacts_only "
						+ hashmap_new_contacts_only.size());
			}

			if (null != hashmap_contact_ids_2_delete) {
				Log.d(TAG, "@@@@@@@@@hashmap_contact_ids_2_delete "
						+ hashmap_contact_ids_2_delete.size());
			}

			// ///////////////////////////////////////////////////////////////
			// IF new contacts to be updated are present then update first
			// ///////////////////////////////////////////////////////////////
			if (null != hashmap_new_contacts_only) {

				// The request JSON carries only the new numbers, never the full phone list.
				contacts = new JSONObject(hashmap_new_contacts_only);

				// Names are combined with the new-contact map through getCommonMapFrom2Maps, so
				// the name object goes with the numbers being sent.
				contactsNames = new JSONObject(
						generalOperations.getCommonMapFrom2Maps(
								hashmap_new_contacts_only,
								contactNamesMap_fromPhone));
				outer = new JSONObject();
				outer.put("imei", imei);
				outer.put("msisdn", fullMsisdn);
				outer.put("username", userName);

				outer.put("version",
						generalOperations.AppVersion(activity
								.getApplicationContext()));
				outer.put("contacts", contacts);
				outer.put("contactName", contactsNames);
				
				outer.put("mode", "ANDROID");

				Log.d(TAG, " JSON request for updated contacts : "
						+ outer.toString());

				con = new HttpConnection();
				// A null reply is treated as a connection error, which sets both failure flags.
				res = con.sendJSON(URL, outer.toString());

				if (null != res) {

					// ////////////////////////////////////////////////////
					// PARSE RESPONSE FROM THE SERVER
					// ////////////////////////////////////////////////////
					jsonParser = new JSONParser();
					// Expects a reply shaped like {"response":{"success":"1"}}; a missing key or a
					// different type throws here and is caught below as a failure.
					rootObject = (JSONObject) jsonParser.parse(res);
					response = (JSONObject) rootObject.get("response");
					success = ((String) response.get("success")).trim();

					// The local database is rewritten only after the server accepts the new
					// numbers. Any other value leaves it unchanged and marks failure.
					if ("1".equals(success)) {

						successInDBInsertion = registerOperations
								.updateAllContactsInDB(activity, myDbHelper,
										contactMap_fromPhone,
										hashmap_contact_ids_2_delete);

					} else {

						exceptionOccured = true;

					}

				} else {
					connectionError = true;
					exceptionOccured = true;
				}

			} else if (null != hashmap_contact_ids_2_delete) {
				// ///////////////////////////////////////////////////////////////
				// IF CONTACT NEED TO BE UPDATED NOT OTHERWISE BUT SOME CONTACT
				// TO BE DELETED THEN DELETE THEM
				// ///////////////////////////////////////////////////////////////
				successInDBInsertion = registerOperations
						.updateAllContactsInDB(activity, myDbHelper,
								contactMap_fromPhone,
								hashmap_contact_ids_2_delete);
			}

			// ////////////////////////////////////////////////////
			// SYNC PROFILE STATUS VIDEO
			// ////////////////////////////////////////////////////
			Log.d(TAG, "@@@@@@@@@@do the syncing if it is not executing already");
			// Looks at the top activity of the first running task, among up to ten, to see whether
			// the contacts screen is showing. The class name is matched by substring.
			ActivityManager am = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am
					.getRunningTasks(10);
			String contactActivityToCheck = "ContactsNewActivity";
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getClassName().contains(contactActivityToCheck)) {
				isContactNewActivityOpen = true;
			} else {
				isContactNewActivityOpen = false;
			}

			// Profile sync runs only when every earlier step succeeded; if nothing changed at all,
			// the initial values of success and successInDBInsertion still let it run.
			if (!connectionError && !exceptionOccured && "1".equals(success)
					&& successInDBInsertion) {
				// Wait until a running sync has finished
				while (SyncOperationsNew.executionInProgress) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Log.d(TAG, "" + e);
						break;
					}
				}
				if (!exceptionOccured) {
					Log.d(TAG,
							"@@@@@@@@@@!SyncOperations.executionInProgress");
					// ////////////////////////////////////////////////////////////////////
					// SYNC PROFILE STATUS VIDEO
					// ////////////////////////////////////////////////////////////////////
					successInDBInsertion = syncOperations
							.syncContactsProfileInfoAndStatusAndVideo(
									activity, myDbHelper.getMyDataBase(),
									fullMsisdn);
					// ////////////////////////////////////////////////////
					// GET THE DB DATA IN BACKGROUND IF CALLER INDICATES BY
					// THE
					// FLAG syncOtherInfoToo
					// ////////////////////////////////////////////////////
					if (syncOtherInfoToo || isContactNewActivityOpen) {
						// Contacts are loaded only when onPostExecute will open a screen that
						// needs them.
						contactsInfo = contactsOperations
								.getSortedByNameContactsPresentsInSync(
										activity.getApplicationContext(),
										myDbHelper);
					}
					// The database is closed before the thumbnail download; setting it to null
					// keeps the finally block from closing it a second time.
					try {
						if (null != myDbHelper) {
							myDbHelper.close();
							Log.d(TAG, "##### Db connection closed ");
						}

						myDbHelper = null;
					} catch (Exception e) {

					}
					// Thumbnails are skipped if another sync started while the profile sync ran.
					if (!SyncOperationsNew.executionInProgress) {
						syncOperations.downloadThumbnails(
								activity.getApplicationContext(), fullMsisdn);
					}
				}
			}

			if (!successInDBInsertion) {
				exceptionOccured = true;
			}

		} catch (Exception e) {
			Log.d(TAG, "" + e);
			exceptionOccured = true;
		} finally {
			try {
				if (null != myDbHelper) {
					myDbHelper.close();
					Log.d(TAG, "##### Db connection closed ");
				}

				myDbHelper = null;
			} catch (Exception e) {

			}
		}

		return null;
	}

	/**
	 * Clears all parameters when the task is cancelled.
	 * */
	@Override
	protected void onCancelled(String result) {

		Log.d(TAG, "Inside onCancelled!!!!!!!!!!");
		AsyncTaskResetAllParameters();

	}

	/**
	 * Acts only for a user-requested refresh or when the contacts screen is on top. Otherwise it
	 * just resets fields.
	 */
	@Override
	protected void onPostExecute(String file_url) {

		try {
			if (syncOtherInfoToo || isContactNewActivityOpen) {

				if (null != customProgressDialog) {
					// A dialog that is no longer showing means the refresh was abandoned, so the
					// result is dropped without opening any screen.
					if (!customProgressDialog.isShowing()) {
						Log.d(TAG,
								"customProgressDialog dialog is closed already");
						AsyncTaskResetAllParameters();
						return;
					} else {

						customProgressDialog.dismiss();
						customProgressDialog.resetAllParameters();
						customProgressDialog = null;

					}
				}

				// A failed sync leaves the screen as it is; the user's own refresh shows the error.
				if (exceptionOccured) {
					// An alert is shown only for a user-requested refresh; a silent sync fails
					// without any message.
					if (syncOtherInfoToo) {
						generalOperations.showGenericOrClearDataOrUpdateAppAlert((Activity) activity, activity.getResources().getString(connectionError ? R.string.networkError : R.string.some_error), false, true, activity.getResources().getColor(R.color.redColor));
					}
					return;
				}

				// When the contacts screen is already on top, SINGLE_TOP delivers the fresh data
				// to that instance instead of stacking a new one.
				if (isContactNewActivityOpen) {
					Intent i = new Intent(activity, ContactsNewActivity.class);
					i.putExtra("userDetailMap", userDetailMap);
					i.putExtra("userContactsMap", contactsInfo);
					i.putExtra("position", 0);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(i);
				} else {
					// Otherwise the contacts screen is started from the calling activity, which
					// then fades out and finishes. This needs the context to be an Activity.
					Intent i = new Intent(activity.getApplicationContext(),
							ContactsNewActivity.class);
					i.putExtra("userDetailMap", userDetailMap);
					i.putExtra("userContactsMap", contactsInfo);
					i.putExtra("position", 0);
					activity.startActivity(i);

					((Activity) activity).overridePendingTransition(
							R.anim.open_activity_fade_in,
							R.anim.close_activity_fade_out);
					((Activity) activity).finish();
				}

			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}

		finally {
			// Runs after every outcome, including the early returns above.
			AsyncTaskResetAllParameters();
		}
	}

	/**
	 * Drops all references and closes the database if it is still open. After this the helper
	 * objects are null, so no other method of this task can run usefully.
	 */
	void AsyncTaskResetAllParameters() {

		customProgressDialog = null;
		registerOperations = null;
		map = null;
		syncOperations = null;
		if (null != myDbHelper) {
			myDbHelper.close();
			Log.d(TAG, "!!!!! Db connection closed ");
		}

		myDbHelper = null;
		URL = null;
		final_map = null;
		contactMap_fromAppDB = null;
		contactMap_fromPhone = null;
		hashmap_new_contacts_only = null;
		hashmap_contact_ids_2_delete = null;
		contacts = null;
		outer = null;
		generalOperations = null;
		res = null;
		con = null;
		jsonParser = null;
		rootObject = null;
		response = null;
		success = null;
		contactsOperations = null;
		mapFromPhone_array = null;
		contactNamesMap_fromPhone = null;
		contactsNames = null;
		userDetailMap = null;
		imei = null;
		fullMsisdn = null;
		countryCode = null;
		contactsInfo = null;
	}
}
