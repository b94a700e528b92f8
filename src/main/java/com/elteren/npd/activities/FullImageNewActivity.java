/*
 * Displays one image full-screen in a zoomable TouchImageView, with a header text in a custom
 * action bar. onCreate reads the "imagePath" and "imageHeader" extras, loads the path as a Uri
 * into the image view and only then builds the action bar so the header value is ready. Without
 * extras, or if any step throws, the image stays empty and the default action bar remains.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.extensions.TouchImageView;

public class FullImageNewActivity extends Activity
{
	private String TAG = getClass().getSimpleName();
	
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private TouchImageView FullPhotoImageView = null;
	private String imagePath = null;
	private TextView actionBarFullImageHeader = null;
	private String imageHeaderValue = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_full_image);
		
		// Looked up before the extras are read so the image view exists when setImageURI is
		// called.
		FullPhotoImageView = (TouchImageView) findViewById(R.id.FullPhotoImageView);
		
		try
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null) 
			{
				try
				{
					imagePath = extras.getString("imagePath");
					imageHeaderValue = extras.getString("imageHeader");
				
					// An exception here is caught just below and skips initializeActionBar,
					// because that call comes after it.
					FullPhotoImageView.setImageURI(Uri.parse(imagePath));
					
					// Runs after imageHeaderValue has been read, since initializeActionBar copies
					// it into the header TextView.
					initializeActionBar();
				}
				catch (Exception e)
				{
					Log.d(TAG, ""+e);
					}
			}				
		}
		catch (Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}
	
	
	/**
	 * Swaps the default title for actionbar_full_image and fills its header text; failures are
	 * logged and leave the default bar.
	 */
	private void initializeActionBar() 
	{
		try
		{
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_full_image, null);

			actionBarFullImageHeader = (TextView)mCustomView.findViewById(R.id.actionBarFullImageHeader);
			actionBarFullImageHeader.setText(imageHeaderValue);
			
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		}
		catch (Exception e)
		{
			Log.d(TAG, ""+e);
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.d(TAG, "@@@@ ON RESUME@@@@@@@");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("Full Image Screen");
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "@@@@ ON PAUSE@@@@@@@");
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
		Log.d(TAG, "@@@@@ onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void finish() 
	{
		// The superclass finish runs first, then the cached views and extras are cleared.
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		FullPhotoImageView = null;
		imagePath = null;
		actionBarFullImageHeader = null;
		imageHeaderValue = null;
	}
	
	
	@Override
    public void onBackPressed()
	{
        // The superclass handles the back press and finishes the activity; the transition override
        // follows it so the zoom-out animation applies to this closing.
        super.onBackPressed();
        overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_zoom_out_middle);
        finish();
	}
	
}
