/*
 * Creates and upgrades the chat SQLite database at schema version 3, and replaces how the writable
 * handle is opened. When the file already exists, getWritableDatabase opens it directly and hands
 * the same handle out while it stays open. On a version mismatch it runs onCreate itself for
 * version 0, or onUpgrade for an older version, and then turns on write-ahead logging on API level
 * 11 or later. When the file is missing it defers to SQLiteOpenHelper. close releases the kept
 * handle before calling the helper's own close.
 */
package com.calvodor.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.chat.db.table.ChatRequests;
import com.calvodor.chat.db.table.ChatTableChatUsers;
import com.calvodor.chat.db.table.ChatTableChats;
import com.calvodor.chat.db.table.ChatTableChatsProperty;
import com.calvodor.chat.db.table.ChatTableDrafts;
import com.calvodor.chat.db.table.ChatTableMsgs;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Checked on each getWritableDatabase call to choose between opening the file directly and
     * letting SQLiteOpenHelper create it.
     */
    private File dbFile; // db file
    private SQLiteDatabase openedDb;
    
    // 数据库配置信息
    private static final int DATABASE_VERSION = 3;
    
    /**
     * The same name goes to SQLiteOpenHelper and to getDatabasePath, so both refer to one file.
     */
    public DBHelper(Context ctx, String dbName) {
        super(ctx, dbName, null, DATABASE_VERSION);
        dbFile = ctx.getDatabasePath(dbName);
    }
    
    
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        // All six tables and the version are written in one transaction. On an exception nothing
        // is marked successful, so endTransaction rolls back every step and the database stays as
        // it was.
        db.beginTransaction();
        try
        {
            db.execSQL(ChatTableChats.TABLE_CREATE); // 消息列表
            db.execSQL(ChatTableChatUsers.TABLE_CREATE);
            db.execSQL(ChatTableMsgs.TABLE_CREATE); // 发送、接收的消息
            db.execSQL(ChatTableDrafts.TABLE_CREATE);
            db.execSQL(ChatRequests.TABLE_CREATE);
            db.execSQL(ChatTableChatsProperty.TABLE_CREATE);
            db.setVersion(DATABASE_VERSION);
            db.setTransactionSuccessful();
            
            RKCloudLog.i(TAG, "onCreate--create table success.");
        }
        catch (Exception e)
        {
            RKCloudLog.w(TAG, "onCreate--create table error, info=" + e.getMessage());
            e.getStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // A missing file goes through SQLiteOpenHelper, which creates it and calls onCreate. The
        // direct open below passes no create flag, so it needs the file to exist.
        if (!dbFile.exists()) {
            return super.getWritableDatabase();
        }   
        // The read-write handle skips the localized collator. It is kept and handed out again
        // while it is open, as SQLiteOpenHelper does with its own, and close() closes it.
        if (openedDb != null && openedDb.isOpen()) {
            return openedDb;
        }
        // The handle is stored before the version check, so later calls reuse it even when no
        // create or upgrade runs.
        SQLiteDatabase db = openedDb = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        int oldVersion = db.getVersion();
        
        // A matching version returns at once, without changing the journal mode.
        if (oldVersion == DATABASE_VERSION) {
            return db;
        }
        
        RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, DATABASE_VERSION));
        
        // A version of 0 gets the full schema through onCreate on this same handle.
        if (oldVersion == 0) {  // db table已删除
            onCreate(db);
        }
        else if(oldVersion <= DATABASE_VERSION) {
            onUpgrade(db, oldVersion, DATABASE_VERSION);
        }
        
        // Reached only after a version mismatch. Write-ahead logging is enabled only on API level
        // 11 and later, where this method exists.
        if (Build.VERSION.SDK_INT >= 11) {
            db.enableWriteAheadLogging();
        }
        
        return db;
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean needGradeToLastest = false;
        // Case 1 falls through to case 2 and sets the flag, so version 1 gets the version-2 steps
        // plus the user columns below. All steps and the version run in one transaction, so an
        // error rolls every step back and leaves the version unchanged.
        db.beginTransaction();
        try {
            switch (oldVersion) {
            case 1:
                needGradeToLastest = true;
            case 2:
                // 添加请求表
                db.execSQL(ChatRequests.TABLE_CREATE);
                // 添加会话属性
                db.execSQL(ChatTableChatsProperty.TABLE_CREATE);
                // 消息添加自定义回执
                db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_msgs", "custom_receipt"));
                // 消息添加@用户
                db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_msgs", "at_user"));
                // 消息添加同步信息(同步多端)
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;", "rkcloud_chat_msgs", "syn_sl"));
                // 消息添加删除状态(同步多端)
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;", "rkcloud_chat_msgs", "_delete"));              
                // 拉取的消息添加isHistory字段，标识从服务器拉取的历史消息
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;", "rkcloud_chat_msgs", "is_history"));
                break;
            
            // Any other old version runs no schema steps, but its stored version is still set to
            // newVersion below.
            default:
                break;
            }

            if (needGradeToLastest) {
                // chatuser添加用户扩展字段 user_nickname(用户群内昵称或chatId), excol_1, excol_2, excol_3
                db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "user_nickname"));
                db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "excol_1"));
                db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "excol_2"));
                db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT;", "rkcloud_chat_users", "excol_3"));
            }

            db.setVersion(newVersion);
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
        // The directly opened handle is closed first, since SQLiteOpenHelper's close only closes
        // the database that the helper opened itself.
        if (openedDb != null) {
            openedDb.close();
            openedDb = null;
        }
        super.close();
    }
}
