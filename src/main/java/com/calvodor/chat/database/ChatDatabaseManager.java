/*
 * Stores one account's chats, group members, messages and drafts in SQLite, and rebuilds them as
 * chat and message objects. A single shared instance holds the open handle. open(userName) must
 * run before any read or write, and close() returns the methods to their empty results. Writes go
 * through chatToValues and messageToValues, which skip unset fields. Reads look up column
 * positions once per cursor and then build one object per row. Each chat row carries last_msg_id,
 * last_msg_createdtime and unread_count, which message inserts and deletes keep current so that
 * queryAllChats can list chats with their newest message in one join.
 */
package com.calvodor.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.chat.AudioMessage;
import com.calvodor.chat.CustomMessage;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.GroupChat;
import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.LocalMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.SingleChat;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DAO for message
 * 
 */
public class ChatDatabaseManager {
    /**
     * One instance serves the whole process. The Context from the first getInstance call is kept,
     * and later callers' contexts are ignored. open(userName) must run before any query. Until
     * then, database is null and every method returns 0, null or an empty collection.
     */
    private static final String TAG = ChatDatabaseManager.class.getSimpleName();
    /**
     * Used only to construct the per-user DatabaseHelper in open. It is never re-read from later
     * getInstance calls.
     */
    private Context context;
    /**
     * Writable handle shared by every method. It is null before open and after close, and the
     * methods check for that null first and return their empty value.
     */
    private SQLiteDatabase database;
    /**
     * Helper built from the user name in open. It is closed and cleared together with the handle
     * in close.
     */
    private DatabaseHelper dbHelper;

    /**
     * Process-wide instance, created on the first getInstance call and returned unchanged
     * afterwards.
     */
    private static ChatDatabaseManager instance;

