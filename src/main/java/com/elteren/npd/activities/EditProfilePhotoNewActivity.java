/*
 * Lets the user view, replace, remove or download a profile photo, either as one step of
 * first-time app setup or from the dashboard. onCreate reads the user detail map and the setup
 * flag from the intent extras, shows the stored photo when a shared preference says one exists,
 * offers a server-set photo when a download id is stored, and starts a server update check when
 * the screen is opened from the dashboard with a connection. A new photo goes through Crop: the
 * picked image is cropped square into the cache, re-encoded, compressed by file size, given a
 * thumbnail, and then handed to an upload task. The click handlers call cancelAsyncTask before
 * they navigate or start other work, and finish() nulls most views and fields, so code that runs
 * after it has to check for null.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.android.crop.Crop;
import com.elteren.npd.asyncTasks.CheckOwnUpdateFromServerAsyncTask;
import com.elteren.npd.asyncTasks.DownloadUserPhotoSetFromBackendAsyncTask;
import com.elteren.npd.asyncTasks.RemoveProfilePhotoAsyncTask;
import com.elteren.npd.asyncTasks.UploadingProfilePhotoAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class EditProfilePhotoNewActivity extends Activity implements View.OnClickListener {
	
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Static flag that onCreate sets true; finish() sets it false, and so does cancelAsyncTask
	 * when a check task exists.
	 */
	public static boolean activity_running = false;
	
	private ActionBar mActionBar = null;
    private LayoutInflater mInflater = null;
    private View mCustomView = null;
    /**
     * True while first-time setup runs; it shows the Done button, switches the help text, and
     * makes the back key offer to close the app instead of returning to the dashboard.
     */
    private boolean appConfigurationHappening = false;
	private TextView SkipPhotoTextView = null;
	private ImageView Photo = null;
	private LinearLayout ChangePhotoLayout=null;
	private LinearLayout actionBarChoosePhotoHelpLayout = null;
	private LinearLayout actionBarChoosePhotoDoneLayout = null;
	private TextView RemovePhotoTextView=null;
	private GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	private String countryCodeValue = null;
	private String nameValue = null;
	private String numberValue = null;
	private String imei = null;
	private String fullMsisdn = null;
	private HashMap<String,String> userDetailMap = null;
	/**
	 * Read once from the shared preferences in onCreate; nothing in this class updates it after an
	 * upload or removal.
	 */
	private boolean isPhotoAvailable = false;
	private LinearLayout RemovePhotoLayout = null;
	private LinearLayout PhotoInnerLayout = null;
	private String imageDirectoryPath = null;
	private boolean accessedFromDashBoard = false;
	private CheckOwnUpdateFromServerAsyncTask checkOwnUpdateFromServerAsyncTask = null;
	/**
	 * Stays empty unless the preference holds a value; the download dialog is offered only when it
	 * is not empty.
	 */
	private String ownCorporatePhotoIdForDownload = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Log.d(TAG,"#### EditProfilePhotoNewActivity started");
		
		setContentView(R.layout.activity_new_photo);
		
		activity_running = true;
		
		Photo=(ImageView)findViewById(R.id.Photo);
		ChangePhotoLayout=(LinearLayout)findViewById(R.id.ChangePhotoLayout);
		RemovePhotoTextView=(TextView)findViewById(R.id.RemovePhotoTextView);
		
		TextView SetProfilePhotoHelpLayoutTextView=(TextView)findViewById(R.id.SetProfilePhotoHelpLayoutTextView);
		RemovePhotoLayout=(LinearLayout)findViewById(R.id.RemovePhotoLayout);
		PhotoInnerLayout=(LinearLayout)findViewById(R.id.PhotoInnerLayout);
		
		Photo.setOnClickListener(this);
		ChangePhotoLayout.setOnClickListener(this);
		RemovePhotoTextView.setOnClickListener(this);
		
		// The saved profile photo is read from image.jpeg in this folder, both for the preview
		// here and for the full-screen view.
		imageDirectoryPath="/data/data/"+ getApplicationContext().getPackageName()+"/media/user/";
		
		try{
			Bundle extras = getIntent().getExtras(); 
			if(extras!=null)
			{
				try
				{
					appConfigurationHappening=extras.getBoolean("appConfigurationHappening");
					// If the extra is missing, the next get call throws; the inner catch logs it
					// and skips the rest of the view setup, but the download check below still
					// runs.
					userDetailMap=(HashMap<String,String>)extras.get("userDetailMap");
					if(extras.get("accessedFromDashBoard")!=null){
						accessedFromDashBoard=(Boolean)extras.get("accessedFromDashBoard");
					}
					nameValue=userDetailMap.get("pref_user_name");
					fullMsisdn=userDetailMap.get("pref_user_msisdn_full");
					numberValue=userDetailMap.get("pref_user_msisdn_value");
					countryCodeValue=userDetailMap.get("pref_user_country_code");
					imei=userDetailMap.get("pref_user_imei");
						
					initializeActionBar();
					
					// check whether the photo is available previously or not
					isPhotoAvailable=generalOperations.getBooleanSharedPreferenceValue(getApplicationContext(), "pref_is_user_photo_available");
					ownCorporatePhotoIdForDownload=generalOperations.getStringSharedPreferenceValue(getApplicationContext(),"pref_ownCorporateImageIdForDownload");

					// With no stored photo the preview can't open the full-screen view, and the
					// remove option is hidden.
					if(!isPhotoAvailable){
						Photo.setClickable(false);
						RemovePhotoLayout.setVisibility(View.GONE);
					}else{
						try{
							Photo.setImageURI(Uri.parse(imageDirectoryPath+"image.jpeg"));
							Photo.setClickable(true);
						}catch(Exception e){
							Log.d(TAG,""+e);
						}
					}
					
					// to make layout square
					PhotoInnerLayout.post(new Runnable() {
				    	  @Override
						  public void run() {
				    		  // finish() clears the views; it runs first when the server check restarts the screen at once
				    		  if (PhotoInnerLayout == null) return;
				    		  PhotoInnerLayout.getLayoutParams().height = PhotoInnerLayout.getWidth();
				    		  PhotoInnerLayout.requestLayout(); 
				    	  }});
					
					Photo.post(new Runnable() {
				    	  @Override
						  public void run() {
				    		  if (Photo == null) return;
				    		  Photo.getLayoutParams().height = Photo.getWidth();
				    		  Photo.requestLayout(); 
				    	  }});
					
					if(appConfigurationHappening){
						SetProfilePhotoHelpLayoutTextView.setText(R.string.SetProfilePhotoFirstTimeHelpLayout);
					}
					
				}catch(Exception e){
					Log.d(TAG,""+e);
				}
				// offer to download a photo already set on the server
				if(!"".equals(ownCorporatePhotoIdForDownload)){
					showAlertOfAlreadySetImage();
				}
			}
		}catch(Exception e)
		{
			Log.d(TAG,""+e);
		}finally{
			// check own update from server
			try{
				// A result of '0' from the connectivity helper means no mobile data or Wi-Fi, the
				// same meaning used by the change-photo handler.
				if(accessedFromDashBoard && generalOperations.isMobileDataOrWifiOn(this)!='0'){
					checkOwnUpdateFromServerAsyncTask=new CheckOwnUpdateFromServerAsyncTask(this, false, userDetailMap, this,(byte)4);
					checkOwnUpdateFromServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}catch(Exception e){
				Log.d(TAG,""+e);
			}
		}
	}
			
	/** Method to initialize actionBar elements **/
	private void initializeActionBar(){
		try{
			mActionBar=getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater=LayoutInflater.from(this);
	        mCustomView=mInflater.inflate(R.layout.actionbar_profile_picture, null);
	        actionBarChoosePhotoHelpLayout=(LinearLayout)mCustomView.findViewById(R.id.actionBarChoosePhotoHelpLayout);
	        actionBarChoosePhotoDoneLayout=(LinearLayout)mCustomView.findViewById(R.id.actionBarChoosePhotoDoneLayout);
	        
	        (actionBarChoosePhotoDoneLayout).setVisibility((appConfigurationHappening)?View.VISIBLE:View.GONE);
	        // The separator follows the Done button, so outside setup neither is shown.
	        mCustomView.findViewById(R.id.actionBarChoosePhotoDoneLayoutSeparator).setVisibility((appConfigurationHappening)?View.VISIBLE:View.GONE);
	        
	        actionBarChoosePhotoHelpLayout.setOnClickListener(this);
	        actionBarChoosePhotoDoneLayout.setOnClickListener(this);
	        
	        mActionBar.setCustomView(mCustomView);
	        mActionBar.setDisplayShowCustomEnabled(true);
		}catch(Exception e){
			Log.d(TAG,""+e);
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG,"#### ON RESUME");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("Profile photo Screen");
	}

	@Override
	protected void onPause() {
		Log.d(TAG,"#### ON PAUSE####");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG,"##### onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	public void finish(){	
		super.finish();
		activity_running=false;
		mActionBar=null;
		mInflater=null;
		mCustomView=null;
		appConfigurationHappening=false;
		generalOperations=null;
		countryCodeValue=null;
		nameValue=null;
		numberValue=null;
		SkipPhotoTextView=null;
		Photo=null;
		ChangePhotoLayout=null;
		actionBarChoosePhotoHelpLayout=null;
		actionBarChoosePhotoDoneLayout=null;
		RemovePhotoTextView=null;
		imei=null;
		fullMsisdn=null;
		userDetailMap=null;
		RemovePhotoLayout=null;
		PhotoInnerLayout=null;
		imageDirectoryPath = null;
	}
	
	/** cancelling the asyncTask which was created for check has own updated or not **/
	void cancelAsyncTask(){
		try{
			if(checkOwnUpdateFromServerAsyncTask!=null){
				activity_running=false;
				if(!(checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) &&
						!(checkOwnUpdateFromServerAsyncTask.getStatus().equals(AsyncTask.Status.PENDING))){
					checkOwnUpdateFromServerAsyncTask.cancel(true);
				}
			}
			checkOwnUpdateFromServerAsyncTask=null;
			accessedFromDashBoard=false;
		}catch(Exception e){
			Log.d(TAG,""+e);
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG,"#### back key pressed");
		
		// During setup there is no earlier screen to go back to, so the back key asks whether to
		// close the app; otherwise it opens the dashboard and finishes this screen.
		if(appConfigurationHappening){
			try {
				generalOperations.CloseAppAlert(this, "Do you want to close the application ?");
			} catch (Exception e) {
				Log.d(TAG,""+e);
			}			
		}else{
			// back key should act as previous key
			// launch DashBoard activity
			try {
				Intent intent = new Intent(getApplicationContext(),DashBoardNewActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
				cancelAsyncTask();
				finish();
			} catch (Exception e) {
				Log.d(TAG,""+e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.actionBarChoosePhotoHelpLayout:
					try {
						// launch help web view activity
						intent = new Intent(getApplicationContext(),WebViewNewActivity.class);
						intent.putExtra("header", "Profile Photo Help");
						intent.putExtra("url", "file:///android_asset/htmls/profile_photo_help.html");
						intent.putExtra("callingActivity", PropertiesNew.ACTIVITY_EDIT_PROFILE_PHOTO);
						cancelAsyncTask();
						startActivity(intent);
						overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
					} catch (Exception e) {
						Log.d(TAG,""+e);
					}
				break;
			// Chooses where Done leads from two flags. During setup, with or without a photo, it
			// stores configuration level 4 and moves on to the video tone screen. Outside setup it
			// goes to the dashboard when a photo exists, and otherwise only shows a hint telling
			// the user to press back.
			case R.id.actionBarChoosePhotoDoneLayout:
				try {
					if(!isPhotoAvailable && appConfigurationHappening){
						try {
							// configuring rest mysettings info
							generalOperations.setIntSharedPreferenceValue(getApplicationContext(), "pref_app_configuration_level",4);
							
							// launch set video tone activity
							intent = new Intent(getApplicationContext(),EditVideoToneNewActivity.class);
							intent.putExtra("appConfigurationHappening", appConfigurationHappening);
							intent.putExtra("userDetailMap", userDetailMap);
							cancelAsyncTask();
							startActivity(intent);
							overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
							finish();
						} catch (Exception e) {
							Log.d(TAG,""+e);
						}
					}else if(!isPhotoAvailable && !appConfigurationHappening){
						generalOperations.showAlertWithoutButtons(this, "You haven't set the profile photo . To skip , dismiss this pop-up and  press BACK key");
					}else if(isPhotoAvailable && appConfigurationHappening){
						// configuring rest mysettings info
						generalOperations.setIntSharedPreferenceValue(getApplicationContext(), "pref_app_configuration_level",4);
						
						// launch set video tone activity
						intent = new Intent(getApplicationContext(),EditVideoToneNewActivity.class);
						intent.putExtra("appConfigurationHappening", appConfigurationHappening);
						intent.putExtra("userDetailMap", userDetailMap);
						cancelAsyncTask();
						startActivity(intent);
						overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
						finish();
					}else if(isPhotoAvailable && !appConfigurationHappening){
						// launch dashboard activity
						intent = new Intent(getApplicationContext(),DashBoardNewActivity.class);
						cancelAsyncTask();
						startActivity(intent);
						overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
						finish();
					}
				} catch (Exception e) {
					Log.d(TAG,""+e);
				}
				break;
			// Only reachable when a photo was stored, since the preview is not clickable
			// otherwise. Unlike the other targets, this screen stays open underneath the full
			// image view.
			case R.id.Photo:
				try{
					// launch full image activity
					intent = new Intent(getApplicationContext(),FullImageNewActivity.class);
					intent.putExtra("imagePath", imageDirectoryPath+"image.jpeg");
					intent.putExtra("imageHeader", getResources().getString(R.string.choosePhotoActionBarHeader));
					cancelAsyncTask();
					startActivity(intent);
					overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
				}catch(Exception e){
					Log.d(TAG,""+e);
				}
				break;
			case R.id.ChangePhotoLayout:
				try {
					// Picking is refused without a connection, because a cropped photo is uploaded
					// right away.
					if (generalOperations.isMobileDataOrWifiOn(this) == '0') {
						generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));
					} else {
						cancelAsyncTask();
						Crop.pickImage(this);
					}
				} catch (Exception e) {
					Log.d(TAG,""+e);
				}
				break;
			case R.id.RemovePhotoTextView:
				try{
					cancelAsyncTask();
					// Runs on the default executor through execute(), while the update check above
					// was started on the thread pool.
					new RemoveProfilePhotoAsyncTask(this,appConfigurationHappening,userDetailMap).execute();
				}catch(Exception e){
					Log.d(TAG,""+e);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {

		try{
			// A cancelled pick does nothing. Every crop result, including a failure or a cancel,
			// goes to handleCrop, which sorts them by resultCode.
			if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
				beginCrop(result.getData());
			} else if (requestCode == Crop.REQUEST_CROP) {
				handleCrop(resultCode, result);
			}
		}catch(Exception e){
			Log.d(TAG,""+e);
			generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, "Error Occured while cropping profile photo", false, true, getResources().getColor(R.color.redColor));
		}
	}
	
	private void beginCrop(Uri source){
		// The crop output overwrites image_temp.jpeg in the cache, and every later step in
		// handleCrop reads and rewrites that one file.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "image_temp.jpeg"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}
	
	/**
	 * On success it runs five steps on image_temp.jpeg. It decodes the file (scaling it down when
	 * wider than ImageMaxDimension), re-saves it at quality 100, decodes it again, picks a JPEG
	 * quality from the new file size, saves again, and writes a thumbnail. The upload task starts
	 * only if the last save and the thumbnail both succeed; any failure shows the error alert.
	 */
	private void handleCrop(int resultCode, Intent result){
		Bitmap bmp = null;
		boolean retVal = false;
		if(resultCode==RESULT_OK){
			try{
				// re-save the cropped image at full quality
				bmp = createBitmapOfImage(getCacheDir().getAbsolutePath(),"image_temp.jpeg");
				// The result of this first save is not checked; only the later save and the
				// thumbnail decide retVal.
				saveImageToStorage(bmp,getCacheDir().getAbsolutePath(),"image_temp.jpeg",100);
				if(bmp!=null){try{bmp.recycle();}catch(Exception e){}bmp=null;}
				
				// reducing image size to less than 1 mb 
				bmp = createBitmapOfImage(getCacheDir().getAbsolutePath(),"image_temp.jpeg");
				// The size is measured after the quality-100 save, so compression is based on that
				// file, not on the crop output.
				long sizeOfPhoto = sizeofPhoto(getCacheDir().getAbsolutePath(),"image_temp.jpeg");
				int QualityLevelAfterCompression = 100;
				if((sizeOfPhoto/(1024f*1024f))>PropertiesNew.maxPhotoSize){
					// The quality only depends on the file size. Example: a 2 MB file of 2097152
					// bytes gives round(100 / 2097152 × 1048576) = 50, so a file about twice the 1
					// MB target is saved at quality 50.
					QualityLevelAfterCompression = Math.round((100f/sizeOfPhoto)*(1024*1024));
				}
				
				retVal = saveImageToStorage(bmp,getCacheDir().getAbsolutePath(),"image_temp.jpeg",QualityLevelAfterCompression);
				
				if(retVal)
					retVal = createThumbnailAndStoreItToInternalStorage(getCacheDir().getAbsolutePath(),"image_temp.jpeg");
			}catch(Exception e){
				Log.d(TAG,""+e);
			}finally{
				if(bmp!=null){try{bmp.recycle();}catch(Exception e){}bmp=null;}
			}
			
			if(!retVal){
				try {
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, "Error Occured while cropping profile photo", false, true, getResources().getColor(R.color.redColor));
				} catch (Exception e) {
					Log.d(TAG,""+e);
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, "Error Occured while cropping profile photo", false, true, getResources().getColor(R.color.redColor));
				}
			}else{
				// image and thumbnail are saved in the cache directory
				try {
					// launch an asyncTask to upload image to server
					new UploadingProfilePhotoAsyncTask(this, appConfigurationHappening, userDetailMap).execute();
				} catch (Exception e) {
					Log.d(TAG,""+e);
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, "Error Occured while cropping profile photo", false, true, getResources().getColor(R.color.redColor));
				}
			}
		}else{
			try {
				if(resultCode==Crop.RESULT_ERROR){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, "Error Occured while cropping profile photo", false, true, getResources().getColor(R.color.redColor));
				}
			} catch (Exception e) {
				Log.d(TAG,""+e);
				generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, "Error Occured while cropping profile photo", false, true, getResources().getColor(R.color.redColor));
			}
		}
	}
	
	/** method to save image to storage i.e. internal/external based on the directory path **/
	private boolean saveImageToStorage(Bitmap bitmapImage,String directorypath,String fileName,int compressesionLevel){
		FileOutputStream fos=null;
		try{
			// a directory takes a parent path
			File directory = new File(directorypath); 
			// get the file path
			File imagePath = new File(directory, fileName);
			fos = new FileOutputStream(imagePath);
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, compressesionLevel, fos);
			fos.close();
			return true;
		}catch(Exception e){
			Log.d(TAG,""+e);
		}finally{
			try{
				if(fos!=null)
					fos.close();
			}catch(Exception e){
				
			}
		}

		return false;
	}
	
	/** method to create bitmap of a image **/
	private Bitmap createBitmapOfImage(String directorypath,String fileName){
		Bitmap bmp=null;
		try {
			File image = new File(directorypath,fileName);
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// decodeFile gives null for a missing or undecodable file; getWidth then throws, and
			// the method logs it and returns null.
			bmp = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
			// Only the width is checked, and the scaled result is square at ImageMaxDimension on
			// both sides; crop output is square because beginCrop asks for asSquare.
			if(bmp.getWidth()>PropertiesNew.ImageMaxDimension){
				bmp = Bitmap.createScaledBitmap(bmp, PropertiesNew.ImageMaxDimension, PropertiesNew.ImageMaxDimension, false);
			}
		} catch (Exception e) {
			Log.d(TAG,""+e);
		}
		
		return bmp;
	}
	
	/** method to get the size of the image **/
	protected long sizeofPhoto(String directorypath,String fileName){
		long length = 0;
		try{
			File image = new File(directorypath,fileName); 
			// File.length() is 0 for a missing file, so a missing image gives a size of 0.
			length = image.length();           // returns size in bytes
		}catch(Exception e){
			Log.d(TAG,""+e);
		}
		
		return length;
	}
	
	/** to generate thumbnail of image and store it to internal storage **/
	private boolean createThumbnailAndStoreItToInternalStorage(String directoryPath,String fileName){
		boolean result = false;
		Bitmap bmp = null;
		Bitmap resizedBitmap = null;
		try {
			bmp = createBitmapOfImage(directoryPath,fileName);
			int ThumbWidth = PropertiesNew.ThumbnailDimension;
			int ThumbHeight = PropertiesNew.ThumbnailDimension;
			Matrix matrix = new Matrix();
			matrix.postScale(ThumbWidth, ThumbHeight);
			resizedBitmap = Bitmap.createScaledBitmap(bmp, ThumbWidth, ThumbHeight, false);
			result = saveImageToStorage(resizedBitmap, getCacheDir().getAbsolutePath(),"imageThumb_temp.jpeg",100);
			if(result){
				if(bmp!=null){try{bmp.recycle();}catch(Exception e){}}
				if(resizedBitmap!=null){try{resizedBitmap.recycle();}catch(Exception e){}}
				bmp=null;
				resizedBitmap=null;
				return true;
			}
		} catch (Exception e) {
			Log.d(TAG,""+e);
		}finally{
			if(bmp!=null){try{bmp.recycle();}catch(Exception e){}bmp=null;}
			if(resizedBitmap!=null){try{resizedBitmap.recycle();}catch(Exception e){}resizedBitmap=null;}
		}

		return false;
	}
	
	
	/** Method to show an dialog to download an already presented profile photo **/
	private void showAlertOfAlreadySetImage(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			try{
				
				// Get the layout inflater
	            LayoutInflater inflater = this.getLayoutInflater();

	            // Inflate and set the layout for the dialog
	            // Pass null as the parent view because its going in the dialog layout
	            View CustomView=inflater.inflate(R.layout.dialog_new_custom, null);
	            builder.setView(CustomView);
	            
	            TextView textMsgView = (TextView)CustomView.findViewById(R.id.dialog_custom_msg); 
			    textMsgView.setText("Profile photo has been set for you from the server .");
			    textMsgView.setTextColor(getResources().getColor(R.color.greenColor));
			    builder.setCancelable(true);
			    builder.setPositiveButton("Download",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try{
								if (generalOperations.isMobileDataOrWifiOn(EditProfilePhotoNewActivity.this) == '0') {
									generalOperations.showGenericOrClearDataOrUpdateAppAlert(EditProfilePhotoNewActivity.this,getResources().getString(R.string.mobileDataNotActive),false, true, getResources().getColor(R.color.redColor));
								}else{
									// The task gets the stored photo id together with the user
									// details and the setup flag.
									new DownloadUserPhotoSetFromBackendAsyncTask(EditProfilePhotoNewActivity.this, ownCorporatePhotoIdForDownload, userDetailMap,appConfigurationHappening).execute();
								}
								dialog.dismiss();
							}catch(Exception e){
								Log.d(TAG,""+e);
							}
						}

					}).setNegativeButton("Skip",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							 dialog.cancel();
						}

					}).setInverseBackgroundForced(true);
			    
			    AlertDialog alert=builder.create();
			    alert.setCanceledOnTouchOutside(false);
			    generalOperations.dimTheBackground(alert);
			    alert.show();
			    
			    // The buttons only exist after show(), so styling has to follow it.
			    Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				Button bn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				// The typeface is loaded before either button is styled, so if the font asset
				// can't be read both buttons keep their default look and the exception is logged.
				Typeface type = Typeface.createFromAsset(getAssets(),"fonts/new_Roboto-Medium.ttf");
				
				if(bp!=null){
					bp.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
					bp.setBackgroundColor(getResources().getColor(R.color.actionBarBGColor));
					bp.setTextColor(getResources().getColor(R.color.actionBarTextColor));
					bp.setTypeface(type, Typeface.NORMAL);
				}
				
				if(bn!=null){
					bn.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
					bn.setBackgroundColor(getResources().getColor(R.color.actionBarBGColor));
					bn.setTextColor(getResources().getColor(R.color.actionBarTextColor));
					bn.setTypeface(type, Typeface.NORMAL);
				}
			}catch(Exception e){
				Log.d(TAG,""+e);
			}
		} catch (Exception e) {
			Log.d(TAG,""+e);
		}
	}
}
