/*
 * Plays a video whose path comes from the launching intent and lets the user pick a point in it,
 * by tapping the video or dragging a seek bar, before handing the clip to TrimmingVideoAsyncTask
 * from the action bar's Done item. onCreate reads the extras, builds the action bar, registers
 * listeners and sets the video path. onPrepared then stores the MediaPlayer, pauses and starts a
 * 100 ms handler loop that keeps the time labels and seek bar current. A non-null mediaPlayer
 * marks the video as prepared and gates the loop, seeking, restoring in onResume and reading the
 * frame size on Done. Position and duration saved in onPause are restored in onResume, and the
 * back key, onDestroy and finish stop the loop and drop the player.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.asyncTasks.TrimmingVideoAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.UtilitiesNew;

import java.util.HashMap;

/**
 * The activity itself receives the video view's prepare, completion, touch and error callbacks,
 * the seek bar's callbacks and clicks from the checkbox row and the two action bar items.
 */
public class EnterVideoToneDurationNewActivity extends Activity implements View.OnClickListener,
MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,View.OnTouchListener,MediaPlayer.OnErrorListener,SeekBar.OnSeekBarChangeListener{

	private String TAG = this.getClass().getSimpleName();

	
	//ActionBar related Variables
	private ActionBar mActionBar=null;  
	private LayoutInflater mInflater = null;
	private View mCustomView= null;
	
	/**
	 * Read from the extras and passed on unchanged to the trimming task.
	 */
	private boolean appConfigurationHappening = false;
	private LinearLayout actionBarSetStartPointHelpLayout=null;
	private LinearLayout actionBarSetStartPointDoneLayout=null;

	
	private GeneralOperationsNew generalOperations=new GeneralOperationsNew();
	private String countryCodeValue=null;
	private String nameValue=null;
	private String numberValue=null;
	private String imei=null;
	private String fullMsisdn=null;
	/**
	 * Comes from the intent extras with an unchecked cast; the whole map, not the separate strings
	 * read from it, is what reaches the trimming task.
	 */
	private HashMap<String,String> userDetailMap=null;
	
	private VideoView mVV = null;
	private ImageButton btnPlay =null;
	private TextView songCurrentDurationLabel=null;
	private TextView songTotalDurationLabel=null;
	private LinearLayout SetVideoToneDurationSongProgressBarLayout=null;
	private SeekBar songProgressBar=null;
	private LinearLayout VideoToneSetForSelflayout1=null;
	private CheckBox VideoToneSetForSelfCheckBox1=null;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * and may update views.
	 */
	private Handler mHandler =new Handler();
	/**
	 * Stays null until onPrepared runs, and finish sets it back to null; the progress loop, the
	 * seek handler and onResume all test it before touching playback.
	 */
	private MediaPlayer mediaPlayer = null;
	private boolean isVideoPLayingInResume=false;
	/**
	 * Position and duration captured in onPause and used by onResume to seek back, clamping the
	 * position to the duration.
	 */
	private int resumeDuration=0;
	private int VideoDuration=0;
	private UtilitiesNew utils;
	private String videoPath=null;
	/**
	 * Set true only when Done starts trimming; every other user action resets it, and onResume
	 * autoplays only while it is false.
	 */
	private boolean uploadingStarted=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### EnterVideoToneDurationNewActivity started");
		setContentView(R.layout.activity_new_set_video_duration);
		// Reset on each creation so a restored instance starts from the beginning and without a
		// player.
		resumeDuration=0;
		VideoDuration=0;
		mediaPlayer=null;
		mVV = (VideoView)findViewById(R.id.SetVideoToneDurationVideoView);
		btnPlay = (ImageButton) findViewById(R.id.SetVideoToneDurationBtnPlay);
		songCurrentDurationLabel=(TextView) findViewById(R.id.SetVideoToneDurationSongCurrentDurationLabel);
		songTotalDurationLabel=(TextView) findViewById(R.id.SetVideoToneDurationSongTotalDurationLabel);
		SetVideoToneDurationSongProgressBarLayout=(LinearLayout) findViewById(R.id.SetVideoToneDurationSongProgressBarLayout);
		songProgressBar = (SeekBar) findViewById(R.id.SetVideoToneDurationSongProgressBar);
		VideoToneSetForSelflayout1 = (LinearLayout) findViewById(R.id.VideoToneSetForSelflayout1);
		VideoToneSetForSelfCheckBox1= (CheckBox) findViewById(R.id.VideoToneSetForSelfCheckBox1);

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				startOrStopPlaying();
			}
		});
		// Only the checkbox row is registered here; the Help and Done items get their listeners in
		// initializeActionBar, which runs only when extras are present.
		VideoToneSetForSelflayout1.setOnClickListener(this);
		
		

		try{
			Bundle extras = getIntent().getExtras();
			// Without extras videoPath stays null and no custom action bar is set, yet
			// InitiateVideo is still called below.
			if(extras != null){
				try{   
					appConfigurationHappening = extras.getBoolean("appConfigurationHappening");
					// If the map is absent, the first get throws, and the inner catch then skips
					// every later read, including videoPath and initializeActionBar.
					userDetailMap = (HashMap<String,String>) extras.get("userDetailMap");
					nameValue = userDetailMap.get("pref_user_name");
					fullMsisdn = userDetailMap.get("pref_user_msisdn_full");
					numberValue = userDetailMap.get("pref_user_msisdn_value");
					countryCodeValue=userDetailMap.get("pref_user_country_code");
					imei = userDetailMap.get("pref_user_imei");	
					videoPath=extras.getString("filePath");
					initializeActionBar();

				}catch(Exception exc){
					Log.d(TAG, ""+exc);
				}

			}
			
			// Listeners are set before InitiateVideo sets the path, so they are in place when
			// asynchronous preparation reports back.
			mVV.setOnCompletionListener(this);
			mVV.setOnPreparedListener(this);
			mVV.setOnTouchListener(this);
			mVV.setOnErrorListener(this);
			utils = new UtilitiesNew();
            songProgressBar.setProgress(0);
            songProgressBar.setOnSeekBarChangeListener(this);
            // Seeking needs a duration, so the bar stays disabled until onPrepared enables it.
            songProgressBar.setEnabled(false);
            isVideoPLayingInResume=false;
            uploadingStarted=false;
            InitiateVideo();
		
		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}

	}

	private void initializeActionBar(){
		try{
			// getActionBar returns null when the theme has no action bar; the resulting exception
			// is caught and logged, leaving no Help or Done item.
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			//get layout inflater
			mInflater = LayoutInflater.from(this);
			//inflate custom view
			mCustomView = mInflater.inflate(R.layout.actionbar_set_video_start_point, null);
			actionBarSetStartPointHelpLayout=(LinearLayout)mCustomView.findViewById(R.id.actionBarSetStartPointHelpLayout);
			actionBarSetStartPointDoneLayout=(LinearLayout)mCustomView.findViewById(R.id.actionBarSetStartPointDoneLayout);
			actionBarSetStartPointHelpLayout.setOnClickListener(this);
			actionBarSetStartPointDoneLayout.setOnClickListener(this);
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);

		} catch (Exception e) {
			Log.d(TAG, ""+e);
		}
	}
	
	/**
	 * setVideoPath starts preparation asynchronously, and the outcome arrives in onPrepared or
	 * onError. If setting the path throws, the fallback toggles playback on whatever the view
	 * already holds.
	 */
	public void InitiateVideo(){
        Log.d(TAG, "##### InitiateVideo Video");
        
        try {
            mVV.setVideoPath(videoPath);
        } catch (Exception e1) {
            try {
                Log.d(TAG, ""+e1);
                Log.d(TAG, "!!!!!!!!!! Exception in playing Video");
                startOrStopPlaying();
            } catch (Exception e2) {
                Log.d(TAG, ""+e2);
            }
        }
       
       
    }
	
	@Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "!!!!!!!! onPrepared");
        try{
            // The controller is attached but hidden, so the play button and seek bar here are the
            // only visible controls.
            MediaController mediaController = new MediaController(this);
            mediaController.setVisibility(View.GONE);
            mVV.setMediaController(mediaController);
            mVV.requestFocus();
            mVV.postInvalidateDelayed(100);
            // Updating progress bar
            songProgressBar.setProgress(0);
            // A range of 100 matches the percentage that the progress loop computes from position
            // and duration.
            songProgressBar.setMax(100);
            // With looping on, playback wraps to the start at the end of the clip instead of
            // stopping.
            mp.setLooping(true);
            // Storing the player marks the video as prepared for every other handler; pausing
            // right after means nothing plays until the user asks.
            mediaPlayer=mp;
            mVV.pause();
            songProgressBar.setEnabled(true);
            // Starts the self-reposting refresh loop.
            updateProgressBar();
           
        }catch(Exception e){
            Log.d(TAG, ""+e);
        }
        
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only logs; the looping set in onPrepared keeps playback running past the end.
        Log.d(TAG, "!!!!!!!!!! onCompletion");
       

    }
    
    /**
     * Each ACTION_DOWN on the video toggles playback. Returning true consumes every touch, so the
     * VideoView's own touch handling never runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "!!!!!!!!touch event");
            startOrStopPlaying();
        }
        return true;
    }
    
	
	/**
	 * The back key is caught here at dispatch time. Either release branch stops playback and
	 * releases the stored player; the view is then set to null, so onPause and onDestroy that
	 * follow skip their release branches.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.d(TAG,"!!! dispatchKeyEvent");
		try{
			if (event.getAction() == KeyEvent.ACTION_DOWN) 
			{	     
				int keyCode = event.getKeyCode();
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					Log.d(TAG,"!!! back button pressed");
					if(mVV!=null && mVV.isPlaying()){
                        Log.d(TAG,"Releasing the mVV");
                        mVV.stopPlayback();
                        mediaPlayer.release();
                    }else if(mVV==null){
                        Log.d(TAG,"!!!!!mVV is null");
                    }else if(mediaPlayer!=null){
                        Log.d(TAG," !!!!!MVV is not playing");
                        mVV.stopPlayback();
                        mediaPlayer.release();
                    }else{
                        Log.d(TAG,"mVV and mediaPlayer are both null");
                    }
					mVV=null;
					super.onBackPressed();
					overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_zoom_out_middle);
					finish();
					return true; 
				}
			}
		}catch(Exception e){
			Log.d(TAG,""+e);
			// A failure still consumes the key, so it never reaches the default back handling.
			return true;
		}
		return super.dispatchKeyEvent(event);

	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG,"!!!!!!!!onError");
		// Returning false leaves the error unhandled, so VideoView goes on with its own error
		// reporting.
		return false;
	}
	
	 /**
	  * Posts one run. Each run reposts itself, so a single call keeps the labels updating every
	  * 100 ms.
	  */
	 public void updateProgressBar() {
	        mHandler.postDelayed(mUpdateTimeTask, 100);
	    }
	 
	 private Runnable mUpdateTimeTask = new Runnable() {
	        public void run() {
	            // The task reposts itself every 100 ms until mediaPlayer is null or the callbacks
	            // are removed in onPause, in the seek handlers, in onDestroy or in finish.
	            if(mediaPlayer!=null){
	                // Both values are read from the view in milliseconds and turned into label
	                // text and a 0–100 percentage by utils.
	                long totalDuration = mVV.getDuration();
	                long currentDuration = mVV.getCurrentPosition();
	                // Displaying Total Duration time
	                songTotalDurationLabel.setText(""+utils.milliSecondsToTimer(totalDuration));
	                // Displaying time completed playing
	                songCurrentDurationLabel.setText(""+utils.milliSecondsToTimer(currentDuration));
	                // Updating progress bar
	                int progress = utils.getProgressPercentage(currentDuration, totalDuration);
	                songProgressBar.setProgress(progress);
	                // Running this again after 100 milliseconds
	                mHandler.postDelayed(this, 100);
	            }
	        }
	    };
	    
	    /**
	     * Left empty: the video seeks only once the drag ends, not on each step.
	     */
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	    }
	 
	    /**
	     * Stops the loop so its periodic setProgress calls don't fight the thumb while the user
	     * drags it.
	     */
	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	        // remove message Handler from updating progress bar
	        mHandler.removeCallbacks(mUpdateTimeTask);
	    }
	 
	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	        // Removing callbacks again before updateProgressBar makes sure only one refresh chain
	        // runs after the seek.
	        mHandler.removeCallbacks(mUpdateTimeTask);
	        if(mediaPlayer != null){
	            int totalDuration = mVV.getDuration();
                Log.d(TAG, "!!!!!!! onStopTrackingTouch totalDuration  :: "+totalDuration);
	            // utils maps the 0–100 bar position back to milliseconds of this video's duration
	            // for seekTo.
	            int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
	            Log.d(TAG, "!!!!!!! onStopTrackingTouch currentPosition :: "+currentPosition);
	            // forward or backward to certain seconds
	            mVV.seekTo(currentPosition);
	            // update timer progress again
	            updateProgressBar();
	        }
	   }
	    
	    /**
	     * Toggles playback and shows the play button exactly when this method has paused the
	     * video. Clearing uploadingStarted lets a later onResume autoplay again; a null view makes
	     * this a no-op.
	     */
	    public void startOrStopPlaying(){
	        uploadingStarted=false;
	        Log.d(TAG, "!!!! start or stop playing");
	        if(mVV!=null && mVV.isPlaying()){
	            mVV.pause();
	            Log.d(TAG, "!!!! 2. stop playing");
	            if(btnPlay.getVisibility()==View.GONE)
	                btnPlay.setVisibility(View.VISIBLE);
	            
	        }else if(mVV!=null && !mVV.isPlaying()){
	            mVV.start();
	            mVV.requestFocus();
	            Log.d(TAG, "!!!! 3. start playing");
	            if(btnPlay.getVisibility()==View.VISIBLE)
	                btnPlay.setVisibility(View.GONE);
	            
	        }
	        
	    }
	   
	    
	    
	@Override
	protected void onResume()
	{
		Log.d(TAG, "!!!!!!!! onResume is called");
		

		super.onResume();
		// Reports a screen view to the application on every resume, including the first.
		VyuCallApplication.getInstance().trackScreenView("Video-Tone edit Screen");
		try{
            
                // On the first resume after onCreate the player is not yet prepared, so this block
                // is skipped.
                if(mVV!=null && mediaPlayer!=null){
                    isVideoPLayingInResume=true;
                    Log.d(TAG, "#### onResume videoPlay");
                    Log.d(TAG, "!!!! resumeDuration in onResume() "+resumeDuration);
                    Log.d(TAG, "!!!! VideoDuration in onResume() "+VideoDuration);
                    Log.d(TAG, " mediaPlayer object on onResume() "+mediaPlayer);
                   
                    // Keeps the seek inside the clip, for example a saved 15000 with a 14900
                    // duration seeks to 14900.
                    if(resumeDuration<=VideoDuration){
                        mVV.seekTo(resumeDuration);
                    }else{
                        mVV.seekTo(VideoDuration);
                    }
                    
                   
                    // onTouch acts only on ACTION_DOWN, so these synthetic ACTION_UP events don't
                    // reach startOrStopPlaying.
                    simulateTouchEvent(mVV);
                    
                    simulateTouchEvent(mVV);

                    // After Done has started trimming, the video stays paused with the button
                    // showing; otherwise it resumes on its own.
                    if(!uploadingStarted){
                        mVV.start();
                        mVV.requestFocus();
                        btnPlay.setVisibility(View.GONE);
                    }else{
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                    
                    updateProgressBar();


                  
           
                }
               

            
		}catch(Exception exc){
			Log.d(TAG, ""+exc);
		    // Any failure while restoring closes the screen.
		    finish();
		}
		
		

	}



	@Override
	protected void onPause()
	{
		Log.d(TAG, "!!!!!!!! onPause is called");
		super.onPause();
		try{
            isVideoPLayingInResume=false;

            // Both branches save position and duration for onResume; only a playing video is
            // paused here and has its refresh loop removed.
            if(mVV!=null && mVV.isPlaying()){
                btnPlay.setVisibility(View.VISIBLE);
                resumeDuration=mVV.getCurrentPosition();
                VideoDuration=mVV.getDuration();
                Log.d(TAG, "!!!! resumeDuration in onPause() when video is playing "+resumeDuration);
                Log.d(TAG, " mediaPlayer object on onPause() when video is playing "+mediaPlayer);
                mVV.pause();
                mHandler.removeCallbacks(mUpdateTimeTask);
                
            }else if(mVV!=null){
                btnPlay.setVisibility(View.VISIBLE);
                resumeDuration=mVV.getCurrentPosition();
                VideoDuration=mVV.getDuration();
                Log.d(TAG, "!!!! resumeDuration in onPause() when video is paused "+resumeDuration);
                Log.d(TAG, " mediaPlayer object on onPause() when video is paused "+mediaPlayer);
            }
		}catch(Exception e){
			Log.d(TAG, ""+e);
		}

	}
	
	@Override
	protected void onStop()
	{
		super.onStop();


	}
	/**
	 * Uses the same release branches as the back key, which are skipped if that path already set
	 * the view to null. Removing the callbacks keeps a queued refresh from running after
	 * destruction.
	 */
	@Override
	protected void onDestroy()
	{

		try{
			Log.d(TAG, "!!!!!!!!!! onDestroy is called");
			if(mVV!=null && mVV.isPlaying()){
                Log.d(TAG,"Releasing the mVV");
                mVV.stopPlayback();
                mediaPlayer.release();
            }else if(mVV==null){
                Log.d(TAG,"!!!!!mVV is null");
            }else if(mediaPlayer!=null){
                Log.d(TAG," !!!!!MVV is not playing");
                mVV.stopPlayback();
                mediaPlayer.release();
            }else{
                Log.d(TAG,"mVV and mediaPlayer are both null");
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mVV=null;

		}catch(Exception e){
		    Log.d(TAG, ""+e);
		}

		super.onDestroy();

	}

	/**
	 * The base finish runs first, then every reference is cleared. With mediaPlayer null any
	 * refresh stops reposting, and later onPause or onDestroy calls take their null-view branches.
	 * Errors here are swallowed without logging.
	 */
	@Override
	public void finish()
	{

		super.finish();
		Log.d(TAG, "!!!!!!! Finish is being called");
		try{
            if(songProgressBar!=null)
                songProgressBar.setProgress(0);
            songProgressBar=null;
            if(mHandler!=null)
                mHandler.removeCallbacks(mUpdateTimeTask);
            mActionBar = null;
            mInflater = null;
            mCustomView = null;
            actionBarSetStartPointHelpLayout=null;
            actionBarSetStartPointDoneLayout=null;
            generalOperations = null;
            countryCodeValue = null;
            nameValue = null;
            numberValue = null;
            imei = null;
            fullMsisdn = null;
            userDetailMap=null;
            mVV=null;
            btnPlay=null;
            songCurrentDurationLabel=null;
            songTotalDurationLabel=null;
            SetVideoToneDurationSongProgressBarLayout=null;
            songProgressBar=null;
            VideoToneSetForSelflayout1=null;
            VideoToneSetForSelfCheckBox1=null;
            videoPath=null;
            utils=null;
            mediaPlayer=null;
		}catch(Exception e){
		    
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		Log.d(TAG, "!!!!!! onConfigurationChanged");
		super.onConfigurationChanged(newConfig);   
	}



	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		// Opens WebViewNewActivity on a help page bundled in the app's assets, passing a header
		// and the caller code 7004 as is.
		case R.id.actionBarSetStartPointHelpLayout:
		    uploadingStarted=false;
			Intent i=new Intent(getApplicationContext(), WebViewNewActivity.class);
			i.putExtra("header", "Video-Tone Help");
			i.putExtra("url", "file:///android_asset/htmls/video_help.html");
			i.putExtra("callingActivity", 7004);
			startActivity(i);
			overridePendingTransition(R.anim.open_activity_slide_down, R.anim.close_activity_fade_out);
			break; 

		// The start point is the playback position at tap time, read before the connectivity
		// check.
		case R.id.actionBarSetStartPointDoneLayout:

		    // Milliseconds to seconds, keeping the fraction: 2750 ms gives 2.75.
		    double videoStartPoint=mVV.getCurrentPosition()/1000.0;

		    
			try{
				// When the check returns '0', the data-not-active alert is shown and nothing is
				// trimmed.
				if(generalOperations.isMobileDataOrWifiOn(getApplicationContext())=='0'){
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, getResources().getString(R.string.mobileDataNotActive), false, true, getResources().getColor(R.color.redColor));

				}else{
				    // Same conversion as the start point: a 14900 ms clip gives an end point of
				    // 14.9.
				    double videoEndPoint=mVV.getDuration()/1000.0;
				    // mediaPlayer is null until onPrepared has run. Tapping Done earlier throws
				    // here, and the outer catch tells the user.
				    int videoWidth=mediaPlayer.getVideoWidth();
				    // Frame size comes from the prepared player and goes to the trimming task with
				    // the start and end points.
				    int videoHeight=mediaPlayer.getVideoHeight();
				    Log.d(TAG,"!!!! videoHeight "+videoHeight);
				    Log.d(TAG,"!!!! videoWidth"+videoWidth);
				    Log.d(TAG,"!!!! videoStartPoint"+videoStartPoint);
				    Log.d(TAG,"!!!! videoEndPoint"+videoEndPoint);
				    try{
				        if(mVV!=null && mVV.isPlaying()){
				            mVV.pause();
				            btnPlay.setVisibility(View.VISIBLE);
                        }
				    }catch(Exception exc){
				        Log.d(TAG, ""+exc);
				    }
				    // Set before the task starts, so returning to this screen leaves the video
				    // paused with the play button showing.
				    uploadingStarted=true;
	                // Passes the path, the start point, the full duration as the end point, the
	                // frame size and the current checkbox state to the trimming task.
	                new TrimmingVideoAsyncTask(this,appConfigurationHappening,userDetailMap,videoPath,videoStartPoint,videoEndPoint,videoWidth,videoHeight,VideoToneSetForSelfCheckBox1.isChecked()).execute();
                }
			
			}catch(Exception exc){
				Log.d(TAG, ""+exc);
				generalOperations.showGenericOrClearDataOrUpdateAppAlert(this, getResources().getString(R.string.some_error), false, true, getResources().getColor(R.color.redColor));
			}


			break;

	
		case R.id.VideoToneSetForSelflayout1:
			try{
                uploadingStarted=false;
				// Stores the negation of the current state and then flips the checkbox, so both
				// agree: an unchecked box writes true and becomes checked.
				generalOperations.setBooleanSharedPreferenceValue(getApplicationContext(), "pref_video_tone_for_self", (!VideoToneSetForSelfCheckBox1.isChecked()));
				VideoToneSetForSelfCheckBox1.setChecked(!VideoToneSetForSelfCheckBox1.isChecked());
			}catch(Exception exc){
				Log.d(TAG, ""+exc);
			}
			break;

		
		default:
			break;
		}

	}
	/**
	 * Builds a single ACTION_UP at the view's origin, with an event time 100 ms after its down
	 * time, and dispatches it synchronously to the given view.
	 */
	private void simulateTouchEvent(View view) {
		try{
			long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis() + 100;
			float x = 0.0f;
			float y = 0.0f;
			int metaState = 0;

			MotionEvent motionEvent =
					MotionEvent.obtain(
							downTime,
							eventTime, 
							MotionEvent.ACTION_UP,
							x,
							y,
							metaState
							);
			view.dispatchTouchEvent(motionEvent);
		}catch(Exception e){
			Log.d(TAG, "##### "+e);
		}

	}
}