    /**
     * Private, so instances come only through getInstance.
     */
    private ChatDatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance only when none exists yet. Every later call returns the same object
     * whatever context it passes.
     */
    public static ChatDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabaseManager(context);
        }
        return instance;
    }

    /**
     * 
     * description：关闭数据库连接和帮助类实例
     */
    public final void close() {
        // Both fields are nulled so that after close() every method takes its database == null
        // early return instead of touching a closed handle.
        if (database != null) {
            database.close();
            database = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * 
     * description：创建数据库连接和帮助类实例
     */
    public final void open(String userName) {
        // The helper is built per user name, so each account gets the database that DatabaseHelper
        // derives from that name; call close() before switching accounts.
        dbHelper = new DatabaseHelper(context, userName);
        // Both fields are replaced by the new helper's handle. Every method after this reads and
        // writes the database that belongs to userName.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * description：清除所有聊天数据
     * 
     */
    public final long clearAllData() {
        // The check comes before beginTransaction, because starting a transaction needs an open
        // handle.
        if (database == null) {
            return 0;
        }

        // Returns 1 when every step commits, -1 when any step threw and the transaction rolled
        // back, and 0 when no database is open.
        long result = -1;

        // 由于需要执行多条sql语句，故启用事务处理
        database.beginTransaction();

        try {
            // 清除所有草稿数据
            database.delete("rkcloud_chat_drafts", null, null);
            // 清除所有消息数据
            database.delete("rkcloud_chat_msgs", null, null);
            // 重置消息字段，下次从1开始
            database.execSQL("UPDATE sqlite_sequence SET seq=0 WHERE name='rkcloud_chat_msgs';");

            // 删除所有单聊会话
            String whereClause = String.format("%s=?", "type");
            // Chat type values are stored as the upper-case strings SINGLE and GROUP. The whole
            // class compares them with equals, so case matters.
            String whereArgs[] = { "SINGLE" };
            // Single chats are removed outright. Group rows are kept with their last message and
            // unread data zeroed, so group info and members survive, while the zero time hides
            // them from queryAllChats.
            database.delete("rkcloud_chat", whereClause, whereArgs);

            // 更新所有群组会话值
            ContentValues values = new ContentValues();
            values.put("last_msg_id", 0);
            values.put("last_msg_createdtime", 0);
            values.put("unread_count", 0);
            // The inverse condition type!=SINGLE reaches the same rows the delete above left
            // behind. In practice those are the group rows.
            whereClause = String.format("%s!=?", "type");
            whereArgs = new String[] { "SINGLE" };
            database.update("rkcloud_chat", values, whereClause, whereArgs);

            // Marking success lets endTransaction in finally commit. If any statement above
            // throws, this line is skipped and every delete and update in the block is rolled back
            // together.
            database.setTransactionSuccessful();
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "clearAllChatDatas -- execute error, info=" + e.getMessage());
        } finally {
            // endTransaction runs on both paths. It commits when success was marked and rolls back
            // otherwise.
            database.endTransaction();
        }

        // Example: with an open database and no errors the result is 1. A thrown delete leaves it
        // at -1 and restores every table.
        return result;
    }

    /**
     * 
     * description：根据chatId查询聊天信息
     * @param chatIds 聊天Id信息
     * @return  返回查询到的聊天信息
     * 
     */
    public final Map<String, RKCloudChatBaseChat> queryChatsByIds(Set<String> chatIds) {
        // A null or empty set returns a new empty map, never null, so callers can iterate without
        // checks.
        if (database == null || chatIds == null || chatIds.size() == 0) {
            return new HashMap<String, RKCloudChatBaseChat>();
        }

        // 1、先将set转换成List，方法下边拼接SQL语句
        List<String> ids = new ArrayList<String>();
        // Copying into a list fixes one iteration order, so each placeholder and its selectionArgs
        // slot refer to the same id.
        ids.addAll(chatIds);
        if (ids.size() == 0) {
            return new HashMap<String, RKCloudChatBaseChat>();
        }

        // 2、拼接SQL、生成selectionArgs
        Map<String, RKCloudChatBaseChat> convsMap = null;
        // One argument slot per id, filled in the same loop that writes the placeholders.
        String[] selectionArgs = new String[ids.size()];
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append(" IN(");
        int index = 0;
        // One placeholder per id, then the trailing comma is removed. Example: three ids give
        // "IN(?,?,?);" with selectionArgs holding the three ids in the same order.
        for (String id : ids) {
            sql.append("?,");
            selectionArgs[index++] = id;
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(");");

        // 3、执行查询语句
        Cursor cursor = null;
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;
        try {
            // The ids are bound as arguments, so the statement text depends only on how many ids
            // there are.
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                // 初始化map
                convsMap = new HashMap<String, RKCloudChatBaseChat>(cursor.getCount());
                // The cursor starts before the first row, so it is moved there before the loop
                // tests isAfterLast.
                cursor.moveToFirst();
                // 构建chat
                RKCloudChatBaseChat aChat = null;
                while (!cursor.isAfterLast()) {
                    // Column positions are looked up on the first row only and reused for the
                    // rest, since every row of one cursor has the same layout.
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getChatColumnIndexes(cursor);
                    }

                    // buildChat reads the row the cursor is on now, so it must run before
                    // moveToNext. It picks SingleChat or GroupChat from the type column.
                    aChat = buildChat(cursorIndex, cursor);
                    // Keys are lower-cased with Locale.US, so callers must lower-case the chat id
                    // the same way before looking it up. A fixed locale keeps the case mapping
                    // independent of the device language.
                    convsMap.put(aChat.mChatId.toLowerCase(Locale.US), aChat);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryChatInfosByChatIds -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty result and a query error both end here as an empty map, so callers cannot tell
        // them apart.
        if (convsMap == null) {
            convsMap = new HashMap<String, RKCloudChatBaseChat>();
        }

        return convsMap;
    }

    /**
     * 
     * description：查询所有聊天
     * @return  返回查询到的所有聊天集合
     * 
     */
    public final List<RKCloudChatBaseChat> queryAllChats() {
        // Stays null until rows are found, and is replaced by an empty list at the end when
        // nothing was collected.
        List<RKCloudChatBaseChat> chatList = null;
        if (database == null) {
            return new ArrayList<RKCloudChatBaseChat>();
        }

        /** 查询会话顺序：***/
        // 先按照会话置顶时间的降序排序，再按照会话最后消息时间的降序排序，然后按照会话最后消息Id降序排序，最后按照会话创建时间的降序排序

        StringBuffer sql = new StringBuffer();
        // Aliases used below: a is the chat row, b its last message and c its draft. Chat fields
        // come first in the select list.
        sql.append("SELECT a.chat_id,a.type,a.name,a.remark,a.total_users_count,a.unread_count,");
        sql.append("a.is_top,a.last_msg_createdtime,a.last_msg_id,");
        sql.append("b.msg_serialnum,b.type,b.content,b.status,b.direction,b.sender,b.");
        sql.append("extension");
        sql.append(",b.");
        sql.append("file_name");
        sql.append(",b.");
        sql.append("msg_time");
        sql.append(",b.");
        sql.append("file_size");
        sql.append(",b.");
        sql.append("file_path");
        sql.append(",b.");
        sql.append("duration");
        sql.append(",b.");
        sql.append("thumb_path");
        // IFNULL turns a missing draft row into an empty string, so the TextUtils.isEmpty test
        // below falls through to the stored last message.
        sql.append(",IFNULL(c.content,'') draftcontent,");
        sql.append("IFNULL(c.extension,'') draftext");
        sql.append(" FROM ");
        sql.append("rkcloud_chat");
        // LEFT OUTER JOIN keeps a chat even when its last_msg_id matches no message row. The b
        // columns then read as null and no last message object is attached.
        sql.append(" a LEFT OUTER JOIN ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" b ");
        sql.append("ON a.");
        sql.append("chat_id");
        sql.append("=");
        sql.append("b.");
        sql.append("chat_id");
        sql.append(" AND a.");
        sql.append("last_msg_id");
        sql.append("=");
        sql.append("b.");
        sql.append("_id");
        sql.append(" LEFT OUTER JOIN ");
        sql.append("rkcloud_chat_drafts");
        sql.append(" c ");
        sql.append("ON a.");
        sql.append("chat_id");
        sql.append("=");
        sql.append("c.");
        sql.append("chat_id");
        // Only chats with last_msg_createdtime above 0 are listed, so deleteChat and clearAllData,
        // which reset it to 0, drop a chat from this list. saveDraftContent sets it to lift a chat
        // with only a draft into the list. A blank creater marks a row that addChatMsg or
        // batchAddChatMsgs inserted for a non-single chat. Such a row stays hidden until group
        // info writes a creator.
        sql.append(" WHERE a.");
        sql.append("last_msg_createdtime");
        sql.append(">0 AND a.");

        // 排除creater为空的会话
        sql.append("creater");
        sql.append("!='' ");

        // Pinned chats come first through set_top_time. Ties fall back to newest last message
        // time, then to the larger last message id, then to the newer chat.
        sql.append("ORDER BY a.");
        sql.append("set_top_time");
        sql.append(" DESC,a.");
        sql.append("last_msg_createdtime");
        sql.append(" DESC,a.");
        sql.append("last_msg_id");
        sql.append(" DESC,a.");
        sql.append("created_time");
        sql.append(" DESC;");

        Cursor cursor = null;

        try {
            // Nothing is bound. All filters and the sort order are literal in the statement.
            cursor = database.rawQuery(sql.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                // Sized to the row count. Rows with an unknown chat type are skipped, so the list
                // can end up shorter.
                chatList = new ArrayList<RKCloudChatBaseChat>(cursor.getCount());
                cursor.moveToFirst();
                RKCloudChatBaseChat aChat = null;
                RKCloudChatBaseMessage aMsg = null;
                // These locals are reused across rows. Each is assigned before it is read in the
                // current row.
                String chatType = null, msgType = null, draftContent = null, draftExtension = null, state = null, direction = null;
                while (!cursor.isAfterLast()) {
                    aChat = null;
                    aMsg = null;

                    // Columns are read by position because the select list has two columns named
                    // type and two named content (from a and b). The order is: 0 chat_id, 1
                    // a.type, 2 name, 3 remark, 4 total_users_count, 5 unread_count, 6 is_top, 7
                    // last_msg_createdtime, 8 last_msg_id, 9 msg_serialnum, 10 b.type, 11
                    // b.content, 12 status, 13 direction, 14 sender, 15 extension, 16 file_name,
                    // 17 msg_time, 18 file_size, 19 file_path, 20 duration, 21 thumb_path, 22
                    // draftcontent, 23 draftext. Adding or moving a selected column shifts every
                    // index after it.
                    chatType = cursor.getString(1);
                    // 构建chat对象
                    if ("SINGLE".equals(chatType)) {
                        aChat = new SingleChat();
                    } else if ("GROUP".equals(chatType)) {
                        aChat = new GroupChat();
                    }

                    // A chat type other than SINGLE or GROUP leaves aChat null. None of that row's
                    // columns are read, and the row is skipped below.
                    if (aChat != null) {
                        aChat.mChatId = cursor.getString(0);
                        aChat.mChatName = cursor.getString(2);
                        aChat.mGroupDescription = cursor.getString(3);
                        aChat.mTotalUsersCount = cursor.getInt(4);
                        aChat.mUnReadMsgCnt = cursor.getInt(5);
                        // is_top sits at column 6 and is read after column 7. Only the index
                        // matters here, not the order of the calls.
                        aChat.mLastMsgCreatedTime = cursor.getLong(7);
                        aChat.mIsTop = cursor.getInt(6);

                        // 有草稿时，以草稿作为会话最后显示的消息
                        draftContent = cursor.getString(22);
                        draftExtension = cursor.getString(23);
                        // When a draft exists it replaces the last message entirely. mLastMsgId is
                        // not read from the row in this branch, and no b column is read either.
                        if (!TextUtils.isEmpty(draftContent)) {
                            TextMessage msgObj = new TextMessage();
                            msgObj.mContent = draftContent;
                            msgObj.mExtension = draftExtension;
                            // The draft is shown as an outgoing text from the current account,
                            // marked as still sending. mIsDraft lets the caller tell it apart from
                            // a stored message.
                            msgObj.mSender = RKCloud.getUserName();
                            msgObj.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.SEND;
                            msgObj.mStatus = RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDING;
                            msgObj.mIsDraft = true;
                            aChat.mLastMsgObj = msgObj;// 设置会话最后要显示的消息对象
                        } else {
                            // 构建消息对象
                            aChat.mLastMsgId = cursor.getLong(8);
                            // last_msg_id 0 means the chat has no messages, so the message columns
                            // are not read.
                            if (aChat.mLastMsgId > 0) {
                                // b.type is column 10. Column 1 holds the chat type, which is why
                                // the same column name cannot be looked up by name here.
                                msgType = cursor.getString(10);
                                // The same type-to-class mapping as buildMessage, repeated here
                                // because this row uses the joined positional layout rather than
                                // the message column map.
                                if ("TEXT".equals(msgType)) {
                                    aMsg = new TextMessage();
                                } else if ("IMAGE".equals(msgType)) {
                                    aMsg = new ImageMessage();
                                } else if ("AUDIO".equals(msgType)) {
                                    aMsg = new AudioMessage();
                                } else if ("VIDEO".equals(msgType)) {
                                    aMsg = new VideoMessage();
                                } else if ("FILE".equals(msgType)) {
                                    aMsg = new FileMessage();
                                } else if ("CUSTOM".equals(msgType)) {
                                    aMsg = new CustomMessage();
                                } else if ("LOCAL_TEXT".equals(msgType)) {
                                    aMsg = new LocalMessage();
                                } else if ("TIP".equals(msgType)) {
                                    aMsg = new TipMessage();
                                }
                                // An unrecognized message type leaves mLastMsgObj null, but the
                                // chat itself is still added to the list.
                                if (aMsg != null) {
                                    // The message id is taken from the chat's last_msg_id. The
                                    // join condition makes it equal to b._id for the matched row.
                                    aMsg.mId = aChat.mLastMsgId;
                                    aMsg.mChatId = cursor.getString(0);
                                    aMsg.mMsgSerialNum = cursor.getString(9);
                                    // Unlike buildMessage, this path does not parse an image's
                                    // extension JSON and does not read file_id, created_time or
                                    // the summary. An image last message therefore keeps its raw
                                    // extension text and no width or height.
                                    aMsg.mContent = cursor.getString(11);

                                    state = cursor.getString(12);
                                    if (!TextUtils.isEmpty(state)) {
                                        // Enum.valueOf throws on a name outside MSG_STATUS or
                                        // MSG_DIRECTION. The exception lands in the catch below,
                                        // and the chats collected up to that row are returned.
                                        aMsg.mStatus = RKCloudChatBaseMessage.MSG_STATUS.valueOf(state);
                                    }
                                    direction = cursor.getString(13);
                                    if (!TextUtils.isEmpty(direction)) {
                                        aMsg.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.valueOf(direction);
                                    }

                                    aMsg.mSender = cursor.getString(14);
                                    aMsg.mExtension = cursor.getString(15);
                                    aMsg.mFileName = cursor.getString(16);
                                    // Indexes 16 to 21 must stay in step with the select list.
                                    // file_size is 18, file_path 19, duration 20 and thumb_path
                                    // 21.
                                    aMsg.mFileSize = cursor.getLong(18);
                                    aMsg.mFilePath = cursor.getString(19);
                                    aMsg.mDuration = cursor.getInt(20);
                                    aMsg.mThumbPath = cursor.getString(21);
                                    aMsg.mMsgTime = cursor.getLong(17);
                                    aChat.mLastMsgObj = aMsg;// 设置会话最后要显示的消息对象
                                }
                            }
                        }
                    }

                    // Reached for every row. Only a chat built from a known type is added, with or
                    // without a last message object.
                    if (aChat != null) {
                        chatList.add(aChat);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryAllChats -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No matching rows, or an error before the first row, both give a new empty list rather
        // than null.
        if (chatList == null) {
            chatList = new ArrayList<RKCloudChatBaseChat>();
        }
        return chatList;
    }

    /**
     * description：查询指定chatId的聊天信息（不包括消息）
     * 
     * @param chatId
     * @return  返回查询到的指定chatId的聊天信息（不包括消息）
     */
    public final RKCloudChatBaseChat queryChatBaseInfo(String chatId) {
        // A missing row, an empty id, an unknown chat type or an error all return null.
        if (database == null || TextUtils.isEmpty(chatId)) {
            return null;
        }
        RKCloudChatBaseChat chat = null;

        String whereClause = String.format("%s=?", "chat_id");
        String whereArgs[] = { chatId };

        Cursor cursor = null;
        try {
            // Selecting every column lets getChatColumnIndexes find each name that buildChat
            // reads.
            cursor = database.query("rkcloud_chat", null, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is turned into a chat. Any further rows with the same chat_id
                // are ignored.
                chat = buildChat(getChatColumnIndexes(cursor), cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryChatBaseInfo -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return chat;
    }

    /**
     * description：按照chatId判断是否存在群组会话
     * @param chatId
     * @return  如果存在群组则返回true，否则返回false
     */
    public final boolean isExistGroupChat(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return false;
        }
        boolean isExist = false;

        // Matches only GROUP rows, so a single chat with the same id returns false.
        String whereClause = String.format("%s=? AND %s=?", "chat_id", "type");
        String whereArgs[] = { chatId, "GROUP" };

        Cursor cursor = null;
        try {
            // Only the row count is used. No columns are read, so any match at all makes the
            // result true.
            cursor = database.query("rkcloud_chat", null, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "isExistGroupChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExist;
    }

    /**
     * description：查询所有群组会话
     * 
     * @param account
     * @param mode 0：所有群，1：account创建的群，2：非account创建的群
     * @return
     */
    public final List<RKCloudChatBaseChat> queryGroups(String account, int mode) {
        // The account is required even for mode 0, where the filter does not use it.
        if (database == null || TextUtils.isEmpty(account)) {
            return new ArrayList<RKCloudChatBaseChat>();
        }

        List<RKCloudChatBaseChat> groupsList = null;

        String whereClause = null;
        String whereArgs[] = null;
        String orderBy = null;

        // Newest groups come first, because created_time is sorted descending.
        orderBy = String.format("%s DESC", "created_time");
        // Every mode lists only groups that have been synced from the server at least once
        // (info_last_synctime > 0), newest first. Mode 1 keeps groups created by account; mode 2
        // keeps those created by anyone else.
        if (mode == 0) {
            // 最近一次从服务端同步过群信息
            whereClause = String.format("%s>0 AND %s=?", "info_last_synctime", "type");
            whereArgs = new String[] { "GROUP" };
        } else if (1 == mode) {
            // 最近一次从服务端同步过群信息
            whereClause = String.format("%s>0 AND %s=? AND %s=?", "info_last_synctime", "type", "creater");
            whereArgs = new String[] { "GROUP", account };
        } else if (2 == mode) {
            // 最近一次从服务端同步过群信息
            whereClause = String.format("%s>0 AND %s=? AND %s!=?", "info_last_synctime", "type", "creater");
            whereArgs = new String[] { "GROUP", account };
        }

        // A mode other than 0, 1 or 2 leaves whereClause and whereArgs null. The query then
        // returns every chat row of any type, newest first. Example: mode 3 lists single chats
        // too.
        Cursor cursor = null;
        try {
            // Mode 1 binds account to creater=? and mode 2 binds it to creater!=?. Both also bind
            // GROUP to the type placeholder first.
            cursor = database.query("rkcloud_chat", null, whereClause, whereArgs, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                groupsList = new ArrayList<RKCloudChatBaseChat>(cursor.getCount());
                boolean isFirstEnter = true;
                Map<String, Integer> cursorIndex = null;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getChatColumnIndexes(cursor);
                    }

                    // buildChat is given the shared column map, and every row here has type GROUP
                    // in modes 0 to 2.
                    groupsList.add(buildChat(cursorIndex, cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryAllGroupsInfo -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (groupsList == null) {
            groupsList = new ArrayList<RKCloudChatBaseChat>();
        }
        return groupsList;
    }

    /**
     * description：批量增加群信息，异常情况下，返回0
     * 
     * @param groups
     * @return
     */
    public final synchronized long batchAddGroups(List<GroupChat> groups) {
        // The result counts rows updated or inserted; a failure on one group is logged and
        // skipped, and the rest continue.
        long result = 0;

        // The method is synchronized on the instance, so two group syncs cannot interleave their
        // read, compare and write steps. Methods without the modifier are not excluded by it.
        if (database == null) {
            return result;
        }

        // 自身不存在群组，申请空集合，避免空指针
        List<GroupChat> insertGroups = new ArrayList<GroupChat>();
        // A null or empty list still runs the sync. Every stored group then stays in deleteIds and
        // goes through deleteChat in step 3.
        if (groups != null && groups.size() > 0) {
            insertGroups.addAll(groups);
        }

        List<String> deleteIds = null;

        // 1、获取之前已同步过的所有群Id
        Cursor cursor = null;
        try {
            // Only ids are read. The stored set decides whether each incoming group is updated in
            // place or inserted.
            cursor = database.query("rkcloud_chat",
                    new String[] { "chat_id" }, String.format("%s=?",
                            "type"), new String[] { "GROUP" }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                deleteIds = new ArrayList<String>(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // deleteIds starts as every stored group id, lower-cased. Each id matched in
                    // the new list is removed from it, so what remains afterwards is the set of
                    // local groups absent from this sync.
                    deleteIds.add(cursor.getString(0).toLowerCase(Locale.US));

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "batchAddGroups -- get exist groups info error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Replacing null with an empty list lets the loop and step 3 run without null checks when
        // no group was stored or the read failed.
        if (deleteIds == null) {
            deleteIds = new ArrayList<String>();
        }

        // 2、批量更新、插入群组信息
        database.beginTransaction();

        // Updates and inserts share one transaction, so they reach the file together when
        // endTransaction commits.
        for (GroupChat group : insertGroups) {
            // Matching is case-insensitive through Locale.US lower-casing on both sides. The
            // update itself binds the id as given.
            if (deleteIds.contains(group.mChatId.toLowerCase(Locale.US))) {
                // 已存在，更新
                ContentValues values = new ContentValues();
                // Only these six synced columns are written. The last message fields, unread
                // count, top flag, remind status and background path of an existing group stay as
                // they were.
                values.put("name", group.mChatName);
                values.put("creater", group.getGroupCreater());
                values.put("created_time", group.mCreatedTime);
                values.put("total_users_count", group.mTotalUsersCount);
                values.put("invite_authority", group.mInviteAuth);
                values.put("info_last_synctime", group.mInfoLastSyncTime);
                try {
                    if (database.update("rkcloud_chat", values, String.format("%s=?",
                            "chat_id"), new String[] { group.mChatId }) > 0) {
                        result++;
                    }
                } catch (Exception e) {
                    RKCloudLog.w(TAG, "batchAddGroups--update conv error, info=" + e.getMessage());
                }

                // Removing the matched id leaves only stale groups behind. A group listed twice in
                // the input is updated on its first occurrence and sent to the insert branch on
                // its second, since its id was removed here.
                deleteIds.remove(group.mChatId.toLowerCase(Locale.US));
            } else {
                // 不存在，新增
                try {
                    // chatToValues writes only the fields the group has set. A new row takes
                    // whatever the table supplies for the rest, and insert returns -1 rather than
                    // throwing when SQLite rejects it.
                    if (database.insert("rkcloud_chat", null, chatToValues(group)) > 0) {
                        result++;
                    }
                } catch (Exception e) {
                    RKCloudLog.w(TAG, "batchAddGroups--add conv error, info=" + e.getMessage());
                }
            }
        }

        // Success is marked even when single updates or inserts failed, because each of those
        // failures was caught inside the loop.
        database.setTransactionSuccessful();
        database.endTransaction();

        // 3、删除本地存在但不在本次列表中的群
        if (deleteIds.size() > 0) {
            for (String chatId : deleteIds) {
                // Each stale group goes through deleteChat after the commit, each in its own
                // transaction, and the id is passed in lower-cased form. For a group row,
                // deleteChat clears messages, drafts and last-message fields but keeps the row and
                // its members.
                deleteChat(chatId);
            }
        }

        // Example: two incoming groups, one already stored and one new, with one more group stored
        // locally. The result is 2: one update and one insert, and the third group is cleared by
        // deleteChat.
        return result;
    }

    /**
     * description：创建单聊会话
     * 
     * @param otherAcc
     * @return
     */
    public final long addSingleChat(String otherAcc) {
        // An empty account or a closed database returns 0 and writes nothing.
        if (database == null || TextUtils.isEmpty(otherAcc)) {
            return 0;
        }

        long result;

        StringBuffer sql = new StringBuffer();
        // INSERT OR IGNORE makes repeated calls harmless. When the new row conflicts with an
        // existing one, that row is kept unchanged.
        sql.append("INSERT OR IGNORE INTO ");
        sql.append("rkcloud_chat");
        sql.append("(");
        sql.append("chat_id");
        sql.append(",");
        sql.append("creater");
        sql.append(",");
        sql.append("type");
        sql.append(",");
        sql.append("created_time");
        sql.append(",");
        sql.append("total_users_count");
        sql.append(")");
        // Three bound values follow: the other account as chat id, the current account as creator,
        // and SINGLE as type.
        sql.append(" VALUES(?,?,?,");
        // created_time and the member count of 2 are written into the SQL text; the chat id,
        // creator and type are bound.
        sql.append(System.currentTimeMillis());
        sql.append(",");
        sql.append(2);
        sql.append(");");

        try {
            // INSERT OR IGNORE returns 1 whether a row was added or an existing one was kept.
            database.execSQL(sql.toString(), new String[] { otherAcc, RKCloud.getUserName(),
                    "SINGLE" });
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "addSingleChat -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        // Returns 0 for missing input, 1 when the statement ran, and -1 when it threw.
        return result;
    }

    /**
     * description：新增群
     * @param group
     * @return 新增成功则返回大于0，否则返回小于等于0
     */
    public final long addGroupInfo(GroupChat group) {
        if (database == null) {
            return 0;
        }

        long result;
        try {
            // insert returns the new row id, or -1 when SQLite rejects the row. A null group
            // throws inside chatToValues, the exception is caught, and -1 is returned too.
            result = database.insert("rkcloud_chat", null, chatToValues(group));
        } catch (Exception e) {
            RKCloudLog.w(TAG, "addGroupInfo -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * description：更新会话信息
     * @param chat
     * @return  返回跟新的行数，大于0则成功，否则不成功
     */
    public final long updateChatInfo(RKCloudChatBaseChat chat) {
        if (database == null) {
            return 0;
        }

        long result;

        try {
            // Only the fields that are set are written. A chat object carrying its id and one
            // changed field updates that field alone.
            ContentValues values = chatToValues(chat);
            // chat_id is matched here and is also in the values whenever it is set, so the key is
            // rewritten with the same value.
            result = database.update("rkcloud_chat", values, String.format("%s=?",
                    "chat_id"), new String[] { chat.mChatId });
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateChatInfo -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        // Returns the number of rows changed: 0 when no chat has the id, and -1 on error.
        return result;
    }

    /**
     * descriptin：根据chatId更新会话信息
     * @param chatId 聊天Id
     * @param valuse 要更新的属性
     * @return 返回更新的行数，更新成功返回大于0的值，出错返回-1
     */
    public final long updateChatValues(String chatId, ContentValues valuse) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result;

        try {
            // The caller's values are written unchanged. A column name that rkcloud_chat lacks
            // makes the update throw, and -1 is returned.
            result = database.update("rkcloud_chat", valuse, String.format("%s=?",
                    "chat_id"), new String[] { chatId });
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateChatInfo -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * description：更新群总人数
     * 
     * @param chatId
     * @param count
     * @return
     */
    public final long updateTotalUsersCount(String chatId, int count) {
        ContentValues valuse = new ContentValues();
        // The count is stored as given, with no range check.
        valuse.put("total_users_count", count);
        // Returns 0 without updating when chatId is empty, as updateChatValues does.
        return updateChatValues(chatId, valuse);
    }

    /**
     * 
     * description: 根据chatId更新chat的最后一条消息Id
     * 
     * @param chatId
     * @return
     */
    public final long updateChatLastMsgInfo(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result;

        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE ");
        sql.append("rkcloud_chat");
        sql.append(" SET ");
        sql.append("last_msg_id");
        sql.append("=");
        // The subquery picks the highest remaining _id for the chat, or 0 when none remain.
        // last_msg_createdtime is not touched here.
        sql.append("IFNULL((SELECT _id FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE chat_id=");
        // LIMIT 0,1 means offset 0 and one row, which is the newest message for the chat.
        sql.append("? ORDER BY _id DESC LIMIT 0,1), 0) WHERE ");
        sql.append("chat_id");
        sql.append("=?;");

        // The same chatId is bound twice: once for the subquery and once for the outer WHERE.
        String selectionArgs[] = { chatId, chatId };
        try {
            // execSQL returns nothing, so the result is 1 whenever the statement ran, even if no
            // chat row matched.
            database.execSQL(sql.toString(), selectionArgs);
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateChatLastMsgInfo -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * description：生成新群的会话记录，使其出现在会话列表中：最后消息时间为当前时间，最后消息Id为该群最新的消息
     *
     * @param chatId
     * @return
     */
    public final long initChatRecord(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        // Unlike updateChatLastMsgInfo, this also stamps last_msg_createdtime with the current
        // time. queryAllChats then lists the chat, provided its creater is not empty.
        String sql = "UPDATE rkcloud_chat SET last_msg_createdtime=?, last_msg_id="
                + "IFNULL((SELECT _id FROM rkcloud_chat_msgs WHERE chat_id=? ORDER BY _id DESC LIMIT 0,1), 0)"
                + " WHERE chat_id=?;";
        try {
            // The timestamp is bound as a number, followed by chatId twice: once for the subquery
            // and once for the outer WHERE.
            database.execSQL(sql, new Object[] { System.currentTimeMillis(), chatId, chatId });
            return 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "initChatRecord -- execute db error, info=" + e.getMessage());
            // -1 is returned when the statement threw. The chat row is then left as it was.
            return -1;
        }
    }

    /**
     * description：删除会话
     * @param chatId
     * @return
     */
    public final long deleteChat(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        // The chat is read before the transaction starts. Its type decides below whether the row
        // is removed or only reset.
        RKCloudChatBaseChat chat = queryChatBaseInfo(chatId);

        // The deletes and the update that follow commit or roll back as one unit.
        database.beginTransaction();

        try {
            // 删除草稿
            database.delete("rkcloud_chat_drafts", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // 删除消息记录
            database.delete("rkcloud_chat_msgs", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // 以下为更新会话有关信息
            if (chat == null || chat instanceof SingleChat) {
                // A missing chat row is handled like a single chat, so these deletes run and
                // simply match nothing. Only single chats lose their member rows and the chat row
                // itself. A group keeps both.
                database.delete("rkcloud_chat_users", String.format("%s=?",
                        "chat_id"), new String[] { chatId });
                // 删除单人会话表的数据
                database.delete("rkcloud_chat", String.format("%s=?",
                        "chat_id"), new String[] { chatId });
            } else if (chat instanceof GroupChat) {
                // 更新会话表的值
                ContentValues values = new ContentValues();
                values.put("last_msg_id", 0);
                values.put("last_msg_createdtime", 0);
                values.put("unread_count", 0);
                // The extra type=GROUP condition limits the reset to group rows. Zeroing
                // last_msg_createdtime hides the group from queryAllChats until a new message or
                // initChatRecord stamps it again.
                database.update("rkcloud_chat", values, String.format("%s=? AND %s=?",
                        "chat_id", "type"),
                        new String[] { chatId, "GROUP" });
            }

            // The return value is held while finally runs endTransaction, so the commit happens
            // before the caller sees 1.
            database.setTransactionSuccessful();
            return 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteChat -- execute db error, info=" + e.getMessage());
            return -1;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * description：彻底删除会话
     * 
     * @param chatId
     * @return
     */
    public final long deleteChatCompletely(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        // Unlike deleteChat, this removes the chat row and its members for groups too, all in one
        // transaction.
        database.beginTransaction();

        try {
            // 删除草稿
            database.delete("rkcloud_chat_drafts", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // 删除消息记录
            database.delete("rkcloud_chat_msgs", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // 删除群或者会话成员
            database.delete("rkcloud_chat_users", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // 删除群或者会话对象
            database.delete("rkcloud_chat", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // The drafts, messages, members and chat row are all removed with no type check, so
            // the method works the same for single and group chats.
            database.setTransactionSuccessful();
            return 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteChat -- execute db error, info=" + e.getMessage());
            return -1;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * description：获取所有会话的未读消息数
     * 
     * @return
     */
    public final int queryAllUnReadCount() {
        if (database == null) {
            return 0;
        }

        int result = 0;
        StringBuffer sql = new StringBuffer();

        // total() gives 0.0 instead of NULL when no row matches, and the aggregate always yields
        // one row, so the cursor has a value to read.
        sql.append("SELECT total(");
        sql.append("unread_count");
        sql.append(") FROM ");
        sql.append("rkcloud_chat");

        // 与queryAllChats使用相同的会话过滤条件
        sql.append(" WHERE ");
        sql.append("last_msg_createdtime");
        sql.append(">0 AND ");

        // 排除creater为空的会话
        sql.append("creater");
        sql.append("!='';");

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // total() is a REAL such as "3.0", so it is read as a number.
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryAllUnReadCount --  execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // ============================================================================
    // ====================== 群成员模块 ====================================
    // ============================================================================
    /**
     * description：根据群Id查询成员接口
     * @param chatId
     * @return
     */
    public final List<String> queryChatUsers(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return new ArrayList<String>();
        }

        List<String> result = null;
        // Each account is returned once, sorted by user_account as SQLite compares text.
        String sql = "SELECT DISTINCT " + "user_account" + " FROM "
            + "rkcloud_chat_users" + " WHERE " + "chat_id" + "=? ORDER BY "
            + "user_account" + ";";
        String selectionArgs[] = { chatId };

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                result = new ArrayList<String>(cursor.getCount());

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryChatUsers -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (result == null) {
            result = new ArrayList<String>();
        }
        return result;
    }

    /**
     * description：同步群成员，会覆盖以前群成员
     * 
     * @param chatId
     * @param users
     * @return 返回行数，大于0则表示成功，否则表示失败
     */
    public final synchronized long syncGroupUsers(String chatId, List<String> users) {
        if (database == null || TextUtils.isEmpty(chatId) || users == null || users.size() == 0) {
            return 0;
        }

        // 1、先复制成员列表
        List<String> usersList = new ArrayList<String>();
        // The loop works on this copy, so the caller's list is read only once here.
        usersList.addAll(users);
        if (usersList.size() == 0) {
            return 0;
        }

        // 2、插入群成员
        long result = 0;

        // Old members are deleted and the new ones inserted in one transaction. A null or empty
        // list returns 0 before this point, so it never clears the member list.
        database.beginTransaction();

        // 删除以前所有群成员
        try {
            // A failed delete is only logged. The inserts below still run inside the same
            // transaction.
            database.delete("rkcloud_chat_users", String.format("%s=?",
                    "chat_id"), new String[] { chatId });
        } catch (Exception e) {
            RKCloudLog.w(TAG, "syncGroupUsers -- deleter all users error, info=" + e.getMessage());
        }

        for (String user : usersList) {
            try {
                ContentValues values = new ContentValues();
                values.put("chat_id", chatId);
                values.put("user_account", user);
                // insert returns -1 on failure instead of throwing, which is why the count only
                // grows for a positive row id.
                if (database.insert("rkcloud_chat_users", null, values) > 0) {
                    result++;
                }
            } catch (Exception e) {
                RKCloudLog.w(TAG, "syncGroupUsers -- insert user error, info=" + e.getMessage());
            }
        }

        // The commit keeps whatever succeeded, since every failure above was caught.
        database.setTransactionSuccessful();
        database.endTransaction();

        // The result counts rows actually inserted; a failed insert is logged and skipped.
        return result;
    }

    /**
     * description：批量添加群成员
     * 
     * @param chatId
     * @param users
     * @return
     */
    public final long addGroupUsers(String chatId, List<String> users) {
        if (database == null || TextUtils.isEmpty(chatId) || users == null || users.size() == 0) {
            return 0;
        }

        // 1、先复制成员列表
        List<String> usersList = new ArrayList<String>();
        usersList.addAll(users);
        if (usersList.size() == 0) {
            return 0;
        }

        // 2、插入群成员
        long result = 0;

        // All inserts share one transaction, so they are written together at endTransaction.
        database.beginTransaction();

        // No de-duplication is done here; duplicate accounts depend on table constraints, and
        // queryChatUsers reads with DISTINCT.
        for (String user : usersList) {
            try {
                ContentValues values = new ContentValues();
                values.put("chat_id", chatId);
                values.put("user_account", user);
                if (database.insert("rkcloud_chat_users", null, values) > 0) {
                    result++;
                }
            } catch (Exception e) {
                RKCloudLog.w(TAG, "addGroupUsers -- insert user error, info=" + e.getMessage());
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        // Returns how many member rows were inserted, or 0 when none were.
        return result;
    }

    /**
     * description：删除群成员
     * @param chatId
     * @param deleteUsers
     * @return
     */
    public final long deleteGroupUsers(String chatId, String... deleteUsers) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result;

        StringBuffer sql = new StringBuffer();

        sql.append("DELETE FROM ");
        sql.append("rkcloud_chat_users");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? AND ");
        sql.append("user_account");
        sql.append(" IN(");

        // 成员参数
        String whereArgs[] = new String[deleteUsers.length + 1];
        // Slot 0 matches the chat_id placeholder, and the members fill the rest in placeholder
        // order. Example: two users give the arguments chatId, u1, u2 and IN(?,?).
        whereArgs[0] = chatId;
        int index = 1;

        for (String user : deleteUsers) {
            sql.append("?,");
            whereArgs[index++] = user;
        }
        // Removes the comma after the last placeholder before the closing bracket is added.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(");");

        try {
            database.execSQL(sql.toString(), whereArgs);
            // The result is 1 whenever the statement ran, whether or not any of the members were
            // present.
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteGroupUsers -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    // ============================================================================
    // ====================== 聊天消息模块 ====================================
    // ============================================================================
    /**
     * description：查询指定会话最近的消息（正序）
     * 
     * @param chatId
     * @param count
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryLatestMsgs(String chatId, int count) {
        if (database == null || TextUtils.isEmpty(chatId) || count <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> msgsList = null;

        StringBuffer sql = new StringBuffer();
        String selectionArgs[] = { chatId, String.valueOf(count) };

        // 先按照_id的降序排序，然后返回count行，以获得最新的count条数据
        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? ORDER BY _id ");
        sql.append("DESC LIMIT ?;");

        Cursor cursor = null;
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;

        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                msgsList = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                cursor.moveToFirst();

                RKCloudChatBaseMessage msgObj = null;
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }

                    // buildMessage returns null for an unknown type, and such rows are skipped, so
                    // fewer than count messages can come back.
                    msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        msgsList.add(msgObj);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (msgsList != null) {
            // 按照消息Id进行升序排序，确保数据是按照从旧到新显示
            if (msgsList.size() > 0) {
                // Example: the newest ids 50, 49 and 48 with count 3 arrive in that order and are
                // returned as 48, 49, 50.
                sortMessagesById(msgsList);
            }
        } else {
            msgsList = new ArrayList<RKCloudChatBaseMessage>();
        }

        return msgsList;
    }

    /**
     * description：根据_id查询大于等于fromId的所有消息（按照正序排序，从小到大）
     * 
     * @param chatId
     * @param fromId
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryMsgsFromId(String chatId, long fromId) {
        // fromId must be positive. A value of 0 or less returns an empty list rather than the
        // whole chat.
        if (database == null || TextUtils.isEmpty(chatId) || fromId <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> msgsList = null;

        StringBuffer sql = new StringBuffer();
        String selectionArgs[] = { chatId, String.valueOf(fromId) };

        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? AND ");
        sql.append("_id");
        // Inclusive of fromId, unlike queryHistoryMsgs, which is strictly below messageId, and
        // queryMsgsAfterId, which is strictly above lastId.
        sql.append(">=? ORDER BY ");
        sql.append("_id");
        // 按照_id默认顺序，即升序排序，确保数据是按照从旧到新显示
        sql.append(";");

        Cursor cursor = null;
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;

        try {
            // There is no LIMIT, so every message from fromId up to the newest is loaded.
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                msgsList = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                cursor.moveToFirst();
                RKCloudChatBaseMessage msgObj = null;
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }

                    msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        msgsList.add(msgObj);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (msgsList == null) {
            msgsList = new ArrayList<RKCloudChatBaseMessage>();
        }

        return msgsList;
    }

    /**
     * description：查询指定会话的历史消息，并且查询出来的历史记录按照消息Id的升序排序，从小到大
     * @param chatId  
     * @param messageId  消息ｉｄ
     * @param count  消息条数
     * @return  返回查询到的消息集合
     */
    public final List<RKCloudChatBaseMessage> queryHistoryMsgs(String chatId, long messageId, int count) {
        if (database == null || TextUtils.isEmpty(chatId) || messageId <= 0 || count <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> msgsList = null;

        StringBuffer sql = new StringBuffer();
        // The arguments follow placeholder order: chat id, the anchor id, then the page size.
        String selectionArgs[] = { chatId, String.valueOf(messageId), String.valueOf(count) };

        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? AND ");
        sql.append("_id");
        // Strictly below messageId, so the message used as the paging anchor is not repeated.
        sql.append("<? ORDER BY ");
        sql.append("_id");
        // 按照_id的降序排序，然后返回count行，以获得次新的count条数据
        sql.append(" DESC LIMIT ?;");

        Cursor cursor = null;
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;

        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                msgsList = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                cursor.moveToFirst();
                RKCloudChatBaseMessage msgObj = null;
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }

                    msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        msgsList.add(msgObj);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryHistoryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (msgsList != null) {
            // 按照消息Id进行升序排序，确保数据是按照从旧到新显示
            if (msgsList.size() > 0) {
                // Example: anchor 100 with count 3 fetches 99, 98 and 97 where they exist, and
                // returns them as 97, 98, 99.
                sortMessagesById(msgsList);
            }
        }

        if (msgsList == null) {
            msgsList = new ArrayList<RKCloudChatBaseMessage>();
        }

        return msgsList;
    }

    /**
     * description：查询出指定chatId和type的所有数据
     * 
     * @param type
     * @param chatId
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String type) {
        if (database == null || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(type)) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> msgsList = null;

        StringBuffer sql = new StringBuffer();
        // Stored message types are upper-case names such as IMAGE, so the argument is upper-cased
        // before matching.
        String[] selectionArgs = new String[] { chatId, type.toUpperCase(Locale.US) };

        // 按照_id升序返回该会话中指定类型的所有消息
        sql.append("SELECT * FROM rkcloud_chat_msgs WHERE chat_id=? AND type=? ORDER BY _id;");

        Cursor cursor = null;
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;

        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                msgsList = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                cursor.moveToFirst();
                RKCloudChatBaseMessage msgObj = null;
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }

                    // Every matching row is loaded, with no limit, in ascending _id order.
                    msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        msgsList.add(msgObj);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryAllMsgsByType -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (msgsList == null) {
            msgsList = new ArrayList<RKCloudChatBaseMessage>();
        }
        return msgsList;
    }

    /**
     * 按照消息Id进行升序排序，确保在页面显示出来的数据是按照从旧到新依次排列
     * 
     * @param msgsList
     */
    private void sortMessagesById(List<RKCloudChatBaseMessage> msgsList) {
        // The comparator compares the longs explicitly instead of subtracting, so large ids never
        // overflow into the wrong sign.
        Collections.sort(msgsList, new Comparator<RKCloudChatBaseMessage>() {
                @Override
                public int compare(RKCloudChatBaseMessage msg1, RKCloudChatBaseMessage msg2) {
                    // Equal ids compare as 0, and Collections.sort is stable, so such messages
                    // keep their query order.
                    if (msg1.mId > msg2.mId) {
                        return 1;
                    } else if (msg1.mId < msg2.mId) {
                        return -1;
                    }
                    return 0;
                }
            });
    }

    /**
     * description：获取仅包含所有未读消息的最小消息Id
     * 
     * @param chatId
     * @param unreadMsgCnt 未读消息数
     * @return 查询失败或无结果时为0，否则为查询到的最小消息Id
     */
    public final long getLeastMsgIdOfUnreadMsgs(String chatId, int unreadMsgCnt) {
        if (database == null || TextUtils.isEmpty(chatId) || unreadMsgCnt <= 0) {
            return 0;
        }

        // 0 also comes back when the chat has no received messages at all.
        long result = 0;
        StringBuffer sql = new StringBuffer();

        // 取最新的unreadMsgCnt条接收消息
        sql.append("SELECT ");
        sql.append("_id");
        sql.append(" FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? AND ");
        sql.append("direction");
        sql.append("=?");
        // 按照_id的降序排序
        sql.append(" ORDER BY ");
        sql.append(" _id");
        sql.append(" DESC");
        // LIMIT 0,? takes up to unreadMsgCnt rows, starting from the newest received message.
        sql.append(" LIMIT 0,?;");

        // Only RECEIVE rows count toward the unread window; sent messages in between do not shift
        // the result.
        String selectionArgs[] = { chatId, RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE.name(), String.valueOf(unreadMsgCnt) };
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            // When fewer received messages exist than unreadMsgCnt, the loop ends on the oldest
            // received one and returns its id.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Rows arrive newest first, so the value left after the loop is the smallest id
                // among the newest unreadMsgCnt received messages. Example: received ids 40, 37,
                // 35, 30 with unreadMsgCnt 3 read 40, 37, 35 and return 35.
                while (!cursor.isAfterLast()) {
                    result = cursor.getLong(0);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getLeastMsgIdOfUnreadMsgs -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * description：查询指定msgSerialNum的消息
     * @param msgSerialNum
     * @return
     */
    public final RKCloudChatBaseMessage queryMsgBySerialNum(String msgSerialNum) {
        if (database == null || TextUtils.isEmpty(msgSerialNum)) {
            return null;
        }

        RKCloudChatBaseMessage msgObj = null;

        String whereClause = String.format("%s=?", "msg_serialnum");
        String whereArgs[] = { msgSerialNum };

        Cursor cursor = null;
        try {
            // The lookup is not limited to one chat. When several rows match, only the first one
            // returned is built.
            cursor = database.query("rkcloud_chat_msgs", null, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                msgObj = buildMessage(getMsgColumnIndexes(cursor), cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryChatMsg -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return msgObj;
    }

    /**
     * Gathers the stored thumbnail and file paths of one chat, or of every chat when chatId is
     * "-1". Each row can add zero, one or two entries, since empty paths are skipped.
     */
    public final List<String> queryMediaPaths(String chatId) {
        if (database == null || chatId == null) {
            return new ArrayList<String>();
        }

        List<String> result = null;
        String[] columns = { "thumb_path", "file_path" };
        String selection = null;
        String[] selectionArgs = null;
        // chatId为"-1"时查询所有会话
        if (!chatId.equals("-1")) {
            // The non-empty path filter applies only to a single chat. For "-1" every message row
            // is read, and the empty checks below drop rows that have no path.
            selection = String.format("%s=? AND (%s!='' OR %s!='')", "chat_id",
                    "thumb_path", "file_path");
            selectionArgs = new String[] { chatId };
        }

        Cursor cursor = null;
        try {
            cursor = database.query("rkcloud_chat_msgs", columns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = new ArrayList<String>(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String thumbPath = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    if (!TextUtils.isEmpty(thumbPath)) {
                        result.add(thumbPath);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        result.add(filePath);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (result == null) {
            result = new ArrayList<String>();
        }

        return result;
    }

    /**
     * description：查询指定会话中指定消息serialNums对应的资源文件路径
     * 
     * @param serialNums
     * @return
     */
    public final List<String> queryResFiles(String chatId, List<String> serialNums) {
        if (database == null || serialNums == null || serialNums.size() == 0) {
            return new ArrayList<String>();
        }

        // 1、先复制序列号列表
        List<String> serialNumList = new ArrayList<String>();
        serialNumList.addAll(serialNums);
        if (serialNumList.size() == 0) {
            return new ArrayList<String>();
        }

        // 2、根据sql语句，连接条件查询
        List<String> result = null;

        StringBuffer sql = new StringBuffer();
        // Only rows of this chat whose serial number is listed and that have at least one path are
        // read.
        sql.append("SELECT ").append("thumb_path").append(",")
                .append("file_path").append(" FROM ").append("rkcloud_chat_msgs").append(" WHERE ")
                .append("chat_id").append("=?").append(" AND (")
                .append("thumb_path").append("!='' OR ").append("file_path")
                .append("!='')").append(" AND ").append("msg_serialnum").append(" IN(");

        // Slot 0 is chatId for the first "?", and serial numbers follow in the order of the IN
        // placeholders.
        String[] selectionArgs = new String[serialNumList.size() + 1];
        int index = 0;
        // 加入查询当前聊天的参数
        selectionArgs[index++] = chatId;

        for (String serialNum : serialNumList) {
            sql.append("?,");
            selectionArgs[index++] = serialNum;
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(");");

        Cursor cursor = null;
        try {
            // Example: two serial numbers give IN(?,?) with the arguments chatId, s1, s2.
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                // Each row can yield a thumbnail and a file path, hence twice the row count.
                result = new ArrayList<String>(cursor.getCount() * 2);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String thumbPath = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    if (!TextUtils.isEmpty(thumbPath)) {
                        result.add(thumbPath);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        result.add(filePath);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryResFiles -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (result == null) {
            result = new ArrayList<String>();
        }

        return result;
    }

    /**
     * description：查询会话的最后一条消息
     * @param chatId
     * @return
     */
    public final RKCloudChatBaseMessage queryLastMsgInChat(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return null;
        }

        RKCloudChatBaseMessage msgObj = null;

        StringBuffer sql = new StringBuffer();
        String[] selectionArgs = { chatId };

        // 按照_id降序取第一条，即最新的消息
        sql.append("SELECT * FROM rkcloud_chat_msgs WHERE ");
        sql.append("chat_id=? ORDER BY _id DESC LIMIT 1;");

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The highest _id counts as the newest message, the same rule
                // updateChatLastMsgInfo uses to pick last_msg_id.
                msgObj = buildMessage(getMsgColumnIndexes(cursor), cursor);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryLastMsgInfoInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return msgObj;
    }

    /**
     * description：向指定会话中添加消息
     * 
     * @param chatType
     * @param msgObj
     * @return
     */
    public final long addChatMsg(String chatType, RKCloudChatBaseMessage msgObj) {
        if (database == null || TextUtils.isEmpty(chatType) || msgObj == null || TextUtils.isEmpty(msgObj.mChatId)) {
            return 0;
        }

        long result;

        // 0、保证会话在会话列表表中一定存在
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT OR IGNORE INTO ");
        sql.append("rkcloud_chat");
        sql.append("(");
        sql.append("chat_id");
        sql.append(",");
        sql.append("creater");
        sql.append(",");
        sql.append("type");
        sql.append(",");
        sql.append("created_time");
        sql.append(",");
        sql.append("total_users_count");
        sql.append(")");
        // chatType is written into the SQL text between quotes, while the id, the creator and the
        // member count are bound.
        sql.append(" VALUES(?,?,'");
        sql.append(chatType);
        sql.append("',");
        // created_time for a chat seen for the first time is the time of this call, not the
        // message's time.
        sql.append(System.currentTimeMillis());
        sql.append(",?);");

        boolean isSingleChat = "SINGLE".equals(chatType);
        // INSERT OR IGNORE leaves an existing chat row untouched when it conflicts, so the
        // creator, type and count written here only apply to a chat seen for the first time. A
        // non-single chat gets an empty creator, which keeps it out of queryAllChats and
        // queryAllUnReadCount until group info fills it in.
        try {
            database.execSQL(sql.toString(), new String[] { msgObj.mChatId, isSingleChat ? RKCloud.getUserName() : "",
                    isSingleChat ? "2" : "0" // 单聊则创建者为当前账号、成员数为2，否则创建者为空、成员数为0
            });
        } catch (Exception e) {
            RKCloudLog.w(TAG, "addChatMsg -- insert conv info to db error, info=" + e.getMessage());
        }

        // 1、执行插入消息到数据库
        ContentValues values = messageToValues(msgObj);

        try {
            // If the insert is rejected or throws, the result is -1 and the chat row below is not
            // updated.
            result = database.insert("rkcloud_chat_msgs", null, values);
        } catch (Exception e) {
            RKCloudLog.w(TAG, "addChatMsg -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        // 2、插入成功后，更新指定会话的最后一条消息ID，未读消息数
        if (result > 0) {
            // 接收方向、状态为已接收且不是提示消息时，未读消息数加1
            int increaseCnt = (RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE == msgObj.mDirection
                    && RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED == msgObj.mStatus && !"TIP"
                    .equals(msgObj.getType())) ? 1 : 0;
            // Example: a received text with status RECEIVE_RECEIVED adds 1. A sent message, a TIP,
            // or a received message in any other status adds 0.
            StringBuffer updateSQL = new StringBuffer();

            updateSQL.append("UPDATE ");
            updateSQL.append("rkcloud_chat");
            updateSQL.append(" SET ");
            updateSQL.append("last_msg_id");
            updateSQL.append("=");
            // insert returns the new row id, which becomes last_msg_id so queryAllChats can join
            // to this message.
            updateSQL.append(result);
            updateSQL.append(",");
            updateSQL.append("last_msg_createdtime");
            updateSQL.append("=");
            // The chat's last time becomes the message's mCreatedTime. A value of 0 or less keeps
            // the chat out of queryAllChats and queryAllUnReadCount.
            updateSQL.append(msgObj.mCreatedTime);
            updateSQL.append(",");
            updateSQL.append("unread_count");
            updateSQL.append("=");
            updateSQL.append("unread_count");
            updateSQL.append("+");
            updateSQL.append(increaseCnt);
            updateSQL.append(" WHERE ");
            updateSQL.append("chat_id");
            updateSQL.append("=?;");

            try {
                database.execSQL(updateSQL.toString(), new String[] { msgObj.mChatId });
            } catch (Exception e) {
                RKCloudLog.w(TAG, "addChatMsg -- update last msg info error, info=" + e.getMessage());
                // The message row stays inserted even when this update fails. -1 here means the
                // chat's last message info was not refreshed.
                result = -1;
            }
        }

        // Returns the new message row id on success, 0 when input is missing, and -1 when either
        // the insert or the chat update failed.
        return result;
    }

    /**
     * description：批量新增消息
     * @param msgsMap key值必须唯一且不为空，value为消息对象集合
     * @param singleChatIds
     * @param groupChatIds
     * @return 返回新增消息的条数
     */
    public final long batchAddChatMsgs(Map<String, List<RKCloudChatBaseMessage>> msgsMap, List<String> singleChatIds, List<String> groupChatIds) {
        long result = 0;
        // msgsMap, singleChatIds and groupChatIds must not be null; only the map's emptiness is
        // checked.
        if (database == null || msgsMap.size() == 0) {
            return result;
        }

        // 1、同步单聊和群聊会话，插入消息
        database.beginTransaction();
        String chatType = null;
        // Each map key is one chat id. Its type comes from the two id lists, and the single list
        // is checked first.
        for (String chatId : msgsMap.keySet()) {
            chatType = null;
            // An id that appears in both lists is treated as a single chat.
            if (singleChatIds.contains(chatId)) {
                chatType = "SINGLE";
            } else if (groupChatIds.contains(chatId)) {
                chatType = "GROUP";
            }

            // 保证会话在会话列表表中一定存在
            StringBuffer sql = new StringBuffer();
            sql.append("INSERT OR IGNORE INTO ");
            sql.append("rkcloud_chat");
            sql.append("(");
            sql.append("chat_id");
            sql.append(",");
            sql.append("creater");
            sql.append(",");
            sql.append("type");
            sql.append(",");
            sql.append("created_time");
            sql.append(",");
            sql.append("total_users_count");
            sql.append(")");
            sql.append(" VALUES(?,?,'");
            sql.append(chatType);
            sql.append("',");
            sql.append(System.currentTimeMillis());
            sql.append(",?);");

            boolean isSingleChat = "SINGLE".equals(chatType);
            try {
                database.execSQL(sql.toString(), new String[] { chatId, isSingleChat ? RKCloud.getUserName() : "",
                        isSingleChat ? "2" : "0" // 单聊则创建者为当前账号、成员数为2，否则创建者为空、成员数为0
                });
            } catch (Exception e) {
                RKCloudLog.w(TAG, "batchAddChatMsgs -- insert conv info to db error, info=" + e.getMessage());
            }

            // 2、正式插入消息
            result += batchAddChatMsgsByChatId(chatId, msgsMap.get(chatId));
        }
        // The chat rows and messages of every chat commit together here. Failures of single items
        // were caught inside the loop and do not stop the commit.
        database.setTransactionSuccessful();
        database.endTransaction();

        // The sum counts the messages stored across every chat in the map.
        return result;
    }

    /**
     * description：批量新增消息，必须保证当前会话在数据中一定存在
     * @param chatId
     * @param msgList
     * @return 返回新增消息的条数
     */
    private long batchAddChatMsgsByChatId(String chatId, List<RKCloudChatBaseMessage> msgList) {
        long result = 0;
        if (database == null || msgList == null || msgList.size() == 0) {
            return result;
        }

        // 1、插入消息
        long msgId = 0, lastCreatedTime = 0, unReadCnt = 0;
        // msgList order decides the chat's last message: after the loop, msgId and lastCreatedTime
        // hold the values of the last entry that was stored, so lists are expected oldest first.
        for (RKCloudChatBaseMessage msgObj : msgList) {
            try {
                // A message whose insert returns -1 or throws is skipped. It does not count toward
                // the result, the last message or the unread count.
                long rowId = database.insert("rkcloud_chat_msgs", null, messageToValues(msgObj));
                if (rowId > 0) {
                    msgId = rowId;
                    lastCreatedTime = msgObj.mCreatedTime;
                    result++;
                    // As in addChatMsg, tip messages are not counted as unread.
                    if (RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE == msgObj.mDirection
                            && RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED == msgObj.mStatus
                            && !"TIP".equals(msgObj.getType())) {
                        unReadCnt++;
                    }
                }
            } catch (Exception e) {
                RKCloudLog.w(TAG, "batchAddChatMsgsByChatId--single add msg error, info=" + e.getMessage());
            }
        }

        // 2、插入成功后，更新指定会话的最后一条消息ID，未读消息数
        if (result > 0) {
            StringBuffer updateSQL = new StringBuffer();
            updateSQL.append("UPDATE ");
            updateSQL.append("rkcloud_chat");
            // The unread count is increased by the number of qualifying messages, not reset.
            // Example: 5 stored unread plus 3 newly received gives 8.
            updateSQL.append(" SET ");
            updateSQL.append("last_msg_id");
            updateSQL.append("=");
            // Example: three messages stored as ids 71, 72 and 73 set last_msg_id to 73 and
            // last_msg_createdtime to the third message's time.
            updateSQL.append(msgId);
            updateSQL.append(",");
            updateSQL.append("last_msg_createdtime");
            updateSQL.append("=");
            updateSQL.append(lastCreatedTime);
            updateSQL.append(",");
            updateSQL.append("unread_count");
            updateSQL.append("=");
            updateSQL.append("unread_count");
            updateSQL.append("+");
            updateSQL.append(unReadCnt);
            updateSQL.append(" WHERE ");
            updateSQL.append("chat_id");
            updateSQL.append("=?;");
            try {
                // A failure here is only logged. The messages stay stored, and the returned count
                // still includes them.
                database.execSQL(updateSQL.toString(), new String[] { chatId });
            } catch (Exception e) {
                RKCloudLog.w(TAG, "batchAddChatMsgsByChatId--update chat info error, info=" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * 
     * description：更新聊天消息
     * 
     * @param valuse 要更新的字段值
     * @param serialNum 指定消息序列号
     * @return 返回更新的行数，大于0则成功，否则不成功
     */
    public final long updateChatMsg(String serialNum, ContentValues valuse) {
        if (database == null || TextUtils.isEmpty(serialNum)) {
            return 0;
        }

        long result;

        try {
            String whereClause = String.format("%s=?", "msg_serialnum");
            String[] whereArgs = new String[] { serialNum };
            // Matching is by serial number across all chats, and every matching row receives the
            // same values.
            result = database.update("rkcloud_chat_msgs", valuse, whereClause, whereArgs);
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateChatMsg -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * 
     * description：下载后更新消息内容
     * 
     * @return 返回更新的行数，大于0则成功，否则不成功
     */
    public final long updateDownMsgContent(String msgSerialNum, boolean isThumb, RKCloudChatBaseMessage.MSG_STATUS state, String localPath) {
        // At least one of state or localPath must be given. localPath goes to thumb_path when
        // isThumb is set, otherwise to file_path.
        if (database == null || TextUtils.isEmpty(msgSerialNum) || (state == null && localPath == null)) {
            return 0;
        }

        long result;

        try {
            String whereClause = String.format("%s=?", "msg_serialnum");
            String[] whereArgs = new String[] { msgSerialNum };

            ContentValues valuse = new ContentValues();
            if (state != null) {
                // The status is stored by enum name, which is the form buildMessage reads back
                // with valueOf.
                valuse.put("status", state.name());
            }

            // 如果是缩略图下载，则更新为缩略图路径； 否则更新为文件真实路径
            if (!TextUtils.isEmpty(localPath)) {
                if (isThumb) {
                    valuse.put("thumb_path", localPath);
                } else {
                    valuse.put("file_path", localPath);
                }
            }

            // Example: state null and localPath "" pass the guard, but no value is put. The update
            // with empty values throws, and -1 is returned.
            result = database.update("rkcloud_chat_msgs", valuse, whereClause, whereArgs);
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateDownMsgContent -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * 
     * description：更新会话消息为已读，清空未读消息数
     * 
     * @param chatId
     * @return
     */
    public final long updateMsgsReadedInChat(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result;
        StringBuffer sql = new StringBuffer();

        // 清空未读消息数
        sql.append("UPDATE ");
        sql.append("rkcloud_chat");
        sql.append(" SET ");
        sql.append("unread_count");
        sql.append("=0 WHERE ");
        sql.append("chat_id");
        sql.append("=?;");

        String updateSelectionArgs[] = { chatId };

        try {
            // Only the counter is reset. The status column of the chat's message rows is not
            // changed.
            database.execSQL(sql.toString(), updateSelectionArgs);
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateMsgsReadedInChat -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * 
     * description：更新会话的未读消息数为指定值
     * 
     * @param chatId
     * @param updateCnt
     * @return
     */
    public final long updateUnReadCountInChat(String chatId, int updateCnt) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result;
        StringBuffer sql = new StringBuffer();

        // 设置未读消息数
        sql.append("UPDATE ");
        sql.append("rkcloud_chat");
        sql.append(" SET ");
        sql.append("unread_count");
        sql.append("=");
        // updateCnt is written as given, replacing the count instead of adding to it.
        sql.append(updateCnt);
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=?;");

        String updateSelectionArgs[] = { chatId };

        try {
            // The result is 1 whenever the statement ran, even when no chat has this id.
            database.execSQL(sql.toString(), updateSelectionArgs);
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "updateUnReadCountInChat -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * 
     * description：删除指定会话中的所有消息，并重置会话的最后一条消息Id和未读消息数
     * 
     * @param chatId 
     * @return
     */
    public final long deleteAllMsgsInChat(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result;

        // The delete and the chat reset are not in one transaction. updateChatValues catches its
        // own errors and its return value is ignored, so 1 reports only that the delete ran.
        try {
            // 1、删除该会话中的所有消息
            database.delete("rkcloud_chat_msgs", String.format("%s=?",
                    "chat_id"), new String[] { chatId });

            // 2、更新会话的最后一条消息Id为0
            ContentValues values = new ContentValues();
            // last_msg_createdtime is kept, so the chat stays in queryAllChats. With last_msg_id 0
            // it is listed with no last message object.
            values.put("last_msg_id", 0);
            // 无消息未读
            values.put("unread_count", 0);
            updateChatValues(chatId, values);

            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteAllMsgsInChat -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * description：根据消息序列号和聊天Id删除聊天消息
     * @param chatId 聊天Id
     * @param serialNum 序列号
     * @return 删除成功返回1，出错返回-1
     */
    public final long deleteChatMsg(String chatId, String serialNum) {
        if (database == null || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(serialNum)) {
            return 0;
        }

        long result;

        // 1、先查询出会话最新的两条消息，第二新的消息Id
        StringBuffer sql = new StringBuffer();
        String selectionArgs[] = { chatId };

        // 按照_id的降序排序，取最新的两条消息
        sql.append("SELECT ");
        sql.append("_id");
        sql.append(",");
        sql.append("msg_serialnum");
        sql.append(" FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? ORDER BY ");
        sql.append("_id");
        sql.append(" DESC LIMIT 0,2;");

        long lastSecondMsgId = 0;
        String lastMsgSNum = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                int cnt = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The first row is the newest message, whose serial number is compared against
                    // the one being deleted. The second row, if any, is the id that becomes
                    // last_msg_id. With a single message it stays 0, meaning no messages.
                    if (cnt == 0) {
                        lastMsgSNum = cursor.getString(1);
                    } else {
                        lastSecondMsgId = cursor.getLong(0);
                    }
                    cnt++;

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteChatMsg -- query last msgids error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 2、删除该消息
        String whereClause = String.format("%s=?", "msg_serialnum");
        String whereArgs[] = { serialNum };
        try {
            // The delete is matched on the serial number alone, so it removes every row with that
            // number in any chat.
            database.delete("rkcloud_chat_msgs", whereClause, whereArgs);

            // The chat's last message pointer is moved back only when the newest message is the
            // one removed, and unread_count is cleared with it. last_msg_createdtime is kept, so
            // the chat stays listed.
            if (serialNum.equals(lastMsgSNum)) {
                // 更新最新一条消息到倒数第二条
                ContentValues valuse = new ContentValues();

                // Example: newest ids 90 (serial A) and 88. Deleting A sets last_msg_id to 88 and
                // unread_count to 0. Deleting any older message leaves the chat row alone.
                valuse.put("last_msg_id", lastSecondMsgId);
                valuse.put("unread_count", 0);
                updateChatValues(chatId, valuse);
            }

            // 1 is returned even when no row had the serial number.
            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteChatMsg -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * description：根据消息序列号列表，删除对应的消息，若删除了最新一条消息则更新会话最新一条消息
     * @param chatId
     * @param serialNums
     * @return
     */
    public final long deleteChatMsgs(String chatId, List<String> serialNums) {
        if (database == null || TextUtils.isEmpty(chatId) || serialNums == null || serialNums.size() == 0) {
            return 0;
        }

        // 1、先复制序列号列表
        List<String> serialNumList = new ArrayList<String>();
        serialNumList.addAll(serialNums);
        if (serialNumList.size() == 0) {
            return 0;
        }

        long result;

        String curLastMsgSerialNum = null;
        Cursor cursor = null;
        try {
            // 1、获取删除前最新的消息序列号
            String sql = "SELECT msg_serialnum FROM rkcloud_chat_msgs WHERE chat_id=? ORDER BY _id DESC LIMIT 0,1;";

            cursor = database.rawQuery(sql, new String[] { chatId });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the newest serial number is kept. After the delete it decides whether the
                // chat needs a new last message.
                curLastMsgSerialNum = cursor.getString(0);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteChatMsgs -- query last msgid error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 2、删除对应的消息
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? AND ");
        sql.append("msg_serialnum");
        sql.append(" IN(");

        // 成员参数
        String whereArgs[] = new String[serialNumList.size() + 1];
        int index = 0;

        whereArgs[index++] = chatId;

        for (String serialNum : serialNumList) {
            sql.append("?,");
            whereArgs[index++] = serialNum;
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(");");

        // After the delete, updateChatLastMsgInfo moves last_msg_id to the highest remaining _id,
        // or to 0. Unlike deleteChatMsg, unread_count is left as it was.
        try {
            // 3、删除之前的消息
            database.execSQL(sql.toString(), whereArgs);

            // 4、若删除指定消息更改了最新一条消息，则更新最新一条消息
            if (serialNumList.contains(curLastMsgSerialNum)) {
                // 更新最新一条消息
                updateChatLastMsgInfo(chatId);
            }

            result = 1;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "deleteChatMsgs -- execute db error, info=" + e.getMessage());
            result = -1;
        }

        return result;
    }

    // ============================================================================
    // ====================== 会话草稿表 ====================================
    // ============================================================================
    /**
     * description：获取草稿消息内容
     * 
     * @param chatId
     * @return
     */
    public final String getDraftContent(String chatId) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return null;
        }

        String result = null;

        Cursor cursor = null;
        try {
            // Only content is read. The stored extension is not returned by this method, though
            // queryAllChats reads it.
            cursor = database.query("rkcloud_chat_drafts", new String[] { "content" }, String.format(
                    "%s=?", "chat_id"), new String[] { chatId }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // 取草稿中的数据
                cursor.moveToFirst();
                // Reading a draft also deletes it, so each draft can be fetched only once and
                // callers must save it again to keep it.
                result = cursor.getString(0);

                // 清掉草稿
                database.delete("rkcloud_chat_drafts", String.format("%s=?",
                        "chat_id"), new String[] { chatId });
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getDraftContent -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns null when no draft exists, when the id is empty, or on error.
        return result;
    }

    /**
     * description：保存草稿内容
     * 
     * @param chatId
     * @return
     */
    public final long saveDraftContent(String chatId, String content) {
        if (database == null || TextUtils.isEmpty(chatId)) {
            return 0;
        }

        long result = 0;

        // Empty or null content means the draft is discarded rather than stored.
        if (TextUtils.isEmpty(content)) {
            try {
                result = database.delete("rkcloud_chat_drafts", String.format("%s=?",
                        "chat_id"), new String[] { chatId });
            } catch (Exception e) {
                RKCloudLog.w(TAG, "saveDraftContent -- execute db error, info=" + e.getMessage());
            }
        } else {
            // 保证会话在数据库中一定存在，若会话条目不存在，则插入一条空会话
            RKCloudChatBaseChat chat = queryChatBaseInfo(chatId);
            // A chat known only through its draft is created as a single chat, with the current
            // account as creator and two members.
            if (chat == null) {
                // 初始化一个聊天
                ContentValues values = new ContentValues();

                values.put("chat_id", chatId);
                values.put("creater", RKCloud.getUserName());
                values.put("type", "SINGLE");
                values.put("created_time", System.currentTimeMillis());
                values.put("total_users_count", 2);

                // 更新调整草稿时间，方便获取到排序
                values.put("last_msg_createdtime", System.currentTimeMillis());

                // The insert result is not checked, and the draft insert below runs either way.
                database.insert("rkcloud_chat", null, values);
            } else if (chat.mLastMsgCreatedTime <= 0) {
                // 对于已存在的历史聊天会话，若历史时间戳为0的情况下，需要进行更新时间，方便获取到排序
                ContentValues values = new ContentValues();

                // 更新调整草稿时间，方便获取到排序
                values.put("last_msg_createdtime", System.currentTimeMillis());

                // An existing chat is stamped only when its last time is 0 or less, so a chat that
                // has messages keeps its place in the order.
                database.update("rkcloud_chat", values, String.format("%s=?",
                        "chat_id"), new String[] { chatId });
            }

            ContentValues values = new ContentValues();
            values.put("chat_id", chatId);
            values.put("content", content);
            values.put("created_time", System.currentTimeMillis());
            try {
                // Returns the new draft row id, or -1 when the insert threw.
                result = database.insert("rkcloud_chat_drafts", null, values);
            } catch (Exception e) {
                RKCloudLog.w(TAG, "saveDraftContent -- execute db error, info=" + e.getMessage());
                result = -1;
            }
        }

        return result;
    }

    /**
     *  查询包含关键字的消息
     * @param keyWord
     * @return
     */
    public final List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String keyWord) {
        if (database == null || TextUtils.isEmpty(keyWord)) {
            return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
        }
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("content");
        // The keyword sits between % wildcards, so it matches anywhere in content. A % or _ typed
        // by the user also acts as a wildcard.
        sql.append(" like ?");
        // Ordering by chat_id keeps each chat's matches contiguous, which is what the grouping
        // loop relies on to close one chat's map when another chat starts.
        sql.append(" ORDER BY ");
        sql.append("chat_id");
        sql.append(",");
        sql.append("_id");

        Cursor cursor = null;
        List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> mListMapKeyWordMsg = new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
        // Holds the chat being filled at the moment. It is pushed onto the result list when a
        // different chat begins, and once more after the loop.
        HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> mHashMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;
        try {
            cursor = database.rawQuery(sql.toString(), new String[] { "%" + keyWord + "%" });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }
                    // Unknown message types give null and are skipped without touching the
                    // grouping.
                    RKCloudChatBaseMessage msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        boolean isExistChat = false;
                        // The chat is looked up once per matching message, not once per chat, so
                        // many matches in one chat mean as many lookups.
                        RKCloudChatBaseChat mChat = queryChatBaseInfo(msgObj.getChatId());
                        // 第一次map为空
                        if (mHashMap.size() != 0) {
                            // 判断是否存在同类聊天
                            for (RKCloudChatBaseChat chat : mHashMap.keySet()) {
                                // Chats are matched by id rather than map key equality because
                                // queryChatBaseInfo returns a new object for each message.
                                if (chat.getChatId().equals(mChat.getChatId())) {
                                    isExistChat = true;
                                    mHashMap.get(chat).add(msgObj);
                                }
                            }
                            // 如果为新的聊天对话，加入一Item
                            if (!isExistChat) {
                                // The outer branch already required a non-empty map, so this check
                                // holds whenever it is reached.
                                if (mHashMap.size() != 0) {
                                    // Each list entry is a map holding exactly one chat and its
                                    // matching messages, in _id order.
                                    mListMapKeyWordMsg.add(mHashMap);
                                }
                                mHashMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
                                mHashMap.put(mChat, new ArrayList<RKCloudChatBaseMessage>());
                                mHashMap.get(mChat).add(msgObj);
                            }
                        } else {
                            // This branch runs only for the first built message, while the map is
                            // still empty, so nothing is pushed yet.
                            if (mHashMap.size() != 0) {
                                mListMapKeyWordMsg.add(mHashMap);
                            }
                            mHashMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
                            mHashMap.put(mChat, new ArrayList<RKCloudChatBaseMessage>());
                            mHashMap.get(mChat).add(msgObj);
                        }
                    }
                    cursor.moveToNext();
                }
                // The last chat's map is added after the loop, since no later chat change would
                // push it.
                if (mHashMap.size() != 0) {
                    mListMapKeyWordMsg.add(mHashMap);
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryMessageKeyWord -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // No match gives an empty list. On an error, the groups already pushed are returned and
        // the chat being filled at that moment is dropped.
        return mListMapKeyWordMsg;
    }

    /**
     * 将会话对象中已设置的属性转换为ContentValues
     * 
     * @param chat 聊天
     * @return  返回ContentValues
     */
    private static ContentValues chatToValues(RKCloudChatBaseChat chat) {
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(chat.mChatId)) {
            values.put("chat_id", chat.mChatId);
        }
        if (!TextUtils.isEmpty(chat.getChatType())) {
            values.put("type", chat.getChatType());
        }
        if (!TextUtils.isEmpty(chat.mChatName)) {
            values.put("name", chat.mChatName);
        }
        if (!TextUtils.isEmpty(chat.mGroupDescription)) {
            values.put("remark", chat.mGroupDescription);
        }
        if (!TextUtils.isEmpty(chat.mCreater)) {
            values.put("creater", chat.mCreater);
        }
        // -1 and empty strings mean "not set" and are left out. An update through chatToValues
        // therefore only overwrites fields the caller assigned, and cannot write -1 or an empty
        // string.
        if (-1 != chat.mCreatedTime) {
            values.put("created_time", chat.mCreatedTime);
        }
        if (-1 != chat.mLastMsgId) {
            values.put("last_msg_id", chat.mLastMsgId);
        }
        if (-1 != chat.mLastMsgCreatedTime) {
            values.put("last_msg_createdtime", chat.mLastMsgCreatedTime);
        }
        if (-1 != chat.mRemindStatus) {
            values.put("remind_status", chat.mRemindStatus);
        }
        if (!TextUtils.isEmpty(chat.mBgImgPath)) {
            values.put("bgimg_path", chat.mBgImgPath);
        }
        if (-1 != chat.mInviteAuth) {
            values.put("invite_authority", chat.mInviteAuth);
        }
        if (-1 != chat.mInfoLastSyncTime) {
            values.put("info_last_synctime", chat.mInfoLastSyncTime);
        }
        if (-1 != chat.mUserLastSyncTime) {
            values.put("users_last_synctime", chat.mUserLastSyncTime);
        }
        if (-1 != chat.mTotalUsersCount) {
            values.put("total_users_count", chat.mTotalUsersCount);
        }
        if (-1 != chat.mUnReadMsgCnt) {
            values.put("unread_count", chat.mUnReadMsgCnt);
        }
        if (-1 != chat.mIsTop) {
            values.put("is_top", chat.mIsTop);
        }

        // Example: a group with id g1, a name, a non-empty chat type and every numeric field at -1
        // yields only chat_id, type and name.
        return values;
    }

    /**
     *
     * description： 获取会话表各列的索引
     *
     * @param cursor 游标
     * @return  返回以列名为key的列索引
     */
    private static Map<String, Integer> getChatColumnIndexes(Cursor cursor) {
        Map<String, Integer> indexMap = new HashMap<String, Integer>(cursor.getColumnCount());
        // getColumnIndex returns -1 for a column the cursor lacks. The map is built once per
        // cursor and reused for every row.
        indexMap.put("chat_id", cursor.getColumnIndex("chat_id"));
        indexMap.put("type", cursor.getColumnIndex("type"));
        indexMap.put("name", cursor.getColumnIndex("name"));
        indexMap.put("remark", cursor.getColumnIndex("remark"));
        indexMap.put("creater", cursor.getColumnIndex("creater"));
        indexMap.put("created_time", cursor.getColumnIndex("created_time"));
        indexMap.put("last_msg_id", cursor.getColumnIndex("last_msg_id"));
        indexMap.put("last_msg_createdtime",
                cursor.getColumnIndex("last_msg_createdtime"));
        indexMap.put("remind_status", cursor.getColumnIndex("remind_status"));
        indexMap.put("bgimg_path", cursor.getColumnIndex("bgimg_path"));
        indexMap.put("invite_authority", cursor.getColumnIndex("invite_authority"));
        indexMap.put("info_last_synctime",
                cursor.getColumnIndex("info_last_synctime"));
        indexMap.put("users_last_synctime",
                cursor.getColumnIndex("users_last_synctime"));
        indexMap.put("total_users_count",
                cursor.getColumnIndex("total_users_count"));
        indexMap.put("unread_count", cursor.getColumnIndex("unread_count"));
        indexMap.put("is_top", cursor.getColumnIndex("is_top"));
        // set_top_time is collected here, but buildChat does not read it.
        indexMap.put("set_top_time", cursor.getColumnIndex("set_top_time"));
        return indexMap;
    }

    /**
     *
     * description：构建Chat对象
     *
     * @param indexMap
     * @param cursor 游标
     * @return 返回聊天
     */
    private static RKCloudChatBaseChat buildChat(Map<String, Integer> indexMap, Cursor cursor) {
        RKCloudChatBaseChat chat = null;
        String chatType = cursor.getString(indexMap.get("type"));
        if ("SINGLE".equals(chatType)) {
            chat = new SingleChat();
        } else if ("GROUP".equals(chatType)) {
            chat = new GroupChat();
        }

        // An unknown chat type yields null.
        if (chat == null) {
            return null;
        }
        // Fields are read by name, so this works for any query that selects the whole chat row, in
        // any column order.
        chat.mChatId = cursor.getString(indexMap.get("chat_id"));
        chat.mCreater = cursor.getString(indexMap.get("creater"));
        chat.mChatName = cursor.getString(indexMap.get("name"));
        chat.mGroupDescription = cursor.getString(indexMap.get("remark"));
        chat.mCreatedTime = cursor.getLong(indexMap.get("created_time"));
        chat.mLastMsgId = cursor.getLong(indexMap.get("last_msg_id"));
        chat.mLastMsgCreatedTime = cursor.getLong(indexMap.get("last_msg_createdtime"));
        chat.mRemindStatus = cursor.getInt(indexMap.get("remind_status"));
        chat.mBgImgPath = cursor.getString(indexMap.get("bgimg_path"));
        chat.mInviteAuth = cursor.getInt(indexMap.get("invite_authority"));
        chat.mInfoLastSyncTime = cursor.getLong(indexMap.get("info_last_synctime"));
        chat.mUserLastSyncTime = cursor.getLong(indexMap.get("users_last_synctime"));
        chat.mTotalUsersCount = cursor.getInt(indexMap.get("total_users_count"));
        // unread_count is read as text and parsed, unlike the other numbers, which are read with
        // getInt or getLong.
        chat.mUnReadMsgCnt = Integer.valueOf(cursor.getString(indexMap.get("unread_count")));
        chat.mIsTop = cursor.getInt(indexMap.get("is_top"));

        return chat;
    }

    // ============================================================================
    // ====================== 聊天消息模块 ====================================
    // ============================================================================
    private static ContentValues messageToValues(RKCloudChatBaseMessage msgObj) {
        ContentValues values = new ContentValues();

        // An mId of -1 leaves _id out so SQLite assigns it. file_id, file_size and duration are
        // only written when positive, and the summary is stored in excol_1.
        if (-1 != msgObj.mId) {
            values.put("_id", msgObj.mId);
        }
        if (!TextUtils.isEmpty(msgObj.mMsgSerialNum)) {
            values.put("msg_serialnum", msgObj.mMsgSerialNum);
        }
        if (!TextUtils.isEmpty(msgObj.mChatId)) {
            values.put("chat_id", msgObj.mChatId);
        }
        if (null != msgObj.mDirection) {
            values.put("direction", msgObj.mDirection.name());
        }
        if (!TextUtils.isEmpty(msgObj.mSender)) {
            values.put("sender", msgObj.mSender);
        }
        if (!TextUtils.isEmpty(msgObj.getType())) {
            values.put("type", msgObj.getType());
        }
        if (null != msgObj.mStatus) {
            values.put("status", msgObj.mStatus.name());
        }
        if (-1 != msgObj.mMsgTime) {
            values.put("msg_time", msgObj.mMsgTime);
        }
        if (-1 != msgObj.mCreatedTime) {
            values.put("created_time", msgObj.mCreatedTime);
        }
        if (!TextUtils.isEmpty(msgObj.mExtension)) {
            values.put("extension", msgObj.mExtension);
        }
        if (!TextUtils.isEmpty(msgObj.mContent)) {
            values.put("content", msgObj.mContent);
        }

        if (msgObj.mFileId > 0) {
            values.put("file_id", msgObj.mFileId);
        }
        if (!TextUtils.isEmpty(msgObj.mFileName)) {
            values.put("file_name", msgObj.mFileName);
        }
        if (!TextUtils.isEmpty(msgObj.mFilePath)) {
            values.put("file_path", msgObj.mFilePath);
        }
        if (!TextUtils.isEmpty(msgObj.mThumbPath)) {
            values.put("thumb_path", msgObj.mThumbPath);
        }
        if (msgObj.mFileSize > 0) {
            values.put("file_size", msgObj.mFileSize);
        }
        if (msgObj.mDuration > 0) {
            values.put("duration", msgObj.mDuration);
        }
        if (!TextUtils.isEmpty(msgObj.getmMsgSummary())) {
            values.put("excol_1", msgObj.getmMsgSummary());
        }

        // Example: a received text with mId -1, no file and a duration of 0 yields no _id,
        // file_id, file_size or duration. SQLite then assigns the id.
        return values;
    }

    /**
     * description： 获取消息表各列的索引
     *
     * @param cursor 游标
     * @return 返回以列名为key的列索引
     */
    private static Map<String, Integer> getMsgColumnIndexes(Cursor cursor) {
        // One lookup per cursor, reused by buildMessage for each row, in the same way as
        // getChatColumnIndexes.
        Map<String, Integer> indexMap = new HashMap<String, Integer>(cursor.getColumnCount());

        indexMap.put("_id", cursor.getColumnIndex("_id"));
        indexMap.put("msg_serialnum",
                cursor.getColumnIndex("msg_serialnum"));
        indexMap.put("chat_id", cursor.getColumnIndex("chat_id"));
        indexMap.put("direction", cursor.getColumnIndex("direction"));
        indexMap.put("sender", cursor.getColumnIndex("sender"));
        indexMap.put("type", cursor.getColumnIndex("type"));
        indexMap.put("status", cursor.getColumnIndex("status"));
        indexMap.put("msg_time", cursor.getColumnIndex("msg_time"));
        indexMap.put("created_time", cursor.getColumnIndex("created_time"));
        indexMap.put("extension", cursor.getColumnIndex("extension"));
        indexMap.put("content", cursor.getColumnIndex("content"));
        indexMap.put("file_id", cursor.getColumnIndex("file_id"));
        indexMap.put("file_path", cursor.getColumnIndex("file_path"));
        indexMap.put("file_name", cursor.getColumnIndex("file_name"));
        indexMap.put("file_size", cursor.getColumnIndex("file_size"));
        indexMap.put("thumb_path", cursor.getColumnIndex("thumb_path"));
        indexMap.put("duration", cursor.getColumnIndex("duration"));
        indexMap.put("excol_1", cursor.getColumnIndex("excol_1"));

        return indexMap;
    }

    /**
     *
     * description：构建消息对象
     *
     * @param indexMap
     * @param cursor 游标
     * @return 返回消息对象
     */
    private static RKCloudChatBaseMessage buildMessage(Map<String, Integer> indexMap, Cursor cursor) {
        RKCloudChatBaseMessage msgObj = null;

        String msgType = cursor.getString(indexMap.get("type"));
        if ("TEXT".equals(msgType)) {
            msgObj = new TextMessage();
        } else if ("IMAGE".equals(msgType)) {
            msgObj = new ImageMessage();
        } else if ("AUDIO".equals(msgType)) {
            msgObj = new AudioMessage();
        } else if ("VIDEO".equals(msgType)) {
            msgObj = new VideoMessage();
        } else if ("FILE".equals(msgType)) {
            msgObj = new FileMessage();
        } else if ("CUSTOM".equals(msgType)) {
            msgObj = new CustomMessage();
        } else if ("LOCAL_TEXT".equals(msgType)) {
            msgObj = new LocalMessage();
        } else if ("TIP".equals(msgType)) {
            msgObj = new TipMessage();
        }
        // An unknown message type yields null, and every caller skips such rows.
        if (msgObj == null) {
            return null;
        }

        // msgObj is non-null past the early return, so this block runs for every known type.
        if (msgObj != null) {
            msgObj.mChatId = cursor.getString(indexMap.get("chat_id"));
            msgObj.mMsgSerialNum = cursor.getString(indexMap.get("msg_serialnum"));

            String direction = cursor.getString(indexMap.get("direction"));
            if (!TextUtils.isEmpty(direction)) {
                // Enum.valueOf throws for an unknown name; the exception propagates to the calling
                // query's catch.
                msgObj.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.valueOf(direction);
            }

            String state = cursor.getString(indexMap.get("status"));
            if (!TextUtils.isEmpty(state)) {
                msgObj.mStatus = RKCloudChatBaseMessage.MSG_STATUS.valueOf(state);
            }

            msgObj.mSender = cursor.getString(indexMap.get("sender"));

            msgObj.mId = cursor.getLong(indexMap.get("_id"));
            msgObj.mMsgTime = cursor.getLong(indexMap.get("msg_time"));
            msgObj.mCreatedTime = cursor.getLong(indexMap.get("created_time"));

            msgObj.mExtension = cursor.getString(indexMap.get("extension"));
            msgObj.mContent = cursor.getString(indexMap.get("content"));

            msgObj.mFileId = cursor.getLong(indexMap.get("file_id"));
            msgObj.mFileName = cursor.getString(indexMap.get("file_name"));
            msgObj.mFilePath = cursor.getString(indexMap.get("file_path"));
            msgObj.mThumbPath = cursor.getString(indexMap.get("thumb_path"));

            msgObj.mFileSize = cursor.getLong(indexMap.get("file_size"));
            msgObj.mDuration = cursor.getInt(indexMap.get("duration"));

            msgObj.mMsgSummary = cursor.getString(indexMap.get("excol_1"));

            // 解析图片消息的长宽和扩展信息
            if ("IMAGE".equals(msgType) && !TextUtils.isEmpty(msgObj.mExtension)) {
                try {
                    // 获取图片的长宽等信息
                    JSONObject extObj = new JSONObject(msgObj.mExtension);
                    // For images the extension holds JSON with width, height and an optional ext
                    // string. After parsing, mExtension is replaced by that inner ext, or by an
                    // empty string.
                    msgObj.mImageWidth = extObj.getInt("width");
                    msgObj.mImageHeight = extObj.getInt("height");
                    if (!TextUtils.isEmpty((extObj.optString("ext")))) {
                        msgObj.mExtension = extObj.optString("ext");
                    } else {
                        msgObj.mExtension = "";
                    }

                } catch (JSONException e) {
                    // Malformed JSON, or a missing width or height, leaves mExtension as the raw
                    // text. A width read before the failure stays set, and the message is still
                    // returned.
                    RKCloudLog.w(TAG, "buildMsgObj--parse info error, info=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return msgObj;
    }

    /**
     * 查询锚点消息前后的聊天消息
     * @param mChatId  会话ID
     * @param lastMsgId  锚点消息序列号
     * @param mCount   需要获取消息条数
     * @return  返回查询到的锚点消息前后的聊天信息
     */
    public final List<RKCloudChatBaseMessage> queryLocalChatMsgs(String mChatId, String lastMsgId, long mCount) {
        if (database == null || TextUtils.isEmpty(mChatId) || TextUtils.isEmpty(lastMsgId) || 0 == mCount) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> msgsList = new ArrayList<RKCloudChatBaseMessage>();
        RKCloudChatBaseMessage rkAnchormsg = null;// 找到锚点消息对象
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;

        // 查询上锚点对象
        if ((rkAnchormsg = queryMsgBySerialNum(lastMsgId)) == null) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        // The anchor is found by serial number in any chat. Its created_time then bounds both
        // windows, which are limited to mChatId.
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("created_time");
        sql.append(" <= ");
        // The anchor time is written into the SQL as a number, and only the chat id is bound.
        sql.append(rkAnchormsg.getCreatedTime());
        sql.append(" AND ");
        sql.append("chat_id");
        sql.append(" = ?");
        sql.append(" ORDER BY ");
        // Ordering is by created_time, not _id as in the other message queries, so messages with
        // equal times come back in no fixed order.
        sql.append("created_time");
        sql.append(" DESC ");
        sql.append(" LIMIT ");
        // The older half includes the anchor itself, hence the +1. Example: mCount 10 fetches up
        // to 6 rows with created_time <= anchor and up to 5 newer rows, so at most 11 messages
        // come back. With mCount 7 it is 4 and 4.
        sql.append(mCount / 2 + 1); // 需要包含锚点消息对象

        StringBuffer sql1 = new StringBuffer();
        sql1.append("SELECT * FROM ");
        sql1.append("rkcloud_chat_msgs");
        sql1.append(" WHERE ");
        sql1.append("created_time");
        // Strictly greater, so the anchor and any message sharing its created_time only appear
        // through the first query.
        sql1.append(" > ");
        sql1.append(rkAnchormsg.getCreatedTime());
        sql1.append(" AND ");
        sql1.append("chat_id");
        sql1.append(" = ?");
        sql1.append(" ORDER BY ");
        sql1.append("created_time");
        sql1.append(" ASC");
        sql1.append(" LIMIT ");
        sql1.append(mCount - mCount / 2);

        Cursor cursor = null;
        Cursor cursor1 = null;
        try {
            cursor = database.rawQuery(sql.toString(), new String[] { mChatId });
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                RKCloudChatBaseMessage msgObj = null;
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }

                    msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        // The older rows arrive newest first; inserting each at index 0 reverses
                        // them so the final list runs oldest to newest, with the newer rows
                        // appended after.
                        msgsList.add(0, msgObj);
                    }
                    cursor.moveToNext();
                }
            }
            cursor1 = database.rawQuery(sql1.toString(), new String[] { mChatId });
            if (cursor1 != null && cursor1.getCount() > 0) {
                // isFirstEnter is reset so the column map is rebuilt from the second cursor.
                isFirstEnter = true;
                cursor1.moveToFirst();
                RKCloudChatBaseMessage msgObj = null;
                while (!cursor1.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor1);
                    }

                    msgObj = buildMessage(cursorIndex, cursor1);
                    if (msgObj != null) {
                        msgsList.add(msgObj);
                    }
                    cursor1.moveToNext();
                }
            }
        } catch (Exception e) {
            // If the second query fails, the older half already collected is still returned.
            RKCloudLog.w(TAG, "queryLocalChatMsgs -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (cursor1 != null) {
                cursor1.close();
            }
        }

        return msgsList;
    }

    /**
     * 查询指定消息之后的消息记录，并且返回在lastId之后maxCount个消息对象
     * @param chatId
     * @param lastId
     * @param maxCount
     * @return
     */
    public final List<RKCloudChatBaseMessage> queryMsgsAfterId(String chatId, long lastId, int maxCount) {
        // lastId and maxCount must both be positive, otherwise an empty list comes back.
        if (database == null || TextUtils.isEmpty(chatId) || lastId <= 0 || maxCount <= 0) {
            return new ArrayList<RKCloudChatBaseMessage>();
        }

        List<RKCloudChatBaseMessage> msgsList = null;
        StringBuffer sql = new StringBuffer();
        String selectionArgs[] = { chatId, String.valueOf(lastId), String.valueOf(maxCount) };

        sql.append("SELECT * FROM ");
        sql.append("rkcloud_chat_msgs");
        sql.append(" WHERE ");
        sql.append("chat_id");
        sql.append("=? AND ");
        sql.append("_id");
        // Strictly greater than lastId, so the message the caller already holds is not returned
        // again.
        sql.append(">? ORDER BY ");
        sql.append("_id");
        // 按照_id升序排序，确保数据是按照从旧到新显示
        sql.append(" ASC LIMIT ?;");

        Cursor cursor = null;
        boolean isFirstEnter = true;
        Map<String, Integer> cursorIndex = null;

        try {
            cursor = database.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null && cursor.getCount() > 0) {
                msgsList = new ArrayList<RKCloudChatBaseMessage>(cursor.getCount());
                cursor.moveToFirst();
                RKCloudChatBaseMessage msgObj = null;
                while (!cursor.isAfterLast()) {
                    if (isFirstEnter) {
                        isFirstEnter = false;
                        cursorIndex = getMsgColumnIndexes(cursor);
                    }

                    msgObj = buildMessage(cursorIndex, cursor);
                    if (msgObj != null) {
                        msgsList.add(msgObj);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "queryHistoryMsgsInChat -- execute db error, info=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (msgsList != null) {
            // 按照消息Id进行升序排序，确保数据是按照从旧到新显示
            if (msgsList.size() > 0) {
                // The query already returns ascending ids, so this sort leaves the order as it
                // was.
                sortMessagesById(msgsList);
            }
        }

        if (msgsList == null) {
            msgsList = new ArrayList<RKCloudChatBaseMessage>();
        }

        return msgsList;
    }
}
