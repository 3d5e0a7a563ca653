/*
 * Reads and writes the meeting member table through one writable connection opened in the
 * constructor. Each method returns 0 or an empty map when that connection is null, and exceptions
 * are caught and turned into the same defaults. The main path is syncAllUserInfos: it reads the
 * current rows with queryAllUsers, then replaces the whole table inside one transaction, carrying
 * each known account's mute flag and role over to the incoming beans. The connection is released
 * only from finalize.
 */
package com.calvodor.multiVoice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.impl.RKCloudMeetingUserBeanImpl;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingDao {

	private static final String TAG = MeetingDao.class.getSimpleName();
	
	private MeetingDBHelper mDbHelper;
	/**
	 * Shared connection used by every query; after closeDB it is null, and each method then
	 * returns its default.
	 */
	private SQLiteDatabase mDb;
	@SuppressWarnings("unused")
	private Context mContext;

	public MeetingDao(Context context) {
		this.mDbHelper = new MeetingDBHelper(context);
		// Opened eagerly, so constructing the DAO may create the database file and table.
		this.mDb = this.mDbHelper.getWritableDatabase();
		this.mContext = context;
	}

	private void closeDB() {
		if (this.mDb != null) {
			this.mDb.close();
			this.mDb = null;
		}
		if (this.mDbHelper != null) {
			this.mDbHelper.close();
			this.mDbHelper = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		RKCloudLog.d(TAG, "-----------------start finalize---------------------------");
		closeDB();
		super.finalize();
		RKCloudLog.d(TAG, "-----------------end finalize---------------------------");
	}


	/* 表mutlimeeting_users部分处理函数接口 */
	/** 清楚所有数据
	 */
	public long clearAllDatas() {
		if (mDb == null) {
			return 0L;
		}
		
		long result = 0L;
		try {
			// A null where clause deletes every row and returns the number removed.
			result = this.mDb.delete(MeetingUserColumns.TABLE_NAME, null, null);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "clearAllDatas--exception info:" + e.getMessage());
		}
		
		return result;
	}
	
	/** 根据用户账号清除数据
	 */
	public long delUser(String account) {
		if (mDb == null) {
			return 0L;
		}
		
		long result = 0L;
		try {
			// Matching ignores case because the column uses COLLATE NOCASE, so "ABC" also removes
			// "abc".
			result = this.mDb.delete(MeetingUserColumns.TABLE_NAME, String.format("%s=?", MeetingUserColumns.ACCOUNT), new String[] { account });
		} catch (Exception e) {
			RKCloudLog.w(TAG, "clearAllDatas--exception info:" + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * 添加新的成员信息
	 * @param userBean 成员bean
	 */
	public long addUser(RKCloudMeetingUserBeanImpl userBean) {
		if (mDb == null) {
			return 0L;
		}
		
		long result = 0L;
		// Mute is stored as 1 or 0, and role is copied straight from the Impl field.
		ContentValues cv = new ContentValues();
		cv.put(MeetingUserColumns.ACCOUNT, userBean.getAttendeeAccount());
		cv.put(MeetingUserColumns.IS_MUTE, userBean.isMute() ? 1 : 0);
		cv.put(MeetingUserColumns.ROLE, userBean.role);
		try {
			// insert returns the new row id, or -1 on failure such as an account that already
			// exists as primary key. An exception leaves the result at 0.
			result = this.mDb.insert(MeetingUserColumns.TABLE_NAME, null, cv);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Applies the caller's column values to one account's row. Returns the number of rows changed,
	 * which is 0 when none matched or on error.
	 */
	public long updateUser(String account, ContentValues cv) {
		if (mDb == null) {
			return 0L;
		}
		
		long result = 0L;
		try {
			result = mDb.update(MeetingUserColumns.TABLE_NAME, cv, String.format("%s=?", MeetingUserColumns.ACCOUNT), new String[] { account });
			RKCloudLog.d(TAG,"updateUser--result:"+result);
		} catch (Exception e) {
			RKCloudLog.w(TAG,"updateUser--exception info:" + e.getMessage());
		}
		
		return result;
	}
	
	
	/**
	 * 取全部数据并重新插入，若不存在则插入，存在则以本地备份缓存中的mute和角色信息为准更新，且清空原有数据库中无效的用户信息
	 * @param allDatas：全部成员数据
	 * @return 成功插入的条数
	 */
	public long syncAllUserInfos(List<RKCloudMeetingUserBeanImpl> allDatas) {
		if (mDb == null) {
			return 0L;
		}
		
		long result = 0L;
		
		// Read before the transaction starts, so the stored flags survive the delete below.
		Map<String,RKCloudMeetingUserBeanImpl> localDatas = queryAllUsers();
		
		mDb.beginTransaction();
		try
		{
			// Rows whose account is absent from allDatas are dropped here and never reinserted.
			mDb.delete(MeetingUserColumns.TABLE_NAME, null, null);

			RKCloudMeetingUserBeanImpl localData = null;
			ContentValues cv = null;
			for (RKCloudMeetingUserBeanImpl data : allDatas) {
				localData = localDatas.get(data.getAttendeeAccount());
				// The stored mute and role win over the incoming values, and a new account keeps
				// its own values. The incoming beans are modified in place.
				if (null != localData) {
					data.setMute(localData.isMute());
					data.role = localData.role;
				}
				
				cv = new ContentValues();
				cv.put(MeetingUserColumns.ACCOUNT, data.getAttendeeAccount());
				cv.put(MeetingUserColumns.IS_MUTE, data.isMute() ? 1 : 0);
				cv.put(MeetingUserColumns.ROLE, data.role);
				// A failed insert returns -1 and is not counted. Two beans whose accounts differ
				// only in case make the second insert fail, so three beans with one such duplicate
				// return 2.
				if (mDb.insert(MeetingUserColumns.TABLE_NAME, null, cv) > 0)
				{
					result++;
				}
			}
			// Reached only if nothing threw. Otherwise endTransaction rolls back to the old rows,
			// though result may still count inserts that were undone.
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			RKCloudLog.w(TAG,"sync all user infos--exception info:" + e.getMessage());
		} finally {
			mDb.endTransaction();
		}
		
		RKCloudLog.d(TAG, "sync all user infos--count:"+result);
		return result;
	}
	
	
	/**
	 * 取全部数据
	 * @return Map<key：account, value：RKCloudMeetingUserBeanImpl>
	 */
	public Map<String, RKCloudMeetingUserBeanImpl> queryAllUsers() {
		if (mDb == null) {
			return new HashMap<String, RKCloudMeetingUserBeanImpl>();
		}

		Map<String, RKCloudMeetingUserBeanImpl> results = null;
		Cursor c = null;

		try {
			c = this.mDb.query(MeetingUserColumns.TABLE_NAME, null, null, null, null, null, null);
			if (null != c && c.getCount() > 0) {

				// Keys are the stored account strings; because of the case-insensitive primary
				// key, no two keys differ only in case.
				results = new HashMap<String, RKCloudMeetingUserBeanImpl>(c.getCount());

				boolean needGetColumnIndex = true;
				Map<String, Integer> columnIndex = new HashMap<String, Integer>();

				RKCloudMeetingUserBeanImpl userBean = null;

				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					// Column positions are looked up once, on the first row, and reused for the
					// rest.
					if (needGetColumnIndex) {
						columnIndex.put(MeetingUserColumns.ACCOUNT, c.getColumnIndex(MeetingUserColumns.ACCOUNT));
						columnIndex.put(MeetingUserColumns.IS_MUTE, c.getColumnIndex(MeetingUserColumns.IS_MUTE));
						columnIndex.put(MeetingUserColumns.ROLE, c.getColumnIndex(MeetingUserColumns.ROLE));
						needGetColumnIndex = false;
					}
					
					userBean = new RKCloudMeetingUserBeanImpl();
					userBean.setAttendeeAccount(c.getString(columnIndex.get(MeetingUserColumns.ACCOUNT)));
					userBean.setMute(1 == c.getInt(columnIndex.get(MeetingUserColumns.IS_MUTE)));
					userBean.role = c.getInt(columnIndex.get(MeetingUserColumns.ROLE));
					
					results.put(userBean.getAttendeeAccount(), userBean);
				}
			}
		} catch (Exception e) {
			RKCloudLog.w(TAG,"queryAllUsers--exception info:" + e.getMessage());
		} finally {
			if (null != c) {
				c.close();
				c = null;
			}
		}
		
		// Null here means an empty table or an error, and both give an empty map, never null.
		if (null == results) {
			results = new HashMap<String, RKCloudMeetingUserBeanImpl>();
		}

		return results;
	}
	
	
	/**
	 * 取全部数据
	 * @return Map<key：account, value：RKCloudMeetingUserBean>
	 */
	public Map<String, RKCloudMeetingUserBean> queryAllUserBeans() {
		if (mDb == null) {
			return new HashMap<String, RKCloudMeetingUserBean>();
		}

		Map<String, RKCloudMeetingUserBean> results = null;
		Cursor c = null;

		try {
			c = this.mDb.query(MeetingUserColumns.TABLE_NAME, null, null, null, null, null, null);
			if (null != c && c.getCount() > 0) {

				results = new HashMap<String, RKCloudMeetingUserBean>(c.getCount());

				boolean needGetColumnIndex = true;
				Map<String, Integer> columnIndex = new HashMap<String, Integer>();

				RKCloudMeetingUserBeanImpl userBean = null;

				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (needGetColumnIndex) {
						columnIndex.put(MeetingUserColumns.ACCOUNT, c.getColumnIndex(MeetingUserColumns.ACCOUNT));
						columnIndex.put(MeetingUserColumns.IS_MUTE, c.getColumnIndex(MeetingUserColumns.IS_MUTE));
						needGetColumnIndex = false;
					}
					
					userBean = new RKCloudMeetingUserBeanImpl();
					userBean.setAttendeeAccount(c.getString(columnIndex.get(MeetingUserColumns.ACCOUNT)));
					userBean.setMute(1 == c.getInt(columnIndex.get(MeetingUserColumns.IS_MUTE)));
					
					results.put(userBean.getAttendeeAccount(), userBean);
				}
			}
		} catch (Exception e) {
			RKCloudLog.w(TAG,"queryAllUsers--exception info:" + e.getMessage());
		} finally {
			if (null != c) {
				c.close();
				c = null;
			}
		}
		
		if (null == results) {
			results = new HashMap<String, RKCloudMeetingUserBean>();
		}

		return results;
	}
	
}
