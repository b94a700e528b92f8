/*
 * Gathers Android helper routines used across the app: preference reads and writes, network
 * classification, contact lookups, phone number normalisation, a time-limited cache for unknown
 * numbers, and styled alert dialogs. The preference writers open the private "PrefsFile" store,
 * write through one editor and commit once, returning false and logging when anything throws; the
 * readers return fixed defaults instead of throwing. The cache helpers use a separate
 * "UnknownNumbersCachedPreferences" store. There each value sits beside an expiry timestamp and a
 * reverse key from that timestamp to the number, which the cleanup routine follows. The dialog
 * helpers inflate one custom layout, dim the background, show the dialog and then style its
 * buttons. The clear-data path wipes app files and preferences and restarts at the splash
 * activity.
 */
package com.elteren.npd.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.SplashScreenNewActivity;
import com.elteren.npd.properties.PropertiesNew;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class GeneralOperationsNew {

	private String TAG = getClass().getSimpleName();

	/**
	 * Scratch references reused by many methods below: each writer assigns them, and the finally
	 * blocks set them back to null, so they hold nothing between calls.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	/**
	 * Applies a fixed dim of 0.87 behind the dialog; the flag must be added as well, or the dim
	 * amount has no visible effect.
	 */
	public void dimTheBackground(Dialog dialog)
    {

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount=0.87f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

    /**
     * Same as the one-argument form with a caller-chosen dim, where 0 leaves the background
     * unchanged and 1 makes it fully black.
     */
    public void dimTheBackground(Dialog dialog,float alpha)
    {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        lp.dimAmount=alpha;

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

	// //////////////////////////IMEI
	// start///////////////////////////////////////////////////////////
	public String readIMEI(Context con) {

		String devId;

		TelephonyManager m_telephonyManager = (TelephonyManager) con
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Needs the phone-state permission, and it may return null on devices without telephony;
		// no exception is caught here.
		devId = m_telephonyManager.getDeviceId();

		return devId;
	}

	// //////////////////////////IMEI ends///////////////////////////////////////////////////////////

	// //////////////////////////Mobile data OR WIFI on or off
	// start///////////////////////////////////////////////////////////
	public char isMobileDataOrWifiOn(Context context) {
		// Returns a one-character code built from the active network only; no network at all gives
		// '0'.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

		int netType = 0;

		netType = activeNetwork != null ? activeNetwork.getType() : netType;
		boolean mobile_data_Active = activeNetwork != null
				&& activeNetwork.isConnected();

		String Roaming = activeNetwork != null && activeNetwork.isRoaming() ? "ON"
				: "OFF";

		// Wi-Fi is judged by the active network's type alone, so a Wi-Fi network reported but not
		// yet connected still counts as "ON".
		String wifi = netType == ConnectivityManager.TYPE_WIFI ? "ON" : "OFF";

		boolean call_through_app = false;

		// Example: mobile data connected while roaming sets no flag to true here, so the flag
		// stays false and the second branch below returns '2'; the same connection without roaming
		// returns '1'.
		if ("ON".equals(wifi) || mobile_data_Active) {
			if ("OFF".equals(Roaming)) {
				call_through_app = true;
			}

			if (("ON".equals(wifi) || mobile_data_Active) && "ON".equals(Roaming)) {
				call_through_app = false;
			}
		}
		// '1' = connected without roaming, '2' = connected while roaming, '0' = not connected
		if (call_through_app == true) {
			return '1';
		} else if ("ON".equals(wifi) || mobile_data_Active) {
			return '2';
		} else {
			return '0';
		}

	}

	// //////////////////////////Mobile data OR WIFI on or off
	// ends///////////////////////////////////////////////////////////

	public boolean setAppValidationCode(Context context, String value,
			String msg) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			editor.putString("pref_appValidCode", value);
			editor.putString("pref_appValidMsg", msg);
			// Stores the running version code beside the message, so a later launch can compare it
			// with the current one.
			editor.putInt("pref_appPreviousVersion",
					AppVersionCode(context));
			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	/**
	 * Removes exactly the three keys that setAppValidationCode writes.
	 */
	public boolean removeAppValidationCodeValue(Context context) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			editor.remove("pref_appValidCode");
			editor.remove("pref_appValidMsg");
			editor.remove("pref_appPreviousVersion");
			editor.commit();

		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	/**
	 * All entries go through one editor and one commit, in the map's insertion order; a null map
	 * or key throws and returns false.
	 */
	public boolean storeAllStringSharedPreferences(Context context,
			LinkedHashMap<String, String> map) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			for (Map.Entry<String, String> entry : map.entrySet()) {
				editor.putString(entry.getKey(), entry.getValue());
			}

			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public String getStringSharedPreferenceValue(Context context, String keyData) {
		String value = "";

		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"PrefsFile", Context.MODE_PRIVATE);
			// A missing key, or a failure while reading, both give an empty string, so callers
			// cannot tell the two apart.
			value = prefs.getString(keyData, "");
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return value;
	}

	public Boolean getBooleanSharedPreferenceValue(Context context, String keyData) {
		Boolean value = false;

		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"PrefsFile", Context.MODE_PRIVATE);
			// A missing key or a failed read both give false.
			value = prefs.getBoolean(keyData, false);
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return value;
	}

	public int getIntSharedPreferenceValue(Context context, String keyData) {
		int value = 1;

		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"PrefsFile", Context.MODE_PRIVATE);
			// The default is 1, not 0, for both a missing key and a failed read.
			value = prefs.getInt(keyData, 1);
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return value;
	}

	/**
	 * Unlike getIntSharedPreferenceValue, a missing key gives 0 here, while a failed read still
	 * returns the initial 1.
	 */
	public int getIntSharedPreferenceValueForStatusPosition(Context context,
			String keyData) {
		int value = 1;

		try {
			SharedPreferences prefs = context.getSharedPreferences(
					"PrefsFile", Context.MODE_PRIVATE);
			value = prefs.getInt(keyData, 0);
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return value;
	}

	/**
	 * Reads items stored as keyData+0, keyData+1 and so on, for as many indexes as the shared
	 * "size" key holds; an item that is absent reads as an empty string.
	 */
	public ArrayList<String> getListOfStatusStringSharedPreferenceValue(
			Context context, String keyData) {
		ArrayList<String> StatusList = new ArrayList<String>();

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);

			// The count key is "size" for every list, whatever keyData is, so the length comes
			// from whichever list was written last.
			int size = settings.getInt("size", 0);

			for (int i = 0; i < size; i++) {
				StatusList.add(settings.getString(keyData + i, ""));
			}
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return StatusList;
	}

	/**
	 * Writes each item under keyData plus its index, then the count under the shared "size" key,
	 * all in one commit; stale items at higher indexes from a longer earlier list are left in
	 * place.
	 */
	public boolean setListOfStatusSharedPreferenceValue(Context context,
			String keyData, ArrayList<String> StatusList) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			for (int i = 0; i < StatusList.size(); i++) {
				editor.putString(keyData + i, StatusList.get(i));
			}

			// Only the count read back by getListOfStatusStringSharedPreferenceValue limits how
			// many items it reads.
			editor.putInt("size", StatusList.size());
			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public boolean setStringSharedPreferenceValue(Context context,
			String keyData, String value) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			// A null value is passed straight to the editor.
			editor.putString(keyData, value);
			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public boolean deleteSharedPreferenceValue(Context context, String keyData) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			// Removing a key that does not exist still commits and returns true.
			editor.remove(keyData);
			editor.commit();

		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public boolean setBooleanSharedPreferenceValue(Context context,
			String keyData, boolean value) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			// Returns false only when opening, writing or committing throws.
			editor.putBoolean(keyData, value);
			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public boolean setIntSharedPreferenceValue(Context context, String keyData,
			int value) {
		boolean success = true;

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);
			editor = settings.edit();

			// Stored as an int, so it is read back through the int getters with their defaults of
			// 1 or 0.
			editor.putInt(keyData, value);
			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public LinkedHashMap<String, String> getUserRegistrationDetailPreferenceValue(
			Context context) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		try {
			settings = context.getSharedPreferences("PrefsFile",
					Context.MODE_PRIVATE);

			// The map always has these five keys in this order; a missing preference gives a null
			// value rather than a missing key.
			map.put("pref_user_msisdn_full",
					settings.getString("pref_user_msisdn_full", null));
			map.put("pref_user_msisdn_value",
					settings.getString("pref_user_msisdn_value", null));
			map.put("pref_user_country_code",
					settings.getString("pref_user_country_code", null));
			map.put("pref_user_name",
					settings.getString("pref_user_name", null));
			map.put("pref_user_imei", settings.getString("pref_user_imei", null));

		} catch (Exception e) {
			Log.d(TAG, e + "");
			// On failure the same five keys are rebuilt with null values, so callers can rely on
			// the key set.
			map.clear();
			map.put("pref_user_msisdn_full", null);
			map.put("pref_user_msisdn_value", null);
			map.put("pref_user_country_code", null);
			map.put("pref_user_name", null);
			map.put("pref_user_imei", null);

		} finally {
			settings = null;
		}

		return map;
	}

	public void disconnectPhoneItelephony(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);

		Class c;
		try {
			// Looks up the hidden getITelephony method on the concrete TelephonyManager class by
			// reflection, and makes it accessible because it is not public.
			c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			com.android.internal.telephony.ITelephony telephonyService;
			telephonyService = (ITelephony) m.invoke(telephonyManager);

			Log.d(TAG, "Call disconnected...");
			// endCall is also called by reflection; if any step fails, the exception is only
			// logged and no call is ended, even though the message above has already been logged.
			telephonyService.getClass().getMethod("endCall").invoke(telephonyService);

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
	}

	public boolean isDeviceLanguageEnglish() {
		boolean isEnglish = false;

		try {
			String locale = Locale.getDefault().getLanguage();

			// Compares only the language part of the locale, so any English variant, whatever its
			// region, counts as English.
			if (locale.equals("en")) {
				isEnglish = true;
			} else {
				isEnglish = false;
			}
		} catch (Exception e) {
			Log.d(TAG, e + "");

		}

		return isEnglish;
	}

	public String AppVersion(Context context) {
		// "0" is returned when the package info cannot be read.
		String version = "0";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(),

					0).versionName;
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
		return version;
	}

	public int AppVersionCode(Context context) {
		// 1 is returned when the package info cannot be read; setAppValidationCode stores this
		// value.
		int versionCode = 1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
		return versionCode;
	}

	public String getCountryCodeFromNetwork(Context context) {

		String country_code = null;

		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(context.TELEPHONY_SERVICE);

			// The ISO country of the registered network; it can be empty when no network is
			// attached, and then no entry matches.
			String country = tm.getNetworkCountryIso();

			// Each entry is expected to be "code,iso"; the first entry whose second field matches
			// the network ISO, ignoring case and spaces, supplies its first field untrimmed. An
			// entry without a comma throws, which ends the search with null.
			String[] rl = context.getResources().getStringArray(
					R.array.CountryCodes);
			for (int i = 0; i < rl.length; i++) {
				String[] g = rl[i].split(",");

				if (g[1].trim().toLowerCase().equals(country.trim().toLowerCase())) {
					country_code = g[0];
					break;
				}
			}

			Log.d(TAG, "##### country_code : " + country_code);

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return country_code;
	}

	public String FetchDisplayName(String number, Context context) {
		Cursor cursor = null;
		String Displayname = null;

		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			// The phone lookup URI matches stored numbers against the given number in the contacts
			// provider's own way, not by plain string equality.
			cursor = context.getContentResolver().query(
					uri,
					new String[] {
						ContactsContract.PhoneLookup.DISPLAY_NAME
					}, null,
					null, null);

			// Only the first matching contact is used; a null cursor throws and the method returns
			// null.
			if (cursor.moveToFirst()) {
				Displayname = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

		} catch (Exception e) {
			Log.d(TAG, e + "");
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return Displayname;
	}

	public ArrayList<String> FetchDisplayNameAndPhoto(String number, Context context) {
		Cursor cursor = null;
		Cursor cursor1 = null;
		// The returned list always holds two elements: the display name first and the photo
		// thumbnail URI second, each null when absent.
		ArrayList<String> arr = new ArrayList<String>();
		String Displayname = null;
		String photo_url = null;

		try {
			Uri uri_name = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			cursor = context.getContentResolver().query(
					uri_name,
					new String[] {
						ContactsContract.PhoneLookup.DISPLAY_NAME
					}, null,
					null, null);

			if (cursor.moveToFirst()) {
				Displayname = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

			Uri uri_photo = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			// A second query on the same lookup URI fetches only the thumbnail column; both
			// cursors are closed in finally.
			cursor1 = context.getContentResolver().query(
					uri_photo,
					new String[] {
						ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI
					},
					null, null, null);

			if (cursor1.moveToFirst()) {
				photo_url = cursor1
						.getString(cursor1
								.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
			}

			if (Displayname != null) {
				arr.add(Displayname);
			} else {
				arr.add(null);
			}

			if (photo_url != null) {
				arr.add(photo_url);
			} else {
				arr.add(null);
			}

		} catch (Exception e) {
			// Any failure in either query still yields the same two-element shape, both null.
			arr.add(null);
			arr.add(null);
			return arr;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (cursor1 != null && !cursor1.isClosed()) {
				cursor1.close();
			}
		}
		return arr;
	}

	public String getContactIdOfContact(String number, Context context) {
		String contact_id = null;

		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			cursor = context.getContentResolver().query(
					uri,
					new String[] {
						ContactsContract.PhoneLookup._ID
					},
					null, null, null);

			// Returns the _ID of the first matching row; no match, a null cursor or any error
			// gives null.
			if (cursor.moveToFirst()) {
				contact_id = cursor.getString(cursor
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
				return contact_id;
			}

		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return null;
	}

	public String correctTheMsisdn(String msisdn, String cCode) {

		try {
			// Assumes cCode starts with a plus sign, since substring(1) drops its first character.
			// With cCode "+44": "00441234" becomes "+441234", "01234" becomes "+441234", "441234"
			// becomes "+441234", "1234" becomes "+441234", and a number already starting with "+"
			// is returned unchanged.
			if (msisdn.startsWith("00")) {
				msisdn = msisdn.replaceFirst("00", "+");
			} else if (msisdn.startsWith("0")) {
				msisdn = msisdn.replaceFirst("0", cCode);
			} else if (!msisdn.startsWith("+") && msisdn.startsWith(cCode.substring(1))) {
				msisdn = "+".concat(msisdn);
			} else if (!msisdn.startsWith("+")
					&& !msisdn.startsWith(cCode.substring(1))) {
				msisdn = cCode.concat(msisdn);
			}
		} catch (Exception e) {
			Log.d(TAG, e + "");
			// A null msisdn or cCode throws and yields an empty string, never null.
			return "";
		}
		return msisdn;
	}

	/**
	 * Returns '1' when calls can go through data: on Wi-Fi, or on connected mobile data whose
	 * radio type is classed as 3G or 4G; every other case, including any error, gives '0'.
	 */
	public char is3GOrWifiOn(Context context) {
		char IsOn = '0';

		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

			int netType = 0;

			netType = activeNetwork != null ? activeNetwork.getType() : netType;
			boolean mobile_data_Active = activeNetwork != null
					&& activeNetwork.isConnected();

			// Roaming is computed only for the log below; unlike isMobileDataOrWifiOn, it does not
			// affect the result here.
			String Roaming = activeNetwork != null && activeNetwork.isRoaming() ? "ON"
					: "OFF";

			String wifi = netType == ConnectivityManager.TYPE_WIFI ? "ON" : "OFF";
			String telephone_data_mode = "";

			TelephonyManager mTelephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Radio types in none of the three lists leave the mode empty, so such mobile data
			// counts as not usable below.
			if (mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_B
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_EHRPD
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA) {

				telephone_data_mode = "3G";

			} else if (mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_1xRTT
					|| mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_IDEN) {

				telephone_data_mode = "2G";

			} else if (mTelephony.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {

				telephone_data_mode = "4G";

			}
			/* 8 and 3 for 3G */
			/* 1 and 2 for 2G */
			/* 4 for 2G too(CDMA) */
			/* 7 for 2G too(1xRTT) */
			/* 13 for 4G too */

			boolean call_through_app = false;

			Log.d(TAG, "\n\nWIFI : " + wifi + " \n Network Type : "
					+ telephone_data_mode + "\n mobile data connected : "
					+ mobile_data_Active + " \n ROAMING : " + Roaming + "\n\n");

			// Example: connected mobile data on LTE sets the mode to "4G" and returns '1', while
			// connected data on EDGE is "2G" and returns '0'.
			if ("ON".equals(wifi) ||  ( mobile_data_Active && telephone_data_mode!=null )  ) {

				if ("ON".equals(wifi)) {
					call_through_app = true;
				} else if (mobile_data_Active) {
					if ("3G".equals(telephone_data_mode) || "4G".equals(telephone_data_mode)) {

						call_through_app = true;
					}
				}
			}

			if (call_through_app == true) {
				IsOn = '1';
			} else {
				IsOn = '0';
			}
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
		return IsOn;
	}

	public boolean CheckContactIdOfContact(String number, Context context,
			String contact_id) {
		Cursor cursor = null;
		boolean contactIdSame = false;

		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			cursor = context.getContentResolver().query(
					uri,
					new String[] {
						ContactsContract.PhoneLookup._ID
					},
					null, null, null);

			// Returns true if any matching row has exactly this contact id as a string; a null
			// contact_id throws once rows exist, and the catch turns that into false.
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					if (contact_id.equals(cursor.getString(cursor
							.getColumnIndex(ContactsContract.PhoneLookup._ID)))) {
						contactIdSame = true;
						break;
					}
				}
			} else {
				contactIdSame = false;
			}

		} catch (Exception e) {
			contactIdSame = false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contactIdSame;
	}

	public boolean storeUnknownNumberStatus(Context context, String value,
			String mobileNumber) {
		boolean success = true;
		// A cached status stays valid for two days from the moment it is stored.
		Long currTimePlusCacheDuration = System.currentTimeMillis() + PropertiesNew.UnknownStatusAndProfileCacheDuration;
		Long old_currTimePlusCacheDuration;
		// check and remove previous EPOC time at the time of storing new
		// value.

		old_currTimePlusCacheDuration = Long.valueOf(0);

		try {
			settings = context.getSharedPreferences("UnknownNumbersCachedPreferences",
          Context.MODE_PRIVATE);

			// The previous expiry is read before it is overwritten, so its reverse key can be
			// removed in the same commit.
			old_currTimePlusCacheDuration = settings.getLong("unknownStatus_time_"
              + mobileNumber, 0);

			editor = settings.edit();

			// Three entries per number: the value, its expiry time, and a key made of the expiry
			// digits whose value is the number, which deleteOldCachedProfileAndStatus uses.
			editor.putString("unknownStatus_" + mobileNumber, value);
			editor.putLong("unknownStatus_time_" + mobileNumber,
					currTimePlusCacheDuration);
			// map exipry time with key (only time in long)
			editor.putString("" + currTimePlusCacheDuration, mobileNumber);

			// Removing the old reverse key keeps one timestamp key per stored status for this
			// number.
			if (old_currTimePlusCacheDuration != null) {
				try {
					editor.remove("" + old_currTimePlusCacheDuration);
				} catch (Exception e) {
				}
			}

			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public String getUnknownNumberStatus(Context context, String mobileNumber) {

		String value = null;

		try {
			settings = context.getSharedPreferences("UnknownNumbersCachedPreferences",
          Context.MODE_PRIVATE);

			// The stored value is returned only while its expiry is strictly later than now; a
			// missing expiry reads as 0, so the result is null.
			value = settings.getString("unknownStatus_" + mobileNumber, null);

			// check for time also in case the EPOC time is changed manually by
			// user

			long expiry = settings.getLong("unknownStatus_time_" + mobileNumber, 0);
			long currentTimeMillis = System.currentTimeMillis();

			// The expiry is checked again here instead of relying on cleanup, so expired entries
			// that have not been purged yet still read as null.
			if (expiry > currentTimeMillis) {
				return value;
			} else {
				return null;
			}

		} catch (Exception e) {
			Log.d(TAG, e + "");

		} finally {
			settings = null;
			editor = null;
		}

		return null;
	}

	public boolean storeUnknownNumberProfile(Context context, String value,
			String mobileNumber) {
		boolean success = true;
		// Mirrors storeUnknownNumberStatus with "unknownProfile_" keys in the same store; both
		// share the reverse timestamp keys.
		Long currTimePlusCacheDuration = System.currentTimeMillis() + PropertiesNew.UnknownStatusAndProfileCacheDuration;
		Long old_currTimePlusCacheDuration;
		// check and remove previous EPOC time at the time of storing new
		// value.

		old_currTimePlusCacheDuration = Long.valueOf(0);

		try {
			settings = context.getSharedPreferences("UnknownNumbersCachedPreferences",
          Context.MODE_PRIVATE);

			old_currTimePlusCacheDuration = settings.getLong("unknownProfile_time_"
              + mobileNumber, 0);

			editor = settings.edit();

			editor.putString("unknownProfile_" + mobileNumber, value);
			editor.putLong("unknownProfile_time_" + mobileNumber,
					currTimePlusCacheDuration);
			editor.putString("" + currTimePlusCacheDuration, mobileNumber);

			try {
				// The old reverse key is removed only when an earlier expiry existed, that is,
				// when it is non-zero.
				if (old_currTimePlusCacheDuration != 0) {
					editor.remove("" + old_currTimePlusCacheDuration);
				}

			} catch (Exception e) {
			}

			editor.commit();
		} catch (Exception e) {
			success = false;
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return success;
	}

	public String getUnknownNumberProfile(Context context, String mobileNumber) {

		String value = null;

		try {
			settings = context.getSharedPreferences("UnknownNumbersCachedPreferences",
          Context.MODE_PRIVATE);

			// Same expiry rule as getUnknownNumberStatus: the value is returned only while its
			// expiry is still in the future.
			value = settings.getString("unknownProfile_" + mobileNumber, null);

			// check for time also in case the EPOC time is changed manually by
			// user.
			long expiry = settings.getLong("unknownProfile_time_" + mobileNumber,
					0);
			long currentTimeMillis = System.currentTimeMillis();

			if (expiry > currentTimeMillis) {
				return value;
			} else {
				return null;
			}

		} catch (Exception e) {
			Log.d(TAG, e + "");
		} finally {
			settings = null;
			editor = null;
		}

		return null;
	}

	public boolean deleteOldCachedProfileAndStatus(Context context) {
		// this function checks out the old values from the cached DB where
		// Unknown profile and status is saved as per its expiry time and
		// delete it.
		Long currentTimeMillis = Long.valueOf(0);
		boolean isProfile = false;
		boolean isStatus = false;

		try {
			Log.d(TAG, "Deleting old cached Profile and Statuses");

			settings = context.getSharedPreferences("UnknownNumbersCachedPreferences",
          Context.MODE_PRIVATE);
			editor = settings.edit();

			// Scans every key of the cache store and acts only on the two kinds of expiry key;
			// value keys and reverse keys are handled through them.
			Map<String, ?> keys = settings.getAll();

			for (Map.Entry<String, ?> entry : keys.entrySet()) {
				isProfile = false;
				isStatus = false;

				Log.d(TAG,
						"map values " + entry.getKey() + ": " + entry.getValue().toString());

				if (entry.getKey().startsWith("unknownStatus_time_")
						|| entry.getKey().startsWith("unknownProfile_time_")) {
					// Expiry keys hold longs, so the text form of the value parses back to the
					// stored timestamp.
					Long entry_value = Long.parseLong(entry.getValue().toString());

					if (entry.getKey().startsWith("unknownProfile_time_")
							&& entry_value < System.currentTimeMillis()) {
						// its a Profile and time expired
						isProfile = true;
						isStatus = false;
					} else if (entry.getKey().startsWith("unknownStatus_time_")
							&& entry_value < System.currentTimeMillis()) {
						// its a status time and expired
						isProfile = false;
						isStatus = true;
					}

					if (isProfile || isStatus) {
						try {
							// whether its a status or profile time, get the
							// Key = epoc time in long from which its mapped to
							// the number.
							String mobileNumber = settings.getString(
									"" + entry_value, null);

							// If no reverse key exists for this timestamp, the number cannot be
							// found and its entries stay in place.
							if (mobileNumber != null) {
								if (isProfile) {
									// delete both profile value and profile time
									Log.d(TAG, "#### Deleting profile of number " + mobileNumber);
									editor.remove("unknownProfile_" + mobileNumber);
									editor.remove("unknownProfile_time_" + mobileNumber);
								} else if (isStatus) {
									// delete both status value and status time
									Log.d(TAG, "#### Deleting status of number " + mobileNumber);
									editor.remove("unknownStatus_" + mobileNumber);
									editor.remove("unknownStatus_time_" + mobileNumber);
								}
								
								//delete the mapped epoc time with number
								editor.remove("" + entry_value);

								// Each purged number is committed on its own, so entries removed
								// before a later failure stay removed.
								editor.commit();
							}

						} catch (Exception e) {
							Log.d(TAG, e + "");
						}
					}

				}
				isProfile = false;
				isStatus = false;
			}

			// True means the scan finished; it says nothing about how many entries were removed.
			return true;

		} catch (Exception e) {
			Log.d(TAG, e + "");
			return false;
		} finally {
			settings = null;
			editor = null;
		}
	}

	/**
	 * Builds a map of the keys from mapFrom whose value in mapTo is non-null and non-empty, taking
	 * the values from mapTo and keeping mapFrom's order; mapFrom's own values are ignored.
	 */
	public LinkedHashMap<String, String> getCommonMapFrom2Maps(
			LinkedHashMap<String, String> mapFrom, LinkedHashMap<String, String> mapTo) {

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		try {

			for (Map.Entry<String, String> entry : mapFrom.entrySet()) {

				if (mapTo.get(entry.getKey()) != null
						&& !mapTo.get(entry.getKey()).isEmpty()) {
					map.put(entry.getKey(), mapTo.get(entry.getKey()));
				}
			}

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}

		return map;
	}

	public void showGenericOrClearDataOrUpdateAppAlert(final Activity a, String msg,
			final boolean ClearData, final boolean SimpleAlert,int colorId) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			View CustomView = a.getLayoutInflater().inflate(R.layout.dialog_new_custom,
                    null);
            builder.setView(CustomView);
  			TextView txtMsg = (TextView) CustomView.findViewById(R.id.dialog_custom_msg);
  			txtMsg.setText(msg);
  			// colorId goes straight to setTextColor, so it must be a colour value, not a resource
  			// id.
  			txtMsg.setTextColor(colorId);

			builder.setCancelable(true);

			String buttonText="";
			// ClearData wins over SimpleAlert: the button reads "clear data" whenever ClearData is
			// true, "Ok" for a simple alert, and "update" otherwise.
			if (ClearData){
                buttonText=a.getResources().getString(R.string.clearData);
            }else{
				if (SimpleAlert){
					buttonText="Ok";
				}else{
                    buttonText=a.getResources().getString(R.string.update);

				}

			}

			builder.setPositiveButton(buttonText,

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								if (ClearData){
                                    
                                    // The event is recorded before the wipe, because
                                    // clearApplicationData finishes this activity.
                                    VyuCallApplication.getInstance().trackEvent("Clear App Data", "true", "");

									clearApplicationData(a);
								}else{
                                    if (!SimpleAlert){
                                    
										VyuCallApplication.getInstance().trackEvent("Update App", "true", "");

                                        try {
											// Tries the store app's page for this package first
											// and, if no app handles that URI, falls back to the
											// web page; the activity then finishes either way.
											a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                                        + a.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        } catch (ActivityNotFoundException anfe) {
                                            Log.d(TAG, anfe + "");
											a.startActivity(new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id="
                                                                            + a.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        } catch (Exception e) {
                                            Log.d(TAG, e + "");
                                        }

										a.finish();
									}else{
										dialog.dismiss();
									}
								}
							} catch (Exception e) {
								Log.d(TAG, e + "");
							}
						}
					}).setInverseBackgroundForced(true);

			// Only update and clear-data alerts exit on cancel: pressing back finishes the
			// activity and kills the process. Simple alerts just close.
			if (!SimpleAlert){
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						a.finish();
						a.moveTaskToBack(true);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(1);

					}
				});
			}

			AlertDialog alert = builder.create();
            // Touching outside does not cancel, so the only ways out are the button or the back
            // key.
            alert.setCanceledOnTouchOutside(false);

            dimTheBackground(alert);
			alert.show();
            // Buttons are styled only after show(), because getButton returns null until the
            // dialog has been shown.
            Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);

			if (b != null) {

				b.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);

				b.setBackgroundColor(a.getResources().getColor(R.color.actionBarBGColor));
				b.setTextColor(a.getResources().getColor(R.color.actionBarTextColor));

                Typeface type = Typeface.createFromAsset(a.getAssets(), "fonts/new_Roboto-Medium.ttf");
                b.setTypeface(type, Typeface.NORMAL);

			}

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
	}

	/**
	 * Asks for confirmation before closing: Ok finishes the activity, moves the task back and
	 * kills the process, while Cancel only cancels the dialog, since no cancel listener is set.
	 */
	public void CloseAppAlert(final Activity a, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			View CustomView = a.getLayoutInflater().inflate(R.layout.dialog_new_custom,
                    null);
            builder.setView(CustomView);
            TextView txtMsg = (TextView) CustomView.findViewById(R.id.dialog_custom_msg);
			txtMsg.setText(msg);

			builder.setCancelable(true);

			builder.setPositiveButton("Ok",

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								a.finish();
								a.moveTaskToBack(true);
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);

							} catch (Exception e) {

								Log.d(TAG, e + "");
							}
						}
					})

					.setNegativeButton("Cancel",

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})

			.setInverseBackgroundForced(true);

			AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            dimTheBackground(alert);

            alert.show();

			Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			Button bn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

            // The font is loaded once and used for both buttons.
            Typeface type = Typeface.createFromAsset(a.getAssets(), "fonts/new_Roboto-Medium.ttf");

            if (bp != null) {

				bp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				bp.setBackgroundColor(a.getResources().getColor(R.color.actionBarBGColor));
				bp.setTextColor(a.getResources().getColor(R.color.actionBarTextColor));
                bp.setTypeface(type, Typeface.NORMAL);

            }

			if (bn != null) {

				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				bn.setBackgroundColor(a.getResources().getColor(R.color.actionBarBGColor));
				bn.setTextColor(a.getResources().getColor(R.color.actionBarTextColor));
                bn.setTypeface(type, Typeface.NORMAL);


			}

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
	}

	/**
	 * Both Ok and cancelling by the back key end the app the same way, so once shown this alert
	 * can only exit.
	 */
	public void ExitAppAlert(final Activity a, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			View CustomView = a.getLayoutInflater().inflate(R.layout.dialog_new_custom,
                    null);
            builder.setView(CustomView);
			TextView txtMsg = (TextView) CustomView
					.findViewById(R.id.dialog_custom_msg);
			txtMsg.setText(msg);

			builder.setCancelable(true);

			builder.setPositiveButton("Ok",

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								a.finish();
								a.moveTaskToBack(true);
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);
							} catch (Exception e) {
								Log.d(TAG, e + "");
							}
						}
					}).setInverseBackgroundForced(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					a.finish();
					a.moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);

				}
			});

			AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);

            dimTheBackground(alert);

            alert.show();

			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);

			if (b != null) {

				b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				b.setBackgroundColor(a.getResources().getColor(R.color.actionBarBGColor));
				b.setTextColor(a.getResources().getColor(R.color.actionBarTextColor));

                Typeface type = Typeface.createFromAsset(a.getAssets(), "fonts/new_Roboto-Medium.ttf");
                b.setTypeface(type, Typeface.NORMAL);


			}

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
	}

	/**
	 * A message with no buttons that closes on back or on a touch outside; the cancel listener
	 * does nothing.
	 */
	public void showAlertWithoutButtons(final Activity a, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
            final View CustomView = a.getLayoutInflater().inflate(R.layout.dialog_new_custom, null);
            builder.setView(CustomView);
			TextView txtMsg = (TextView) CustomView.findViewById(R.id.dialog_custom_msg);
			txtMsg.setText(msg);

			builder.setCancelable(true)

			.setInverseBackgroundForced(true);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});

			final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            dimTheBackground(alert);
            alert.show();

		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
	}

	/**
	 * Deletes every entry in the app's data directory, the parent of its cache directory, except
	 * "lib". The finally block then wipes the external app folder, clears PrefsFile and restarts
	 * at the splash screen, whether or not the internal deletion failed.
	 */
	private void clearApplicationData(final Activity a) {
		try {
			File cache = a.getCacheDir();
			File appDir = new File(cache.getParent());
			
			if (appDir.exists()) {
				String[] children = appDir.list();
				for (String s : children) {
					// "lib" is skipped in both places.
					if (!s.equals("lib")) {
						deleteDir(new File(appDir, s));
						Log.d(TAG, "**************** File /data/data/APP_PACKAGE/" + s
										+ " DELETED *******************");
					}
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "**************** exception in File /data/data/APP_PACKAGE/  DELETION * "
        + e);
		} finally {
			
			try {
				boolean isSDPresent = android.os.Environment.getExternalStorageState()
        .equals(android.os.Environment.MEDIA_MOUNTED);

				// The external folder is touched only when external storage is mounted.
				if (isSDPresent) {
					File sdcardFileDirectories = new File(Environment
							.getExternalStorageDirectory()
							+ "/Android/data/"
							+ a.getApplicationContext()
									.getPackageName());
					if (sdcardFileDirectories.exists()) {
						String[] children = sdcardFileDirectories.list();
						for (String s : children) {
							if (!s.equals("lib")) {
								deleteDir(new File(sdcardFileDirectories, s));
								Log.d(
										TAG,
										"**************** sd card File /Android/data/APP_PACKAGE/"
												+ s + " DELETED *******************");
							}
						}
					}
				}

			} catch (Exception e) {
				Log.d(TAG, "**************** exception in DELETION 1 ** "
						+ e);
			}
			
			
			// Clearing through the editor also empties the in-memory preferences the running
			// process holds, which deleting the files alone does not do.
			clearSharedPreferences(a);
			try {
				Intent intent = new Intent(a.getApplicationContext(),
            			SplashScreenNewActivity.class);
				// The splash activity is started before this one finishes, so the app restarts
				// from a clean state.
				a.startActivity(intent);
				a.finish();
			} catch (Exception e) {
				Log.d(TAG, "**************** exception in DELETION * " + e);
			}
		}
	}

	/**
	 * Deletes depth-first and returns false as soon as any child fails, leaving the rest in place.
	 * A null dir throws inside the try and also returns false.
	 */
	private boolean deleteDir(File dir) {
		boolean deleteVal = false;

		try {
			if (dir != null && dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}

			}
			// The directory itself is deleted only after all its children are gone; for a plain
			// file this is the only step.
			deleteVal = dir.delete();

		} catch (Exception e) {
			Log.d(TAG, "**************** exception deleteDir " + e);
		}

		return deleteVal;
	}

	/**
	 * Empties the whole "PrefsFile" store in one commit; the unknown-number cache store is not
	 * touched.
	 */
	private void clearSharedPreferences(Activity a) {
		try {
			settings = a.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);

			editor = settings.edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {

			Log.d(TAG, e + "");

		} finally {
			settings = null;
			editor = null;
		}
	}

	/**
	 * Counts non-overlapping matches: after each hit, the search resumes past the whole match, so
	 * "aaaa" with "aa" gives 2, not 3. A null or empty argument gives 0.
	 */
	public int countMatches(String str, String sub) {
		if (isEmpty(str) || isEmpty(sub)) {
			return 0;
		}
		int count = 0;
		int idx = 0;
		
		while ((idx = str.indexOf(sub, idx)) != -1) {
			count++;
			idx += sub.length();
		}
		return count;
	}

	/**
	 * Treats null and "" alike; a string of spaces is not empty.
	 */
	public boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
