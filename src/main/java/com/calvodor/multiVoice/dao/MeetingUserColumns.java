/*
 * Names the member table and its columns, and builds the SQL that creates or drops the table.
 * Account is a case-insensitive text primary key, and mute and role are integers defaulting to 0.
 * The five extension text columns are declared, but the DAO neither reads nor writes them.
 */
package com.calvodor.multiVoice.dao;

public interface MeetingUserColumns {

	public static final String TABLE_NAME = "mutlimeeting_users";

	public static final String ACCOUNT = "account";// 成员账号
	public static final String IS_MUTE = "is_mute";// 是否禁言

	public static final String ROLE = "role";// 角色标识

	// 扩展列
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	public static final String EXCOL_4 = "excol_4";
	public static final String EXCOL_5 = "excol_5";

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" 
			+ ACCOUNT			+ " TEXT COLLATE NOCASE PRIMARY KEY"
			+ "," + IS_MUTE		+ " INTEGER DEFAULT 0"
			+ "," + ROLE		+ " INTEGER DEFAULT 0"
			+ "," + EXCOL_1		+ " TEXT" 
			+ "," + EXCOL_2		+ " TEXT" 
			+ "," + EXCOL_3		+ " TEXT" 
			+ "," + EXCOL_4		+ " TEXT" 
			+ "," + EXCOL_5		+ " TEXT" 
			+ ");";

}
