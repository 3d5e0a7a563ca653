/*
 * Table definition for blocked accounts; the UNIQUE account column rejects a second row for the
 * same account.
 */
package com.calvodor.av.db.table;

/** 黑名单表 */
public class AVBlacklistColumns {
	public static final String TABLE_NAME = "rkcloud_av_blacklist";

	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT NOT NULL UNIQUE);";
}
