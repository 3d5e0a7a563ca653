/*
 * Opens the SQLite file that holds the meeting member table. When the file does not exist yet, the
 * base SQLiteOpenHelper path creates it. When the file exists, getWritableDatabase opens it
 * directly and caches the connection, and it runs onCreate itself if the stored version is 0.
 * close releases both the cached connection and the base helper's connection.
 */
package com.calvodor.multiVoice.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;

class MeetingDBHelper extends SQLiteOpenHelper {

	private static final String TAG = MeetingDBHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "rkcloud_mutlimeeting_users";
	private static final int DATABASE_VERSION = 1;
	
	private File dbFile;
	private SQLiteDatabase openedDb;

	MeetingDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dbFile = context.getDatabasePath(DATABASE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table creation and the version stamp commit together. On an exception the
		// transaction ends unmarked, so neither is kept and only a warning is logged.
		db.beginTransaction();
		try {
			db.execSQL(MeetingUserColumns.SQL_TABLE_CREATE);
			db.setVersion(DATABASE_VERSION);
			RKCloudLog.i(TAG, "onCreate()--create table success.");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RKCloudLog.w(TAG, "onCreate()--create table error, info=" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		if (!dbFile.exists()) {
			return super.getWritableDatabase();
		}

		// An existing file is opened directly. If its stored version already equals
		// DATABASE_VERSION, it is returned at once.
		// The connection opened here is kept and handed out again while it is open, as
		// SQLiteOpenHelper does with its own, and close() closes it.
		if (openedDb != null && openedDb.isOpen()) {
			return openedDb;
		}
		SQLiteDatabase db = openedDb = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		int oldVersion = db.getVersion();
		int newVersion = DATABASE_VERSION;
		if (oldVersion == newVersion) {
			return db;
		}

		RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, newVersion));
		
		// Version 0 means the file has no schema stamp, so the table is created here. A stored
		// version above DATABASE_VERSION matches neither branch.
		if (oldVersion == 0) {
			onCreate(db);
		} else if (oldVersion <= DATABASE_VERSION) {
			onUpgrade(db, oldVersion, DATABASE_VERSION);
		}

		// 使用WAL
		if (Build.VERSION.SDK_INT >= 11) {
			db.enableWriteAheadLogging();
		}

		return db;

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		if (openedDb != null) {
			openedDb.close();
			openedDb = null;
		}
		super.close();
	}
}
