/*
 * Plays a local video file, passed as a File under the intent extra "filePath", in a VideoView
 * with custom play/pause, skip-forward, skip-backward and seek-bar controls. playVideo starts an
 * asynchronous load, and the controls stay disabled until onPrepared runs. onPrepared stores the
 * MediaPlayer, starts looped playback, enables the controls and starts mUpdateTimeTask, which
 * refreshes the time labels and seek bar every 100 ms while mediaPlayer is set. onPause saves the
 * position and length in resumeDuration and VideoDuration, and onResume seeks back to them and
 * restarts if a player was already prepared. The back key and onDestroy stop playback and release
 * the player.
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.operations.UtilitiesNew;

import java.io.File;

public class VideoPlayerNewActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener {

	private String TAG = getClass().getSimpleName();
	private ImageButton btnPlay, btnForward, btnBackward;
	private SeekBar songProgressBar;
	private TextView songCurrentDurationLabel, songTotalDurationLabel;
	private VideoView mVV;
	private LinearLayout timerDisplay, player_footer_bg;
	private Handler mHandler = new Handler();
	private UtilitiesNew utils;
	/**
	 * Values are milliseconds; the forward and backward buttons move by these amounts, clamped to
	 * the ends of the video.
	 */
	private int seekForwardTime = 3000; // 3 seconds
	private int seekBackwardTime = 3000; // 3 seconds
	/**
	 * Position and length saved by onPause and used by onResume to seek back; onCreate resets both
	 * to zero.
	 */
	private int resumeDuration = 0;
	private int VideoDuration = 0;
	/**
	 * Delay in milliseconds between runLayoutHander being called and hideLayoutHandler_BGThread
	 * running.
	 */
	private int LayoutHideDuration = 5000; // 5 seconds

	private Handler hideLayoutHandler = new Handler();

	/**
	 * Set true by onResume when it restarts an already prepared player, which makes onPrepared
	 * skip enabling the controls and starting the progress loop again; cleared by onCreate and
	 * onPause.
	 */
	private boolean isVideoPLayingInResume = false;
	/**
	 * Null until onPrepared. onResume, mUpdateTimeTask and onStopTrackingTouch all do nothing
	 * while it is null.
	 */
	private MediaPlayer mediaPlayer = null;
	ProgressBar progressBar = null;

	File videoFilePath = null;
	Class activityClassName = null;
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;

	/**
	 * Function to initialize the action bar.
	 */
	private void initializeActionBar() {
		try {
			mActionBar = getActionBar();
			// hide the default icon.
			mActionBar.setDisplayShowHomeEnabled(false);
			// hide the default title
			mActionBar.setDisplayShowTitleEnabled(false);

			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_video_player,
					null);
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			Log.d(TAG, "Call to onCreate method");
			resumeDuration = 0;
			VideoDuration = 0;
			mediaPlayer = null;

			// These flags let the player show over the lock screen, dismiss the keyguard, turn the
			// screen on and keep it on while this window is visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_new_videoplayer);
			btnPlay = (ImageButton) findViewById(R.id.new_btnPlay);
			btnForward = (ImageButton) findViewById(R.id.new_btnForward);
			btnBackward = (ImageButton) findViewById(R.id.new_btnBackward);
			songProgressBar = (SeekBar) findViewById(R.id.new_songProgressBar);
			mVV = (VideoView) findViewById(R.id.new_videoView);
			songCurrentDurationLabel = (TextView) findViewById(R.id.new_songCurrentDurationLabel);
			songTotalDurationLabel = (TextView) findViewById(R.id.new_songTotalDurationLabel);
			timerDisplay = (LinearLayout) findViewById(R.id.new_timerDisplay);
			player_footer_bg = (LinearLayout) findViewById(R.id.new_player_footer_bg);
			progressBar = (ProgressBar) findViewById(R.id.new_progressbar);

			mVV.setOnCompletionListener(this); // Important
			mVV.setOnPreparedListener(this);
			mVV.setOnTouchListener(this);
			mVV.setOnErrorListener(this);

			initializeActionBar();

			utils = new UtilitiesNew();
			songProgressBar.setProgress(0);
			songProgressBar.setOnSeekBarChangeListener(this); // Important

			// A missing extras bundle or a missing "filePath" throws here; the catch below only
			// logs it, so playVideo and the button listeners are never set up.
			Bundle b = getIntent().getExtras();
			videoFilePath = (File) b.get("filePath");
			Log.d(TAG,
					"######## videoFilePath "
							+ videoFilePath.getAbsolutePath());
			activityClassName = (Class) b.get("ActivityName");
			isVideoPLayingInResume = false;

			// Loading is asynchronous; playback actually starts in onPrepared once the file is
			// ready.
			playVideo();

			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// check for already playing
					startOrStopPlaying();
				}
			});

			btnForward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "forward the video for x seconds");
					// get current song position
					int currentPosition = mVV.getCurrentPosition();
					// check if seekForward time is lesser than song duration
					if (currentPosition + seekForwardTime <= mVV.getDuration()) {
						// forward song
						mVV.seekTo(currentPosition + seekForwardTime);
					} else {
						// forward to end position
						mVV.seekTo(mVV.getDuration());
					}
				}
			});

			btnBackward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "backward the video for x seconds");
					// get current song position
					int currentPosition = mVV.getCurrentPosition();
					// check if seekBackward time is greater than 0 sec
					if (currentPosition - seekBackwardTime >= 0) {
						// backward song
						mVV.seekTo(currentPosition - seekBackwardTime);
					} else {
						// backward to starting position
						mVV.seekTo(0);
					}
				}
			});

			// The controls stay inert until onPrepared, or onResume with a prepared player,
			// enables them.
			btnPlay.setClickable(false);
			btnForward.setClickable(false);
			btnBackward.setClickable(false);
			songProgressBar.setEnabled(false);

		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "NEW intents ");
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "!!!!!!!! onError");
		return false;
	}
	
	/**
	 * Toggles playback. A pause swaps the icon to play; a start swaps it to pause and schedules
	 * the hide task. Both branches check mVV, so a click after finish has nulled it does nothing.
	 */
	public void startOrStopPlaying() {
		Log.d(TAG, "!!!! start or stop playing");
		if (mVV != null && mVV.isPlaying()) {
			mVV.pause();
			Log.d(TAG, "!!!! 2. stop playing");
			btnPlay.setImageResource(R.drawable.xml_new_btn_play);
			displayAllLayouts();
		} else {
			if (mVV != null && !mVV.isPlaying()) {
				mVV.start();
				mVV.requestFocus();
				Log.d(TAG, "!!!! 3. start playing");
				btnPlay.setImageResource(R.drawable.xml_new_btn_pause);
				runLayoutHander();
			}
		}
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "!!!!!!!! onPause is called");
		super.onPause();
		try {
			isVideoPLayingInResume = false;
			if (mVV != null && mVV.isPlaying()) {
				btnPlay.setImageResource(R.drawable.xml_new_btn_play);
				resumeDuration = mVV.getCurrentPosition();
				VideoDuration = mVV.getDuration();
				Log.d(TAG, "!!!! resumeDuration in onPause() when video is playing "
						+ resumeDuration);
				Log.d(TAG,
						" mediaPlayer object on onPause() when video is playing "
								+ mediaPlayer);
				mVV.pause();
				mHandler.removeCallbacks(mUpdateTimeTask);
			} else {
				if (mVV != null) {
					resumeDuration = mVV.getCurrentPosition();
					VideoDuration = mVV.getDuration();
					Log.d(TAG, "!!!! resumeDuration in onPause() when video is paused "
							+ resumeDuration);
					Log.d(TAG,
							" mediaPlayer object on onPause() when video is paused "
									+ mediaPlayer);
				}
			}
		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "!!!!!!!! onResume is called");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("Video play Screen");
		try {
			if (mVV != null && mediaPlayer != null) {
				isVideoPLayingInResume = true;
				Log.d(TAG, "onResume videoPlay");

				progressBar.setVisibility(View.GONE);
				btnPlay.setClickable(true);
				btnForward.setClickable(true);
				btnBackward.setClickable(true);
				songProgressBar.setEnabled(true);
				displayAllLayouts();
				runLayoutHander();
				Log.d(TAG, "!!!! resumeDuration in onResume() "
						+ resumeDuration);
				Log.d(TAG, "!!!! VideoDuration in onResume() " + VideoDuration);

				Log.d(TAG,
						" mediaPlayer object on onResume() " + mediaPlayer);
				// Clamps the saved position to the saved length. Example: resumeDuration 15000 and
				// VideoDuration 12000 seek to 12000.
				if (resumeDuration <= VideoDuration) {
					mVV.seekTo(resumeDuration);
				} else {
					mVV.seekTo(VideoDuration);
				}
				// Each call dispatches a synthetic ACTION_UP at (0,0) to mVV. onTouch consumes it
				// but acts only on ACTION_DOWN, so it only logs.
				simulateTouchEvent(mVV);
				simulateTouchEvent(mVV);
				mVV.start();
				mVV.requestFocus();
				btnPlay.setImageResource(R.drawable.xml_new_btn_pause);
				// Restarts the progress loop that onPause removed.
				updateProgressBar();
			}
		} catch (Exception E) {
			Log.d(TAG, "" + E);
			// Any failure while resuming closes the screen.
			finish();
		}
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "!!!!!!!! OnStop is called");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "!!!!!!!!!! onDestroy is called");
		// Stops playback and releases the player whether or not it is playing. If finish already
		// ran, mVV is null and only the log line in that branch runs.
		if (mVV != null && mVV.isPlaying()) {
			Log.d(TAG, "Releasing the mVV");
			mVV.stopPlayback();
			mediaPlayer.release();
		} else if (mVV == null) {
			Log.d(TAG, "!!!!!mVV is null");
		} else if (mediaPlayer != null) {
			Log.d(TAG, " !!!!!MVV is not playing");
			mVV.stopPlayback();
			mediaPlayer.release();
		} else {
			Log.d(TAG, "mVV and mediaPlayer are both null");
		}
		mVV = null;
		super.onDestroy();

	}
	
	@Override
	public void finish() {
		Log.d(TAG, "!!!!!!! Finish is being called");
		btnPlay = null;
		btnForward = null;
		btnBackward = null;
		try {
			if (songProgressBar != null) {
				songProgressBar.setProgress(0);
			}

			songProgressBar = null;
			mVV = null;
			songCurrentDurationLabel = null;
			songTotalDurationLabel = null;
			timerDisplay = null;
			player_footer_bg = null;
			if (mHandler != null) {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			if (hideLayoutHandler != null) {
				hideLayoutHandler.removeCallbacks(hideLayoutHandler_BGThread);
			}

			mHandler = null;
			utils = null;
			hideLayoutHandler = null;
			mediaPlayer = null;
			progressBar = null;
			videoFilePath = null;
		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
		super.finish();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "!!!!!!!! onPrepared");

		try {
			MediaController ctrl = new MediaController(this);
			ctrl.setVisibility(View.GONE);
			mVV.setMediaController(ctrl);
			mVV.postInvalidateDelayed(100);

			songProgressBar.setProgress(0);
			songProgressBar.setMax(100);
			mp.setLooping(true);
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
			}

			// This is the only place mediaPlayer gets a player. The progress loop depends on it.
			mediaPlayer = mp;
			mVV.start();
			mVV.requestFocus();
			// When onResume has already restarted playback, the controls and progress loop are
			// already in place, so only the start above is repeated.
			if (!isVideoPLayingInResume) {
				btnPlay.setImageResource(R.drawable.xml_new_btn_pause);
				btnPlay.setClickable(true);
				btnForward.setClickable(true);
				btnBackward.setClickable(true);
				songProgressBar.setEnabled(true);
				updateProgressBar();
				runLayoutHander();
			}
		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "!!!!!!!!!! onCompletion");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "!!!!!! onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "####!!!!!!!!touch event");
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "!!!!!!!!touch event");
			if (player_footer_bg.getVisibility() != View.VISIBLE) {
				displayAllLayouts();
				runLayoutHander();
			}
		}
		return true;
	}

	/**
	 * Reads the duration and position from mVV, writes both labels and the percentage to the seek
	 * bar, then reposts itself 100 ms later. It stops when mediaPlayer is null or when a handler
	 * removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		@Override
		public void run() {
			if (mediaPlayer != null) {
				long totalDuration = mVV.getDuration();
				long currentDuration = mVV.getCurrentPosition();
				songTotalDurationLabel.setText(""
						+ utils.milliSecondsToTimer(totalDuration));
				songCurrentDurationLabel.setText(""
						+ utils.milliSecondsToTimer(currentDuration));
				int progress = utils.getProgressPercentage(
						currentDuration, totalDuration);

				songProgressBar.setProgress(progress);
				mHandler.postDelayed(this, 100);
			}
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	/**
	 * The loop is stopped while the user drags, so its setProgress calls do not fight the thumb.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removing the loop first means updateProgressBar below leaves a single loop running. The
		// 0–100 progress is converted back to milliseconds through utils.progressToTimer before
		// seeking.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mediaPlayer != null) {
			int totalDuration = mVV.getDuration();
			Log.d(TAG, "!!!!!!! onStopTrackingTouch totalDuration  :: "
					+ totalDuration);
			int currentPosition = utils.progressToTimer(
					seekBar.getProgress(), totalDuration);
			Log.d(TAG, "!!!!!!! onStopTrackingTouch currentPosition :: "
					+ currentPosition);
			mVV.seekTo(currentPosition);
			updateProgressBar();
		}
	}

	/**
	 * The spinner stays visible until onPrepared hides it. Any failure to start loading is only
	 * logged.
	 */
	public void playVideo() {
		Log.d(TAG, "!!!!play Video");
		try {
			progressBar.setVisibility(View.VISIBLE);
			mVV.setVideoPath(videoFilePath.getAbsolutePath());
		} catch (Exception E) {
			Log.d(TAG, "" + E);
			Log.d(TAG, "!!!!!!!!!! Exception in playing Video");
		}
	}

	/**
	 * Schedules the first tick 100 ms from now. Each call posts a new chain, so callers remove the
	 * old one first where it may still be running.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Handles the back key: releases the player and closes the screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "!!! dispatchKeyEvent");
		boolean retVal = false;

		// Only the back key's ACTION_DOWN is handled here. Its ACTION_UP and all other keys go
		// to the default handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			Log.d(TAG, "!!! back button pressed");
			// Releases the player in the same way as onDestroy, before leaving with the
			// left-to-right/zoom-out transition.
			if (mVV != null && mVV.isPlaying()) {
				Log.d(TAG, "Releasing the mVV");
				mVV.stopPlayback();
				mediaPlayer.release();
			} else if (mVV == null) {
				Log.d(TAG, "!!!!!mVV is null");
			} else if (mediaPlayer != null) {
				Log.d(TAG, " !!!!!MVV is not playing");
				mVV.stopPlayback();
				mediaPlayer.release();
			} else {
				Log.d(TAG, "mVV and mediaPlayer are both null");
			}
			mVV = null;
			super.onBackPressed();
			overridePendingTransition(R.anim.open_activity_left_2_right,
					R.anim.close_activity_zoom_out_middle);
			finish();
			retVal = true;
		}
		// A handled back press returns true and skips the default dispatch.
		return retVal || super.dispatchKeyEvent(event);
	}

	private Runnable hideLayoutHandler_BGThread = new Runnable() {

		@Override
		public void run() {
			if (player_footer_bg.getVisibility() == View.VISIBLE
					&& mVV != null) {
				mVV.isPlaying();
			}
		}
	};

	/**
	 * Each call adds another delayed post of the hide task. finish removes all pending posts of
	 * it.
	 */
	private void runLayoutHander() {
		hideLayoutHandler.postDelayed(hideLayoutHandler_BGThread,
				LayoutHideDuration);

	}

	private void hideAllLayouts() {
		mActionBar.hide();
		timerDisplay.setVisibility(View.GONE);
		player_footer_bg.setVisibility(View.GONE);
		songProgressBar.setVisibility(View.GONE);
	}

	private void displayAllLayouts() {
	}

	/**
	 * Builds an ACTION_UP event whose event time is 100 ms after its down time, at (0,0) with no
	 * meta keys, and dispatches it to the view. Failures are only logged.
	 */
	private void simulateTouchEvent(View view) {
		try {
			long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis() + 100;
			float x = 0.0f;
			float y = 0.0f;
			int metaState = 0;
			MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime,
					MotionEvent.ACTION_UP, x, y, metaState);
			view.dispatchTouchEvent(motionEvent);
		} catch (Exception E) {
			Log.d(TAG, "##### " + E);
		}

	}
}
