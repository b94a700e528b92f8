/*
 * Downloads one contact's video by HTTP POST and saves it to the app's folder on external storage,
 * or to private internal storage when external storage is not mounted. A progress dialog shows the
 * percentage and kilobytes as the file arrives. It then records the file in the local database and
 * reopens the contact detail screen. The constructor copies the contact's row at the given
 * position into a new ordered map. After a successful database insert, doInBackground updates the
 * playback fields in that map and stores it back in the shared list, which onPostExecute passes on
 * in the intent. Any failure deletes the partly written file, and both onPostExecute and
 * onCancelled finish by releasing references through AsyncTaskResetAllParameters.
 */
package com.elteren.npd.asyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.DB.DataBaseInitializerNew;
import com.elteren.npd.activities.ContactDetailNewActivity;
import com.elteren.npd.dialogs.DownloadAndUploadProgressNewDialog;
import com.elteren.npd.operations.ContactsOperationsNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The String params passed to execute are never read; progress values are percentage strings, and
 * the result is always null.
 */
public class DownloadVideoToneAsyncTask extends AsyncTask<String, String, String> {

    /**
     * Created in onPreExecute and updated from onProgressUpdate. It is set to null only after
     * onPostExecute dismisses it.
     */
    private DownloadAndUploadProgressNewDialog downloadandUploadProgressDialog;
    private String TAG = getClass().getSimpleName();
    private ContactsOperationsNew contactsOperations = new ContactsOperationsNew();
    private DataBaseInitializerNew myDbHelper = null;
    private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
    private ContactDetailNewActivity activity = null;
    private int myProgress;
    /**
     * Both values are written on the background thread inside the read loop and read on the UI
     * thread by onProgressUpdate to build the "KB / KB" text.
     */
    private long total = 0;
    private long lenghtOfFile = 0;
    private String video_id = null;
    private String video_path = null;
    private int position = 0;
    private HashMap<String, String> userDetailMap = null;
    private String imei = null;
    private String fullMsisdn = null;
    /**
     * Rebuilt in the constructor with a fixed set of keys in a fixed order. It replaces the list
     * entry only when the database insert succeeds.
     */
    private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    private HashMap<String, String> innerHashMap = new HashMap<String, String>();
    private ArrayList<LinkedHashMap<String, String>> userContactsMapList;

    /**
     * Values read from the contact's row at construction; they are used only to fill map.
     */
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

