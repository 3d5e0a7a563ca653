package com.calvodor.chat.database.schema;

/**
 * table of chat users
 */
public interface UsersTable {
    /**
     * table name
     */
    String TABLE_NAME = "rkcloud_chat_users";
    /**
     * chat id
     */
    String CHAT_ID = "chat_id";
    /**
     * user account
     */
    String USER_ACCOUNT = "user_account";
    /**
     * nickname
     */
    String USERS_NICKNAME = "user_nickname";

    /**
     * column 1
     */
    String EX_FIELD_1 = "excol_1";
    /**
     * column 2
     */
    String EX_FIELD_2 = "excol_2";
    /**
     * column 3
     */
    String EX_FIELD_3 = "excol_3";

    /**
     * delete table sql
     */
    String dropSql = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
    /**
     * create table sql
     */
    String createSql = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
            .append(CHAT_ID).append(" TEXT NOT NULL COLLATE NOCASE,")
            .append(USER_ACCOUNT).append(" TEXT NOT NULL COLLATE NOCASE,")
            .append(USERS_NICKNAME).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_1).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_2).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_3).append(" TEXT DEFAULT '',")
            .append("PRIMARY KEY(").append(CHAT_ID).append(",").append(USER_ACCOUNT).append(")")
            .append(");")
            .toString();
}
