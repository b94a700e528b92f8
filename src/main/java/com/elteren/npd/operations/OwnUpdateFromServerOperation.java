/*
 * Fetches the user's own status, profile, image and video updates from a server and applies them
 * to the local database, shared preferences and stored media files. getUpdateFromServer posts the
 * user's identifiers and the last sync time, then parses the JSON reply. It waits for any running
 * sync to finish, and applies the sections only when the server's syncTime is newer than the
 * stored one. The steps pass results through shared instance fields. A finally block always calls
 * postOperation, which records validation codes for failure replies, then
 * AsyncTaskResetAllParameters closes the database and clears the fields.
 */
package com.elteren.npd.operations;

import android.content.Context;
import android.util.Log;

import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OwnUpdateFromServerOperation
{

	private String TAG = getClass().getSimpleName();

	/**
	 * Set on every failure path; postOperation reads it together with connection_error and success
	 * to decide whether to record a validation code.
	 */
	private boolean exception = false;
	private String res = null;
	private String success=null;
	/**
	 * Set when no reply arrives or any exception is caught, which makes postOperation skip the
	 * validation codes.
	 */
	private boolean connection_error = false;
	
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private DataBaseInitializerNew myDbHelper = null;
	private StatusOperationsNew statusOperations = new StatusOperationsNew();

	private String errorMsg="";
	private String imei=null;
	private HashMap<String, String> userDetailMap = null;
	private String fullMsisdn = null;
	private String countryCode =  null;
	private String msisdn = null;
	
	private boolean appConfigurationHappening=false;
	
	private JSONParser jsonParser = null;
	private JSONObject rootObj = null;
	private JSONObject innerObject = null;
	private JSONObject statusObject = null;
	private JSONObject imageObject =  null;
	private JSONObject videoObject = null;
	private JSONObject profileObject = null;
	
	private String Id = null;
	private String syncTime =  null;
	private String msg = null;
	private String msgStatus = null;
	private boolean statusEnabledOrDisabled = false;
	/**
	 * Treated as milliseconds: it is divided by 60*60*1000 to get hours and added to
	 * System.currentTimeMillis().
	 */
	private long durationLeft = 0;

	/**
	 * Starts true. The status and profile steps assign it and the image and video steps AND into
	 * it; if it ends false, the sync time is not saved.
	 */
	private boolean successFull = true;
	private long value = 0;

	/**
	 * activity_value picks which applied section makes the result true: 1 profile, 2 status, 3
	 * video, 4 image. A null userDetailMap throws inside the try and ends as false with
	 * connection_error set.
	 */
	public boolean getUpdateFromServer(Context context, boolean appConfigurationHappening, HashMap<String, String> userDetailMap, byte activity_value)
	{
		HttpConnection con = new HttpConnection();
		
		try
		{
			boolean dataFound = false;
			this.userDetailMap = userDetailMap;
			fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
			msisdn = userDetailMap.get("pref_user_msisdn_value");
			countryCode = userDetailMap.get("pref_user_country_code");
			imei = userDetailMap.get("pref_user_imei");
			this.appConfigurationHappening = appConfigurationHappening;
			
			// Nothing is sent without a full number; the finally block still runs postOperation,
			// which only resets because exception is false.
			if(fullMsisdn == null)
			{
				return false;
			}

			String URL = PropertiesNew.url_ownUpdateFromServer;
			String lastSyncTime  = generalOperations.getStringSharedPreferenceValue(context, "pref_ownUpdateLastSyncTime");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("msisdn", fullMsisdn));
			nameValuePairs.add(new BasicNameValuePair("version", generalOperations.AppVersion(context)));
			// An empty stored time is sent as "0", so the first call asks for everything.
			nameValuePairs.add(new BasicNameValuePair("lastSyncTime", "".equals(lastSyncTime) ? "0" : lastSyncTime));
			nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));
			
			res = con.sendData(URL, nameValuePairs);

			Log.d(TAG ,"response : "+ res);
			
			if(res == null)
			{
				exception = true;
				connection_error = true;
				return dataFound;
			}
			
			jsonParser = new JSONParser();
			rootObj = (JSONObject) jsonParser.parse(res);
			
			innerObject = (JSONObject)rootObj.get("response");
			// Only "1" applies updates. Any other value stores the description, and postOperation
			// maps "2" and "3" to validation codes.
			success = ((String) innerObject.get("success")).trim();

			if("1".equals(success))
			{
				// Wait until a running sync has finished
				while(SyncOperationsNew.executionInProgress )
				{
					// Sleeps one second and rechecks the flag; if the sleep throws, the break
					// stops waiting.
					try
					{
						Thread.sleep(1000);
						continue;
					}
					catch (Exception e)
					{
						Log.d(TAG ,""+e);
					}

					break;
				}	
				
				// Opened only after the wait; AsyncTaskResetAllParameters closes it on every path
				// through the finally block.
				myDbHelper =  new DataBaseInitializerNew(context.getApplicationContext());
				myDbHelper.openDataBase();
				
				syncTime = ((String) innerObject.get("syncTime")).trim();	
				// Sections apply only for a strictly newer time. For example, stored 1000 and
				// server 1000 skip everything and return false without touching the stored time.
				if(Long.parseLong(syncTime) > ("".equals(lastSyncTime) ? 0 : Long.parseLong(lastSyncTime)))
				{
					if(rootObj.get("status") != null)
					{
						statusObject = (JSONObject) rootObj.get("status");
						if(!statusObject.isEmpty())
						{
							// A msgStatus of 1 gives true and other numbers give false; a
							// non-numeric value throws and ends in the catch block.
							statusEnabledOrDisabled = Long.parseLong((String)statusObject.get("msgStatus")) == 1 ? true : false ;
							Id = ((String) statusObject.get("msgId")).trim();							
							// A status is stored only with a message, a positive duration and a
							// msgId other than "0".
							if(statusObject.get("statusMsg") != null &&  statusObject.get("durationLeft") != null  && (Long.parseLong((String)statusObject.get("durationLeft"))) > 0 && !(((String) statusObject.get("msgId")).equals("0")))
							{
								durationLeft = Long.parseLong((String)statusObject.get("durationLeft"));
								msg = ((String) statusObject.get("statusMsg")).trim();

								// Converts milliseconds to rounded hours, e.g. 5400000 gives 1.5
								// and rounds to 2.
								successFull = statusOperations.insertUserStatusIntoAppDB1(myDbHelper, Id, msg, Math.round(durationLeft/(60*60*1000.0)), durationLeft);
								
								if(successFull)
								{
									successFull = generalOperations.setStringSharedPreferenceValue(context, "pref_statusValue", msg);
								}
								
								// Absolute expiry in epoch milliseconds, e.g. now plus 3600000 for
								// one hour.
								value = System.currentTimeMillis() + durationLeft;
								if(successFull)
								{
									successFull = generalOperations.setStringSharedPreferenceValue(context, "pref_statusDurationValue", value+"");
									if(activity_value == 2)
									{
										dataFound = true;
									}
								}
							}

						}
					}

					// The profile is applied only if the status step did not fail. The image and
					// video steps are not gated, and each can only clear successFull, not restore it.
					if(successFull)
					{
						if(rootObj.get("profile") != null)
						{	
							// Cleared so values left over from the status step are never reused
							// for the profile.
							Id = null;
							msg = null;
							profileObject = (JSONObject) rootObj.get("profile");
							if(!profileObject.isEmpty())
							{
								if(profileObject.get("profileId") != null)
								{
									Id = (String)profileObject.get("profileId");
									if(profileObject.get("profileMsg") != null)
									{
										msg = (String)profileObject.get("profileMsg");	
									}
								}

								if(Id != null && msg != null)
								{
									ProfileOperationsNew profileOperations = new ProfileOperationsNew();
									// dataFound is set even if this insert fails, but a false
									// successFull makes the method return false later.
									successFull = profileOperations.insertUserProfileInfoIntoAppDB(myDbHelper, Id, msg, null);
									if(activity_value == 1)
									{
										dataFound = true;
									}
								}
							}
						}
					}
							
					
					if(rootObj.get("image") != null)
					{
						Id = null;
						msg = null;
						imageObject = (JSONObject) rootObj.get("image");
						if(!imageObject.isEmpty())
						{
							if(imageObject.get("imageId") != null)
							{
								Id = (String)imageObject.get("imageId");
								// &= keeps any earlier failure in place.
								successFull &= generalOperations.setStringSharedPreferenceValue(context, "pref_ownCorporateImageIdForDownload", Id);
								if(activity_value == 4)
								{
									dataFound = true;
								}
								String path = "/data/data/"+context.getApplicationContext().getPackageName()+"/media/user/";
								GeneralOperationsNew generalOperationsNew =  new GeneralOperationsNew();
								
								try
								{
									// The thumbnail deletion sits in a finally block so it is
									// tried even if this deletion throws, and the photo-available
									// flag is cleared in the inner finally either way.
									File OldUserImage = new File(path + "image.jpeg");
									if(OldUserImage != null && OldUserImage.exists())
									{
										OldUserImage.delete();
									}
								}
								catch(Exception e)
								{
									Log.d(TAG ,""+e);
								}
								finally
								{										
									try
									{
										File OldUserImage = new File(path + "imageThumb.jpeg");
										if(OldUserImage != null && OldUserImage.exists())
										{
											OldUserImage.delete();
										}
									}
									catch(Exception e)
									{
										Log.d(TAG ,""+e);
									}
									finally
									{
										generalOperations.setBooleanSharedPreferenceValue(context.getApplicationContext() , "pref_is_user_photo_available", false);
									}
								}
							}
						}
					}
					
					if(rootObj.get("video") != null)
					{
						Id = null;
						msg = null;
						videoObject = (JSONObject) rootObj.get("video");
						if(!videoObject.isEmpty())
						{
							if(videoObject.get("videoId") != null)
							{
								Id = (String)videoObject.get("videoId");
								successFull &= generalOperations.setStringSharedPreferenceValue(context, "pref_ownCorporateVideoIdForDownload", Id);
								if(activity_value == 3)
								{
									dataFound = true;
								}
								VideoOperationsNew videoOperationsNew =  new VideoOperationsNew();
								try
								{
									// getFileStreamPath resolves the name inside the app's private
									// files directory.
									File OldUserVideoTone = context.getFileStreamPath("Video.mp4");
									if(OldUserVideoTone != null && OldUserVideoTone.exists())
									{
										OldUserVideoTone.delete();
									}
								}
								catch(Exception e)
								{
									Log.d(TAG ,""+e);
								}
								finally
								{
									// Runs whether or not the deletion succeeded.
									videoOperationsNew.insertVideoInfoIntoDB(context, false,false, false);
								}
							}
						}
					}
					
					// Saving syncTime only on success makes the next call send the old time again
					// after a failure.
					if(successFull)
					{
						generalOperations.setStringSharedPreferenceValue(context, "pref_ownUpdateLastSyncTime", syncTime);
					}
					else
					{
						exception = true;
						return false;
					}

				}

				return dataFound;
			}
			else
			{
				errorMsg = ((String) innerObject.get("description")).trim();
				exception = true;
				return false;
			}

		}
		catch (Exception e)
		{
			// Parse errors, bad casts, missing fields and NumberFormatException all land here and
			// count as connection errors, so no validation code is recorded.
			Log.d(TAG ,""+e);
			exception = true;
			connection_error = true;
			return false;
		}
		finally
		{

			// Runs after the return value is computed, on every path.
			postOperation(context);
		}
	}


    /**
     * Acts only when exception is set without connection_error. Success "2" or "3" passes that
     * code with errorMsg to setAppValidationCode, and "0" or any other value does nothing; the
     * reset always follows.
     */
    void postOperation(Context context)
	{
		try
		{
			if (exception)
			{
				if(connection_error)
				{

				}

				else
				{
					if("0".equals(success))
					{

					}
					else if("2".equals(success))
					{			
						generalOperations.setAppValidationCode(context, "2", errorMsg);
					}
					else if("3".equals(success))
					{
						generalOperations.setAppValidationCode(context, "3", errorMsg);
					}

				}
			}
		}
		catch(Exception e)
		{
			Log.d(TAG ,""+e);
		}
		finally
		{
			AsyncTaskResetAllParameters();
		}

	}


	void AsyncTaskResetAllParameters()
	{

		try
		{

			if(myDbHelper != null)
			{
				myDbHelper.close();
				Log.d(TAG ,"!!!!! Db connection closed ");
			}
		}
		catch(Exception e){}

		// Nulled even when close throws, since that exception is swallowed above.
		myDbHelper = null;

		res = null;
		success = null;
		generalOperations = null;
		jsonParser = null;
		rootObj = null;
		innerObject = null;

		statusOperations = null;
		errorMsg = null;

		imei = null;
		userDetailMap = null;
		fullMsisdn = null;
		countryCode = null;
		msisdn = null;

		statusObject = null;
		imageObject = null;
		videoObject = null;
		
		profileObject = null;

		Id = null;
		syncTime = null;
		
		msg = null;
		msgStatus = null;

	}	

}