    /**
     * userDetailMap must not be null and position must be a valid index into userContactsMapList,
     * or the constructor throws. Keys missing from the row become null values in map.
     */
    public DownloadVideoToneAsyncTask(ContactDetailNewActivity activity, String video_id, String video_path, int position,
                                      HashMap<String, String> userDetailMap, ArrayList<LinkedHashMap<String, String>> userContactsMapList) {
        this.activity = activity;
        this.video_id = video_id;
        this.video_path = video_path;
        this.position = position;
        this.userDetailMap = userDetailMap;
        this.userContactsMapList = userContactsMapList;

        this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
        this.imei = userDetailMap.get("pref_user_imei");

        // The row is read here, but the list entry is not changed until doInBackground replaces
        // it.
        innerHashMap = this.userContactsMapList.get(position);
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


        // Only these eighteen keys are copied, so any other key in the original row is left out of
        // the entry that replaces it.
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
        Log.d(TAG, "!!!!!!!!!!DownloadVideo asynctask onPreExecute");
        // The dialog is given this task as well as the activity, with the downloading title from
        // resources and an empty second text.
        downloadandUploadProgressDialog = new DownloadAndUploadProgressNewDialog(activity, this,
                activity.getResources().getString(R.string.fileDownloading), "");
        downloadandUploadProgressDialog.show();
        myProgress = 0;

        downloadandUploadProgressDialog.progressBar.setSecondaryProgress(0);
        if (isCancelled()) {
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // The name comes from the current time in milliseconds, e.g. 1234567890123 gives
        // "1234567890123.mp4". Each download therefore gets its own file name.
        String	fileName = System.currentTimeMillis() + ".mp4";
        String install_path = null;
        boolean internalStorageToBeUsed = false;
        DataOutputStream dos = null;
        String fullVideoPath = null;
        HttpURLConnection connection = null;
        FileOutputStream fileOutput = null;
        BufferedInputStream input = null;
        boolean insertVideoSyncDetail = false;
        try {
            // Request body as form fields. Values are appended exactly as held, and the version
            // string comes from GeneralOperationsNew.
            String urlParameters = new StringBuilder()
                    .append("&imei=").append(imei)
                    .append("&msisdn=").append(fullMsisdn)
                    .append("&version=").append(generalOperations.AppVersion(activity))
                    .append("&videoId=").append(video_id)
                    .append("&mode=").append("ANDROID").toString();

            URL url = new URL(PropertiesNew.url_downloadingFile);
            Log.d(TAG, "############# URL  " + url);
            // When external storage is mounted, the file goes under the app's own Android/data
            // folder. Otherwise the flag switches to openFileOutput in private internal storage.
            String state = Environment.getExternalStorageState();
            if(state.equals(Environment.MEDIA_MOUNTED)) {
                install_path = Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getApplicationContext().getPackageName() + "/media/user/";
            } else {
                internalStorageToBeUsed = true;
            }

            if (!internalStorageToBeUsed) {
                File installDir = new File(install_path);
                if (!installDir.exists()) {
                    installDir.mkdirs();
                }
            }

            // Cancel checks between steps return before any file is created, so nothing needs
            // deleting.
            if (isCancelled()){
                return null;
            }

            connection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts are 20 seconds each; a timeout throws into the catch
            // below.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();

            if (isCancelled()){
                return null;
            }

            // The stream is set to null after closing so the cleanup steps do not close it again.
            dos = new DataOutputStream(connection.getOutputStream());
            dos.write(urlParameters.toString().getBytes());
            dos.flush();
            dos.close();
            dos = null;

            if (isCancelled()){
                return null;
            }

            // A JSON reply is taken as a server-side error rather than a file, and is thrown to
            // the catch block.
            String contentType = connection.getContentType();
            if ((contentType.equals("application/json"))) {
                throw new Exception("content type json");
            } else {
                // getContentLength gives -1 when the length is unknown, so both a missing length
                // and a body under 1024 bytes are rejected here.
                lenghtOfFile = connection.getContentLength();

                if (lenghtOfFile < 1024) {
                    throw new Exception("file size 0");
                }

                //This is end point and if file present then stream it other wise throw exception.

                input = new BufferedInputStream(connection.getInputStream(), 8192);

                // The target is chosen from the same flag used later to rebuild the full path.
                if (internalStorageToBeUsed) {
                    fileOutput = activity.openFileOutput (fileName, Context.MODE_PRIVATE);
                } else {
                    fileOutput = new FileOutputStream(install_path + "/" + fileName);
                }

                byte data[] = new byte[1024];
                total = 0;
                int count;
                boolean downloadCancelled = false;

                // Reads up to 1 KB at a time until end of stream. A cancel sets a flag and breaks,
                // so the streams are still closed below before the exception is thrown.
                while ((count = input.read(data, 0, 1024)) != -1){
                    if (isCancelled()) {
                        downloadCancelled = true;
                        break;
                    }

                    total += count;

                    // writing data to file
                    fileOutput.write(data, 0, count);

                    // Computed in long before the int cast. For example, 512000 bytes of 1024000
                    // gives 50.
                    publishProgress("" + (int)  (total * 100 / lenghtOfFile));
                }

                // Streams are closed and set to null here, so the finally block finds nothing left
                // to close on the success path.
                try {
                    fileOutput.flush();

                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ex) {
                            Log.d(TAG, "" + ex);
                        }
                        input = null;
                    }
                    if (fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch (Exception ex) {
                            Log.d(TAG, "" + ex);
                        }
                        fileOutput = null;
                    }
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception ex) {
                            Log.d(TAG, "" + ex);
                        }
                        dos = null;
                    }

                }catch (Exception ex) {
                    Log.d(TAG, "" + ex);
                }

