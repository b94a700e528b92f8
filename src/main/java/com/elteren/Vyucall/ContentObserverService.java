package com.elteren.Vyucall;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.elteren.npd.asyncTasks.SyncContactsAsyncTask;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.SyncOperationsNew;

/**
 * While it runs it watches the phone's contacts; a change starts the contacts sync for a
 * registered user, as the background service does.
 */
public class ContentObserverService extends Service {
	private String TAG = getClass().getSimpleName();

	private ContentObserver contactsObserver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "##### ContentObserverService onCreate");
		contactsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d(TAG, "##### contacts changed");
				GeneralOperationsNew generalOperations = new GeneralOperationsNew();
				try {
					if (generalOperations.getBooleanSharedPreferenceValue(ContentObserverService.this, "pref_is_user_registered")
							&& !SyncOperationsNew.executionInProgress) {
						new SyncContactsAsyncTask(ContentObserverService.this, generalOperations.getUserRegistrationDetailPreferenceValue(ContentObserverService.this), false).execute();
					}
				} catch (Exception e) {
					Log.d(TAG, e+"");
				}
			}
		};
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "##### ContentObserverService onDestroy");
		getContentResolver().unregisterContentObserver(contactsObserver);
		super.onDestroy();
	}
}
