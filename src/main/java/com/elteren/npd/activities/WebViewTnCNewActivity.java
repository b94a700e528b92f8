/*
 * Shows a terms-and-conditions page from the app's assets in a WebView under a custom action bar,
 * and records the user's agreement. Tapping the agree row ticks the checkbox and stores
 * configuration level 2 in shared preferences. It then opens EditRegistrationNewActivity as part
 * of setup and finishes. finish() nulls the view fields, so onDestroy looks the WebView up again
 * before detaching and destroying it. onDestroy also stops ContentObserverService, which
 * accountCreationFunction starts.
 */
package com.elteren.npd.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.Vyucall.ContentObserverService;
import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;

public class WebViewTnCNewActivity extends Activity implements View.OnClickListener
{
	private String TAG=this.getClass().getSimpleName();
	private WebView webview=null;
	
	private ActionBar mActionBar=null;
	private LayoutInflater mInflater=null;
	private View mCustomView=null;
	private LinearLayout agree=null;
	private TextView mHeaderTextView=null;
	private CheckBox agreeCheckBox=null;
	Bundle params;
	private static ContentResolver mContentResolver = null;
	
	Account account;
	/**
	 * The default 7001 holds only when the intent has no extras; with extras, Bundle.getInt
	 * replaces it and yields 0 if the callingActivity key is missing.
	 */
	private int callingActivity_code=7001;
	private ScrollView ScrollView1 = null;
	/**
	 * Password handed to AccountManager.addAccountExplicitly for the sync account; it is static,
	 * so it is shared by every instance.
	 */
	public static String pass = "pass";
	
