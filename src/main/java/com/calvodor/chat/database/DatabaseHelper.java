/*
 * Opens the chat SQLite database, creates its four tables in one transaction, and brings version-1
 * files up to version 2 by adding user columns. When the database file already exists,
 * getWritableDatabase opens it by path itself, reads the stored version and calls onCreate or
 * onUpgrade directly. When the file does not exist, the SQLiteOpenHelper path runs instead and
 * calls the same hooks. The connection opened by path is kept in openedDb and released by close().
 */
package com.calvodor.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvodor.chat.database.schema.ChatDraftsTable;
import com.calvodor.chat.database.schema.ChatMsgsTable;
import com.calvodor.chat.database.schema.ChatTable;
import com.calvodor.chat.database.schema.UsersTable;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;

/**
 * database helper for the chat tables
 */
class DatabaseHelper extends SQLiteOpenHelper {
	private final static String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * Written on freshly created tables and compared with the version stored in an existing file;
	 * raising it needs a matching branch in onUpgrade.
	 */
	private final static int DATABASE_VERSION = 2;

	private File databaseFile;
	private SQLiteDatabase openedDb;

	DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);

		// Resolved once so getWritableDatabase can check whether a file already exists before
		// choosing how to open it.
		databaseFile = context.getDatabasePath(dbName);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All four CREATE statements share one transaction, so if one fails endTransaction rolls
		// back the ones before it; the exception is logged, not thrown.
		db.beginTransaction();
		try {
			db.execSQL(ChatTable.createSql);
			db.execSQL(UsersTable.createSql);
			db.execSQL(ChatMsgsTable.createSql);
			db.execSQL(ChatDraftsTable.createSql);

			// creating successful, set version to 2.
			db.setVersion(DATABASE_VERSION);

			db.setTransactionSuccessful();
			RKCloudLog.i(TAG, "onCreate--create table success.");
		} catch (Exception e) {
			RKCloudLog.w(TAG, "onCreate--create table error, info=" + e.getMessage());
			e.getStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		if (!databaseFile.exists()) {
			return super.getWritableDatabase();
		} else {
			// An existing file is opened read-write by path. NO_LOCALIZED_COLLATORS skips the
			// locale collator setup.
			// The connection opened here is kept and handed out again while it is open, as
			// SQLiteOpenHelper does with its own, and close() closes it.
			if (openedDb != null && openedDb.isOpen()) {
				return openedDb;
			}
			SQLiteDatabase db = openedDb = SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// A file that exists but has never been stamped reads as version 0.
			int currentVersion = db.getVersion();
			if (currentVersion == DATABASE_VERSION) {
				return db;
			}
			RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", currentVersion, DATABASE_VERSION));

			// Example: a file stored at version 1 goes to onUpgrade(db, 1, 2); a stored version
			// above 2 matches neither branch and is returned unchanged.
			if (currentVersion == 0) {
				this.onCreate(db);
			} else if (currentVersion <= DATABASE_VERSION) {
				this.onUpgrade(db, currentVersion, DATABASE_VERSION);
			}

			return db;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Case 1 falls through to default, so only old version 1 sets the flag; any other version
		// commits an empty transaction and keeps its version.
		boolean upgradeV1 = false;
		switch (oldVersion) {
			case 1:
				upgradeV1 = true;
			default:
		}
		db.beginTransaction();
		try {
			if (upgradeV1) {
				// Adds the nickname and three extension columns that the version-2 create SQL
				// includes; rows that already exist get NULL in these columns.
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", UsersTable.TABLE_NAME, UsersTable.USERS_NICKNAME));
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", UsersTable.TABLE_NAME, UsersTable.EX_FIELD_1));
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", UsersTable.TABLE_NAME, UsersTable.EX_FIELD_2));
				db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", UsersTable.TABLE_NAME, UsersTable.EX_FIELD_3));
				db.setVersion(newVersion);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			RKCloudLog.w(TAG, String.format("onUpgrade--from %d to %d error, info=%s", oldVersion, newVersion, e.getMessage()));
			e.getStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public synchronized void close() {
		// The connection opened by path is closed before the base class closes its own.
		if (openedDb != null) {
			openedDb.close();
			openedDb = null;
		}
		super.close();
	}
}
