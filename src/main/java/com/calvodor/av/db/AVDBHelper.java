/*
 * SQLite helper for the audio/video database, which holds a blacklist table and a call-log table
 * created together in onCreate. getWritableDatabase opens an existing file itself instead of going
 * through the base helper. It keeps that connection in openedDb and reuses it while it stays open.
 * close releases that connection as well as the base helper's.
 */
package com.calvodor.av.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.av.db.table.AVBlacklistColumns;
import com.calvodor.av.db.table.AVCallLogColumns;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;

/** 音视频数据库管理类 */
class AVDBHelper extends SQLiteOpenHelper {

	private static final String TAG = AVDBHelper.class.getSimpleName();
    /**
     * onCreate writes this value, and getWritableDatabase compares a file's stored version against
     * it to choose between onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private File dbFile;
    private SQLiteDatabase openedDb;

    AVDBHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        // Resolved from the same name passed to the base helper, so getWritableDatabase can check
        // whether the file exists before deciding how to open it.
        dbFile = context.getDatabasePath(name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables and the version are written in one transaction. If either statement throws,
        // the exception is only logged, setTransactionSuccessful is skipped, and endTransaction
        // rolls everything back.
        db.beginTransaction();
        try {
        	db.execSQL(AVBlacklistColumns.SQL_TABLE_CREATE);
        	db.execSQL(AVCallLogColumns.SQL_TABLE_CREATE);

        	db.setVersion(DATABASE_VERSION);
            db.setTransactionSuccessful();
            RKCloudLog.i(TAG, "onCreate()--create table success.");
        } catch (Exception e) {
            RKCloudLog.w(TAG, "onCreate()--create table error, info=" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (!dbFile.exists()) {
            // With no file yet, the base helper creates it and calls onCreate itself.
            return super.getWritableDatabase();
        }

        // An existing file is opened directly. Version 0 means the tables were never created, so
        // onCreate runs. A version above DATABASE_VERSION is returned unchanged.
        // The connection opened here is kept and handed out again while it is open, as
        // SQLiteOpenHelper does with its own, and close() closes it.
        if (openedDb != null && openedDb.isOpen()) {
            return openedDb;
        }
        // Stored in openedDb so that later calls and close act on this same connection.
        SQLiteDatabase database = openedDb = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        int oldVersion = database.getVersion();
        int newVersion = DATABASE_VERSION;
        if (oldVersion == newVersion) {
            return database;
        }

        RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, newVersion));
        if (oldVersion == 0) {
            onCreate(database);
        } else if (oldVersion <= newVersion) {
            onUpgrade(database, oldVersion, newVersion);
        }
        // Write-ahead logging is switched on only on this path, after onCreate or onUpgrade; a
        // file already at DATABASE_VERSION returns earlier without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            database.enableWriteAheadLogging();
        }
        return database;
    }

    @Override
    public synchronized void close() {
        if (openedDb != null) {
            // Closing and nulling the directly opened connection first means the next
            // getWritableDatabase call opens a fresh one.
            openedDb.close();
            openedDb = null;
        }
        super.close();
    }
}
