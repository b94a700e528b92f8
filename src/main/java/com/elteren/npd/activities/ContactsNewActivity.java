/*
 * Shows the user's contacts, handed in through intent extras, as a list where swiping any row in
 * any direction places a phone call to that contact and tapping a row opens the detail screen. The
 * contact list is wrapped first in a row adapter and then in a swipe adapter, and swipe positions
 * are read back as indexes into that same list. The action bar's custom view offers help and a
 * manual sync, and a footer view shares an invite through a messaging app. onNewIntent reuses the
 * adapter built in onCreate, so a screen built with no contacts must be restarted instead.
 */
package com.elteren.npd.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.adapters.ContactsListViewAdapterNew;
import com.elteren.npd.asyncTasks.SyncContactsAsyncTask;
import com.elteren.npd.operations.UtilitiesNew;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This activity is used to show the contact list to the user.
 * 
 * Also, the user can initiate any call here.
 */
public class ContactsNewActivity extends Activity implements View.OnClickListener, SwipeActionAdapter.SwipeActionListener {

	/**
	 * Uses the runtime class's simple name, so a subclass would log under its own name.
	 */
	private String TAG = this.getClass().getSimpleName();
	private ActionBar mActionBar = null;
	private LayoutInflater mInflater = null;
	private View mCustomView = null;
	private LinearLayout actionBarContactsHelpLayout = null,
			actionBarContactsRefreshLayout = null;
	/**
	 * Only passed on unchanged, to the detail screen and to the sync task; nothing here reads its
	 * entries.
	 */
	private HashMap<String, String> userDetailMap = null;
	/**
	 * Each map is one contact; call reads its "msisdn" entry, and swipe positions index straight
	 * into this list.
	 */
	private ArrayList<LinkedHashMap<String, String>> userContactsMapList = null;

	private LinearLayout NewContactsNOContact = null;
	private ListView NewContactsListView = null;

