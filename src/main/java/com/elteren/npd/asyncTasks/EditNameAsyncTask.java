/*
 * Sends a user's new display name to the change-name endpoint in the background and acts on the
 * server's answer on the UI thread. The constructor reads the full msisdn, imei and name from the
 * user detail map. onPreExecute shows a progress dialog that cannot be cancelled. doInBackground
 * posts the form, parses the JSON "response" object and records the outcome in the exception,
 * connection_error, success and errorMsg fields. onPostExecute reads those fields to show an alert
 * or open the registration screen, and it and onCancelled both end by clearing the shared fields
 * through AsyncTaskResetAllParameters.
 */
package com.elteren.npd.asyncTasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.EditNameNewActivity;
import com.elteren.npd.activities.ShowRegistrationNewActivity;
import com.elteren.npd.connection.HttpConnection;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class EditNameAsyncTask extends AsyncTask<String, String, String> {

    private String TAG = getClass().getSimpleName();

    boolean exception=false;
    String res=null;
    String success=null;
    String otp_sucess_code="";
    CustomProgressNewDialog customProgressNewDialog=null;
    boolean connection_error=false;
    GeneralOperationsNew generalOperations=new GeneralOperationsNew();
    EditNameNewActivity activity=null;
    String name = null;
    JSONParser jsonParser=null;
    JSONObject rootObj=null;
    JSONObject response=null;
    String errorMsg="";
    String msg="";
    private HashMap<String ,String> userDetailMap = null;
    private String fullMsisdn =null;
    private String imei=null;

    /**
     * The map is kept as well as read, because a successful run hands it on to
     * ShowRegistrationNewActivity. A key that is absent leaves its field null, and that null is
     * posted as it stands.
     */
    public EditNameAsyncTask(EditNameNewActivity activity,HashMap<String ,String > userDetailMap){
        this.activity=activity;
        this.userDetailMap = userDetailMap;
        this.fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
        this.imei = userDetailMap.get("pref_user_imei");
        this.name = userDetailMap.get("pref_user_name");
    }

    protected void onPreExecute(){
        super.onPreExecute();
        Log.d(TAG, "##### EditNameAsyncTask asynctask onPreExecute");
        customProgressNewDialog = new CustomProgressNewDialog(activity,this);
        // With no cancel allowed, onPostExecute can use isShowing to tell whether the dialog was
        // closed some other way.
        customProgressNewDialog.setCancelable(false);
        customProgressNewDialog.show();
    }

    protected String doInBackground(String... f_url) {
        Log.d(TAG, "####### EditNameAsyncTask asynctask doInBackground");
        HttpConnection con = new HttpConnection();
        try{
            String URL= PropertiesNew.url_changeName;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair(
                    "msisdn", fullMsisdn));
            nameValuePairs.add(new BasicNameValuePair(
                    "version", generalOperations.AppVersion(activity)));
            nameValuePairs.add(new BasicNameValuePair("username", name));

            nameValuePairs.add(new BasicNameValuePair(
                    "imei", imei));
            nameValuePairs.add(new BasicNameValuePair("mode", "ANDROID"));

            // A null reply means no usable response, so it is flagged as a connection error and
            // the network-error message is shown later.
            res=con.sendData(URL, nameValuePairs);
            Log.d(TAG, "response : " + res);
            if(res==null){
                exception=true;
                connection_error=true;
                return null;
            }
            jsonParser =new JSONParser();
            // A reply that is not JSON, or has no "response" object or "success" string, throws
            // here. The catch below reports it as a connection error too.
            rootObj=(JSONObject)jsonParser.parse(res);
            response=(JSONObject)rootObj.get("response");
            success=((String)response.get("success")).trim();
            // Only "1" saves the name to shared preferences, and it does so before onPostExecute
            // runs. Any other code keeps the server's description as errorMsg.
            if(("1").equals(success)){
                generalOperations.setStringSharedPreferenceValue(activity.getApplicationContext(),
                        "pref_user_name", name);
            } else{
                this.errorMsg=((String)response.get("description")).trim();
                exception=true;
            }
        }catch(Exception e){
            Log.d(TAG, "-------------------------");
            Log.d(TAG, "" + e);
            exception=true;
            connection_error=true;
        }
        return null;
    }

    protected void onCancelled(String result){
        Log.d(TAG, " ###### EditNameAsyncTask Inside onCancelled");
        AsyncTaskResetAllParameters();
    }
    protected void onPostExecute(String file_url) {
        // If the dialog is already closed, the result is dropped and only the reset runs.
        if(!customProgressNewDialog.isShowing()){
            Log.d(TAG, "customProgressNewDialog  is closed already");
            AsyncTaskResetAllParameters();
            return;
        }
        customProgressNewDialog.dismiss();
        customProgressNewDialog.resetAllParameters();
        customProgressNewDialog=null;
        try{
            // Example: a reply with success "3" sets exception but not connection_error. It stores
            // validation code "3" and shows the description with the third alert flag true. For
            // "2" the same flag is false. For "0", error_msg_id stays -1, so the server
            // description is shown. Any other code falls back to the generic some_error text.
            if(exception){
                int error_msg_id=-1;
                if(connection_error){
                    error_msg_id=R.string.networkError;
                } else {
                    if(("0").equals(success)){
                    } else if(("2").equals(success)){
                        generalOperations.setAppValidationCode(activity, "2", errorMsg);
                        generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, false,
                                false, activity.getResources().getColor(R.color.redColor));
                        // Returning here still runs the finally block, so the fields are reset.
                        return;
                    } else if(("3").equals(success)){
                        generalOperations.setAppValidationCode(activity, "3", errorMsg);
                        generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg, true,
                                false, activity.getResources().getColor(R.color.redColor));
                        return;
                    } else{
                        error_msg_id=R.string.some_error;
                    }
                }
                if(error_msg_id!=-1){
                    generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity,
                            activity.getResources().getString(error_msg_id), false, true,
                            activity.getResources().getColor(R.color.redColor));
                } else{
                    generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, errorMsg,
                            false, true, activity.getResources().getColor(R.color.redColor));
                }

            } else{
                try{
                    VyuCallApplication.getInstance().trackEvent("Name Edited","true","");

                    Intent i = new Intent(activity.getApplicationContext(),
                            ShowRegistrationNewActivity.class);
                    // The map still holds the submitted name under pref_user_name, so the next
                    // screen gets the value that was just saved.
                    i.putExtra("userDetailMap", userDetailMap);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.open_activity_left_2_right,
                            R.anim.close_activity_fade_out);
                    // Finishing removes the edit screen, so going back does not return to the
                    // form.
                    activity.finish();
                } catch(Exception e){
                    Log.d(TAG, "" + e);
                }
            }
        } catch(Exception e){
            Log.d(TAG, "" + e);
        } finally{
            AsyncTaskResetAllParameters();
        }
    }

    /**
     * Clears the result, request and helper fields, including generalOperations and userDetailMap,
     * so it has to run after everything that uses them. The activity reference and the exception
     * and connection_error flags are left as they are.
     */
    void AsyncTaskResetAllParameters(){
        res=null;
        success=null;
        otp_sucess_code="";
        customProgressNewDialog=null;
        generalOperations=null;
        name = null;
        jsonParser =null;
        rootObj=null;
        response=null;
        errorMsg=null;
        msg=null;
        userDetailMap = null;
        fullMsisdn =null;
        imei=null;
    }
}
