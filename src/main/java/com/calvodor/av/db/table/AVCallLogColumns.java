/*
 * Column names and creation SQL for the call log table read and written by AVCallLogDao.
 */
package com.calvodor.av.db.table;

/** 呼叫记录表 */
public class AVCallLogColumns {
	public static final String TABLE_NAME = "rkcloud_av_calllog";

	public static final String ID = "_id";
	public static final String CALL_ID = "call_id";
	public static final String NUMBER = "number";
	public static final String CALL_TYPE = "call_type";
	public static final String DURATION = "duration";
	public static final String START = "start";
	public static final String REAL_START = "real_start";
	public static final String IS_VIDEO = "is_video";

	/**
	 * Everything but the id and number defaults to 0, or NULL for call_id, so a row inserted with
	 * only a number reads back as a zero-length, unanswered call. A row without a number is
	 * refused.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CALL_ID + " TEXT, " + NUMBER + " TEXT NOT NULL, " + CALL_TYPE
			+ " INTEGER, " + DURATION + " INTEGER DEFAULT 0, " + START + " INTEGER DEFAULT 0, " + REAL_START
			+ " INTEGER DEFAULT 0, " + IS_VIDEO + " INTEGER DEFAULT 0);";
}
