/*
 * Reads and writes the call log table of an account's database. openDB must run first, because
 * every other method uses the database field it sets. Rows map one to one onto RKCloudAVCallLog
 * through the AVCallLogColumns names.
 */
package com.calvodor.av.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.db.table.AVCallLogColumns;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.ArrayList;
import java.util.List;

/** 呼叫记录的数据库操作 */
public class AVCallLogDao {
	private static final String TAG = AVCallLogDao.class.getSimpleName();

	private final Context context;
	/**
	 * Null until openDB; calling any query, insert or delete before openDB throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;

	public AVCallLogDao(Context context) {
		this.context = context;
	}

	/** Opens the account's database, creating it on first use. */
	public void openDB(String dbName) {
		database = new AVDBHelper(context, dbName).getWritableDatabase();
	}

	/** The newest first. */
	public List<RKCloudAVCallLog> queryAllCallLog() {
		List<RKCloudAVCallLog> logs = new ArrayList<RKCloudAVCallLog>();
		// Rows that share a start time come out newest id first: two rows at start 5000 with ids 3
		// and 4 give 4 and then 3.
		Cursor cursor = database.query(AVCallLogColumns.TABLE_NAME, null, null, null, null, null,
				AVCallLogColumns.START + " DESC, " + AVCallLogColumns.ID + " DESC");
		try {
			while (cursor.moveToNext()) {
				RKCloudAVCallLog log = new RKCloudAVCallLog();
				log.id = cursor.getLong(cursor.getColumnIndex(AVCallLogColumns.ID));
				log.realCallId = cursor.getString(cursor.getColumnIndex(AVCallLogColumns.CALL_ID));
				log.number = cursor.getString(cursor.getColumnIndex(AVCallLogColumns.NUMBER));
				log.callType = cursor.getInt(cursor.getColumnIndex(AVCallLogColumns.CALL_TYPE));
				log.duration = cursor.getInt(cursor.getColumnIndex(AVCallLogColumns.DURATION));
				log.start = cursor.getLong(cursor.getColumnIndex(AVCallLogColumns.START));
				log.realStart = cursor.getLong(cursor.getColumnIndex(AVCallLogColumns.REAL_START));
				// Only a stored 1 reads as video; any other value reads as false.
				log.isVideoCall = cursor.getInt(cursor.getColumnIndex(AVCallLogColumns.IS_VIDEO)) == 1;
				logs.add(log);
			}
		} finally {
			cursor.close();
		}
		return logs;
	}

	public boolean addCallLog(RKCloudAVCallLog log) {
		// The id is not put here, so the autoincrement column assigns it, and the log's own id
		// field is left unchanged.
		ContentValues values = new ContentValues();
		values.put(AVCallLogColumns.CALL_ID, log.realCallId);
		values.put(AVCallLogColumns.NUMBER, log.number);
		values.put(AVCallLogColumns.CALL_TYPE, log.callType);
		values.put(AVCallLogColumns.DURATION, log.duration);
		values.put(AVCallLogColumns.START, log.start);
		values.put(AVCallLogColumns.REAL_START, log.realStart);
		values.put(AVCallLogColumns.IS_VIDEO, log.isVideoCall ? 1 : 0);
		try {
			// insert returns the new row id, or -1 when it fails (a null number, for example,
			// breaks the NOT NULL rule), so only a positive id gives true; a thrown exception is
			// logged and also gives false.
			return database.insert(AVCallLogColumns.TABLE_NAME, null, values) > 0;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "addCallLog--error, info=" + e.getMessage());
			return false;
		}
	}

	public boolean deleteAllCallLog() {
		// The count of deleted rows is never negative, so an empty table still gives true.
		return database.delete(AVCallLogColumns.TABLE_NAME, null, null) >= 0;
	}

	public boolean deleteCallLog(long id) {
		// true only when a row with that id existed and was removed.
		return database.delete(AVCallLogColumns.TABLE_NAME, AVCallLogColumns.ID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/** Deletes the calls with the account. */
	public boolean deleteCallLog(String account) {
		// Matches the number column, so every record with that account goes, and the result is
		// true if at least one row did.
		return database.delete(AVCallLogColumns.TABLE_NAME, AVCallLogColumns.NUMBER + "=?", new String[] { account }) > 0;
	}
}
