/*
 * Holds the column names and SQL for the drafts table, which keeps at most one row per chat
 * because chat_id is the primary key. createSql is built once, when the interface is initialised,
 * by calling buildCreateSql.
 */
package com.calvodor.chat.database.schema;

public interface ChatDraftsTable {
    String TABLE_NAME = "rkcloud_chat_drafts";
    String CHAT_ID = "chat_id";
    String CHAT_DRAFTS_CONTENT = "content";
    String CHAT_DRAFTS_EXTENSION = "extension";
    String CHAT_DRAFTS_CREATED_TIME = "created_time";

    String dropSql = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
    String createSql = buildCreateSql();

    /**
     * chat_id compares case-insensitively, so "Ab" and "ab" address the same draft; the other
     * columns default to empty text or 0.
     */
    static String buildCreateSql() {
        return new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
                .append(CHAT_ID).append(" TEXT COLLATE NOCASE PRIMARY KEY,")
                .append(CHAT_DRAFTS_CONTENT).append(" TEXT DEFAULT '',")
                .append(CHAT_DRAFTS_EXTENSION).append(" TEXT DEFAULT '',")
                .append(CHAT_DRAFTS_CREATED_TIME).append(" INTEGER DEFAULT 0")
                .append(");")
                .toString();
    }
}
