/*
 * Shows a web page in a full-screen WebView. The URL comes from the intent extra "url" and the
 * action-bar title from "header". JavaScript and DOM storage are enabled, and the view stays
 * invisible between the start and the end of each page load. onDestroy detaches and destroys the
 * view, and a back press leaves with the same transition the video player uses.
 */
package com.elteren.npd.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;

public class WebViewNewActivity extends Activity {
	private String TAG = getClass().getSimpleName();
	private WebView webview = null;
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private String mactionBarHeader = null;
	private TextView mHeaderTextView = null;
	private LinearLayout webviewLayout = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### WebViewNewActivity started");
		setContentView(R.layout.activity_new_webview);
		webviewLayout = (LinearLayout) findViewById(R.id.webviewLayout);

		webview = (WebView) findViewById(R.id.WebView);
		Bundle extras = getIntent().getExtras();
		// Without extras nothing is configured or loaded.
		if (extras != null) {
			try {
				mactionBarHeader = extras.getString("header");
				// initializeActionBar reads mactionBarHeader, so it must run after the header is
				// read.
				initializeActionBar();

				webview.getSettings().setJavaScriptEnabled(true); // Enable
																	// JavaScript
				webview.getSettings().setDomStorageEnabled(true); // Enable HTML5
																	// Storage
				webview.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webview.setHorizontalScrollBarEnabled(false);

				webview.loadUrl(extras.getString("url"));
				webview.setWebViewClient(new WebViewClient() {

					// The view is hidden while a page loads and shown again when loading finishes,
					// so partly rendered pages are not displayed.
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						webview.setVisibility(View.INVISIBLE);
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						webview.setVisibility(View.VISIBLE);
						super.onPageFinished(view, url);
					}

				});

			} catch (Exception E) {
				Log.d(TAG, "" + E);
			}
		}// end of bundle is not null.
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME######");
		super.onResume();
		VyuCallApplication.getInstance().trackScreenView("Help Screen");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "##### ON PAUSE ######");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "##### onDestroy");
		super.onDestroy();

		try {
			// finish() may have dropped the field already, so the view is looked up again. It is
			// detached from its layout and cleared before destroy(), which must be the last call
			// made on it.
			webview = (WebView) findViewById(R.id.WebView);
			if (webview != null) {
				webviewLayout.removeView(webview);
				webview.setFocusable(true);
				webview.removeAllViews();
				webview.clearHistory();

				webview.destroy(); // This method should be called after all
									// processing is completed. No other method
									// should be called after this method.
				webview = null;
			}
		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
	}

	@Override
	public void finish() {
		super.finish();
		webview = null;
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		mactionBarHeader = null;
		mHeaderTextView = null;
	}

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
			// get the layout inflator
			mInflater = LayoutInflater.from(this);
			mCustomView = mInflater.inflate(R.layout.actionbar_webview, null);
			mHeaderTextView = (TextView) mCustomView
					.findViewById(R.id.actionBarWebViewHeader);
			mHeaderTextView.setText(mactionBarHeader);
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		} catch (Exception E) {
			Log.d(TAG, "" + E);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.open_activity_left_2_right,
				R.anim.close_activity_zoom_out_middle);
		finish();
	}
}