	SyncOperationsNew syncOperationsNew = new SyncOperationsNew();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG,"#### WebViewNewActivity started");
		setContentView(R.layout.activity_new_webview_tnc);
		
		webview=(WebView)findViewById(R.id.WebView1);
		agreeCheckBox=(CheckBox)findViewById(R.id.agreeCheckBox);
		agree=(LinearLayout)findViewById(R.id.agree);
		ScrollView1=(ScrollView)findViewById(R.id.ScrollView1);
		
		// The listener is on the whole agree row rather than the checkbox, so tapping anywhere on
		// the row counts as agreeing.
		agree.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras(); 
		// Without extras, the action bar and WebView are never configured and the page is never
		// loaded, so the screen shows only the bare layout.
		if(extras!=null)
		{
			try	
			{
				callingActivity_code=extras.getInt("callingActivity");						
				
				initializeActionBar();
				
				// JavaScript is enabled for the bundled page; the SetJavaScriptEnabled lint
				// warning is suppressed on onCreate for this call.
				webview.getSettings().setJavaScriptEnabled(true);
				
				webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				
				/** hiding the horizontal scroll bar **/
				
				webview.setHorizontalScrollBarEnabled(false);
				
				/** load local html desgined TnC for showing it in web view **/
				
				webview.loadUrl("file:///android_asset/htmls/tnc.html");
				
				/** keeps the web view hidden while the page is loading
				**/
				webview.setWebViewClient(new WebViewClient()
		        {
		            @Override
		            public void onPageStarted(WebView view, String url, Bitmap favicon) 
		            {
		            	webview.setVisibility(View.INVISIBLE);
		                super.onPageStarted(view, url, favicon);
		            }
		     
		            @Override
		            public void onPageFinished(WebView view, String url) 
		            {
		            	webview.setVisibility(View.VISIBLE);
		                super.onPageFinished(view, url);
		            }
		        });
			}
		  	catch(Exception ex)  {	Log.d(TAG,""+ex); }
		}
	}
		
	@Override
	protected void onResume() 
	{
		Log.d(TAG,"#### ON RESUME######");
		super.onResume();
		

		VyuCallApplication.getInstance().trackScreenView("TnC Screen");
		
	}
	@Override
	protected void onPause() 
	{
		Log.d(TAG,"##### ON PAUSE ######");
		super.onPause();

	}
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d(TAG,"##### onDestroy");
		
		super.onDestroy();
		// Stops the observer service whether or not accountCreationFunction ever started it.
		stopService(new Intent(WebViewTnCNewActivity.this,ContentObserverService.class));
		try{
		// finish() may have dropped the field already, so the view is looked up again.
		webview=(WebView)findViewById(R.id.WebView1);
		if(webview!=null)
		{
			// The WebView is detached from its ScrollView parent before destroy(); any exception
			// during this teardown is only logged.
			ScrollView1.removeView(webview);
			webview.setFocusable(true);
			webview.removeAllViews();
			webview.clearHistory();
			webview.destroy();
			webview=null;
		}
		}catch(Exception ex){ Log.d(TAG,""+ex); }
	}
	/**
	 * Drops the view references after finishing. onDestroy looks the WebView up again to clean
	 * it up.
	 */
	@Override
	public void finish() 
	{
		Log.d(TAG,"##### ON FINISH ######");
		super.finish();
	
		webview=null;
		mActionBar=null;
		mInflater=null;
		mCustomView=null;
		mHeaderTextView=null;
		agreeCheckBox=null;
		agree=null;

	}
	
	@Override
	public void onClick(View v) 
	{
		// Only the agree row is handled; clicks from any other view id do nothing.
		switch(v.getId())
		{
			case R.id.agree:
							agreeCheckBox.setChecked(true);
							try
							{
								GeneralOperationsNew generalOperations=new GeneralOperationsNew();
								
								/** configuration level 2 means Terms & Conditions are agreed , hence editing of profile details in
								 * edit Registration Window is to be allowed 
							   **/
								generalOperations.setIntSharedPreferenceValue(getApplicationContext(), "pref_app_configuration_level", 2);
								
								VyuCallApplication.getInstance().trackEvent("TnC Agree confirm", "yes","");
								
								Intent i=new Intent(getApplicationContext(),EditRegistrationNewActivity.class);
								// Tells the registration screen that it is opened as part of
								// initial app configuration.
								i.putExtra("appConfigurationHappening", true);
								
								startActivity(i);
								overridePendingTransition(R.anim.open_activity_right_2_left,R.anim.close_activity_fade_out);
								// Finishing after starting the next screen keeps this page out of
								// the back stack, so back from registration does not return here.
								finish();
								
							}catch(Exception ex){ Log.d(TAG,""+ex); }
							break;
		}	
	}	
	
	/** method for creating and initialising Action bar with custom made layout
	 * 
	 * Layout ID - actionbar_webview.xml
	 * 
	 **/
	private void initializeActionBar() 
	{
		try
		{
			// getActionBar() returns null when the theme has no action bar; the resulting
			// exception is logged, and the default bar is left unchanged.
			mActionBar=getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater=LayoutInflater.from(this);
			mCustomView=mInflater.inflate(R.layout.actionbar_webview, null);		
			mHeaderTextView = (TextView) mCustomView.findViewById(R.id.actionBarWebViewHeader);
			mHeaderTextView.setText("Terms & Conditions");
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		}catch(Exception ex){ Log.d(TAG,""+ex); }
	}
	
	@Override
	public void onBackPressed() 
	{
		try
		{
			GeneralOperationsNew gon=new GeneralOperationsNew();
			// super.onBackPressed() is not called, so back never closes this screen directly; the
			// close-app alert handles that instead.
			gon.CloseAppAlert(WebViewTnCNewActivity.this, "Do you want to close the application ?");
		}catch(Exception ex){ Log.d(TAG,""+ex); }
	}
	
	/** Account Creation function **/
	
    public void accountCreationFunction()
    {
    	// Starts ContentObserverService, then adds an account named after app_name with type
    	// ACCOUNT_TYPE. Only when the account is new and the launching intent has extras does it
    	// send the account name and type back through the authenticator response.
    	String device_id;
    	
    	Log.d(TAG, "Proceeding for Account Creation");
		try
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			device_id = tm.getDeviceId();
			
			Log.d(TAG, "The device id to be used for account creation is : "+device_id);
			
			try 
			{
				Log.d(TAG, "Inside try statement of startService");
				this.startService(new Intent(this,ContentObserverService.class));
				
				Log.d(TAG, "Service started");
			} 
			catch (Exception e)
			{
				Log.d(TAG, "Inside catch statement of startService of ContentObserverService");
			}
			
			Log.d(TAG, "Proceeding for Account Creation");
			// Kept in a field; the account name is read from it again when building the result
			// bundle.
			account = new Account(getString(R.string.app_name), getString(R.string.ACCOUNT_TYPE));
			
			AccountManager am = AccountManager.get(WebViewTnCNewActivity.this);
			
			boolean accountCreated;
			// Returns false when the account already exists or cannot be added; in that case the
			// else branch only logs.
			accountCreated = am.addAccountExplicitly(account, pass, null);
			
			Log.d(TAG, "After attempting Account creation");
			Bundle extras  = getIntent().getExtras();
			
			// Returning here leaves any newly added account in place but reports no result to the
			// caller.
			if (extras == null)
			{
				return ;
			}
			
			Log.d(TAG, "Extras are : "+extras.toString());
			if (accountCreated)
			{
				Log.d(TAG, "Account created---checked");
				// If the intent lacks this extra, response is null; the onResult call below then
				// throws, and the exception is logged.
				final AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
				
				Log.d(TAG, "After AccountAuthenticatorResponse");
				final Bundle res = new Bundle();
				
				res.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				Log.d(TAG, "After putting Account name in Account manager");
				res.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE));
				Log.d(TAG, "After putting Account Type in Account manager");
				
				try 
				{
					// Marks the account syncable for the contacts authority but turns automatic
					// sync off, so contacts sync only when requested explicitly.
					ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
					ContentResolver.setSyncAutomatically(account, "com.android.contacts", false);
					Log.d(TAG, "After try statement");
				}
				catch (Exception e) 
				{
					Log.d(TAG, "########## Inside Exception");
				}
				
				try
				{
					// Delivers the name and type bundle to whoever requested the account through
					// AccountManager.
					response.onResult(res);
					Log.d(TAG, "After response.onResult");
				} 
				catch (Exception e) 
				{
					Log.d(TAG, "######### In exception");
				}
			} 
			else
			{
				Log.d(TAG, "Account already exists ");
			}
		}
		catch(Exception e) 
		{
			Log.d(TAG, "######### Inside Exception of accountCreationFunction");
		}
	}
    
}
