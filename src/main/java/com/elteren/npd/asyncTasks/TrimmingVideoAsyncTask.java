package com.elteren.npd.asyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.Vyucall.R;
import com.elteren.npd.activities.EnterVideoToneDurationNewActivity;
import com.elteren.npd.dialogs.CustomProgressNewDialog;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

/**
 * Cuts at most maxUserVideoDuration seconds of the picked MP4, from the chosen start point, into
 * media/user/Video_trimmed.mp4 under the app's data folder, then starts UploadingUserVideoAsyncTask,
 * which reads that file.
 */
public class TrimmingVideoAsyncTask extends AsyncTask<String, String, String> {
	private String TAG = getClass().getSimpleName();

	CustomProgressNewDialog customProgressNewDialog = null;
	GeneralOperationsNew generalOperations = new GeneralOperationsNew();
	boolean exception = false;

	EnterVideoToneDurationNewActivity activity = null;
	boolean appConfigurationHappening = false;
	HashMap<String, String> userDetailMap = null;
	String videoPath = null;
	double startSeconds = 0;
	double endSeconds = 0;
	int videoWidth = 0;
	int videoHeight = 0;
	boolean videoToneForSelf = false;

	public TrimmingVideoAsyncTask(EnterVideoToneDurationNewActivity activity, boolean appConfigurationHappening, HashMap<String, String> userDetailMap, String videoPath, double startSeconds, double endSeconds, int videoWidth, int videoHeight, boolean videoToneForSelf) {
		this.activity = activity;
		this.appConfigurationHappening = appConfigurationHappening;
		this.userDetailMap = userDetailMap;
		this.videoPath = videoPath;
		this.startSeconds = startSeconds;
		this.endSeconds = endSeconds;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoToneForSelf = videoToneForSelf;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "##### TrimmingVideoAsyncTask asynctask onPreExecute");

		customProgressNewDialog = new CustomProgressNewDialog(activity, this);
		customProgressNewDialog.show();
	}

	@Override
	protected String doInBackground(String... f_url) {
		Log.d(TAG, "####### TrimmingVideoAsyncTask asynctask doInBackground");

		if (!this.isCancelled()) {
			FileOutputStream fos = null;
			try {
				Movie movie = MovieCreator.build(videoPath);
				List<Track> tracks = movie.getTracks();
				movie.setTracks(new ArrayList<Track>());

				// The cut starts at the video's key frame at or before the chosen point; sync
				// samples are numbered from 1. Times are counted in each track's timescale units.
				double start = startSeconds;
				for (Track track : tracks) {
					long[] syncSamples = track.getSyncSamples();
					if (syncSamples != null && syncSamples.length > 0) {
						long[] durations = track.getSampleDurations();
						long timescale = track.getTrackMetaData().getTimescale();
						long time = 0;
						int syncIndex = 0;
						for (int i = 0; i < durations.length && (double) time / timescale <= startSeconds; i++) {
							if (syncIndex < syncSamples.length && syncSamples[syncIndex] == i + 1) {
								start = (double) time / timescale;
								syncIndex++;
							}
							time += durations[i];
						}
					}
				}
				double end = Math.min(start + PropertiesNew.maxUserVideoDuration, endSeconds);
				Log.d(TAG, "trimming from " + start + " to " + end);

				for (Track track : tracks) {
					long[] durations = track.getSampleDurations();
					long timescale = track.getTrackMetaData().getTimescale();
					long fromSample = -1;
					long toSample = durations.length;
					long time = 0;
					for (int i = 0; i < durations.length; i++) {
						if (fromSample == -1 && (double) time / timescale >= start) {
							fromSample = i;
						}
						if ((double) (time + durations[i]) / timescale > end) {
							toSample = i;
							break;
						}
						time += durations[i];
					}
					movie.addTrack(new ClippedTrack(track, fromSample, toSample));
				}

				// the same folder UploadingUserVideoAsyncTask reads
				File folder = new File(PropertiesNew.internalStoragePath + activity.getApplicationContext().getPackageName() + PropertiesNew.userVideoFolder);
				folder.mkdirs();
				fos = new FileOutputStream(new File(folder, PropertiesNew.userTrimmedVideoFileName));
				FileChannel fc = fos.getChannel();
				new DefaultMp4Builder().build(movie).writeContainer(fc);
				for (Track track : tracks) {
					track.close();
				}

			} catch (Exception e) {
				Log.d(TAG, "" + e);
				exception = true;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	@Override
	protected void onCancelled(String result) {
		Log.d(TAG, " ###### TrimmingVideoAsyncTask Inside onCancelled");
		AsyncTaskResetAllParameters();
	}

	@Override
	protected void onPostExecute(String file_url) {

		if (!customProgressNewDialog.isShowing()) {
			Log.d(TAG, "TrimmingVideoAsyncTask customProgressDialog dialog is closed already");
			AsyncTaskResetAllParameters();
		} else {
			customProgressNewDialog.dismiss();
			customProgressNewDialog.resetAllParameters();
			customProgressNewDialog = null;
			try {
				if (exception) {
					generalOperations.showGenericOrClearDataOrUpdateAppAlert(activity, activity.getResources().getString(R.string.some_error), false, true, activity.getResources().getColor(R.color.redColor));
				} else {
					new UploadingUserVideoAsyncTask(activity, appConfigurationHappening, userDetailMap, videoToneForSelf, videoHeight).execute();
				}
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			} finally {
				AsyncTaskResetAllParameters();
			}
		}
	}

	/**
	 * Drops references only; the trimmed file is deleted by UploadingUserVideoAsyncTask.
	 */
	void AsyncTaskResetAllParameters() {
		customProgressNewDialog = null;
		generalOperations = null;
		userDetailMap = null;
		videoPath = null;
	}

}