	/**
	 * Defaults to 0, the top row, when no "position" extra is supplied.
	 */
	private int position = 0;
	/**
	 * Stays null when onCreate saw no contacts, which is how onNewIntent tells that it must
	 * restart the screen.
	 */
	private ContactsListViewAdapterNew adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "#### ContactsNewActivity started");
		setContentView(R.layout.activity_new_contacts_listview);
		NewContactsListView = (ListView) findViewById(R.id.NewContactsListView);
		LinearLayout inviteFriendsView = (LinearLayout) findViewById(R.id.linear_invite);
		inviteFriendsView.setOnClickListener(this);
		
		// Any failure while reading extras is only logged, and the action bar is still set up
		// afterwards. With no extras at all, neither branch runs: the list stays visible with no
		// adapter and the empty view stays hidden.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Unchecked cast; a ClassCastException from a wrong extra type is caught by the
				// outer handler.
				userDetailMap = (HashMap<String, String>) extras.get("userDetailMap");
				if (extras.get("userContactsMap") != null)
					userContactsMapList = (ArrayList<LinkedHashMap<String, String>>) extras.get("userContactsMap");

				// A null or empty list leaves both adapter and mAdapter null, so no row exists to
				// swipe.
				if (userContactsMapList != null	&& userContactsMapList.size() != 0) {
					adapter = new ContactsListViewAdapterNew(this, userContactsMapList);
					mAdapter = new SwipeActionAdapter(adapter);
					mAdapter.setListView(NewContactsListView).setSwipeActionListener(this).setDimBackgrounds(false)
					.setFixedBackgrounds(true).setNormalSwipeFraction(0.65f);
					// The list view is given the swipe wrapper, not the row adapter, so swipe
					// gestures reach onSwipe.
					NewContactsListView.setAdapter(mAdapter);
					// Same background for far left (-2), normal left (-1), far right (2) and normal right (1)
					mAdapter.addBackground(-2, R.layout.row_bg_left_far).addBackground(-1, R.layout.row_bg_left_far)
					.addBackground(2, R.layout.row_bg_left_far).addBackground(1, R.layout.row_bg_left_far);
					// Presence is checked first because getInt returns 0 for a missing key; for
					// example, a value of 5 scrolls row 5 into view.
					if(extras.get("position") != null) {
						position = Integer.valueOf(extras.getInt("position"));
						NewContactsListView.setSelection(position);
					}

					// The handler's position parameter hides the field, so the clicked row index
					// is what gets sent. The screen finishes after starting the detail screen, so
					// it is not left underneath it.
					NewContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)  {
							Log.d(TAG	, "getting values from selected ListItem");
							try {
								Intent i = new Intent(getApplicationContext(), ContactDetailNewActivity.class);
								i.putExtra("userDetailMap", userDetailMap);
								i.putExtra("userContactsMap", userContactsMapList);
								i.putExtra("position", position);
								startActivity(i);
								overridePendingTransition(R.anim.open_activity_right_2_left, R.anim.close_activity_fade_out);
								finish();
							} catch (Exception e) {
								Log.d(TAG, "" + e);
							}
						}
					});
					
				} else {
					NewContactsNOContact = (LinearLayout) findViewById(R.id.NewContactsNOContact);
					NewContactsNOContact.setVisibility(View.VISIBLE);
					NewContactsListView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		// Runs whatever the extras held, so the help and refresh buttons exist even on the empty
		// screen.
		initializeActionBar();
	}

	/**
	 * This method is used to initialize and configure the ActionBar.
	 */
	private void initializeActionBar() {
		// getActionBar returns null when the theme has no action bar; the resulting exception is
		// logged and the screen has no custom bar.
		try {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mInflater = LayoutInflater.from(this);
			// Inflated with no parent and then shown as the custom view, with the home icon and
			// title hidden.
			mCustomView = mInflater.inflate(R.layout.actionbar_contacts, null);
			actionBarContactsHelpLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarContactsHelpLayout);
			actionBarContactsHelpLayout.setOnClickListener(this);
			actionBarContactsRefreshLayout = (LinearLayout) mCustomView
					.findViewById(R.id.actionBarContactsRefreshLayout);
			actionBarContactsRefreshLayout.setOnClickListener(this);
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayShowCustomEnabled(true);
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "#### ON RESUME");
		super.onResume();
		// Reported on every resume, not just the first start.
		VyuCallApplication.getInstance().trackScreenView("Contacts Screen");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "#### ON PAUSE####");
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
	}

	/**
	 * References are cleared only after super.finish, so the finished activity keeps no contact
	 * data or views.
	 */
	@Override
	public void finish() {
		super.finish();
		mActionBar = null;
		mInflater = null;
		mCustomView = null;
		actionBarContactsHelpLayout = null;
		actionBarContactsRefreshLayout = null;
		userDetailMap = null;
		userContactsMapList = null;
		NewContactsNOContact = null;
		NewContactsListView = null;
		adapter = null;
	}

	/**
	 * Back goes to the dashboard in a cleared task instead of popping the stack, then closes this
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "#### back key pressed");
		try {
			Intent intent1 = new Intent(getApplicationContext(), DashBoardNewActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent1);
			overridePendingTransition(R.anim.open_activity_left_2_right, R.anim.close_activity_fade_out);
			finish();
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
	}

	/**
	 * Handles the help and refresh views in the action bar and the invite footer.
	 */
	@SuppressWarnings("static-access")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionBarContactsHelpLayout:
			try {
				Intent i = new Intent(getApplicationContext(),
						WebViewNewActivity.class);
				i.putExtra("header", "Contacts Help");
				i.putExtra("url", "file:///android_asset/htmls/contacts_help.html");
				i.putExtra("callingActivity", 7005);
				startActivity(i);
				overridePendingTransition(R.anim.open_activity_slide_down, 
						R.anim.close_activity_fade_out);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;
		case R.id.actionBarContactsRefreshLayout:
			try {
				VyuCallApplication.getInstance().trackEvent("Manually Refresh Contacts", "true", "");
				// The sync runs as an AsyncTask, so this method returns before it completes.
				new SyncContactsAsyncTask(this, userDetailMap, true).execute();
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
			break;
		case R.id.linear_invite:
			try {
				// When the messaging app is not installed, only a toast is shown and nothing is
				// sent.
				boolean isWhatsappInstalled = UtilitiesNew.isAppInstalled("com.whatsapp", this);
				if(isWhatsappInstalled == false) {
					Toast.makeText(this, "Please install Whatsapp to invite friends", Toast.LENGTH_LONG)
					.show();
				} else {
					Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
					whatsappIntent.setType("text/plain");
					whatsappIntent.setPackage("com.whatsapp");
					// Store download link here
					whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(
							R.string.Share_text)+"https://play.google.com/store/apps/details?id="+
							this.getPackageName());
					
					// A missing share target is ignored silently, unlike other failures, which are
					// logged.
					try {
						startActivity(whatsappIntent);
					} catch (ActivityNotFoundException ex) {
						
					}
				}
			} catch(Exception e) {
				Log.d(TAG, "" + e);
			}
		default:
			break;
		}
	}

	/**
	 * The two arrays are parallel, so entry i of each describes one swipe. For example, positions
	 * {3} and directions {-1} call the contact at index 3; any direction outside -2..2, or 0, is
	 * ignored.
	 */
	@Override
	public void onSwipe(int[] positionList, int[] directionList) {
		
		for (int i = 0; i < positionList.length; i++) {

			int direction = directionList[i];
			int position = positionList[i];

			// Every swipe direction (far/normal, left/right) calls the contact
			switch (direction) {
			case -2:
				call(position);
				break;
			case -1:
				call(position);
				break;
			case 1:
				call(position);
				break;
			case 2:
				call(position);
				break;
			default:
				break;
			}
			// Called after every entry, so the rows are redrawn even when no call was made.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * ACTION_CALL dials at once rather than opening the dialer, which needs the CALL_PHONE
	 * permission. The analytics event is sent before the call starts, so it is counted even if
	 * startActivity fails; an index outside the list throws and is only logged.
	 */
	public void call(int position) {
		Log.d(TAG	, "CallThisNumber Clicked **********" + position);

		try {
			try {
				HashMap<String, String> map = userContactsMapList.get(position);
				//ANALYTICS
				VyuCallApplication.getInstance().trackEvent("Call Contact", "true", "");
				String number = map.get("msisdn");
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + number));
				startActivity(intent);
			} catch(Exception e) {
				Log.d(TAG, "" + e);
			}finally{			
			}		
		}finally{			
		}	
	}

	/**
	 * Set only in onCreate's non-empty branch; onSwipe relies on it.
	 */
	protected SwipeActionAdapter mAdapter;

	/**
	 * Expects the same extras keys as onCreate. It refreshes the existing adapter in place, so the
	 * swipe setup done in onCreate is kept, and shows the list again if an empty list hid it. A
	 * screen made with an empty list has no adapter, so it is started afresh with the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle savedInstanceState = intent.getExtras();
		userDetailMap = (HashMap<String, String>) savedInstanceState.get("userDetailMap");
		userContactsMapList = (ArrayList<LinkedHashMap<String, String>>) savedInstanceState
				.get("userContactsMap");
		// getInt gives 0 when the key is absent, so a new intent without a position scrolls back
		// to the top.
		position = Integer.valueOf(savedInstanceState.getInt("position"));
		NewContactsListView.setSelection(position);
		if (userContactsMapList != null
				&& userContactsMapList.size() != 0) {
			if (adapter == null) {
				startActivity(new Intent(getApplicationContext(), ContactsNewActivity.class).putExtras(intent));
				finish();
				return;
			}
			adapter.refereshContacts(userContactsMapList);
			findViewById(R.id.NewContactsNOContact).setVisibility(View.GONE);
			NewContactsListView.setVisibility(View.VISIBLE);
		} else {
			NewContactsNOContact = (LinearLayout) findViewById(R.id.NewContactsNOContact);
			NewContactsNOContact.setVisibility(View.VISIBLE);
			NewContactsListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Every row is swipeable.
	 */
	@Override
	public boolean hasActions(int position) {
		return true;
	}

	/**
	 * Each swipe counts as a dismissal, but the contact is never removed from the list, and
	 * onSwipe refreshes the adapter afterwards.
	 */
	@Override
	public boolean shouldDismiss(int position, int direction) {
		return true;
	}
}
