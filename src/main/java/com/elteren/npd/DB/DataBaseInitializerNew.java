package com.elteren.npd.DB;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elteren.npd.properties.PropertiesNew;

import java.io.IOException;

/**
 * Opens the app database (PropertiesNew.DB_NAME in the app's databases folder). Every caller uses
 * its own instance: openDataBase(), then getMyDataBase(), then close(). The tables are created in
 * code the first time the file is made; every column is nullable with no default.
 */
public class DataBaseInitializerNew extends SQLiteOpenHelper {

	private String TAG = getClass().getSimpleName();
	private static final int DB_VERSION = 1;

	private Context myContext;
	private SQLiteDatabase myDataBase = null;

	public DataBaseInitializerNew(Context context) {
		super(context, PropertiesNew.DB_NAME, null, DB_VERSION);
		this.myContext = context;
	}

	/**
	 * Creates the database file with its tables if it does not exist yet. A failure is reported as
	 * an IOException.
	 */
	public void createDataBase() throws IOException {
		if (myContext.getDatabasePath(PropertiesNew.DB_NAME).exists()) {
			Log.d(TAG, "createDataBase database already exists");
			return;
		}
		try {
			// Opening the helper for the first time runs onCreate, which makes the tables.
			getWritableDatabase();
			Log.d(TAG, "createDataBase database created");
		} catch (Exception e) {
			Log.d(TAG, "" + e);
			throw new IOException("Error creating database", e);
		} finally {
			super.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contacts_metadata (contact_id TEXT, msisdn TEXT, "
				+ "video_id TEXT, video_id_latest_server_side TEXT, video_file_name TEXT, video_path TEXT, "
				+ "profile_info_id TEXT, profile_info_value TEXT, "
				+ "status_id TEXT, status_value TEXT, status_duration_left INTEGER, status_feature TEXT, "
				+ "thumbnail_image_id TEXT, latest_thumbnail_id TEXT, thumbnail_image_path TEXT, "
				+ "full_image_id TEXT, full_image_path TEXT, latest_full_image_id TEXT)");
		db.execSQL("CREATE TABLE user_profile_info (info_id TEXT, profile_info TEXT, contact_id TEXT, "
				+ "contact_msisdn TEXT, register_date INTEGER)");
		db.execSQL("CREATE TABLE user_profile_status_msg (status_id TEXT, status_msg TEXT, "
				+ "status_duration INTEGER, durationPlusCurrentTime INTEGER, register_date INTEGER)");
		db.execSQL("CREATE TABLE phonebook (contact_id TEXT, contact_msisdns TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version exists.
	}

	/**
	 * Opens the database read/write for getMyDataBase(). The file and its tables are created if
	 * they are missing.
	 */
	public void openDataBase() throws SQLException {
		myDataBase = getWritableDatabase();
	}

	public SQLiteDatabase getMyDataBase() {
		return myDataBase;
	}

	/**
	 * Safe to call more than once and on a helper that was never opened.
	 */
	@Override
	public synchronized void close() {
		myDataBase = null;
		super.close();
	}

}
