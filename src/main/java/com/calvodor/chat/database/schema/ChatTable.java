package com.calvodor.chat.database.schema;

/**
 * table of chats
 */
public interface ChatTable {
    /**
     * One row per chat, keyed by chat_id.
     */
    String TABLE_NAME = "rkcloud_chat";
    /**
     * chat id
     */
    String CHAT_ID = "chat_id";
    /**
     * the name of chat
     */
    String CHAT_NAME = "name";
    /**
     * remark
     */
    String CHAT_REMARK = "remark";
    /**
     * chat type
     */
    String CHAT_TYPE = "type";
    /**
     * the creater of chat
     */
    String CHAT_CREATER = "creater";
    /**
     * the created time of chat
     */
    String CHAT_CREATED_TIME = "created_time";
    /**
     * the last message id
     */
    String CHAT_LAST_MSG_ID = "last_msg_id";
    /**
     * the created time of the last message
     */
    String CHAT_MSG_CREATED_TIME = "last_msg_createdtime";
    /**
     * remind status of messages
     */
    String CHAT_NO_REMIND_STATUS = "remind_status";
    /**
     * local path of background image
     */
    String CHAT_BACKGROUND_IMG_PATH = "bgimg_path";
    /**
     * invite authority of group
     */
    String CHAT_GROUP_JOIN_AUTHORITY = "invite_authority";
    /**
     * the last sync time of chat info
     */
    String CHAT_INFO_LAST_SYNC_TIME = "info_last_synctime";
    /**
     * the last sync time of chat members
     */
    String CHAT_USERS_LAST_SYNC_TIME = "users_last_synctime";
    /**
     * the count of total users in chat
     */
    String CHAT_TOTAL_USERS_COUNT = "total_users_count";
    /**
     * the number of unread messages
     */
    String UNREAD_MSG_COUNT = "unread_count";
    /**
     * top
     */
    String CHAT_IS_TOP = "is_top";
    /**
     * top time
     */
    String CHAT_SET_TOP_TIME = "set_top_time";

    /**
     * extension column1
     */
    String EX_FIELD_1 = "excol_1";
    /**
     * extension column2
     */
    String EX_FIELD_2 = "excol_2";
    /**
     * extension column3
     */
    String EX_FIELD_3 = "excol_3";
    /**
     * extension column4
     */
    String EX_FIELD_4 = "excol_4";
    /**
     * extension column5
     */
    String EX_FIELD_5 = "excol_5";

    String dropSql = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
    /**
     * chat_id uses NOCASE, so ids that differ only in ASCII letter case are the same chat. type
     * and creater are NOT NULL with no default, so an insert without them fails. remind_status and
     * invite_authority default to 1, counters and times to 0, and text columns to ''. The last
     * column has no trailing comma, so a column added at the end must add one to the line before
     * it.
     */
    String createSql = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
            .append("(")
            .append(CHAT_ID).append(" TEXT COLLATE NOCASE PRIMARY KEY,")
            .append(CHAT_NAME).append(" TEXT DEFAULT '',")
            .append(CHAT_REMARK).append(" TEXT DEFAULT '',")
            .append(CHAT_TYPE).append(" TEXT NOT NULL,")
            .append(CHAT_CREATER).append(" TEXT NOT NULL COLLATE NOCASE,")

            .append(CHAT_CREATED_TIME).append(" INTEGER DEFAULT 0,")
            .append(CHAT_LAST_MSG_ID).append(" INTEGER DEFAULT 0,")
            .append(CHAT_MSG_CREATED_TIME).append(" INTEGER DEFAULT 0,")

            .append(CHAT_NO_REMIND_STATUS).append(" INTEGER DEFAULT 1,")
            .append(CHAT_BACKGROUND_IMG_PATH).append(" TEXT DEFAULT '',")

            .append(CHAT_GROUP_JOIN_AUTHORITY).append(" INTEGER DEFAULT 1,")
            .append(CHAT_INFO_LAST_SYNC_TIME).append(" INTEGER DEFAULT 0,")
            .append(CHAT_USERS_LAST_SYNC_TIME).append(" INTEGER DEFAULT 0,")

            .append(CHAT_TOTAL_USERS_COUNT).append(" INTEGER DEFAULT 0,")

            .append(UNREAD_MSG_COUNT).append(" INTEGER DEFAULT 0,")
            .append(CHAT_IS_TOP).append(" INTEGER DEFAULT 0,")
            .append(CHAT_SET_TOP_TIME).append(" INTEGER DEFAULT 0,")
            .append(EX_FIELD_1).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_2).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_3).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_4).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_5).append(" TEXT DEFAULT ''")
            .append(");")
            .toString();
}