                // Throwing sends control to the catch block, which deletes the partial file.
                if (downloadCancelled) {
                    throw new Exception("download Cancelled");
                }

                if (internalStorageToBeUsed) {
                    File myfile = activity.getFileStreamPath(fileName);
                    fullVideoPath = myfile.getAbsolutePath();
                } else {
                    fullVideoPath = new StringBuilder().append(install_path).append(fileName).toString();
                }

                // A stream that ended early, with fewer bytes than the advertised length, is
                // treated as a failure, and the saved file is deleted.
                if (total < lenghtOfFile) {
                    throw new Exception("!!!!! Exception : whole video not downloaded");
                }

                Log.d(TAG, "fullVideoPath " + fullVideoPath);

                // wait until a running sync has finished before touching the DB
                while (SyncOperationsNew.executionInProgress) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        Log.d(TAG, "" + ex);
                        break;
                    }
                }

                while (SyncOperationsNew.executionInProgress) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        Log.d(TAG, "" + ex);
                        break;
                    }
                }

                // The database is opened only after a complete download. The finally block closes
                // it.
                myDbHelper = new DataBaseInitializerNew(activity.getApplicationContext());
                myDbHelper.openDataBase();

                // The returned flag controls both deleting the old file and updating the list
                // entry below.
                insertVideoSyncDetail = contactsOperations.insertVideoSyncDetail(activity, myDbHelper, fullMsisdn, video_id, fileName, fullVideoPath);
                // The event is recorded whether or not the insert succeeded.
                VyuCallApplication.getInstance().trackEvent("Contact Video-Tone Downloaded manually", "true", "");
                if (insertVideoSyncDetail) {
                    // video_path is the contact's previous video file. It is deleted only after
                    // the new one has been registered, so a failed insert leaves the old file in
                    // place.
                    if (video_path != null) {
                        File file_to_delete = new File(video_path);
                        try {
                            if (file_to_delete.exists()) {
                                file_to_delete.delete();
                            }
                        }
                        catch (Exception ex) {
                            Log.d(TAG, "" + ex);
                        }
                    }
                }

                if (insertVideoSyncDetail) {
                    try {
                        // Marks the video as playable and deletable and no longer downloadable,
                        // and points the entry at the new file.
                        map.put("play_possible", "1");
                        map.put("download_possible", "0");
                        map.put("video_path", fullVideoPath);
                        map.put("delete_possible", "1");
                        map.put("video_id", video_id);
                        // Replaces the entry in the list shared with the caller, and that list is
                        // then sent to the relaunched screen.
                        userContactsMapList.set(position, map);
                    } catch (Exception tex) {
                        Log.d(TAG, "" + tex);
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "" + ex);
            // An exception can occur before fullVideoPath is set, so the path is rebuilt from the
            // same file name. Failures after the download, such as a database error, also delete
            // the saved file.
            if (fullVideoPath == null) {
                if (internalStorageToBeUsed) {
                    File myfile = activity.getFileStreamPath(fileName);
                    fullVideoPath = myfile.getAbsolutePath();
                } else {
                    fullVideoPath = new StringBuilder().append(install_path).append(fileName).toString();
                }
            }

            if (fullVideoPath != null) {
                File file_to_delete = new File(fullVideoPath);
                try {
                    if (file_to_delete.exists()) {
                        file_to_delete.delete();
                    }
                }
                catch (Exception tex) {
                    Log.d(TAG, "" + tex);
                }
            }
        } finally {
            // Each close has its own try, so a failure closing one resource does not skip the
            // rest. This block also closes the streams when an exception left them open.
            try {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ex) {
                        Log.d(TAG, "" + ex);
                    }
                }
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (Exception ex) {
                        Log.d(TAG, "" + ex);
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (Exception ex) {
                        Log.d(TAG, "" + ex);
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                        Log.d(TAG, "" + ex);
                    }
                }  

                // closing DataBase
                try {
                    if (myDbHelper != null) {
                        myDbHelper.close();
                        myDbHelper = null;
                    }
                }catch (Exception ex) {
                    Log.d(TAG, "" + ex);
                }
            }
            catch (Exception ex) {
                Log.d(TAG, "" + ex);
            }
        }
        // The same null is returned on success, failure and cancellation, so onPostExecute cannot
        // tell them apart.
        return null;
    }

    /**
     * Called on the UI thread instead of onPostExecute once the task is cancelled. Here it only
     * releases references.
     */
    @Override
    protected void onCancelled(String result) {
        Log.d(TAG, "DownloadVideo Inside onCancelled!!!!!!!!!!");
        AsyncTaskResetAllParameters();
    }

    @Override
    protected void onProgressUpdate(String... value) {
        // value[0] is the percentage string sent from the read loop, and it drives both bars.
        downloadandUploadProgressDialog.progressBar.setProgress(Integer.parseInt(value[0]));
        downloadandUploadProgressDialog.progressBar.setSecondaryProgress(Integer.parseInt(value[0]));
        // Integer division by 1024 gives whole kilobytes, e.g. 1536000 of 3072000 bytes shows
        // "1500KB / 3000KB".
        downloadandUploadProgressDialog.textView_transfer.setText(new StringBuilder().append(total/1024).append("KB / ").append(lenghtOfFile/1024).append("KB").toString());
    }
    /**
     * If the dialog is no longer showing, the screen is not reopened. Otherwise the dialog is
     * dismissed and ContactDetailNewActivity is started again with the updated list and
     * data_modified set, and the current one is finished. This happens whether the download worked
     * or not.
     */
    @Override
    protected void onPostExecute(String file_url) {
        try{
            if(!downloadandUploadProgressDialog.isShowing()){
                Log.d(TAG, "downloadandUploadProgressDialog  is closed already");
                AsyncTaskResetAllParameters();
                return;
            }


            downloadandUploadProgressDialog.dismiss();
            downloadandUploadProgressDialog.resetAllParameters();
            downloadandUploadProgressDialog = null;

            Intent i = new Intent(activity.getApplicationContext(), ContactDetailNewActivity.class);
            // HashMap and ArrayList are Serializable, so both can go into the intent as extras.
            i.putExtra("userDetailMap", userDetailMap);
            i.putExtra("userContactsMap", userContactsMapList);
            i.putExtra("position", position);
            i.putExtra("data_modified", true);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.open_activity_fade_in, R.anim.close_activity_fade_out);
            activity.finish();

        }catch (Exception ex) {
            Log.d(TAG, "" + ex);
        }

        // Runs after both a normal relaunch and a caught exception. The early return above calls
        // it on its own path.
        AsyncTaskResetAllParameters();
    }

    /**
     * Closes any database left open and nulls the held references, so the finished task no longer
     * keeps the activity or contact data.
     */
    void AsyncTaskResetAllParameters() {
        Log.d(TAG, "DownloadVideo AsyncTaskResetAllParameters" );
        try {
            if (myDbHelper != null) {
                myDbHelper.close();
                myDbHelper				= null;
            }
        }catch (Exception ex) {
        }
        generalOperations 	= null;
        activity			= null;
        contactsOperations	= null;
        video_id 			= null;
        video_path			= null;
        userDetailMap		= null;
        userContactsMapList	= null;
        imei 				= null;
        fullMsisdn 			= null;
        map 				= null;
        innerHashMap 		= null;

        old_contact_id 						= null;
        old_msisdn 							= null;
        old_contact_name 					= null;
        old_video_id 						= null;
        old_delete_possible 				= null;
        old_video_id_latest_server_side 	= null;

        old_video_file_name 				= null;
        old_video_path 						= null;
        old_play_possible 					= null;
        old_download_possible 				= null;
        old_profile_info_value 				= null;
        old_status_value 					= null;
        old_status_duration_left 			= null;
        old_status_feature 					= null;
        old_thumbnail_image_path 			= null;
        old_full_image_id 					= null;
        old_full_image_path 				= null;
        old_latest_full_image_id 			= null;

    }

}
