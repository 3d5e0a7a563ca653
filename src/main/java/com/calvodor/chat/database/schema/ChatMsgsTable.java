/*
 * Names the message table's columns and builds its CREATE statement once, as a constant, from
 * those names. _ID from BaseColumns is the autoincrement row key, and msg_serialnum must be unique
 * and non-null, so inserting a second row with the same serial number fails. chat_id and sender
 * compare case-insensitively. File fields, extension text and the five spare columns default to
 * empty text or 0, so a text message only has to fill the NOT NULL columns.
 */
package com.calvodor.chat.database.schema;

import android.provider.BaseColumns;

/**
 * table of chat messages
 */
public interface ChatMsgsTable extends BaseColumns {
    String TABLE_NAME = "rkcloud_chat_msgs";

    /**
     * unique serial number of message
     */
    String MSG_SERIALNUM = "msg_serialnum";

    /**
     * message id in server
     */
    String MSG_ID_INSERVER = "msg_id_inserver";

    /**
     * chat id which message belongs to
     */
    String MSG_CHAT_ID = "chat_id";

    /**
     * message direction
     */
    String MSG_DIRECTION = "direction";

    /**
     * sender
     */
    String MSG_SENDER = "sender";

    /**
     * message type
     */
    String MSG_TYPE = "type";

    /**
     * current status of message
     */
    String MSG_STATUS = "status";

    /**
     * message time
     */
    String MSG_TIME = "msg_time";

    /**
     * created time of message
     */
    String MSG_CREATED_TIME = "created_time";

    /**
     * extension content
     */
    String MSG_EXTENSION = "extension";

    /**
     * text content of message
     */
    String MSG_TEXT = "content";

    /**
     * file id
     */
    String FILE_ID = "file_id";

    /**
     * local file path
     */
    String FILE_LOCAL_PATH = "file_path";

    /**
     * file name
     */
    String FILE_NAME = "file_name";

    /**
     * size of file
     */
    String FILE_SIZE = "file_size";

    /**
     * local path of thumbnail file
     */
    String FILE_THUMB_LOCAL_PATH = "thumb_path";

    /**
     * duration
     */
    String FILE_DURATION = "duration";

    /**
     * extension field 1
     */
    String EX_FIELD_1 = "excol_1";

    /**
     * extension field 2
     */
    String EX_FIELD_2 = "excol_2";

    /**
     * extension field 3
     */
    String EX_FIELD_3 = "excol_3";

    /**
     * extension field 4
     */
    String EX_FIELD_4 = "excol_4";

    /**
     * extension field 5
     */
    String EX_FIELD_5 = "excol_5";

    /**
     * IF EXISTS makes dropping a table that was never created a no-op rather than an error.
     */
    String dropSql = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * Each insert must supply serial number, chat id, direction, sender, type, status, msg_time
     * and created_time, because these are NOT NULL without a default. The last column has no
     * trailing comma before the closing bracket.
     */
    String createSql = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")

            .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
            .append(MSG_SERIALNUM).append(" TEXT UNIQUE NOT NULL,")
            .append(MSG_ID_INSERVER).append(" TEXT DEFAULT '',")
            .append(MSG_CHAT_ID).append(" TEXT NOT NULL COLLATE NOCASE,")

            .append(MSG_DIRECTION).append(" TEXT NOT NULL,")
            .append(MSG_SENDER).append(" TEXT NOT NULL COLLATE NOCASE,")
            .append(MSG_TYPE).append(" TEXT NOT NULL,")
            .append(MSG_STATUS).append(" TEXT NOT NULL,")
            .append(MSG_TIME).append(" INTEGER NOT NULL,")
            .append(MSG_CREATED_TIME).append(" INTEGER NOT NULL,")
            .append(MSG_EXTENSION).append(" TEXT DEFAULT '',")

            .append(MSG_TEXT).append(" TEXT DEFAULT '',")

            .append(FILE_ID).append(" INTEGER DEFAULT 0,")
            .append(FILE_LOCAL_PATH).append(" TEXT DEFAULT '',")
            .append(FILE_NAME).append(" TEXT DEFAULT '',")
            .append(FILE_SIZE).append(" INTEGER DEFAULT 0,")

            .append(FILE_THUMB_LOCAL_PATH).append(" TEXT DEFAULT '',")

            .append(FILE_DURATION).append(" INTEGER DEFAULT 0,")

            .append(EX_FIELD_1).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_2).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_3).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_4).append(" TEXT DEFAULT '',")
            .append(EX_FIELD_5).append(" TEXT DEFAULT ''")

            .append(");")
            .toString();
}
