/*
 * Implements the chat SDK's message manager as a singleton that keeps chats, messages and group
 * members in a per-user database through ChatDatabaseManager, and talks to the chat server through
 * RKCloud.chatRequest. Most local queries and edits run synchronously behind isSdkReady and return
 * counts or lists. Sends, downloads, revokes and group operations queue HTTP requests instead;
 * their callbacks run on worker threads, update the database there and then report to the caller's
 * RKCloudChatRequestCallBack. Pushed messages enter through onMessageReceive and are parsed and
 * stored in batches by processReceivedMsgs, and group ids whose info is missing or stale collect
 * in pendingGroupIds and are synced after each batch. The static context, userName, dbHelper and
 * basePath are shared across instances: getInstance must run before any other call and builds a
 * new instance when another user logs in, while release cancels the retry timers and closes the
 * database.
 */
package com.calvodor.chat.manager;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvodor.chat.AudioMessage;
import com.calvodor.chat.CustomMessage;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.GroupChat;
import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.LocalMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_DIRECTION;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.RKCloudChatConfigManager;
import com.calvodor.chat.RKCloudChatMessageManager;
import com.calvodor.chat.SingleChat;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.chat.database.ChatDatabaseManager;
import com.calvodor.chat.impl.ResponseCode;
import com.calvodor.chat.message.ChatMessage;
import com.calvodor.chat.message.GroupInfoMessage;
import com.calvodor.chat.message.GroupLeaveMessage;
import com.calvodor.chat.message.GroupMessage;
import com.calvodor.chat.message.GroupUpdatePacket;
import com.calvodor.chat.message.JoinGroupPacket;
import com.calvodor.chat.message.PeerMessage;
import com.calvodor.chat.message.RevokeMessage;
import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pushed messages through RKCloud.MessageCallBack and serves the
 * RKCloudChatMessageManager API. The fields below hold the registered app listeners, the in-memory
 * download and sync bookkeeping, and the three retry timers with their counters.
 */
public class ChatMessageManagerImpl extends RKCloudChatMessageManager implements RKCloud.MessageCallBack{
	private static final String TAG = ChatMessageManagerImpl.class.getSimpleName();

	/**
	 * The current singleton. release() keeps this reference, so when no user is logged in
	 * getInstance returns this same object; its dbHelper is then null and isSdkReady fails.
	 */
	private static ChatMessageManagerImpl instance;
	/**
	 * App listeners set through the register methods. Each may stay null, and every use in this
	 * class checks for null first. They are called on the thread that produced the event, which
	 * for request responses is the HTTP callback thread.
	 */
	private RKCloudChatReceivedMsgCallBack receivedMsgCallBack;
	private RKCloudChatGroupCallBack groupCallBack;
	private RKCloudChatContactCallBack contactCallBack;
	/**
	 * Holds the cached message-reminder settings. It is assigned only when the constructor sees a
	 * logged-in user, and the reminder requests and their retries read and write it from response
	 * and timer threads.
	 */
	private RKCloudChatConfigManager configManager;

	/**
	 * Filled by processMessages, processJMG, processLMG, processGUP and processCMG, each checking
	 * contains() first so an id appears once, and drained at the end of every batch.
	 */
	private List<String> pendingGroupIds; // 待获取群组信息的gids
	/**
	 * Both download maps are ConcurrentHashMaps because entries are put by the calling thread in
	 * realDownMediaMMS and removed by response callbacks on HTTP threads. A present key also stops
	 * refreshMsgStatus and processMessages from starting another automatic thumbnail fetch.
	 */
	private Map<String, Long> thumbDownloadTimes; // 正在下载缩略图的消息的最后下载时间<msgSerialNum, downloadTime>
	/**
	 * Besides throttling downMediaFile, refreshMsgStatus reads this map to decide whether a
	 * message still marked as downloading is really in progress.
	 */
	private Map<String, Long> mediaDownloadTimes; // 正在下载多媒体文件的消息的最后下载时间<msgSerialNum, downloadTime>

	/**
	 * A plain list guarded by the processReceivedMsgs lock. Single-chat serial numbers are added
	 * while a batch is stored, and the list is emptied at the end of that batch.
	 */
	private List<String> unnotifiedMsgSerialNums; // 收到的单聊消息id
	/**
	 * Written when a single-chat media download succeeds and moves the message to READED. The
	 * value is the completion time in milliseconds.
	 */
	private Map<String, Long> mediaDownloadStartTimes; // 单聊多媒体文件下载完成的时间<msgSerialNum, time>

	/**
	 * Each timer is single-use. The schedule methods cancel the previous one and create a new
	 * Timer per retry, and a zero result code cancels and clears it.
	 */
	private Timer allGroupsTimer; // 同步所有群组信息的重试定时器
	private Timer getMsgRemindTimer; // 获取消息提示设置的重试定时器
	private Timer setMsgRemindTimer; // 设置消息提示的重试定时器
	/**
	 * Attempt counters for the three retry schedules. Each is incremented before its delay is
	 * computed, allows at most 10 scheduled retries, and is reset only by release().
	 */
	private int allGroupsRetryCount = 0; // 同步所有群组信息重试次数
	private int getMsgRemindRetryCount = 0; // 获取消息提示设置重试次数
	private int setMsgRemindRetryCount = 0; // 消息提示设置重试次数

	/**
	 * These are static so that getUserChatPath and isSdkReady can use them without an instance.
	 * Every new instance overwrites them in its constructor.
	 */
	private static Context context;
	/**
	 * The user this instance opened its database for. getInstance compares it with
	 * RKCloud.getUserName(), ignoring case, to detect a login switch, and release() sets it to "".
	 */
	private static String userName;
	/**
	 * The shared database helper for the logged-in user. It stays null until a constructor runs
	 * with a user, and release() sets it back to null, which makes isSdkReady return false.
	 */
	private static ChatDatabaseManager dbHelper;

	/**
	 * Root folder of all chat files, ending in "chat/". The constructor sets it from the package
	 * name, and getUserChatPath rebuilds the same value while it is still null.
	 */
	private static String basePath;
	/**
	 * Evaluates to "com.calvodor.sdk/temp/". updateBackgroundImageInChat moves, rather than
	 * copies, any file whose path contains this text.
	 */
	public static final String TEMP_DIR = String.format("%s/temp/", "com.calvodor.sdk");

	/**
	 * Captures context and user from RKCloud, creates the bookkeeping collections, registers for
	 * pushed messages, opens the user's database when someone is logged in, and computes basePath.
	 */
	private ChatMessageManagerImpl(){
		context = RKCloud.getContext();
		userName = RKCloud.getUserName();
		pendingGroupIds = new ArrayList<String>();
		thumbDownloadTimes = new ConcurrentHashMap<String, Long>();
		mediaDownloadTimes = new ConcurrentHashMap<String, Long>();
		unnotifiedMsgSerialNums = new ArrayList<String>();
		mediaDownloadStartTimes = new ConcurrentHashMap<String, Long>();
		// Registration happens before the database is opened. Pushed chat messages that arrive
		// with no database are dropped by the isSdkReady check in processMessages, and release()
		// clears this same slot with null.
		RKCloud.setMessageCallBack(1, this);

		// The database is only opened when a user is logged in. With no user, dbHelper stays as it
		// was and isSdkReady() guards the database paths.
		if (!TextUtils.isEmpty(userName)) {
			dbHelper = ChatDatabaseManager.getInstance(context);
			// The shared helper is closed before it is reopened, so a previous user's database
			// does not stay open when a different user logs in.
			dbHelper.close();
			// The database name is "rkcloud_chatsdk_db_" followed by the user name, so each user
			// gets a separate file. The export branch of sendChatMsg reads the file with this same
			// name through context.getDatabasePath.
			dbHelper.open(String.format("%s%s", "rkcloud_chatsdk_db_", userName));
			// This is the only place configManager is assigned, so with no logged-in user it stays
			// null.
			configManager = RKCloudChatConfigManager.getInstance(context);
			// 同步群组信息和消息提醒设置, after the main-thread work that got this instance (the app
			// registering its callbacks), so that onAllGroupInfoSynComplete reaches the app
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Both calls return at once when the SDK is not initialised. Otherwise each
					// queues its own request and schedules its own retries on failure.
					syncAllGroupInfos();
					getMsgRemind();
				}
			});
		}

		// When present, the package name separates the chat folders of different apps that use the
		// SDK on one device.
		String packageName = context.getPackageName();
		if (TextUtils.isEmpty(packageName)) {
			// The layout is <storage root>/com.calvodor.sdk/[<package>/]chat/.
			// getUserChatPath() adds "<user>/" below it.
			basePath = String.format("%s/%s/chat/", ChatUtils.getSdCardPath(), "com.calvodor.sdk");
		} else {
			// For package <pkg> the result is "<storage root>/com.calvodor.sdk/<pkg>/chat/".
			basePath = String.format("%s/%s/%s/chat/", ChatUtils.getSdCardPath(), "com.calvodor.sdk", packageName);
		}
	}

	/**
	 * This returns <basePath><user>/, using "tempuser" when nobody is logged in. It rebuilds
	 * basePath from the context when the constructor has not run yet.
	 */
	public static String getUserChatPath()
	{
		// The user name is read from RKCloud on every call rather than from the static field, so
		// the path follows whoever is logged in now, even before getInstance has built a new
		// manager.
		String userName = RKCloud.getUserName();
		if (TextUtils.isEmpty(userName))
		{
			userName = "tempuser";
		}

		// basePath is copied to a local so that the fallback below never assigns the shared field.
		String base = basePath;
		if (base == null)
		{
			// basePath尚未初始化时，按包名拼出基础路径
			String packageName = context != null ? context.getPackageName() :null;
			if (TextUtils.isEmpty(packageName))
			{
				base = String.format("%s/%s/chat/", ChatUtils.getSdCardPath(), "com.calvodor.sdk");
			} 
			else
			{
				base = String.format("%s/%s/%s/chat/", ChatUtils.getSdCardPath(), "com.calvodor.sdk", packageName);
			}
		}

		// For example, base ".../com.calvodor.sdk/<pkg>/chat/" and user "u1" give
		// ".../com.calvodor.sdk/<pkg>/chat/u1/". Callers append a folder such as "bgs" or "images"
		// directly after it.
		return String.format("%s%s/", base, userName);
	}

	public static ChatMessageManagerImpl getInstance()
	{
		RKCloudLog.i(TAG, "getInstance --sdk version = 2.0.0");
		// context不能为空，userName可以为空
		if (RKCloud.getContext() == null)
		{
			RKCloudLog.w(TAG, "getInstance--context forbid to null.");
			return null;
		}

		// A new manager is built on first use, and again whenever a non-empty user name differs,
		// ignoring case, from the one the current instance was opened for. That opens that user's
		// database.
		if (instance == null)
		{
			instance = new ChatMessageManagerImpl();
		}
		// 代表新登录了另一个用户
		else if (!TextUtils.isEmpty(RKCloud.getUserName()) && !RKCloud.getUserName().equalsIgnoreCase(userName))
		{
			// The replaced instance is not passed to release(). The new constructor's
			// setMessageCallBack(1, this) is what routes later pushes to the new object.
			instance = new ChatMessageManagerImpl();
		}

		// Null is returned only when RKCloud has no context. Otherwise the result is the current
		// instance or a newly built one.
		return instance;
	}

	/**
	 * This cancels all retry timers, unregisters from RKCloud, closes the database and resets the
	 * counters. Setting userName to "" makes the next getInstance() with a logged-in user build a
	 * fresh manager.
	 */
	public static void release()
	{
		// release() reads instance directly, so getInstance must have built one before this is
		// called.
		if (instance.getMsgRemindTimer != null)
		{
			instance.getMsgRemindTimer.cancel();
			instance.getMsgRemindTimer = null;
		}
		if (instance.setMsgRemindTimer != null)
		{
			instance.setMsgRemindTimer.cancel();
			instance.setMsgRemindTimer = null;
		}
		if (instance.allGroupsTimer != null)
		{
			instance.allGroupsTimer.cancel();
			instance.allGroupsTimer = null;
		}
		// Clearing the registration stops new pushes from reaching the released object.
		RKCloud.setMessageCallBack(1, null);

		// With dbHelper null, isSdkReady fails and the local query methods return their empty
		// defaults.
		if (dbHelper != null)
		{
			dbHelper.close();
			dbHelper = null;
		}

		userName = "";
		// The counters restart at zero, so the next login gets the full ten retries for each
		// schedule.
		instance.getMsgRemindRetryCount = 0;
		instance.setMsgRemindRetryCount = 0;
		instance.allGroupsRetryCount = 0;
	}

	@Override
	public void onMessageReceive(ArrayList<String> messages)
	{
		// 复制一份再处理
		if(messages != null && messages.size() > 0){
			// Work is done on a private copy, so later changes the caller makes to its own list
			// cannot affect processing. A null or empty list is ignored.
			ArrayList<String> tempMsgs = new ArrayList<String>();
			tempMsgs.addAll(messages);
			processReceivedMsgs(tempMsgs);
		}
	}

	@Override
	public void registerRKCloudChatReceivedMsgCallBack(RKCloudChatReceivedMsgCallBack callBack)
	{
		// Replaces any earlier listener. Passing null turns notifications off, because every call
		// site checks for null.
		receivedMsgCallBack = callBack;
	}

	@Override
	public void registerRKCloudChatGroupCallBack(RKCloudChatGroupCallBack callBack)
	{
		groupCallBack = callBack;
	}

	@Override
	public void registerRKCloudContactCallBack(RKCloudChatContactCallBack callBack)
	{
		contactCallBack = callBack;
	}

	@Override
	public long getMediaMmsMaxSize(){
		// sendChatMsg rejects media files larger than this many bytes with code 2003.
		return RKCloud.getMediaMmsMaxSize();
	}

	@Override
	public int getTextMaxLength(){
		// A fixed limit. saveDraft enforces the same 1024-character bound on drafts.
		return 1024;
	}

	@Override
	public int getExtensionMaxLength(){
		return 1024;
	}

	@Override
	public int getAudioMaxDuration() {
		// sendChatMsg compares an audio message's mDuration with this value and fails with code
		// 2002 when it is larger. The video limit below is used the same way for video messages.
		return RKCloud.getAudioMmsMaxDuration();
	}

	@Override
	public int getVideoMaxDuration() {
		return RKCloud.getVideoMmsMaxDuration();
	}

	@Override
	public int getMaxNumOfCreateGroups() {
		return RKCloud.getMaxNumOfCreateGroups();
	}

	@Override
	public int getMaxNumOfGroupUsers() {
		// applyGroup and inviteUsers compare requested member counts with this limit and fail with
		// code 2024 when it is exceeded.
		return RKCloud.getMaxNumOfGroupUsers();
	}

	@Override
	public long clearChatsAndMsgs(boolean isDelMediaFile)
	{
		// Like the other local operations, this returns a neutral value (0 here) when there is no
		// user or no open database.
		if(!isSdkReady())
		{
			return 0;
		}

		RKCloudLog.i(TAG, "clearChatsAndMsgs -- delFile = " + isDelMediaFile);

		long time = System.currentTimeMillis();
		List<String> mediaPaths = null;
		if (isDelMediaFile)
		{
			// The paths are read before the rows are cleared, because they can no longer be found
			// afterwards. Files are deleted only when rows were actually removed.
			mediaPaths = dbHelper.queryMediaPaths("-1");
		}

		// The returned row count decides whether the collected files are deleted. queryMediaPaths
		// gets "-1" here, where the per-chat methods pass a chat id.
		long opReslut = dbHelper.clearAllData();
		if (opReslut > 0 && mediaPaths != null)
		{
			for (String path : mediaPaths)
			{
				// File.delete returns false for a file that is already gone. That result is
				// ignored, so a missing file does not stop the loop.
				new File(path).delete();
			}
		}

		RKCloudLog.d(TAG, String.format("clearChatsAndMsgs--time=%dms", System.currentTimeMillis() - time));
		return opReslut;
	}

	@Override
	public int getAllUnReadMsgsCount()
	{
		if (!isSdkReady())
		{
			return 0;
		}

		long time = System.currentTimeMillis();
		int totalUnreadCount = dbHelper.queryAllUnReadCount();

		RKCloudLog.d(TAG, String.format("getAllUnReadMsgsCount--time=%dms", System.currentTimeMillis() - time));
		return totalUnreadCount;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllChats() {
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long time = System.currentTimeMillis();
		// The list is returned as the database builds it. This method does no filtering of its
		// own, unlike queryChat, which hides groups that were never synced.
		List<RKCloudChatBaseChat> results = dbHelper.queryAllChats();
		
		RKCloudLog.d(TAG, String.format("queryAllChats--time=%dms", System.currentTimeMillis() - time));
		RKCloudLog.d(TAG, "results = " + results);
		return results;
	}
	
	@Override
	public List<RKCloudChatBaseChat> queryAllGroups()
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long time = System.currentTimeMillis();
		// The third argument selects the group set: 0 here, 1 in queryAllMyCreatedGroups and 2 in
		// queryAllMyAttendedGroups, each time with the current user name.
		List<RKCloudChatBaseChat> results = dbHelper.queryGroups(RKCloud.getUserName(), 0);
		
		RKCloudLog.d(TAG, String.format("queryAllGroups--time=%dms", System.currentTimeMillis() - time));
		return results;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllMyCreatedGroups() {
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long time = System.currentTimeMillis();
		List<RKCloudChatBaseChat> results = dbHelper.queryGroups(RKCloud.getUserName(), 1);

		RKCloudLog.d(TAG, String.format("queryAllMyCreatedGroups--time=%dms", System.currentTimeMillis() - time));
		return results;
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllMyAttendedGroups() {
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseChat>();
		}

		long time = System.currentTimeMillis();
		List<RKCloudChatBaseChat> results = dbHelper.queryGroups(RKCloud.getUserName(), 2);

		RKCloudLog.d(TAG, String.format("queryAllMyAttendedGroups--time=%dms", System.currentTimeMillis() - time));
		return results;
	}
	
	@Override
	public RKCloudChatBaseChat queryChat(String chatId)
	{
		if (!isSdkReady())
		{
			return null;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "queryChat--param is error.");
			return null;
		}

		RKCloudLog.i(TAG, "queryChat -- chatId = " + chatId);

		// Chat ids are stored in lower case. Locale.US keeps the folding independent of the device
		// language, for example the Turkish dotted and dotless i.
		chatId = chatId.toLowerCase(Locale.US);
		// The lookup uses the lowercased id, so "Abc" and "abc" find the same chat.
		RKCloudChatBaseChat chatBaseInfo = dbHelper.queryChatBaseInfo(chatId);
		if (chatBaseInfo != null && chatBaseInfo instanceof GroupChat)
		{
			// 数据处于未同步成功的时候，返回null,因为此时的群组信息是不全的
			if (chatBaseInfo.mInfoLastSyncTime <= 0)
			{
				chatBaseInfo = null;
			}
			else
			{
				// 用户信息尚未同步时，需要查询一下
				if (chatBaseInfo.mUserLastSyncTime <= 0)
				{
					// syncGroupUsers only queues a request, so the chat returned below still
					// carries the old member data. Its response fires onGroupUsersChanged once the
					// members are stored.
					syncGroupUsers(chatId);
				}
			}
		}
		// A single chat, or a group whose info was synced at least once, is returned as stored. An
		// unknown id gives null.
		return chatBaseInfo;
	}

	@Override
	public long setChatIsTop(String chatId, boolean isTop)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "setChatIsTop--param is error.");
			return 0;
		}
		RKCloudLog.i(TAG, "setChatIsTop -- chatId = " + chatId + ", isTop = " + isTop);

		chatId = chatId.toLowerCase(Locale.US);
		long result = -1;
		// 先确保会话记录存在
		dbHelper.addSingleChat(chatId);

		ContentValues values = new ContentValues();
		values.put("is_top", isTop ? 1 : 0);
		// set_top_time is 0 when the chat is unpinned.
		values.put("set_top_time", isTop ? System.currentTimeMillis() : 0);

		// The initial -1 is always overwritten, so the result is whatever row count
		// updateChatValues returns.
		result = dbHelper.updateChatValues(chatId, values);
		return result;
	}

	@Override
	public long setRemindStatusInChat(String chatId, boolean remindStatus)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "setRemindStatusInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "setRemindStatusInChat -- chatId = " + chatId + ", isRemind = " + remindStatus);
		long result = -1;
		chatId = chatId.toLowerCase(Locale.US);
		// 先确保会话记录存在
		dbHelper.addSingleChat(chatId);

		ContentValues values = new ContentValues();
		// remind_status is stored as 1 or 0. Synced and newly created groups start at 1, because
		// syncGroupInfo, syncAllGroupInfos and applyGroup set mRemindStatus to 1.
		values.put("remind_status", remindStatus ? 1 : 0);

		result = dbHelper.updateChatValues(chatId, values);
		return result;
	}

	@Override
	public long modifyGroupRemark(String groupId, String groupRemark)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		// A remark may be empty or null, which is stored as "", and is limited to 30 characters.
		if (TextUtils.isEmpty(groupId) || (!TextUtils.isEmpty(groupRemark) && groupRemark.length() > 30))
		{
			RKCloudLog.w(TAG, "modifyGroupRemark--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "modifyGroupRemark -- groupId = " + groupId + ", remark = " + groupRemark);
		long result = -1;
		ContentValues values = new ContentValues();
		values.put("remark", TextUtils.isEmpty(groupRemark) ? "" : groupRemark);

		// Unlike the chat setters above, groupId is used as given, without lowercasing, and no
		// chat row is created first, so an id with no row leaves nothing to update.
		result = dbHelper.updateChatValues(groupId, values);
		return result;
	}

	@Override
	public long updateBackgroundImageInChat(String chatId, String imagePath)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "updateBackgroundImageInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "updateBackgroundImageInChat -- chatId = " + chatId + ", imagePath = " + imagePath);
		long result = -1;
		chatId = chatId.toLowerCase(Locale.US);
		String toPath = "";
		if (!TextUtils.isEmpty(imagePath))
		{
			File from = new File(imagePath);
			if (!from.exists())
			{
				RKCloudLog.w(TAG, "updateBackgroundImageInChat--imagepath not exist.");
				// File problems return -1, while a missing chat id or an unready SDK returns 0, so
				// callers can tell the two kinds of failure apart.
				return -1;
			}

			// 移动或复制到会话背景目录
			toPath = String.format("%s%s/%s_%s", getUserChatPath(), "bgs", chatId, System.currentTimeMillis());
			// The target is "<user chat path>bgs/<chatId>_<millis>", for example
			// ".../u1/bgs/abc_1000". The timestamp gives every new background its own file, so an
			// older image is never overwritten in place.
			File to = new File(toPath);
			// The parent folder is created on first use. When the folder already exists, mkdirs is
			// skipped.
			if (!to.getParentFile().exists() && !to.getParentFile().mkdirs())
			{
				RKCloudLog.w(TAG, "updateBackgroundImageInChat--create directory is error.");
				return -1;
			}

			// Files under the SDK temp directory are moved, and any other file is copied so the
			// caller's original stays in place.
			if (imagePath.contains(TEMP_DIR))
			{
				if (!from.renameTo(to))
				{
					RKCloudLog.w(TAG, "updateBackgroundImageInChat--rename file is error.");
					return -1;
				}
			}
			else if (!ChatUtils.copyFile(from, to))
			{
				RKCloudLog.w(TAG, "updateBackgroundImageInChat--copy file is error.");
				return -1;
			}
		}

		// 先确保会话记录存在
		dbHelper.addSingleChat(chatId);

		ContentValues values = new ContentValues();
		// An empty imagePath stores "", which clears the background.
		values.put("bgimg_path", toPath);

		result = dbHelper.updateChatValues(chatId, values);
		return result;
	}

	@Override
	public long deleteChat(String chatId, boolean isDelMediaFile)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "deleteChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteChat -- chatId = " + chatId + ", delFile = " + isDelMediaFile);
		chatId = chatId.toLowerCase(Locale.US);
		List<String> mediaPaths = null;
		if (isDelMediaFile)
		{
			// The paths are collected before the rows are deleted, and the files are removed only
			// when the database delete affected at least one row.
			mediaPaths = dbHelper.queryMediaPaths(chatId);
		}

		// dbHelper.deleteChat returns the affected row count. At zero the collected files are
		// kept, so files are removed only together with the rows that referenced them.
		long opResult = dbHelper.deleteChat(chatId);
		if (opResult > 0 && mediaPaths != null)
		{
			for (String path : mediaPaths)
			{
				new File(path).delete();
			}
		}

		return opResult;
	}

	@Override
	public List<String> queryGroupUsers(String groupId)
	{
		if (!isSdkReady())
		{
			return new ArrayList<String>();
		}

		if (TextUtils.isEmpty(groupId))
		{
			RKCloudLog.w(TAG, "queryGroupUsers--param is error.");
			return new ArrayList<String>();
		}
		RKCloudLog.i(TAG, "queryGroupUsers -- groupId = " + groupId);

		List<String> members = null;
		// The id is used as given here, without the lowercasing that queryChat applies.
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(groupId);
		if (chatInfo == null || chatInfo instanceof SingleChat)
		{
			RKCloudLog.w(TAG, "queryGroupUsers--group is not exist.");
			// A single chat, or an id with no stored row, is treated as a two-person conversation
			// between the current user and that id.
			members = new ArrayList<String>(2);
			members.add(RKCloud.getUserName());
			members.add(groupId);
		}
		else if (chatInfo instanceof GroupChat)
		{
			members = dbHelper.queryChatUsers(groupId);
			String userName = RKCloud.getUserName();
			// The order is the current user first, then the creator when that is someone else,
			// then the rest. Both are taken out of the list first so they are not listed twice.
			// With no group row, the result is [self, groupId].
			if (members.contains(RKCloud.getUserName()))
			{
				members.remove(RKCloud.getUserName());
			}
			members.add(0, userName);

			if (!TextUtils.isEmpty(chatInfo.mCreater) && !userName.equalsIgnoreCase(chatInfo.mCreater))
			{
				if (members.contains(chatInfo.mCreater))
				{
					members.remove(chatInfo.mCreater);
				}
				// Worked example: stored members [c, b], current user a, creator c. Adding a gives
				// [a, c, b]. c is then removed, giving [a, b], and reinserted at index 1, giving
				// [a, c, b].
				members.add(1, chatInfo.mCreater);
			}
		}
		// For a chat object that is neither a SingleChat nor a GroupChat, members stays null and
		// null is returned.
		return members;
	}

	@Override
	public String getDraft(String chatId)
	{
		if (!isSdkReady())
		{
			return null;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "getDraft--param is error.");
			return null;
		}

		RKCloudLog.i(TAG, "getDraft -- chatId = " + chatId);
		// The draft is read under the lowercased id, matching the key saveDraft writes.
		String draft = dbHelper.getDraftContent(chatId.toLowerCase(Locale.US));

		return draft;
	}

	@Override
	public long saveDraft(String chatId, String draft)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		// A draft may be empty but not longer than 1024 characters.
		if (TextUtils.isEmpty(chatId) || (!TextUtils.isEmpty(draft) && draft.length() > 1024))
		{
			RKCloudLog.w(TAG, "saveDraft--param is error.");
			return 0;
		}
		RKCloudLog.i(TAG, "saveDraft -- chatId = " + chatId + ", content = " + draft);

		// A null or empty draft passes the check and is handed to saveDraftContent unchanged.
		return dbHelper.saveDraftContent(chatId.toLowerCase(Locale.US), draft);
	}

	@Override
	public long updateMsgsReadedInChat(String chatId)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "updateMsgsReadedInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "updateMsgsReadedInChat -- chatId = " + chatId);
		chatId = chatId.toLowerCase(Locale.US);
		long time = System.currentTimeMillis();

		// processMSR calls the same helper when a revoke brings a chat's unread count to zero.
		long opResult = dbHelper.updateMsgsReadedInChat(chatId);

		RKCloudLog.d(TAG, String.format("updateMsgsReadedInChat--time=%dms", System.currentTimeMillis() - time));
		return opResult;
	}

	@Override
	public long getLeastMsgIdOfUnreadMsgs(String chatId, int unReadCnt) {
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId) || unReadCnt <= 0)
		{
			RKCloudLog.w(TAG, "getLeastMsgIdOfUnreadMsgs--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "getLeastMsgIdOfUnreadMsgs -- chatId = " + chatId + ", unreadcnt = " + unReadCnt);
		// processMSR calls the same database helper to decide whether a revoked message was still
		// counted as unread.
		long opResult = dbHelper.getLeastMsgIdOfUnreadMsgs(chatId.toLowerCase(Locale.US), unReadCnt);

		return opResult;
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, long minMsgCreasingId)
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if (TextUtils.isEmpty(chatId) || minMsgCreasingId <= 0)
		{
			RKCloudLog.w(TAG, "queryLocalChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalChatMsgs -- chatId = " + chatId + ", minMsgCreasingId = " + minMsgCreasingId);
		chatId = chatId.toLowerCase(Locale.US);
		long time = System.currentTimeMillis();

		// Both an int and a long overload exist. A call such as queryLocalChatMsgs(id, 20) binds
		// to the int version, which loads the latest messages, while 20L binds to this one, which
		// hands the value to queryMsgsFromId.
		List<RKCloudChatBaseMessage> chatMsgs = dbHelper.queryMsgsFromId(chatId, minMsgCreasingId);

		RKCloudLog.d(TAG, String.format("queryLocalChatMsgs--minMsgId=%d, time=%dms", minMsgCreasingId, System.currentTimeMillis() - time));
		return refreshMsgStatus(chatMsgs);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, int maxInitialMsgCount)
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if(TextUtils.isEmpty(chatId) || maxInitialMsgCount <= 0)
		{
			RKCloudLog.w(TAG, "queryLocalChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalChatMsgs -- chatId = " + chatId + ", limit = " + maxInitialMsgCount);
		chatId = chatId.toLowerCase(Locale.US);
		long time = System.currentTimeMillis();

		// Of the list queries, all pass their rows through refreshMsgStatus except
		// queryAllMsgsByType, the string-start overload and queryNewChatMsgs. refreshMsgStatus can
		// rewrite stale statuses and start thumbnail downloads.
		List<RKCloudChatBaseMessage> chatMsgs = dbHelper.queryLatestMsgs(chatId, maxInitialMsgCount);

		RKCloudLog.d(TAG, String.format("queryLocalChatMsgs--limit=%d, time=%dms", maxInitialMsgCount, System.currentTimeMillis() - time));
		return refreshMsgStatus(chatMsgs);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalHistoryChatMsgs(String chatId, long maxMsgCreasingId, int count)
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if(TextUtils.isEmpty(chatId) || maxMsgCreasingId <= 0 || count <= 0)
		{
			RKCloudLog.w(TAG, "queryLocalHistoryChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalHistoryChatMsgs -- chatId = " + chatId + ", maxMsgCreasingId = " + maxMsgCreasingId + ", limit = " + count);
		chatId = chatId.toLowerCase(Locale.US);
		long time = System.currentTimeMillis();

		List<RKCloudChatBaseMessage> chatMsgs = dbHelper.queryHistoryMsgs(chatId, maxMsgCreasingId, count);

		RKCloudLog.d(TAG, String.format("queryLocalHistoryChatMsgs--maxMsgId=%d, limit=%d, time=%dms", maxMsgCreasingId, count, System.currentTimeMillis() - time));
		return refreshMsgStatus(chatMsgs);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String msgType)
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgType))
		{
			RKCloudLog.w(TAG, "queryAllMsgsByType--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryAllMsgsByType -- chatId = " + chatId + ", type = " + msgType);
		// The rows are returned as stored, without the stale-status pass of refreshMsgStatus.
		List<RKCloudChatBaseMessage> queryAllResult = dbHelper.queryAllMsgsByType(chatId.toLowerCase(Locale.US), msgType);
		return queryAllResult;
	}
	
	/**
	 * This returns a copy of the list with stale sending or downloading states downgraded in both
	 * the database and the objects. It also restarts thumbnail downloads for images and videos
	 * whose thumbnail file is missing, unless a thumbnail download is already recorded for that
	 * message.
	 */
	private List<RKCloudChatBaseMessage> refreshMsgStatus(final List<RKCloudChatBaseMessage> messages) {
		// 更新正在发送或正在下载的消息状态
		long time = System.currentTimeMillis();
		// The list is sized to the input so it never grows. Each element is the same object as in
		// the input and is changed in place.
		final List<RKCloudChatBaseMessage> result = new ArrayList<RKCloudChatBaseMessage>(
				messages.size());
		for (RKCloudChatBaseMessage msg : messages) {
			switch (msg.mStatus) {
				// Worked example: a message with mMsgTime 1000 s checked at 1120000 ms gives
				// 1120000 - 1000000 = 120000. That meets the two-minute bound, so the message
				// becomes SEND_FAILED.
				case SEND_SENDING:
					// mMsgTime is in seconds and time is in milliseconds, hence the * 1000. A
					// message still marked sending 120000 ms or more after its send time is marked
					// failed.
					if (time - msg.mMsgTime * 1000L >= 2 * 60 * 1000L) {
						// isDispatch is false, so these downgrades are written silently. The
						// caller sees the new status in the returned objects.
						updateMsgStatus(msg.mMsgSerialNum, MSG_STATUS.SEND_FAILED, false);
						msg.mStatus = MSG_STATUS.SEND_FAILED;
					}
					break;
				case RECEIVE_DOWNING:
					// Download start times live only in memory. After a restart there is no entry,
					// beginTime is 0, and any message still marked downloading is marked failed at
					// once.
					long beginTime = mediaDownloadTimes.containsKey(msg.mMsgSerialNum) ? mediaDownloadTimes.get(msg.mMsgSerialNum) : 0;
					if (beginTime <= 0 || time - beginTime >= 2 * 60 * 1000L) {
						updateMsgStatus(msg.mMsgSerialNum, MSG_STATUS.RECEIVE_DOWNFAILED, false);
						msg.mStatus = MSG_STATUS.RECEIVE_DOWNFAILED;
						mediaDownloadTimes.remove(msg.mMsgSerialNum);
					}
					break;
				default:
					break;
			}

			// 缩略图缺失时重新下载
			if ((msg instanceof ImageMessage || msg instanceof VideoMessage)) {
				if (!thumbDownloadTimes.containsKey(msg.mMsgSerialNum)) {
					if (TextUtils.isEmpty(msg.mThumbPath)) {
						// The null callback makes the response report the new thumbnail through
						// onMsgHasChanged instead of through a request callback.
						realDownMediaMMS(msg, true, null);
					} else {
						File thumb = new File(msg.mThumbPath);
						if (!thumb.exists()) {
							realDownMediaMMS(msg, true, null);
						}
					}
				}
			}

			result.add(msg);
		}
		RKCloudLog.d(TAG, String.format("updateDowningOrSendingMsg--time=%dms", System.currentTimeMillis() - time));
		return result;
	}

	@Override
	public RKCloudChatBaseMessage queryChatMsg(String msgSerialNum)
	{
		if (!isSdkReady())
		{
			return null;
		}

		if (TextUtils.isEmpty(msgSerialNum))
		{
			RKCloudLog.w(TAG, "queryChatMsg--param is error.");
			return null;
		}

		RKCloudLog.i(TAG, "queryChatMsg -- msgSerialNum = " + msgSerialNum);
		// The message is returned straight from the database, without the stale-status pass that
		// the list queries apply.
		RKCloudChatBaseMessage chatMessage = dbHelper.queryMsgBySerialNum(msgSerialNum);
		return chatMessage;
	}

	@Override
	public long addLocalMsg(LocalMessage msgObj, Class<? extends RKCloudChatBaseChat> chatClassObj)
	{
		if (!isSdkReady() || msgObj == null || TextUtils.isEmpty(msgObj.mChatId) || chatClassObj == null)
		{
			return 0;
		}

		RKCloudLog.i(TAG, "addLocalMsg -- msgObj = " + msgObj + ", chatClassObj = " + chatClassObj);
		String chatType = null;
		// mChatId is used as given, while most other methods lowercase chat ids first.
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(msgObj.mChatId);
		if (chatInfo != null)
		{
			// 有聊天会话的情况下，判断是否需要同步群相关属性
			chatType = chatInfo.getChatType();
			if (chatInfo instanceof GroupChat && chatInfo.mInfoLastSyncTime <= 0)
			{
				syncGroupInfo(msgObj.getChatId());
			}
		}
		else if (SingleChat.class.equals(chatClassObj))
		{
			// 会话不存在且为单聊
			chatType = "SINGLE";
		}
		else if (GroupChat.class.equals(chatClassObj))
		{
			// 会话不存在且为群聊，需要同步群信息
			chatType = "GROUP";
			syncGroupInfo(msgObj.getChatId());
		}

		// chatType stays null when no chat exists and the class is neither SingleChat nor
		// GroupChat, and that null is passed to addChatMsg as it is.
		long result = dbHelper.addChatMsg(chatType, msgObj);
		return result;
	}

	@Override
	public long updateMsgStatusHasReaded(String msgSerialNum)
	{
		if (!isSdkReady() || TextUtils.isEmpty(msgSerialNum))
		{
			return 0;
		}

		RKCloudLog.i(TAG, "updateMsgStatusHasReaded -- msgSerialNum = " + msgSerialNum);
		// isDispatch is false, so marking a message read does not call onMsgHasChanged. A revoked
		// or missing message keeps its status and gives 0.
		return updateMsgStatus(msgSerialNum, MSG_STATUS.READED, false);
	}

	@Override
	public long deleteAllMsgsInChat(String chatId, boolean isDelMediaFile)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId))
		{
			RKCloudLog.w(TAG, "deleteAllMsgsInChat--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteAllMsgsInChat -- chatId = " + chatId + ", delFile = " + isDelMediaFile);
		chatId = chatId.toLowerCase(Locale.US);
		long time = System.currentTimeMillis();

		List<String> mediaPaths = null;
		if (isDelMediaFile)
		{
			// The paths are read before the messages are deleted, as in clearChatsAndMsgs.
			mediaPaths = dbHelper.queryMediaPaths(chatId);
		}

		long num = dbHelper.deleteAllMsgsInChat(chatId);
		if (num > 0 && mediaPaths != null)
		{
			for (String path : mediaPaths)
			{
				new File(path).delete();
			}
		}

		RKCloudLog.d(TAG, String.format("deleteAllMsgsInChat--delete count=%d, time=%dms", num, System.currentTimeMillis() - time));
		return num;
	}

	@Override
	public long deleteChatMsg(String chatId, String msgSerialNum, boolean isDelMediaFile)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgSerialNum))
		{
			RKCloudLog.w(TAG, "deleteChatMsg--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteChatMsg -- chatId = " + chatId + ", msgSerialNum = " + msgSerialNum + ", delFile = " + isDelMediaFile);
		chatId = chatId.toLowerCase(Locale.US);
		RKCloudChatBaseMessage msg = null;
		if (isDelMediaFile)
		{
			// 需要删除文件时，先查出消息以获取文件路径
			msg = dbHelper.queryMsgBySerialNum(msgSerialNum);
		}

		// The message is looked up by serial number alone, but the delete also needs the chat id
		// to match. Files are removed only when that delete reports a row.
		long num = dbHelper.deleteChatMsg(chatId, msgSerialNum);
		if (num > 0 && msg != null)
		{
			if (!TextUtils.isEmpty(msg.mThumbPath))
			{
				// Both the thumbnail and the main file are removed when present, so no cached copy
				// of the media is left.
				new File(msg.mThumbPath).delete();
			}

			if (!TextUtils.isEmpty(msg.mFilePath))
			{
				new File(msg.mFilePath).delete();
			}
		}

		return num;
	}

	@Override
	public long deleteChatMsgs(String chatId, List<String> msgSerialNums, boolean delFile)
	{
		if (!isSdkReady())
		{
			return 0;
		}

		if (TextUtils.isEmpty(chatId) || msgSerialNums == null || msgSerialNums.size() == 0)
		{
			RKCloudLog.w(TAG, "deleteChatMsgs--param is error.");
			return 0;
		}

		RKCloudLog.i(TAG, "deleteChatMsgs -- chatId = " + chatId + ", msgSerialNums = " + msgSerialNums + ", delFile = " + delFile);
		chatId = chatId.toLowerCase(Locale.US);
		List<String> files = null;
		if (delFile)
		{
			// queryResFiles is asked for the files before the rows go, for the same reason as in
			// deleteChat.
			files = dbHelper.queryResFiles(chatId, msgSerialNums);
		}
		long num = dbHelper.deleteChatMsgs(chatId, msgSerialNums);
		if (num > 0 && delFile && files != null)
		{
			for (String filePath : files)
			{
				new File(filePath).delete();
			}
		}
		return num;
	}

	@Override
	public List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String keyWord)
	{
		if (!isSdkReady())
		{
			return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
		}

		if (TextUtils.isEmpty(keyWord))
		{
			RKCloudLog.w(TAG, "queryMessageKeyWord--param is error.");
			return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
		}

		RKCloudLog.i(TAG, "queryMessageKeyWord -- keyword = " + keyWord);
		// Unlike the chat methods, the keyword is passed without lowercasing. The result groups
		// matching messages under their chats.
		return dbHelper.queryMessageKeyWord(keyWord);
	}	

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String startId, long onceCount)
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// onceCount is rejected only when zero, so a negative value reaches queryLocalChatMsgs.
		// chatId is not lowercased in this overload.
		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(startId) || 0 == onceCount)
		{
			RKCloudLog.w(TAG, "queryLocalChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryLocalChatMsgs -- chatId = " + chatId + ", msgId = " + startId + ", onceCount = " + onceCount);
		// These rows skip refreshMsgStatus, so stale sending or downloading states are returned
		// unchanged.
		return dbHelper.queryLocalChatMsgs(chatId, startId, onceCount);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long msgId, int onceCount)
	{
		if (!isSdkReady())
		{
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// msgId and onceCount are rejected only when zero, so negative values are passed through.
		// chatId is used as given.
		if (TextUtils.isEmpty(chatId) || 0 == msgId || onceCount == 0)
		{
			RKCloudLog.w(TAG, "queryNewChatMsgs--param is error.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		RKCloudLog.i(TAG, "queryNewChatMsgs -- chatId = " + chatId + ", minMsgId = " + msgId + ", limit = " + onceCount);
		return dbHelper.queryMsgsAfterId(chatId, msgId, onceCount);
	}

	/**
	 * Pushes the five reminder settings to the server. The response callback caches them in
	 * configManager whatever the result, then cancels the retry timer on success or schedules
	 * another attempt.
	 */
	public final void setMsgRemindOnServer(final boolean isNoticeNewMsg, final boolean isHintContent, final boolean isNoticeSound, final boolean isNoticeVibration, final String soundUri)
	{
		RKCloudLog.d(TAG, "setMsgRemind--begin");
		if (!RKCloud.isSDKInitSuccess())
		{
			RKCloudLog.d(TAG, "setMsgRemind--end");
			return;
		}

		final long time = System.currentTimeMillis();
		// Every request in this class targets RKCloud.getAPIHost() with a "/3.0/..." path and is
		// queued through RKCloud.chatRequest. The response arrives later in the request's
		// HttpCallback.
		Request request = new Request(ChatRequestType.SET_MSG_REMIND, RKCloud.getAPIHost(), "/3.0/setMsgRemind.do");
		request.params = new HashMap<String, String>();
		request.files = new HashMap<String, File>();
		// Each flag travels as "1" or "0". getMsgRemind reads the same keys back, with 1 meaning
		// enabled.
		request.params.put("notifytype", isNoticeNewMsg ? "1" : "0");
		request.params.put("msgsumtype", isHintContent ? "1" : "0");
		request.params.put("soundtype", isNoticeSound ? "1" : "0");
		request.params.put("vibra", isNoticeVibration ? "1" : "0");
		// soundUri is sent as given, so it may be null or empty.
		request.params.put("soundname", soundUri);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				// Results arrive on the HTTP worker thread, so the timer fields here are also
				// changed from threads other than the caller's.
				RKCloudLog.d(TAG, "setMsgRemind()--onThreadResponse--opCode=" + result.getResultCode());

				// 缓存配置
				configManager.setMsgRemindBoolean("chat.newmsg.notice.enable", isNoticeNewMsg);
				configManager.setMsgRemindBoolean("chat.newmsg.notice.sound", isNoticeSound);
				configManager.setMsgRemindBoolean("chat.newmsg.notice.vibration", isNoticeVibration);
				configManager.setMsgRemindBoolean("chat.newmsg.notice.msgcontent", isHintContent);
				configManager.setMsgRemindString("chat.newmsg.notice.sound.uri", soundUri);
				// Caching happens before the result is checked, so a retry built by
				// scheduleSetMsgRemindRetry reads back exactly the values this call tried to send.
				if (result.getResultCode() == 0)
				{
					// 设置成功，停止重试
					if (setMsgRemindTimer != null)
					{
						setMsgRemindTimer.cancel();
						setMsgRemindTimer = null;
					}
				}
				else
				{
					scheduleSetMsgRemindRetry();
				}
				RKCloudLog.d(TAG, String.format("setMsgRemind--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "setMsgRemind--end");
	}

	void scheduleSetMsgRemindRetry() {
		setMsgRemindRetryCount++;
		// The delay cycles through 5 s, 10 s, 15 s and 20 s. Count 1 gives 1%4*5 = 5 s, count 4
		// gives 20 s and count 5 starts over at 5 s. At most 10 retries are scheduled, and
		// release() is the only place the counter is reset.
		if (setMsgRemindRetryCount <= 10) {
			// 设置重试时间
			long delay = setMsgRemindRetryCount % 4 == 0 ? 20 * 1000L
					: setMsgRemindRetryCount % 4 * 5 * 1000L;
			// Cancelling the older timer leaves at most one retry pending.
			if (setMsgRemindTimer != null) {
				setMsgRemindTimer.cancel();
			}

			// A java.util.Timer cannot schedule again after cancel(), so a fresh Timer is made for
			// every retry. Each Timer starts its own background thread.
			setMsgRemindTimer = new Timer();
			setMsgRemindTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The retry reads the cached settings rather than captured arguments, so the
					// values from the most recent setMsgRemindOnServer call are the ones resent.
					setMsgRemindOnServer(configManager.getBoolean("chat.newmsg.notice.enable"),
							configManager.getBoolean("chat.newmsg.notice.msgcontent"),
							configManager.getBoolean("chat.newmsg.notice.sound"),
							configManager.getBoolean("chat.newmsg.notice.vibration"),
							configManager.getString("chat.newmsg.notice.sound.uri"));
				}
			}, delay);
		}
	}

	/**
	 * Fetches the reminder settings from the server and caches them in configManager. A non-zero
	 * result schedules a retry on the shared 5 to 20 second cycle.
	 */
	public final void getMsgRemind()
	{
		RKCloudLog.d(TAG, "getMsgRemind--begin");
		if (!RKCloud.isSDKInitSuccess())
		{
			RKCloudLog.d(TAG, "getMsgRemind--end");
			return;
		}

		final long time = System.currentTimeMillis();
		// The request carries an empty parameter map and no files.
		Request request = new Request(ChatRequestType.GET_MSG_REMIND, RKCloud.getAPIHost(), "/3.0/getMsgRemind.do");
		request.params = new HashMap<String, String>();
		request.files = new HashMap<String, File>();

		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "getMsgRemind()--onThreadResponse--opCode=" + result.getResultCode());
				if (result.getResultCode() == 0)
				{
					try
					{
						// The body is expected as {"result": {...}}. A missing "result" object
						// throws JSONException, and nothing is cached.
						JSONObject info = new JSONObject(result.getJsonResult()).getJSONObject("result");
						// A missing key defaults to 1, which means enabled. The retry timer is
						// cancelled on a 0 result even if parsing the body failed.
						configManager.setMsgRemindBoolean("chat.newmsg.notice.enable", info.optInt("notifytype", 1) == 1);
						configManager.setMsgRemindBoolean("chat.newmsg.notice.sound", info.optInt("soundtype", 1) == 1);
						configManager.setMsgRemindBoolean("chat.newmsg.notice.vibration", info.optInt("vibra", 1) == 1);
						configManager.setMsgRemindBoolean("chat.newmsg.notice.msgcontent", info.optInt("msgsumtype", 1) == 1);
						// optString gives "" when "soundname" is absent, so a missing value clears
						// the cached sound URI.
						configManager.setMsgRemindString("chat.newmsg.notice.sound.uri", info.optString("soundname"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (getMsgRemindTimer != null)
					{
						getMsgRemindTimer.cancel();
						getMsgRemindTimer = null;
					}
				}
				else
				{
					// Only a non-zero code retries. A zero code with a malformed body does not.
					scheduleGetMsgRemindRetry();
				}
				RKCloudLog.d(TAG, String.format("getMsgRemind--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "getMsgRemind--end");
	}

	void scheduleGetMsgRemindRetry()
	{
		getMsgRemindRetryCount++;
		// This uses the same schedule as the set retry: count%4 times 5 s, or 20 s when count%4 is
		// 0. It stops after 10 attempts, and only release() resets the counter.
		if (getMsgRemindRetryCount <= 10)
		{
			// 设置重试时间
			long delay = getMsgRemindRetryCount % 4 == 0 ? 20 * 1000L
					: getMsgRemindRetryCount % 4 * 5 * 1000L;
			if (getMsgRemindTimer != null)
			{
				getMsgRemindTimer.cancel();
			}

			// As in scheduleSetMsgRemindRetry, the old timer is cancelled and a new Timer is
			// built, because a cancelled Timer cannot be reused.
			getMsgRemindTimer = new Timer();
			getMsgRemindTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					getMsgRemind();
				}
			}, delay);
		}
	}

	@Override
	public void sendChatMsg(RKCloudChatBaseMessage msg, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "sendChatMsg--begin");
		// Null arguments return silently, because there is no callback to report through.
		if (msg == null || callBack == null)
		{
			RKCloudLog.w(TAG, "sendChatMsg--end, reason:some params is null.");
			return;
		}

		// Code 4 means the SDK is not initialised. Every request method in this class reports it
		// the same way.
		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			RKCloudLog.d(TAG, "sendChatMsg--end");
			return;
		}

		// Only a message that is outgoing, still marked sending and sent by the current user is
		// accepted. Anything else fails with code 3.
		if (MSG_DIRECTION.SEND == msg.mDirection && MSG_STATUS.SEND_SENDING == msg.mStatus && msg.mSender.equalsIgnoreCase(RKCloud.getUserName()))
		{
			// This fixed marker text does not send anything. It copies the current user's chat
			// database to rkcloud_chatsdk_db_<user>.db in the app's private files folder, where
			// other apps cannot read it, and returns without calling the callback or storing a
			// message.
			if (msg instanceof TextMessage && "rkcloud_export_chatcontent_!@#$%^&*()".equals(msg.mContent))
			{
				// 导出聊天数据库，不发送消息
				final String exportUserName = userName;
				// The export uses the static userName, the account the database was opened for,
				// and stops quietly when there is no context or user.
				if (context == null || TextUtils.isEmpty(exportUserName))
				{
					return;
				}
				// The name matches the one the constructor opened, so the source is the current
				// user's database file.
				final String destDbName = String.format("%s%s", "rkcloud_chatsdk_db_", exportUserName);
				// The copy is named "<name>.db" inside context.getFilesDir().
				final String toPath = String.format("%s/%s.db", context.getFilesDir().getAbsolutePath(), destDbName);
				File toFile = new File(toPath);
				if (!toFile.getParentFile().exists() && !toFile.getParentFile().mkdirs())
				{
					return;
				}

				// Any earlier export is deleted first, so the copy always starts from an empty
				// file.
				if (toFile.exists())
				{
					toFile.delete();
				}
				try
				{
					if (!toFile.createNewFile())
					{
						return;
					}
				}
				catch (IOException e)
				{
					return;
				}

				FileInputStream fis = null;
				FileOutputStream fos = null;
				try
				{
					// context.getDatabasePath gives the file of the named SQLite database. The
					// database stays open while it is copied.
					fis = new FileInputStream(context.getDatabasePath(destDbName));
					fos = new FileOutputStream(toPath);

					byte[] buffer = new byte[1024 * 4 - 7];
					int length;
					// read returns -1 at end of file, and the loop also stops on 0. Each chunk is
					// written with its actual length.
					while ((length = fis.read(buffer)) > 0)
					{
						fos.write(buffer, 0, length);
					}
				}
				catch (Exception e)
				{
					e.getStackTrace();
				}
				finally
				{
					// close
					if (fos != null)
					{
						try
						{
							fos.flush();
							fos.close();
						}
						catch (IOException e)
						{
						}
					}
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				// Returns without touching the callback or the message table.
				return;
			}
			else if (msg instanceof AudioMessage || msg instanceof VideoMessage)
			{
				// 下面校验时长有效性
				int validDuration = msg instanceof AudioMessage ? getAudioMaxDuration() : getVideoMaxDuration();
				// Audio and video are checked against their own maximum durations. A message that
				// is too long fails with code 2002 before anything is stored.
				if (msg.mDuration > validDuration)
				{
					// 当前多媒体文件时长超标
					callBack.onFailed(2002, null);
					RKCloudLog.w(TAG, "sendChatMsg--media file's duration exceed.");
					return;
				}
			}

			// Media is sent only when the file is no larger than getMediaMmsMaxSize(). A larger
			// file fails with code 2003 and is never stored.
			if ((msg instanceof ImageMessage || msg instanceof AudioMessage || msg instanceof VideoMessage || msg instanceof FileMessage))
			{
				// Media that passes the size test goes straight to realSendMsg, which stores the
				// row as sending before the upload starts.
				if (new File(msg.mFilePath).length() <= getMediaMmsMaxSize())
				{
					realSendMsg(msg, false, callBack);
				}
				else
				{
					callBack.onFailed(2003, null);
					RKCloudLog.w(TAG, "sendChatMsg--end, reason:media file is empty or beyond size.");
					return;
				}
			}
			else
			{
				// Text, custom and any other non-media message skip the size check.
				realSendMsg(msg, false, callBack);
			}
		}
		else
		{
			// Code 3 covers a wrong direction, a wrong status or a different sender.
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "sendChatMsg--end, reason:some params are error.");
			return;
		}
		RKCloudLog.d(TAG, "sendChatMsg--end");
	}

	@Override
	public void forwardChatMsg(String msgSerialNum, String chatId, RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "forwardChatMsg--begin");
		// Serial numbers over 100 characters and chat ids over 50 are rejected silently, before
		// the SDK check.
		if (TextUtils.isEmpty(msgSerialNum) || msgSerialNum.length() > 100 || TextUtils.isEmpty(chatId)
				|| chatId.length() > 50 || callBack == null)
		{
			RKCloudLog.w(TAG, "forwardChatMsg--end, reason:some params is null.");
			return;
		}

		// The target chat id is lowercased, while msgSerialNum is looked up as given.
		chatId = chatId.toLowerCase(Locale.US);
		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			RKCloudLog.d(TAG, "forwardChatMsg--end");
			return;
		}

		// The source message may belong to any chat. Its content and file are reused, but not its
		// serial number.
		RKCloudChatBaseMessage from = dbHelper.queryMsgBySerialNum(msgSerialNum);
		// Tip and local messages exist only on this device and cannot be forwarded, so they fail
		// with code 3.
		if (from == null || from instanceof TipMessage || from instanceof LocalMessage)
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "forwardChatMsg--end, reason:param is error.");
			return;
		}

		// Media messages need their local file, because the forward uploads it again. A missing
		// file fails with 2001.
		if ((from instanceof ImageMessage || from instanceof AudioMessage || from instanceof VideoMessage || from instanceof FileMessage)
				&& !new File(from.mFilePath).exists())
		{
			callBack.onFailed(2001, null);
			RKCloudLog.w(TAG, "forwardChatMsg--end, reason:msg's media file has not exist.");
			return;
		}

		// Only the listed types produce a forwarded copy. For any other type "to" stays null, and
		// nothing is sent and no callback fires.
		RKCloudChatBaseMessage to = null;
		if (from instanceof TextMessage)
		{
			to = TextMessage.buildMsg(chatId, from.mContent);
		}
		else if (from instanceof ImageMessage)
		{
			to = ImageMessage.buildForwardMsg(chatId, from.mFilePath);
		}
		else if (from instanceof AudioMessage)
		{
			to = AudioMessage.buildForwardMsg(chatId, from.mFilePath);
		}
		else if (from instanceof VideoMessage)
		{
			to = VideoMessage.buildForwardMsg(chatId, from.mFilePath);
		}
		else if (from instanceof FileMessage)
		{
			to = FileMessage.buildForwardMsg(chatId, from.mFilePath);
		}
		else if (from instanceof CustomMessage)
		{
			to = CustomMessage.buildMsg(chatId, from.mContent);
		}

		if (to != null)
		{
			// The forwarded copy gets a new serial number from its builder but keeps the original
			// extension and file name.
			to.mExtension = from.mExtension;
			to.mFileName = from.mFileName;
			// isReSend is false, so realSendMsg stores the copy as a new row in the target chat
			// before uploading it.
			realSendMsg(to, false, callBack);
		}
		RKCloudLog.d(TAG, "forwardChatMsg--end");
	}

	@Override
	public void reSendChatMsg(String msgSerialNum, RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "reSendChatMsg--begin");
		if (TextUtils.isEmpty(msgSerialNum) || msgSerialNum.length() > 100 || callBack == null)
		{
			RKCloudLog.w(TAG, "reSendChatMsg--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			RKCloudLog.d(TAG, "reSendChatMsg--end");
			return;
		}

		// The message is looked up as given. Unless it is a SEND message in SEND_FAILED, it is
		// refused.
		RKCloudChatBaseMessage chatMsg = dbHelper.queryMsgBySerialNum(msgSerialNum);
		// Only the current user's own failed outgoing messages can be resent. Anything else fails
		// with code 3.
		if (chatMsg == null || MSG_DIRECTION.SEND != chatMsg.mDirection || MSG_STATUS.SEND_FAILED != chatMsg.mStatus)
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "reSendChatMsg--end, reason:param is error.");
			return;
		}
		if ((chatMsg instanceof ImageMessage || chatMsg instanceof AudioMessage || chatMsg instanceof VideoMessage || chatMsg instanceof FileMessage)
				&& !new File(chatMsg.mFilePath).exists())
		{
			callBack.onFailed(2001, null);
			RKCloudLog.w(TAG, "reSendChatMsg--end, reason:msg's media file has not exist.");
			return;
		}

		// isReSend true makes realSendMsg update the existing row instead of inserting a second
		// copy.
		realSendMsg(chatMsg, true, callBack);
		RKCloudLog.d(TAG, "reSendChatMsg()--end");
	}

	/**
	 * Stores or updates the outgoing row and builds a single or group send request from the
	 * message fields. The response callback writes the final status and file id back, clears the
	 * chat on membership errors and maps the server code for the caller.
	 */
	private void realSendMsg(final RKCloudChatBaseMessage msg, final boolean isReSend, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "realSendMsg--begin");

		// 提示消息和本地消息不可发送
		if (msg instanceof TipMessage || msg instanceof LocalMessage)
		{
			// Code 2004 is reported for tip and local messages, which sendChatMsg and
			// reSendChatMsg do not filter out themselves.
			callBack.onFailed(2004, null);
			RKCloudLog.w(TAG, "sendChatMsg--end, reason:unsupport type of send msg.");
			return;
		}

		// The chat type decides the endpoint and whether the target goes in "gid" or "dest".
		RKCloudChatBaseChat chat = dbHelper.queryChatBaseInfo(msg.mChatId);
		// When no chat row exists yet, the message is treated as a single chat.
		final String chatType = chat == null ? "SINGLE" : chat.getChatType();

		// 更新 or 存储消息
		if (isReSend)
		{
			// A resend reuses the stored row. Its time is moved to now in seconds, so
			// refreshMsgStatus does not immediately mark it failed again.
			msg.mMsgTime = System.currentTimeMillis() / 1000L;
			msg.mStatus = MSG_STATUS.SEND_SENDING;
			// isDispatch true tells the app, through onMsgHasChanged, that the stored message is
			// sending again.
			updateMsgStatus(msg.mMsgSerialNum, msg.mStatus, true);
		}
		else
		{
			// A new message is stored before the request is sent, so it shows up as sending while
			// the upload runs.
			dbHelper.addChatMsg(chatType, msg);
		}

		// 开始发送消息
		final long time = System.currentTimeMillis();
		try
		{
			Request request = null;
			if ("SINGLE".equals(chatType))
			{
				// Single chats use sendMms.do and groups use sendMmsGroup.do. Both share the
				// parameters set below.
				request = new Request(ChatRequestType.SEND_MMS, RKCloud.getAPIHost(), "/3.0/sendMms.do");
			}
			else if ("GROUP".equals(chatType))
			{
				request = new Request(ChatRequestType.SEND_MMS_GROUP, RKCloud.getAPIHost(), "/3.0/sendMmsGroup.do");
			}

			request.params = new HashMap<String, String>();
			request.files = new HashMap<String, File>();
			if ("GROUP".equals(chatType))
			{
				request.params.put("gid", msg.mChatId);
			}
			else
			{
				request.params.put("dest", msg.mChatId);
			}
			// The type name is lowercased for the wire, so "TEXT" is sent as "text" and "IMAGE" as
			// "image".
			request.params.put("mime", msg.getType().toLowerCase(Locale.US));
			// The local serial number is sent as "id". It is also the key the row is stored and
			// later updated under.
			request.params.put("id", msg.mMsgSerialNum);
			// A null extension is sent as "". For images this value is replaced below.
			request.params.put("ext", TextUtils.isEmpty(msg.mExtension) ? "" : msg.mExtension);
			request.params.put("msgsum", msg.getmMsgSummary());
			if (msg instanceof TextMessage || msg instanceof CustomMessage)
			{
				request.params.put("text", msg.mContent);
			}
			// The image size travels inside "ext" as {"width","height","ext"}. Receivers unpack it
			// in processMessages, so the key names must match on both sides.
			if (msg instanceof ImageMessage)
			{
				// 图片尺寸和原扩展字段一起放入ext
				JSONObject obj = new JSONObject();
				// Worked example: a 640 by 480 image with extension "x" sends ext =
				// {"width":640,"height":480,"ext":"x"}. With no extension, the "ext" key is left
				// out.
				obj.put("width", ((ImageMessage) msg).getImageWidth());
				obj.put("height", ((ImageMessage) msg).getImageHeight());
				if (!TextUtils.isEmpty(msg.getExtension()))
				{
					obj.put("ext", msg.getExtension());
				}
				request.params.put("ext", obj.toString());
			}
			if (msg instanceof ImageMessage || msg instanceof AudioMessage || msg instanceof FileMessage)
			{
				request.params.put("filename", msg.mFileName);
				request.params.put("size", String.valueOf(msg.mFileSize));
				// The file is attached under "file", and its name and size travel as plain
				// parameters next to it.
				request.files.put("file", new File(msg.mFilePath));
			}
			else if (msg instanceof VideoMessage)
			{
				request.params.put("filename", msg.mFileName);
				request.params.put("size", String.valueOf(msg.mFileSize));
				request.files.put("file", new File(msg.mFilePath));
				// Video also uploads its thumbnail as a separate file. Receivers fetch it by its
				// own file id, mThumbFileId, in realDownMediaMMS.
				request.files.put("thumbnail", new File(msg.mThumbPath));
			}

			if (msg instanceof AudioMessage || msg instanceof VideoMessage)
			{
				// Duration is sent for audio and video only, as a decimal string.
				request.params.put("duration", String.valueOf(msg.mDuration));
			}

			// The callback runs on the HTTP thread and calls dbHelper and the caller's callback
			// from there.
			request.mHttpCallback = new HttpCallback()
			{
				@Override
				public void onThreadProgress(Progress progress)
				{
					// Progress is capped at 99, so callers only see completion through onSuccess
					// after the database row has been updated.
					callBack.onProgress(progress.value >= 100 ? 99 : progress.value);
				}

				@Override
				public void onThreadResponse(Result result)
				{
					RKCloudLog.d(TAG, "realSendMsg()--onThreadResponse--opCode=" + result.getResultCode());
					// Code 1006 is handled only for single chats. In a group chat it reaches the
					// generic mapping below and is reported as 1.
					if (ResponseCode.ILLEGAL_RECEIVER == result.getResultCode())
					{
						if ("SINGLE".equals(chatType))
						{
							// In a single chat, an illegal receiver deletes the whole conversation
							// and reports code 5 without writing a final status to the message
							// row.
							dbHelper.deleteChatCompletely(msg.mChatId);
							callBack.onFailed(5, null);
							return;
						}
					}
					else if (ResponseCode.UNUSER_IN_GROUP == result.getResultCode())
					{
						// Not being in the group and the group being gone both delete the chat
						// locally. They are reported as 2022 and 2021.
						dbHelper.deleteChatCompletely(msg.mChatId);
						callBack.onFailed(2022, null);
						return;
					}
					else if(ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
					{
						dbHelper.deleteChatCompletely(msg.mChatId);
						callBack.onFailed(2021, null);
						return;
					}
					else
					{
						// Every other code, including an illegal receiver in a group, ends up here
						// and writes the final status.
						ContentValues values = new ContentValues();

						if (result.getResultCode() == 0)
						{
							try
							{
								// A missing "fileid" stores 0. A body that is not JSON throws,
								// which leaves file_id unset while the status is still written.
								values.put("file_id", new JSONObject(result.getJsonResult()).optLong("fileid", 0));
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							// The status is stored as the enum name, for example "SEND_SENDED".
							values.put("status", MSG_STATUS.SEND_SENDED.name());
						}
						else
						{
							values.put("status", MSG_STATUS.SEND_FAILED.name());
						}
						// This update is not dispatched through onMsgHasChanged. The caller learns
						// the outcome from onSuccess or onFailed.
						dbHelper.updateChatMsg(msg.mMsgSerialNum, values);
					}

					// Server codes are translated to callback codes: 1 becomes 2, 2001 becomes
					// 2003, 9999 becomes 3, and any other code becomes 1.
					if (result.getResultCode() == 0)
					{
						callBack.onSuccess(null);
					}
					else
					{
						// 服务端错误码转换为回调错误码
						int resultCode;
						switch (result.getResultCode())
						{
						case 1:
							resultCode = 2;
							break;
						case ResponseCode.MMS_FILESIZE_EXCEED:
							resultCode = 2003;
							break;
						case 9999:
							resultCode = 3;
							break;
						default:
							resultCode = 1;
							break;
						}
						callBack.onFailed(resultCode, null);
					}
					RKCloudLog.d(TAG, String.format("realSendMsg--response time=%dms", System.currentTimeMillis() - time));
				}
			};
			RKCloud.chatRequest(request);
		}
		catch (JSONException e)
		{
			// Only building the image JSON above can throw JSONException here. When it does, no
			// request is queued, no callback fires, and the stored row stays as sending until
			// refreshMsgStatus expires it.
			e.printStackTrace();
		}
		RKCloudLog.d(TAG, "realSendMsg--end");
	}

	/**
	 * Asks the server to revoke one of the current user's sent messages and, on success, marks the
	 * local row MESSAGE_REVOKE.
	 */
	@Override
	public void revokeMessage(String messageId, final RKCloudChatRequestCallBack callBack){

		RKCloudLog.d(TAG, "revokeMessage--begin");
		try {
			if (TextUtils.isEmpty(messageId) || callBack == null)
			{
				RKCloudLog.w(TAG, "revokeMessage--end, reason:some params is null.");
				return;
			}

			if (!RKCloud.isSDKInitSuccess())
			{
				callBack.onFailed(4, null);
				RKCloudLog.d(TAG, "revokeMessage--end");
				return;
			}

			// messageId is the serial number of the message being revoked.
			final RKCloudChatBaseMessage msg = dbHelper.queryMsgBySerialNum(messageId);
			// Only a message sent by the current user and already marked sent can be revoked.
			if (msg == null || MSG_DIRECTION.SEND != msg.mDirection || MSG_STATUS.SEND_SENDED != msg.mStatus || !msg.mSender.equalsIgnoreCase(RKCloud.getUserName()))
			{
				callBack.onFailed(3, null);
				RKCloudLog.w(TAG, "revokeMessage--end, reason:some params are error.");
				return;
			}

			RKCloudChatBaseChat chat = dbHelper.queryChatBaseInfo(msg.mChatId);
			// A missing chat row is treated as a single chat, as in realSendMsg.
			final String chatType = chat == null ? "SINGLE" : chat.getChatType();

			final long time = System.currentTimeMillis();
			JSONObject jo = new JSONObject();
			jo.put("action", "1");
			jo.put("id", messageId);
			Request request = new Request(ChatRequestType.REVOKE_MESSAGE, RKCloud.getAPIHost(), "/3.0/revokeMessage.do");
			request.params = new HashMap<String, String>();

			if ("GROUP".equals(chatType))
			{
				request.params.put("gid", msg.mChatId);
			}
			else
			{
				// Single-chat revokes name the peer under "dst", while sends use "dest".
				request.params.put("dst", msg.mChatId);
			}
			// The revoke request carries its own new serial number. The message being revoked is
			// named by "revokeid".
			request.params.put("id", ChatUtils.createMsgSerialNum());
			request.params.put("revokeid", msg.getMsgSerialNum());
			request.mHttpCallback = new HttpCallback()
			{
				@Override
				public void onThreadProgress(Progress progress)
				{
					// Progress is capped at 99, as in realSendMsg.
					callBack.onProgress(progress.value >= 100 ? 99 : progress.value);
				}

				@Override
				public void onThreadResponse(Result result)
				{
					RKCloudLog.d(TAG, "revokeMessage()--onThreadResponse--opCode=" + result.getResultCode());
					// Membership errors clear the chat exactly as in realSendMsg and report the
					// same callback codes.
					if (ResponseCode.ILLEGAL_RECEIVER == result.getResultCode())
					{
						if ("SINGLE".equals(chatType))
						{
							dbHelper.deleteChatCompletely(msg.mChatId);
							callBack.onFailed(5, null);
							return;
						}
					}
					else if (ResponseCode.UNUSER_IN_GROUP == result.getResultCode())
					{
						dbHelper.deleteChatCompletely(msg.mChatId);
						callBack.onFailed(2022, null);
						return;
					}
					else if(ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
					{
						dbHelper.deleteChatCompletely(msg.mChatId);
						callBack.onFailed(2021, null);
						return;
					}
					else
					{
						if (result.getResultCode() == 0)
						{
							// The local row becomes MESSAGE_REVOKE only on success. After that,
							// updateMsgStatus never changes its status again.
							msg.mStatus = MSG_STATUS.MESSAGE_REVOKE;
							updateMsgStatus(msg.mMsgSerialNum, msg.mStatus, true);
						}
					}
					if (result.getResultCode() == 0)
					{
						callBack.onSuccess(null);
					}
					else
					{
						int resultCode;
						// The mapping matches realSendMsg except that there is no file-size case.
						switch (result.getResultCode())
						{
							case 1:
								resultCode = 2;
								break;
							case 9999:
								resultCode = 3;
								break;
							default:
								resultCode = 1;
								break;
						}
						callBack.onFailed(resultCode, null);
					}
					RKCloudLog.d(TAG, String.format("revokeMessage--response time=%dms", System.currentTimeMillis() - time));
				}
			};
			RKCloud.chatRequest(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RKCloudLog.d(TAG, "revokeMessage--end");
	}

	@Override
	public void downThumbImage(String msgSerialNum, RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "downThumbImage--begin");

		// An id longer than 100 characters is rejected silently, as in the other send and download
		// calls.
		if (TextUtils.isEmpty(msgSerialNum) || msgSerialNum.length() > 100 || callBack == null)
		{
			RKCloudLog.w(TAG, "downThumbImage--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);

			return;
		}

		// 两分钟之内只允许下载一次
		long lastDownloadTime = thumbDownloadTimes.containsKey(msgSerialNum) ? thumbDownloadTimes.get(msgSerialNum) : 0;
		// A second request for the same thumbnail within 120000 ms (two minutes) of the last
		// recorded start fails with code 10.
		if (lastDownloadTime > 0 && System.currentTimeMillis() - lastDownloadTime < 120000)
		{
			callBack.onFailed(10, null);
			return;
		}
		// A stale entry two minutes old or older is dropped before the new download records its
		// own start time.
		thumbDownloadTimes.remove(msgSerialNum);

		RKCloudChatBaseMessage msg = TextUtils.isEmpty(msgSerialNum) ? null : dbHelper.queryMsgBySerialNum(msgSerialNum);
		if (msg == null)
		{
			callBack.onFailed(2001, null);
			RKCloudLog.w(TAG, "downThumbImage--end, reason:mms is not exist.");
			return;
		}

		// A message without a server file id, or of a non-media type, fails with code 3 inside
		// realDownMediaMMS.
		realDownMediaMMS(msg, true, callBack);
		RKCloudLog.d(TAG, "downThumbImage--end");
	}

	@Override
	public void downMediaFile(String msgSerialNum, RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "downMediaFile--begin");

		if (TextUtils.isEmpty(msgSerialNum) || msgSerialNum.length() > 100 || callBack == null)
		{
			RKCloudLog.w(TAG, "downMediaFile--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		// 两分钟之内只允许下载一次
		long lastDownloadTime = mediaDownloadTimes.containsKey(msgSerialNum) ? mediaDownloadTimes.get(msgSerialNum) : 0;
		// Worked example: a download started 90000 ms ago gives 90000 < 120000, so the call fails
		// with code 10. At 120000 ms or more, a new download is allowed.
		if (lastDownloadTime > 0 && System.currentTimeMillis() - lastDownloadTime < 120000)
		{
			callBack.onFailed(10, null);
			return;
		}
		mediaDownloadTimes.remove(msgSerialNum);

		// 安全性考虑，数据库查询一下
		RKCloudChatBaseMessage msg = TextUtils.isEmpty(msgSerialNum) ? null : dbHelper.queryMsgBySerialNum(msgSerialNum);
		if (msg == null)
		{
			callBack.onFailed(2001, null);
			RKCloudLog.w(TAG, "downMediaFile--end, reason:mms is not exist.");
			return;
		}

		// realDownMediaMMS returns 1 once the request is queued and -1 when the message cannot be
		// downloaded. A message already READED keeps its status either way.
		long opRet = realDownMediaMMS(msg, false, callBack);
		MSG_STATUS needUpdateStatus = null;
		// A queued download marks the message RECEIVE_DOWNING, and a refused one
		// RECEIVE_DOWNFAILED, unless it is already in that state.
		if (opRet > 0)
		{
			// 正在下载状态需要更新
			if (MSG_STATUS.READED != msg.mStatus && MSG_STATUS.RECEIVE_DOWNING != msg.mStatus)
			{
				needUpdateStatus = MSG_STATUS.RECEIVE_DOWNING;
			}
		}
		else
		{
			// 下载失败状态需要更新
			if (MSG_STATUS.READED != msg.mStatus && MSG_STATUS.RECEIVE_DOWNFAILED != msg.mStatus)
			{
				needUpdateStatus = MSG_STATUS.RECEIVE_DOWNFAILED;
			}
		}

		if (needUpdateStatus != null)
		{
			// The status change is not dispatched. The caller follows the download through its own
			// callback.
			updateMsgStatus(msgSerialNum, needUpdateStatus, false);
		}
		RKCloudLog.d(TAG, "downMediaFile--end");
	}

	/**
	 * Builds a per-message target path, checks that it stays inside the media folder, records the
	 * start time used for throttling and queues a file request. The response stores the saved path
	 * and status, then reports to the callback, or to onMsgHasChanged when the callback is null.
	 */
	private long realDownMediaMMS(final RKCloudChatBaseMessage msg, final boolean isDownThumbImage, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "realDownMediaMMS--begin");
		// Without a server file id there is nothing to fetch, so code 3 is reported and -1
		// returned.
		if (msg.mFileId <= 0)
		{
			// A null callback is normal for the automatic thumbnail fetches started by
			// refreshMsgStatus and processMessages.
			if (callBack != null)
			{
				callBack.onFailed(3, null);
			}
			return -1;
		}

		// 保留原文件的后缀名
		String extension = "";
		String rawName = msg.mFileName;
		// The extension is everything from the last dot, so "a.mp3" gives ".mp3", while "a" or an
		// empty name gives "".
		if (!TextUtils.isEmpty(rawName) && -1 != rawName.lastIndexOf("."))
		{
			extension = rawName.substring(rawName.lastIndexOf("."));
		}

		String leafDir = "";
		// md5Value starts as the message serial number and only gains "_thumb" for thumbnails.
		String md5Value = msg.mMsgSerialNum;
		if (msg instanceof ImageMessage)
		{
			leafDir = "images";
			// Image files are stored without an extension, both the thumbnail and the full image.
			// Video files drop the extension only for the thumbnail.
			extension = "";
			if (isDownThumbImage)
			{
				md5Value += "_thumb";
			}
		}
		else if (msg instanceof AudioMessage)
		{
			leafDir = "audios";
		}
		else if (msg instanceof VideoMessage)
		{
			leafDir = "videos";
			if (isDownThumbImage)
			{
				md5Value += "_thumb";
				extension = "";
			}
		}
		else if (msg instanceof FileMessage)
		{
			leafDir = "files";
		}

		// Text, custom and other messages have no media folder, so they fail with code 3.
		if (TextUtils.isEmpty(leafDir))
		{
			if (callBack != null)
			{
				callBack.onFailed(3, null);
			}
			return -1;
		}

		// The path has the form <user chat path><leafDir>/<serial>[_thumb]_<0..98><ext>. An image
		// thumbnail becomes something like ".../images/<serial>_thumb_42". The random suffix lets
		// repeated downloads of the same message land in different files.
		final String toPath = String.format("%s%s/%s_%s%s", getUserChatPath(), leafDir, md5Value, new Random().nextInt(99), extension);
		// The serial number and file name come from received messages, and both are built into
		// toPath. The canonical form of the path must stay under the leaf directory. Otherwise
		// nothing is downloaded and code 3 is reported.
		if (!isInsideDir(new File(getUserChatPath(), leafDir), new File(toPath)))
		{
			RKCloudLog.w(TAG, "realDownMediaMMS--end, reason:file path is out of chat directory.");
			if (callBack != null)
			{
				callBack.onFailed(3, null);
			}
			return -1;
		}

		final long time = System.currentTimeMillis();
		Request request = null;

		if (isDownThumbImage)
		{
			// Both requests use getMms.do. The request type and the "thumbnail" parameter tell
			// them apart.
			request = new Request(ChatRequestType.GET_MMS_THUMB, RKCloud.getAPIHost(), "/3.0/getMms.do");
		}
		else
		{
			request = new Request(ChatRequestType.GET_MMS_MEDIA, RKCloud.getAPIHost(), "/3.0/getMms.do");
		}

		// The target path is set as both arg0 and filePath. The response's arg0 is read back as
		// the saved file's path.
		request.arg0 = toPath;
		request.requestType = Request.RequestType.FILE;
		// The "-1" or "-0" suffix keeps the thumbnail request and the full-file request for the
		// same message under different requester ids.
		request.requesterId = msg.mMsgSerialNum + (isDownThumbImage ? "-1" : "-0");
		request.filePath = toPath;
		request.params = new HashMap<String, String>();

		// 视频缩略图使用独立的文件id
		if (isDownThumbImage && msg instanceof VideoMessage)
		{
			// Video thumbnails are a separate server file, so they are fetched by mThumbFileId as
			// a full file ("thumbnail" = 0). Images ask for the thumbnail variant of the main file
			// id instead.
			request.params.put("id", String.valueOf(msg.mThumbFileId));
			request.params.put("thumbnail", "0");
		}
		else
		{
			// Audio, video, file and image bodies, and image thumbnails, are all addressed by
			// mFileId.
			request.params.put("id", String.valueOf(msg.mFileId));
			request.params.put("thumbnail", isDownThumbImage ? "1" : "0");
		}

		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "realDownMediaMMS--onThreadResponse--opCode=" + result.getResultCode());

				if (isDownThumbImage)
				{
					// The throttle entry is cleared as soon as a response arrives, so a finished
					// download never blocks a new request for the full two minutes.
					thumbDownloadTimes.remove(msg.mMsgSerialNum);
				}
				else
				{
					mediaDownloadTimes.remove(msg.mMsgSerialNum);
				}

				// The row is read again because it may have changed or been deleted while the
				// download ran.
				RKCloudChatBaseMessage dbMsg = dbHelper.queryMsgBySerialNum(msg.mMsgSerialNum);
				// A message deleted meanwhile reports 2001, even when the download itself
				// succeeded.
				if (dbMsg == null)
				{
					if (callBack != null)
					{
						callBack.onFailed(2001, null);
					}
					return;
				}

				String contentPath = null;

				MSG_STATUS status = null;
				long saveResult = -1;

				if (isDownThumbImage)
				{
					// 缩略图
					String thumbPath = null;
					// Only a successful response with a saved path updates the thumbnail column. A
					// failed thumbnail leaves the message status untouched.
					if (result.getResultCode() == 0 && (thumbPath = result.arg0) != null)
					{
						saveResult = dbHelper.updateDownMsgContent(msg.mMsgSerialNum, true, null, thumbPath);
					}
				}
				else
				{
					// A message already READED or RECEIVE_DOWNED keeps its status, and only its
					// content path is refreshed on success. Otherwise success moves it to READED,
					// and failure moves it to RECEIVE_DOWNFAILED unless it is there already.
					if (MSG_STATUS.READED != dbMsg.mStatus && MSG_STATUS.RECEIVE_DOWNED != dbMsg.mStatus)
					{
						if (result.getResultCode() == 0)
						{
							contentPath = result.arg0;
							status = MSG_STATUS.READED;
						}
						else
						{
							if (MSG_STATUS.RECEIVE_DOWNFAILED != dbMsg.mStatus)
							{
								status = MSG_STATUS.RECEIVE_DOWNFAILED;
							}
						}
					}
					else
					{
						if (result.getResultCode() == 0)
						{
							contentPath = result.arg0;
						}
					}

					if (status != null || contentPath != null)
					{
						saveResult = dbHelper.updateDownMsgContent(msg.mMsgSerialNum, false, status, contentPath);

						if (MSG_STATUS.READED == status)
						{
							// queryChat is used to tell single chats from groups. For a group
							// whose members were never synced, it also starts a member sync.
							RKCloudChatBaseChat chat = queryChat(msg.mChatId);
							if (chat != null && chat instanceof SingleChat)
							{
								// 记录单聊多媒体文件下载完成的时间
								mediaDownloadStartTimes.put(msg.mMsgSerialNum, System.currentTimeMillis());
							}
						}
					}
				}

				if (callBack != null)
				{
					// With a callback, the outcome goes there, and onMsgHasChanged is not called.
					if (result.getResultCode() == 0)
					{
						callBack.onSuccess(null);
					}
					else
					{
						int resultCode;
						switch (result.getResultCode())
						{
						case 1:
							resultCode = 2;
							break;
						// A file that is gone on the server maps to 2001, the same code used for a
						// missing local message.
						case ResponseCode.MMS_NOTEXIST_IN_SERVER:
							resultCode = 2001;
							break;
						case 9999:
							resultCode = 3;
							break;
						default:
							resultCode = 1;
							break;
						}
						callBack.onFailed(resultCode, null);
					}
				}
				else
				{
					// 无请求回调时，通知消息已变化
					if (receivedMsgCallBack != null && saveResult > 0)
					{
						receivedMsgCallBack.onMsgHasChanged(msg.mMsgSerialNum);
					}
				}
				RKCloudLog.d(TAG, String.format("realDownMediaMMS--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
				// Thumbnail progress is never reported, and media progress is capped at 99 until
				// the response arrives.
				if (!isDownThumbImage && callBack != null)
				{
					callBack.onProgress(progress.value >= 100 ? 99 : progress.value);
				}
			}
		};
		// 记录下载时间及其对应的消息，用于控制是否可再次下载
		if (isDownThumbImage)
		{
			// The start time is recorded before queuing, so a fast response still clears it.
			// downThumbImage and downMediaFile use it to throttle repeats, and refreshMsgStatus
			// uses it to expire stale downloads.
			thumbDownloadTimes.put(msg.mMsgSerialNum, System.currentTimeMillis());
		}
		else
		{
			mediaDownloadTimes.put(msg.mMsgSerialNum, System.currentTimeMillis());
		}
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "realDownMediaMMS--end");
		// A return of 1 only means the request was queued. The real outcome arrives later in the
		// callback.
		return 1;
	}

	/**
	 * Fetches every group the user belongs to, stores their info and member lists in one pass, and
	 * tells the app through onAllGroupInfoSynComplete. Failures retry on the shared schedule.
	 */
	public final void syncAllGroupInfos()
	{
		if (!RKCloud.isSDKInitSuccess())
		{
			RKCloudLog.d(TAG, "......................getAllGroupInfos--sdk uninit so return.................");
			return;
		}

		RKCloudLog.d(TAG, "getAllGroupInfos--begin");
		final long time = System.currentTimeMillis();

		Request getAllGroups = new Request(ChatRequestType.GET_ALL_GROUPS_INFO, RKCloud.getAPIHost(), "/3.0/getAllGroupsInfo.do");
		getAllGroups.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "getAllGroupInfos--onThreadResponse--opCode=" + result.getResultCode());
				if (result.getResultCode() == 0)
				{
					List<GroupChat> allGroupInfos = null;
					try
					{
						// The body is {"result": [group, ...]}. Each group object is read field by
						// field, with defaults for missing keys.
						JSONArray results = new JSONObject(result.getJsonResult()).getJSONArray("result");
						int length = results.length();
						if (length > 0)
						{
							allGroupInfos = new ArrayList<GroupChat>(length);
							for (int i = 0; i < length; i++)
							{
								// Each element is parsed again from its string form into its own
								// JSONObject.
								JSONObject info = new JSONObject(results.get(i).toString());
								GroupChat groupInfo = new GroupChat();
								groupInfo.mChatId = info.optString("gid", "");
								groupInfo.mChatName = info.optString("gname", "");
								groupInfo.mCreater = info.optString("owner", "");
								// "created" is in seconds and is stored in milliseconds. The
								// current time is used when the key is absent.
								groupInfo.mCreatedTime = info.has("created") ? info.getLong("created") * 1000L : System.currentTimeMillis();
								groupInfo.mTotalUsersCount = info.optInt("total", 0);
								// A missing "invite" defaults to 1, the same default used by
								// syncGroupInfo and applyGroup.
								groupInfo.mInviteAuth = info.optInt("invite", 1);
								groupInfo.mGroupDescription = info.optString("descri", "");
								groupInfo.mInfoLastSyncTime = System.currentTimeMillis();
								// Every group stored by this sync starts with reminders on.
								groupInfo.mRemindStatus = 1;

								JSONArray members = info.optJSONArray("members");
								List<String> groupUsers = new ArrayList<String>();
								if (members != null)
								{
									int membersNumber = members.length();
									for (int j = 0; j < membersNumber; j++)
									{
										JSONObject object = new JSONObject(members.get(j).toString());
										// getString throws when "uname" is missing. The catch
										// below ends the loop, and batchAddGroups still receives
										// the groups completed before the failure.
										String account = object.getString("uname");
										groupUsers.add(account);
									}
								}

								// Stored member lists never include the current user. The same
								// rule holds in syncGroupUsers and applyGroup.
								if (groupUsers.size() > 0 && groupUsers.contains(RKCloud.getUserName()))
								{
									groupUsers.remove(RKCloud.getUserName());
								}

								// Members are written per group inside the loop, before
								// batchAddGroups adds the group rows themselves.
								dbHelper.syncGroupUsers(groupInfo.mChatId, groupUsers);

								allGroupInfos.add(groupInfo);
							}
						}
					}
					catch (Exception e)
					{
						RKCloudLog.w(TAG, "getAllGroupInfos--onThreadResponse--error info=" + e.getMessage());
						e.getStackTrace();
					}

					// The retry timer is cancelled on any 0 result, even when parsing failed. In
					// that case, or when the result array is empty, allGroupInfos stays null.
					if (allGroupsTimer != null)
					{
						// Cancelling here also stops a pending timer when this successful sync was
						// started by the constructor or by a previous timer.
						allGroupsTimer.cancel();
						allGroupsTimer = null;
					}

					// allGroupInfos is null when the result array is empty or unreadable, and that
					// null is passed to batchAddGroups.
					dbHelper.batchAddGroups(allGroupInfos);
					if (groupCallBack != null)
					{
						// This fires for every zero result, even when no groups were stored.
						groupCallBack.onAllGroupInfoSynComplete();
					}
				}
				else
				{
					// A failed sync is retried only while the SDK is still initialised, so no
					// retries are scheduled after logout.
					if (RKCloud.isSDKInitSuccess())
					{
						scheduleAllGroupsRetry();
					}
				}
				RKCloudLog.d(TAG, String.format("getAllGroupInfos--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(getAllGroups);
		RKCloudLog.d(TAG, "getAllGroupInfos--end");
	}

	void scheduleAllGroupsRetry() {
		allGroupsRetryCount++;
		// This uses the same schedule as the other retries: 5, 10, 15, 20 s, repeating, with at
		// most 10 attempts until release() resets the count.
		if (allGroupsRetryCount <= 10) {
			// 设置重试时间
			long delay = allGroupsRetryCount % 4 == 0 ? 20 * 1000L
					: allGroupsRetryCount % 4 * 5 * 1000L;
			if (allGroupsTimer != null) {
				allGroupsTimer.cancel();
			}

			// As with the reminder retries, a fresh Timer replaces the cancelled one.
			allGroupsTimer = new Timer();
			allGroupsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					syncAllGroupInfos();
				}
			}, delay);
		}
	}

	/**
	 * Fetches one group's info and creates or updates its local row. It fires onGroupCreated or
	 * onGroupInfoChanged depending on whether the group was synced before, and starts a member
	 * sync when the members are unknown. A group that no longer exists is deleted locally.
	 */
	private void syncGroupInfo(final String gid)
	{
		RKCloudLog.d(TAG, "syncGroupInfo--begin, groupId=" + gid);
		final long time = System.currentTimeMillis();

		Request request = new Request(ChatRequestType.GET_GROUP_INFO, RKCloud.getAPIHost(), "/3.0/getGroupInfo.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "syncGroupInfo--onThreadResponse--opCode=" + result.getResultCode());
				if (result.getResultCode() == 0)
				{
					try
					{
						// This endpoint returns the group fields at the top level, not under
						// "result" as getAllGroupsInfo does.
						JSONObject info = new JSONObject(result.getJsonResult());
						GroupChat groupInfo = new GroupChat();
						// The id comes from the caller, not from the response, and the description
						// is not read here.
						groupInfo.mChatId = gid;
						groupInfo.mChatName = info.optString("gname", "");
						groupInfo.mCreater = info.optString("owner", "");
						groupInfo.mCreatedTime = info.has("created") ? info.getLong("created") * 1000L : System.currentTimeMillis();
						groupInfo.mTotalUsersCount = info.optInt("total", 0);
						groupInfo.mInviteAuth = info.optInt("invite", 1);
						groupInfo.mInfoLastSyncTime = System.currentTimeMillis();
						groupInfo.mRemindStatus = 1;

						// For an unknown group, the group and its chat record are created and
						// onGroupCreated fires. The last stored message is dispatched if it is a
						// tip or an incoming message, because messages that arrived before the
						// info was known were never delivered. Then the members are fetched.
						RKCloudChatBaseChat oldGroupInfo = dbHelper.queryChatBaseInfo(gid);
						// 本地没有群组信息的情况下
						if (oldGroupInfo == null)
						{
							// A non-positive result from addGroupInfo skips the chat record, the
							// callbacks and the member sync.
							if (dbHelper.addGroupInfo(groupInfo) > 0)
							{
								// 生成对应的会话记录
								dbHelper.initChatRecord(gid);
								if (groupCallBack != null)
								{
									// onGroupCreated marks the first successful sync. It fires
									// here for an unknown group, and below for a row that was
									// never synced.
									groupCallBack.onGroupCreated(gid);
								}

								// 需要校验数据库中，有没有我被拉入群的记录，如果有需要dispatch
								RKCloudChatBaseMessage lastMsg = dbHelper.queryLastMsgInChat(gid);
								if (lastMsg != null && ("TIP".equals(lastMsg.getType()) || MSG_DIRECTION.RECEIVE == lastMsg.mDirection)
										&& receivedMsgCallBack != null)
								{
									receivedMsgCallBack.onReceivedMsg(groupInfo, lastMsg);
								}

								// Members of a new group are always fetched, because none are
								// stored yet.
								syncGroupUsers(gid);
							}
						}
						else
						{
							// 群聊已经存在的情况下，直接更新群信息
							dbHelper.updateChatInfo(groupInfo);

							// 根据上一次同步时间，判断需要执行的回调
							if (oldGroupInfo.mInfoLastSyncTime <= 0)
							{
								if (groupCallBack != null)
								{
									groupCallBack.onGroupCreated(gid);
								}

								// 需要校验数据库中，有没有我被拉入群的记录，如果有需要dispatch
								RKCloudChatBaseMessage lastMsg = dbHelper.queryLastMsgInChat(gid);
								if (lastMsg != null && ("TIP".equals(lastMsg.getType()) || MSG_DIRECTION.RECEIVE == lastMsg.mDirection)
										&& receivedMsgCallBack != null)
								{
									receivedMsgCallBack.onReceivedMsg(groupInfo, lastMsg);
								}
							}
							else if (groupCallBack != null)
							{
								// A group that was synced before only reports onGroupInfoChanged.
								groupCallBack.onGroupInfoChanged(gid);
							}

							if (oldGroupInfo.mUserLastSyncTime <= 0)
							{
								syncGroupUsers(gid);
							}
						}
					}
					catch (Exception e)
					{
						RKCloudLog.w(TAG, "syncGroupInfo--onThreadResponse--exception info=" + e.getMessage());
						e.getStackTrace();
					}
				}
				else if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					// 群已经不存在，直接删除原始数据
					dbHelper.deleteChatCompletely(gid);
					if (groupCallBack != null)
					{
						// Reason 0 marks a removal found by a sync, unlike processLMG, which
						// passes the leave type.
						groupCallBack.onGroupRemoved(gid, 0);
					}
				}
				RKCloudLog.d(TAG, String.format("syncGroupInfo--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "syncGroupInfo--end");
	}

	/**
	 * Fetches a group's member list and replaces the stored one, then stamps users_last_synctime
	 * and fires onGroupInfoChanged and onGroupUsersChanged.
	 */
	private void syncGroupUsers(final String gid)
	{
		RKCloudLog.d(TAG, "syncGroupUsers--begin");
		final long time = System.currentTimeMillis();

		Request request = new Request(ChatRequestType.GET_GROUP_MEMBER_INFO, RKCloud.getAPIHost(), "/3.0/getGroupMemberInfo.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "syncGroupUsers--onThreadResponse--opCode=" + result.getResultCode());
				if (result.getResultCode() == 0)
				{
					// The members are dropped if the group was removed locally while the request
					// was in flight.
					if (!dbHelper.isExistGroupChat(gid))
					{
						return;
					}

					List<String> members = new ArrayList<String>();
					try
					{
						// The body is {"result": ["u1", "u2", ...]}. A missing array leaves the
						// list empty.
						JSONArray array = new JSONObject(result.getJsonResult()).optJSONArray("result");
						if (array != null)
						{
							int length = array.length();
							for (int i = 0; i < length; i++)
							{
								// getString throws on an entry that cannot be read as a string.
								// The catch keeps the members read before it.
								members.add(array.getString(i));
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					// An empty member list changes nothing, and users_last_synctime stays unset,
					// so the next queryChat or syncGroupInfo asks again.
					if (members.size() > 0)
					{
						if (members.contains(RKCloud.getUserName()))
						{
							members.remove(RKCloud.getUserName());
						}
						// The sync time is stamped and the callbacks fire only when syncGroupUsers
						// reports a change.
						if (dbHelper.syncGroupUsers(gid, members) > 0)
						{
							ContentValues values = new ContentValues();
							// A users_last_synctime above 0 is what queryChat and syncGroupInfo
							// test to skip a new member fetch.
							values.put("users_last_synctime", System.currentTimeMillis());
							dbHelper.updateChatValues(gid, values);

							if (groupCallBack != null)
							{
								groupCallBack.onGroupInfoChanged(gid);
								groupCallBack.onGroupUsersChanged(gid);
							}
						}
					}
				}
				else if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					// 群已经不存在，直接删除原始数据
					dbHelper.deleteChatCompletely(gid);
					if (groupCallBack != null)
					{
						groupCallBack.onGroupRemoved(gid, 0);
					}
				}
				RKCloudLog.d(TAG, String.format("syncGroupUsers--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "syncGroupUsers--end");
	}

	/**
	 * Does the same work as syncGroupInfo for an app request, and also reports the built GroupChat
	 * through onSuccess or maps the failure code for the caller.
	 */
	@Override
	public void queryGroupInfo(String groupChatId, final RKCloudChatRequestCallBack callBack)
	{
		// The log text uses the syncGroupInfo name for this method.
		RKCloudLog.d(TAG, "syncGroupInfo--begin, groupId=" + groupChatId);
		if (TextUtils.isEmpty(groupChatId) || callBack == null)
		{
			RKCloudLog.w(TAG, "syncGroupInfo--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		final long time = System.currentTimeMillis();

		final String gid = groupChatId;
		Request request = new Request(ChatRequestType.GET_GROUP_INFO, RKCloud.getAPIHost(), "/3.0/getGroupInfo.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", gid);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "syncGroupInfo--onThreadResponse--opCode=" + result.getResultCode());
				if (result.getResultCode() == 0)
				{
					try
					{
						JSONObject info = new JSONObject(result.getJsonResult());
						GroupChat groupInfo = new GroupChat();
						groupInfo.mChatId = gid;
						groupInfo.mChatName = info.optString("gname", "");
						groupInfo.mCreater = info.optString("owner", "");
						groupInfo.mCreatedTime = info.has("created") ? info.getLong("created") * 1000L : System.currentTimeMillis();
						groupInfo.mTotalUsersCount = info.optInt("total", 0);
						groupInfo.mInviteAuth = info.optInt("invite", 1);
						groupInfo.mInfoLastSyncTime = System.currentTimeMillis();
						groupInfo.mRemindStatus = 1;

						RKCloudChatBaseChat oldGroupInfo = dbHelper.queryChatBaseInfo(gid);
						// 本地没有群组信息的情况下
						if (oldGroupInfo == null)
						{
							if (dbHelper.addGroupInfo(groupInfo) > 0)
							{
								// 生成对应的会话记录
								dbHelper.initChatRecord(gid);
								if (groupCallBack != null)
								{
									groupCallBack.onGroupCreated(gid);
								}

								// 需要校验数据库中，有没有我被拉入群的记录，如果有需要dispatch
								RKCloudChatBaseMessage lastMsg = dbHelper.queryLastMsgInChat(gid);
								if (lastMsg != null && ("TIP".equals(lastMsg.getType()) || MSG_DIRECTION.RECEIVE == lastMsg.mDirection)
										&& receivedMsgCallBack != null)
								{
									receivedMsgCallBack.onReceivedMsg(groupInfo, lastMsg);
								}

								syncGroupUsers(gid);
							}
						}
						else
						{
							// 群聊已经存在的情况下，直接更新群信息
							dbHelper.updateChatInfo(groupInfo);

							// 根据上一次同步时间，判断需要执行的回调
							if (oldGroupInfo.mInfoLastSyncTime <= 0)
							{
								if (groupCallBack != null)
								{
									groupCallBack.onGroupCreated(gid);
								}

								// 需要校验数据库中，有没有我被拉入群的记录，如果有需要dispatch
								RKCloudChatBaseMessage lastMsg = dbHelper.queryLastMsgInChat(gid);
								if (lastMsg != null && ("TIP".equals(lastMsg.getType()) || MSG_DIRECTION.RECEIVE == lastMsg.mDirection)
										&& receivedMsgCallBack != null)
								{
									receivedMsgCallBack.onReceivedMsg(groupInfo, lastMsg);
								}
							}
							else if (groupCallBack != null)
							{
								groupCallBack.onGroupInfoChanged(gid);
							}

							if (oldGroupInfo.mUserLastSyncTime <= 0)
							{
								syncGroupUsers(gid);
							}
						}
						
						// onSuccess is reached only when the local update did not throw. If an
						// exception occurs, the callback never fires.
						callBack.onSuccess(groupInfo);
					}
					catch (Exception e)
					{
						RKCloudLog.w(TAG, "syncGroupInfo--onThreadResponse--exception info=" + e.getMessage());
						e.getStackTrace();
					}
				}
				else if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					// 群已经不存在，直接删除原始数据
					dbHelper.deleteChatCompletely(gid);
					if (groupCallBack != null)
					{
						groupCallBack.onGroupRemoved(gid, 0);
					}
					// A missing group is deleted locally, announced through onGroupRemoved and
					// reported to the caller as 2021.
					callBack.onFailed(2021, null);
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					// Code 3008 maps to 2027 here, the same callback code kickUser uses for a
					// non-creator.
					case ResponseCode.UN_KICK_AUTH:
						resultCode = 2027;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("syncGroupInfo--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "syncGroupInfo--end");
	}
	
	/**
	 * Creates a group from cleaned member accounts. On success it stores the group, a join tip and
	 * the member list locally before calling onSuccess with the new id.
	 */
	@Override
	public void applyGroup(List<String> members, final String name, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "applyGroup--begin");
		// At least two members and a name of 1 to 30 characters are required. Otherwise the call
		// returns without any callback.
		if (members == null || members.size() < 2 || TextUtils.isEmpty(name) || name.length() > 30 || callBack == null)
		{
			RKCloudLog.w(TAG, "applyGroup--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		// The limit is tested on the raw list, before duplicates and the current user are removed.
		// With a limit of 100, a list of 100 accounts fails with 2024.
		if (members.size() >= getMaxNumOfGroupUsers())
		{
			callBack.onFailed(2024, null);
			RKCloudLog.w(TAG, "applyGroup--end, reason:users count beyond.");
			return;
		}

		final List<String> allMembers = new ArrayList<String>(members.size());
		for (String accountEntity : members)
		{
			if (TextUtils.isEmpty(accountEntity))
			{
				callBack.onFailed(3, null);
				return;
			}

			// Accounts are trimmed and lowercased with Locale.US before the length and duplicate
			// checks, so " U1 " and "u1" count as one member.
			String usr = accountEntity.trim().toLowerCase(Locale.US);
			if (usr.length() <= 0 || usr.length() > 50)
			{
				callBack.onFailed(3, null);
				RKCloudLog.w(TAG, "applyGroup--end, reason:accounts is empty or repeat, or contain yourself account.");
				return;
			}

			// The current user and duplicates, compared after trimming and lowercasing, are
			// dropped without error.
			if (!usr.equals(RKCloud.getUserName()) && !allMembers.contains(usr))
			{
				allMembers.add(usr);
			}
			else
			{
				RKCloudLog.w(TAG, "applyGroup--userName not add members account = " + usr);
			}
		}

		final long time = System.currentTimeMillis();

		Request request = new Request(ChatRequestType.CREATE_GROUP, RKCloud.getAPIHost(), "/3.0/createGroup.do");
		request.params = new HashMap<String, String>();
		request.params.put("gname", name);
		// joinAccounts produces a comma list such as "u1,u2".
		request.params.put("members", joinAccounts(allMembers));
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "applyGroup--onThreadResponse--opCode=" + result.getResultCode());
				String groupId = null;
				if (result.getResultCode() == 0)
				{
					try
					{
						JSONObject info = new JSONObject(result.getJsonResult());
						// A missing "gid" gives an empty group id, which is still stored.
						groupId = info.optString("gid", "");

						GroupChat groupInfo = new GroupChat();
						groupInfo.mChatId = groupId;
						// The current user is recorded as creator. The info and member sync times
						// are set to now, so queryChat neither hides the group nor starts a member
						// sync.
						groupInfo.mCreater = RKCloud.getUserName();
						groupInfo.mChatName = name;
						groupInfo.mCreatedTime = System.currentTimeMillis();
						groupInfo.mRemindStatus = 1;
						groupInfo.mInviteAuth = info.optInt("invite", 1);
						groupInfo.mInfoLastSyncTime = System.currentTimeMillis();
						groupInfo.mUserLastSyncTime = System.currentTimeMillis();
						groupInfo.mTotalUsersCount = info.optInt("total", 0);

						// The join tip is stored right away. mLastMsgId 0 and mLastMsgCreatedTime
						// point the chat summary at it before the members are written.
						RKCloudChatBaseMessage msg = buildGroupJoinTip(groupId, RKCloud.getUserName(), allMembers);
						dbHelper.addChatMsg("GROUP", msg);
						// 更新最后一条消息概要
						groupInfo.mLastMsgId = 0;
						groupInfo.mLastMsgCreatedTime = msg.mCreatedTime;
						dbHelper.updateChatInfo(groupInfo);
						// allMembers never contains the current user, which matches how member
						// lists are stored elsewhere.
						dbHelper.syncGroupUsers(groupId, allMembers);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				if (result.getResultCode() == 0)
				{
					// A parse failure after a zero code still calls onSuccess, with a null id when
					// the body could not be read at all.
					callBack.onSuccess(groupId);
				}
				else if (ResponseCode.CREATE_GROUP_FAILED == result.getResultCode())
				{
					String failAccounts = null;
					try
					{
						// The "fail" text is passed to the caller with code 5. A body that cannot
						// be parsed produces no callback.
						failAccounts = new JSONObject(result.getJsonResult()).optString("fail", "");
						callBack.onFailed(5, failAccounts);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case ResponseCode.GROUP_USERS_COUNT_BEYOND:
						resultCode = 2024;
						break;
					case ResponseCode.GROUP_COUNT_BEYOND:
						resultCode = 2023;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("applyGroup--response time=%dms", System.currentTimeMillis() - time));
			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "applyGroup--end");
	}

	@Override
	public void modifyGroupName(String name, String groupChatId, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "modifyGroupName--begin");
		// Names of up to 100 characters are accepted here, while applyGroup limits new groups to
		// 30.
		if (TextUtils.isEmpty(groupChatId) || TextUtils.isEmpty(name) || name.length() > 100 || callBack == null)
		{
			RKCloudLog.w(TAG, "modifyGroupName--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		final String gid = groupChatId;
		final String gname = name;
		// The id is used as given, without lowercasing.
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(groupChatId);
		if (chatInfo == null || !(chatInfo instanceof GroupChat))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "modifyGroupName--end, reason:some params are error.");
			return;
		}
		else if (((GroupChat) chatInfo).getGroupName().equals(name))
		{
			// 群名未变化的情况下，直接返回成功
			callBack.onSuccess(null);
			// An unchanged name, compared case-sensitively, succeeds with a null result and sends
			// no request.
			RKCloudLog.w(TAG, "modifyGroupName--end, reason:group name is not changed.");
			return;
		}

		final long time = System.currentTimeMillis();
		Request request = new Request(ChatRequestType.UPDATE_GROUP_INFO, RKCloud.getAPIHost(), "/3.0/updateGroupInfo.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", groupChatId);
		request.params.put("gname", name);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "modifyGroupName--onThreadResponse--opCode=" + result.getResultCode());
				if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					// Unlike syncGroupInfo, no onGroupRemoved fires here. Only the caller hears
					// 2021.
					dbHelper.deleteChatCompletely(gid);
					callBack.onFailed(2021, null);
					return;
				}
				else
				{
					if (result.getResultCode() == 0)
					{
						ContentValues values = new ContentValues();
						values.put("name", gname);
						// The local name changes only after the server accepts it.
						dbHelper.updateChatValues(gid, values);
					}
				}

				if (result.getResultCode() == 0)
				{
					callBack.onSuccess(gid);
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case ResponseCode.NOT_GROUP_CREATER:
						resultCode = 2028;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("modifyGroupName--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "modifyGroupName--end");
	}

	@Override
	public void modifyGroupDescription(String remark, String groupChatId, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "modifyGroupRemark--begin");
		// An empty description is rejected, so this method cannot clear it.
		if (TextUtils.isEmpty(groupChatId) || TextUtils.isEmpty(remark) || callBack == null)
		{
			RKCloudLog.w(TAG, "modifyGroupRemark--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		final String gid = groupChatId;
		final String gremark = remark;
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(groupChatId);
		if (chatInfo == null || !(chatInfo instanceof GroupChat))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "modifyGroupRemark--end, reason:some params are error.");
			return;
		}
		else if (((GroupChat) chatInfo).getGroupDescription().equals(remark))
		{
			// 群公告未变化的情况下，直接返回成功
			callBack.onSuccess(null);
			RKCloudLog.w(TAG, "modifyGroupRemark--end, reason:invite auth is not changed.");
			return;
		}

		final long time = System.currentTimeMillis();
		Request request = new Request(ChatRequestType.UPDATE_GROUP_INFO, RKCloud.getAPIHost(), "/3.0/updateGroupInfo.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", groupChatId);
		request.params.put("descri", remark);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "modifyGroupRemark--onThreadResponse--opCode=" + result.getResultCode());

				if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					dbHelper.deleteChatCompletely(gid);
					callBack.onFailed(2021, null);
					return;
				}
				else
				{
					if (result.getResultCode() == 0)
					{
						ContentValues values = new ContentValues();
						// The description is stored in the "remark" column, the same column that
						// modifyGroupRemark and processCMG write.
						values.put("remark", gremark);
						dbHelper.updateChatValues(gid, values);
					}
				}

				if (result.getResultCode() == 0)
				{
					callBack.onSuccess(gid);
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case ResponseCode.NOT_GROUP_CREATER:
						resultCode = 2028;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("modifyGroupRemark--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "modifyGroupRemark--end");
	}

	@Override
	public void modifyGroupInviteAuth(String groupChatId, boolean isOthersInvite, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "modifyGroupInviteAuth--begin");
		if (TextUtils.isEmpty(groupChatId) || callBack == null)
		{
			RKCloudLog.w(TAG, "modifyGroupInviteAuth--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		final String gid = groupChatId;
		final boolean entity = isOthersInvite;
		// Further down, "1 == chatInfo.mInviteAuth == isOthersInvite" evaluates as (1 ==
		// mInviteAuth) == isOthersInvite. It is true when the stored flag already matches the
		// request. For example, stored 1 with isOthersInvite true gives true == true, so success
		// is reported without a request.
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(groupChatId);
		if (chatInfo == null || !(chatInfo instanceof GroupChat))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "modifyGroupInviteAuth--end, reason:some params are error.");
			return;
		}
		else if (!(chatInfo.mCreater).equalsIgnoreCase(RKCloud.getUserName()))
		{
			// The creator check runs locally, so a non-creator gets 2025 without a request.
			callBack.onFailed(2025, null);
			RKCloudLog.w(TAG, "modifyGroupInviteAuth--end, reason:you are not group creater.");
			return;
		}
		else if (1 == chatInfo.mInviteAuth == isOthersInvite)
		{
			// 邀请权限未变化的情况下，直接返回成功
			callBack.onSuccess(null);
			RKCloudLog.w(TAG, "modifyGroupInviteAuth--end, reason:invite auth is not changed.");
			return;
		}

		final long time = System.currentTimeMillis();
		Request request = new Request(ChatRequestType.OPERATE_GROUP_AUTHORITY, RKCloud.getAPIHost(), "/3.0/operatorGroupAuthority.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", groupChatId);
		// The new permission travels as "status" "1" or "0", and is stored as invite_authority
		// after success.
		request.params.put("status", isOthersInvite ? "1" : "0");
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "modifyGroupInviteAuth--onThreadResponse--opCode=" + result.getResultCode());

				if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					dbHelper.deleteChatCompletely(gid);
					callBack.onFailed(2021, null);
					return;
				}
				else
				{
					if (result.getResultCode() == 0)
					{
						ContentValues values = new ContentValues();
						values.put("invite_authority", entity ? 1 : 0);
						dbHelper.updateChatValues(gid, values);
					}
				}

				if (result.getResultCode() == 0)
				{
					callBack.onSuccess(gid);
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case ResponseCode.NOT_GROUP_CREATER:
						resultCode = 2028;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("modifyGroupInviteAuth--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "modifyGroupInviteAuth--end");
	}

	@Override
	public void inviteUsers(final String groupChatId, List<String> members, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "inviteUsers--begin");
		if (TextUtils.isEmpty(groupChatId) || members == null || members.size() == 0 || callBack == null)
		{
			RKCloudLog.w(TAG, "inviteUsers--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		final List<String> allMembers = new ArrayList<String>(members.size());
		for (String account : members)
		{
			if (TextUtils.isEmpty(account))
			{
				callBack.onFailed(3, null);
				return;
			}

			// Account cleanup matches applyGroup: trim, lowercase, then require 1 to 50
			// characters.
			String usr = account.trim().toLowerCase(Locale.US);
			if (usr.length() <= 0 || usr.length() > 50)
			{
				callBack.onFailed(3, null);
				RKCloudLog.w(TAG, "applyGroup--end, reason:accounts is empty or repeat, or contain yourself account.");
				return;
			}
			// Inviting yourself fails with 2006, and duplicates are silently dropped.
			if (usr.equals(RKCloud.getUserName()))
			{
				// Any occurrence of the current user's account fails the whole call with 2006.
				callBack.onFailed(2006, null);
				RKCloudLog.w(TAG, "applyGroup--userName not add members account = " + usr);
				return;
			}

			if (allMembers.contains(usr))
			{
				RKCloudLog.w(TAG, "applyGroup--userName not add members account = " + usr);
			}
			else
			{
				allMembers.add(usr);
			}
		}

		RKCloudChatBaseChat chat = dbHelper.queryChatBaseInfo(groupChatId);
		if (chat == null || !(chat instanceof GroupChat))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "inviteUsers--end, reason:some params are error.");
			return;
		}
		else if (members.size() + chat.mTotalUsersCount > getMaxNumOfGroupUsers())
		{
			// The check uses the raw list size plus the stored total. With 98 members, 3 invitees
			// and a limit of 100, 101 > 100 fails with 2024.
			callBack.onFailed(2024, null);
			RKCloudLog.w(TAG, "inviteUsers--end, reason:users count beyond.");
			return;
		}
			
		final long time = System.currentTimeMillis();
		Request request = new Request(ChatRequestType.INVITE_GROUP, RKCloud.getAPIHost(), "/3.0/inviteGroup.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", groupChatId);
		request.params.put("members", joinAccounts(allMembers));
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "inviteUsers--onThreadResponse--opCode=" + result.getResultCode());

				if (ResponseCode.UNUSER_IN_GROUP == result.getResultCode())
				{
					// Membership errors delete the group locally, as in the send paths.
					dbHelper.deleteChatCompletely(groupChatId);
					callBack.onFailed(2022, null);
					return;
				}
				else if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					dbHelper.deleteChatCompletely(groupChatId);
					callBack.onFailed(2021, null);
					return;
				}
				else if (result.getResultCode() == 0)
				{
					RKCloudChatBaseMessage msg;
					// The tip is stored only if at least one new member row was added.
					if (dbHelper.addGroupUsers(groupChatId, allMembers) > 0
							&& (msg = buildGroupJoinTip(groupChatId, RKCloud.getUserName(), allMembers)) != null)
					{
						// 构造邀请tip并保存
						dbHelper.addChatMsg("GROUP", msg);
					}

					try
					{
						// optInt gives 0 when "total" is missing, and that 0 is stored as the
						// member count.
						int total = new JSONObject(result.getJsonResult()).optInt("total");
						// 更新成员数
						dbHelper.updateTotalUsersCount(groupChatId, total);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				if (result.getResultCode() == 0)
				{
					callBack.onSuccess(null);
				}
				else if (ResponseCode.INVITE_FAILED == result.getResultCode())
				{
					try
					{
						String failAccounts = null;
						failAccounts = new JSONObject(result.getJsonResult()).optString("fail", "");
						// INVITE_FAILED passes the "fail" text with code 5, while
						// INVITE_USER_EXIST below uses 2029.
						callBack.onFailed(5, failAccounts);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else if (ResponseCode.INVITE_USER_EXIST == result.getResultCode())
				{
					try
					{
						String failAccounts = null;
						failAccounts = new JSONObject(result.getJsonResult()).optString("fail", "");
						callBack.onFailed(2029, failAccounts);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case ResponseCode.GROUP_USERS_COUNT_BEYOND:
						resultCode = 2024;
						break;
					case ResponseCode.UN_INVITE_AUTH:
						resultCode = 2026;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("inviteUsers--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "inviteUsers--end");
	}

	@Override
	public void quitGroup(String groupChatId, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "quitGroup--begin");
		if (TextUtils.isEmpty(groupChatId) || callBack == null)
		{
			RKCloudLog.w(TAG, "quitGroup--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		final String hereGroupId = groupChatId;
		// The id is used as given.
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(groupChatId);
		// A group unknown locally counts as already left, so onSuccess is called without a
		// request.
		if (chatInfo == null)
		{
			callBack.onSuccess(null);
			return;
		}
		else if (!(chatInfo instanceof GroupChat))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "quitGroup--end, reason:param is error.");
			return;
		}

		final long time = System.currentTimeMillis();
		Request leaveGroup = new Request(ChatRequestType.LEAVE_GROUP, RKCloud.getAPIHost(), "/3.0/leaveGroup.do");
		leaveGroup.params = new HashMap<String, String>();
		leaveGroup.params.put("gid", groupChatId);
		leaveGroup.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "quitGroup--onThreadResponse--opCode=" + result.getResultCode());
				// Local data is deleted only on 0. Codes 3004 and 3006 still report success, but
				// the local rows stay.
				if (result.getResultCode() == 0)
				{
					// The local chat is deleted only after the server's answer, and
					// groupCallBack.onGroupRemoved is not fired here.
					dbHelper.deleteChatCompletely(hereGroupId);
				}

				if (result.getResultCode() == 0 || ResponseCode.GROUP_NOT_EXIST == result.getResultCode() || ResponseCode.UNUSER_IN_GROUP == result.getResultCode())
				{
					callBack.onSuccess(null);
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("quitGroup--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(leaveGroup);
		RKCloudLog.d(TAG, "quitGroup--end");
	}

	@Override
	public void kickUser(String groupChatId, String account, final RKCloudChatRequestCallBack callBack)
	{
		RKCloudLog.d(TAG, "kickUser--begin");
		if (TextUtils.isEmpty(groupChatId) || TextUtils.isEmpty(account) || account.length() > 50 || callBack == null)
		{
			RKCloudLog.w(TAG, "kickUser--end, reason:some params is null.");
			return;
		}

		if (!RKCloud.isSDKInitSuccess())
		{
			callBack.onFailed(4, null);
			return;
		}

		// The account is lowercased before both the self check and the request.
		final String member = account.toLowerCase(Locale.US);
		// The current user cannot be kicked, and only the group creator may kick.
		if (member.equalsIgnoreCase(RKCloud.getUserName()))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "kickUser--end, reason:param is error.");
			return;
		}

		RKCloudChatBaseChat chat = dbHelper.queryChatBaseInfo(groupChatId);
		if (chat == null || !(chat instanceof GroupChat))
		{
			callBack.onFailed(3, null);
			RKCloudLog.w(TAG, "kickUser--end, reason:group is not exist.");
			return;
		}
		else if (!(chat.mCreater).equalsIgnoreCase(RKCloud.getUserName()))
		{
			callBack.onFailed(2027, null);
			RKCloudLog.w(TAG, "kickUser--end, reason:forbidden kick operation.");
			return;
		}

		final long time = System.currentTimeMillis();
		final String gid = groupChatId;
		Request request = new Request(ChatRequestType.KICK_FROM_GROUP, RKCloud.getAPIHost(), "/3.0/kickFromGroup.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", groupChatId);
		request.params.put("member", member);
		request.mHttpCallback = new HttpCallback()
		{
			@Override
			public void onThreadResponse(Result result)
			{
				RKCloudLog.d(TAG, "kickUser--onThreadResponse--opCode=" + result.getResultCode());
				if (ResponseCode.UNUSER_IN_GROUP == result.getResultCode())
				{
					dbHelper.deleteChatCompletely(gid);
					callBack.onFailed(2022, null);
					return;
				}
				else if (ResponseCode.GROUP_NOT_EXIST == result.getResultCode())
				{
					dbHelper.deleteChatCompletely(gid);
					callBack.onFailed(2021, null);
					return;
				}
				else if (result.getResultCode() == 0)
				{
					// The removed member gets a leave tip like a voluntary leaver, and the member
					// count is taken from the server's "total".
					dbHelper.deleteGroupUsers(gid, new String[]{member});

					// The tip uses the contact name when contactCallBack supplies a non-empty one,
					// otherwise the account itself.
					RKCloudChatBaseMessage msg = buildGroupLeaveTip(gid, member);
					dbHelper.addChatMsg("GROUP", msg);

					try
					{
						int total = new JSONObject(result.getJsonResult()).optInt("total");
						// 更新成员数
						dbHelper.updateTotalUsersCount(gid, total);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				if (result.getResultCode() == 0)
				{
					callBack.onSuccess(null);
				}
				else
				{
					int resultCode;
					switch (result.getResultCode())
					{
					case 1:
						resultCode = 2;
						break;
					case ResponseCode.UN_KICK_AUTH:
						resultCode = 2027;
						break;
					case 9999:
						resultCode = 3;
						break;
					default:
						resultCode = 1;
						break;
					}
					callBack.onFailed(resultCode, null);
				}
				RKCloudLog.d(TAG, String.format("kickUser--response time=%dms", System.currentTimeMillis() - time));

			}

			@Override
			public void onThreadProgress(Progress progress)
			{
			}
		};
		RKCloud.chatRequest(request);
		RKCloudLog.d(TAG, "kickUser--end");
	}

	/**
	 * This is synchronized so that batches from concurrent onMessageReceive calls do not
	 * interleave. The shared pending-group and unnotified lists are only touched under this lock.
	 */
	private synchronized void processReceivedMsgs(final List<String> messages)
	{
		if (messages.size() == 0)
		{
			return;
		}

		RKCloudLog.d(TAG, "processReceivedMsgs--begin");
		long time = System.currentTimeMillis();

		ChatMessage msg = null;
		String msgType = null;
		List<ChatMessage> processAbleTempMsgs = new ArrayList<ChatMessage>(messages.size());
		for (String message : messages)
		{
			// Unparseable strings yield null and are skipped without affecting the rest of the
			// batch.
			msg = ChatMessage.parse(message);
			if (msg == null)
			{
				continue;
			}

			msgType = msg.getType();
			// Chat messages are batched so they can be stored in one database pass. Each JMG, LMG,
			// MSR or CMG event first flushes the batch, so it is applied after every chat message
			// that arrived before it.
			if ("MMS".equals(msgType) || "GMG".equals(msgType))
			{
				// Worked example: [MMS a, MMS b, JMG, MMS c] stores a and b together, then applies
				// the JMG, then stores c in the final flush.
				processAbleTempMsgs.add(msg);
			}
			else if ("JMG".equals(msgType))
			{
				// 先处理可处理的MMS和GMG消息
				processMessages(processAbleTempMsgs);
				processAbleTempMsgs.clear();
				processJMG(msg);
			}
			else if ("LMG".equals(msgType))
			{
				// 先处理可处理的MMS和GMG消息
				processMessages(processAbleTempMsgs);
				processAbleTempMsgs.clear();
				processLMG(msg);
			}
			else if ("GUP".equals(msgType))
			{
				// GUP only queues a group sync, which runs after the whole batch, so it does not
				// need to flush pending messages first.
				processGUP(msg);
			}
			else if ("MSR".equals(msgType))
			{
				// 先处理可处理的MMS和GMG消息
				processMessages(processAbleTempMsgs);
				processAbleTempMsgs.clear();
				processMSR(msg);
			}
			else if ("CMG".equals(msgType))
			{
				// 先处理可处理的MMS和GMG消息
				processMessages(processAbleTempMsgs);
				processAbleTempMsgs.clear();
				processCMG(msg);
			}
		}

		// 处理遗留的消息
		if (processAbleTempMsgs.size() > 0)
		{
			processMessages(processAbleTempMsgs);
		}

		// 获取未同步的群信息
		for (String gid : pendingGroupIds)
		{
			// Groups are synced after every message in the batch has been processed. Each group id
			// is queued at most once, so a burst of messages for one group causes a single sync.
			syncGroupInfo(gid);
		}
		// Clearing after the loop means a group is synced again in a later batch only if that
		// batch queues it anew.
		pendingGroupIds.clear();

		// 清空收到的单聊消息id
		if (unnotifiedMsgSerialNums.size() > 0)
		{
			List<String> copy = new ArrayList<String>();
			copy.addAll(unnotifiedMsgSerialNums);

			unnotifiedMsgSerialNums.clear();
		}

		RKCloudLog.d(TAG, String.format("processReceivedMsgs--total time=%dms", System.currentTimeMillis() - time));
		RKCloudLog.d(TAG, "processReceivedMsgs--end");
	}

	/**
	 * Turns parsed MMS and GMG packets into chat messages, stores them, queues group syncs, starts
	 * thumbnail fetches and notifies the app. One message takes a single-row insert and
	 * onReceivedMsg, and several take one batch insert and a single onReceivedMsgs call.
	 */
	private void processMessages(List<ChatMessage> messages)
	{		
		// Without a user or an open database, the messages are dropped.
		if (!isSdkReady())
		{
			return;
		}

		// A single message goes through this path with a row-by-row insert. Larger batches use
		// batchAddChatMsgs below.
		if (1 == messages.size())
		{
			// 单条数据插入
			ChatMessage msg = messages.get(0);
			RKCloudChatBaseMessage chatMessage = null;
			if ("MMS".equals(msg.getType()))
			{
				chatMessage = buildSingleReceivedMsg((PeerMessage) msg);
			}
			else if ("GMG".equals(msg.getType()))
			{
				chatMessage = buildGroupReceivedMsg((GroupMessage) msg);
			}

			if (chatMessage != null)
			{
				RKCloudLog.d(TAG, "processSingleMsg--begin");

				// Callbacks, syncs and thumbnail fetches happen only when the insert reports a
				// row, so a message the insert did not store is not announced.
				if (dbHelper.addChatMsg(chatMessage.mChatType, chatMessage) > 0)
				{
					RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(chatMessage.getChatId());

					// 从扩展字段中取出图片尺寸, in the same way as the batch path below
					if (chatMessage instanceof ImageMessage)
					{
						try
						{
							// mExtension is replaced first, so when width or height is missing,
							// the extension is already unpacked while the size stays unset.
							JSONObject ext = new JSONObject(chatMessage.getExtension());
							chatMessage.mExtension = ext.optString("ext");
							chatMessage.mImageWidth = ext.getInt("width");
							chatMessage.mImageHeight = ext.getInt("height");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					if ("SINGLE".equals(chatMessage.mChatType))
					{
						unnotifiedMsgSerialNums.add(chatMessage.mMsgSerialNum);

						if (receivedMsgCallBack != null)
						{
							// chatInfo may be null here, and the callback receives it as it is.
							receivedMsgCallBack.onReceivedMsg(chatInfo, chatMessage);
						}
					}
					else if ("GROUP".equals(chatMessage.mChatType))
					{
						// 如果是收到群消息，那么就判断群信息是否存在，或者说需要更新
						if (chatInfo == null)
						{
							// 直接同步
							if (!pendingGroupIds.contains(chatMessage.mChatId))
							{
								pendingGroupIds.add(chatMessage.mChatId);
							}
						}
						else
						{
							// 超过10分钟未同步的群需要重新同步
							if (System.currentTimeMillis() - chatInfo.mInfoLastSyncTime >= 10 * 60 * 1000L 
									&& !pendingGroupIds.contains(chatMessage.mChatId))
							{
								// Worked example: info synced 660000 ms ago meets the 600000 ms
								// bound, so the group is queued. Info synced 300000 ms ago is not
								// queued.
								pendingGroupIds.add(chatMessage.mChatId);
							}

							// 群信息同步过才回调
							if (chatInfo.mInfoLastSyncTime > 0)
							{
								// Messages for groups that were never synced are held back.
								// syncGroupInfo later dispatches the chat's last stored message.
								if (receivedMsgCallBack != null)
								{
									receivedMsgCallBack.onReceivedMsg(chatInfo, chatMessage);
								}
							}
						}
					}

					// 下载缩略图
					if (("IMAGE".equals(chatMessage.getType()) || "VIDEO".equals(chatMessage.getType())) && TextUtils.isEmpty(chatMessage.mThumbPath)
							&& !thumbDownloadTimes.containsKey(chatMessage.mMsgSerialNum))
					{
						// Thumbnail fetches pass a null callback, so completion is reported
						// through onMsgHasChanged.
						realDownMediaMMS(chatMessage, true, null);
					}

					RKCloudLog.d(TAG, "processSingleMsg--end");
				}
			}
		}
		else
		{
			RKCloudLog.d(TAG, "processMoreMsgs--begin, count=" + messages.size());

			RKCloudChatBaseMessage chatMessage = null;
			// Messages are grouped by chat id in arrival order. Each new list is sized for the
			// whole batch so it never grows.
			Map<String, List<RKCloudChatBaseMessage>> receivedMessages = new HashMap<String, List<RKCloudChatBaseMessage>>();
			// 1,处理单聊
			List<String> singleChatIds = new ArrayList<String>();
			// 2，处理群聊
			List<String> groupChatIds = new ArrayList<String>();
			// 3,需要同步的缩略图消息
			List<RKCloudChatBaseMessage> downThumbMsgs = new ArrayList<RKCloudChatBaseMessage>();
			for (ChatMessage msg : messages)
			{
				chatMessage = null;
				if ("MMS".equals(msg.getType()))
				{
					chatMessage = buildSingleReceivedMsg((PeerMessage) msg);
				}
				else if ("GMG".equals(msg.getType()))
				{
					chatMessage = buildGroupReceivedMsg((GroupMessage) msg);
				}

				if (chatMessage == null)
				{
					continue;
				}

				if ("SINGLE".equals(chatMessage.mChatType))
				{
					if (!singleChatIds.contains(chatMessage.mChatId))
					{
						singleChatIds.add(chatMessage.mChatId);
					}
					// Single-chat serial numbers are collected here, as in the single-message
					// path.
					unnotifiedMsgSerialNums.add(chatMessage.mMsgSerialNum);
				}
				else if ("GROUP".equals(chatMessage.mChatType))
				{
					if (!groupChatIds.contains(chatMessage.mChatId))
					{
						groupChatIds.add(chatMessage.mChatId);
					}
				}

				if (!receivedMessages.containsKey(chatMessage.mChatId))
				{
					receivedMessages.put(chatMessage.mChatId, new ArrayList<RKCloudChatBaseMessage>(messages.size()));
				}
				receivedMessages.get(chatMessage.mChatId).add(chatMessage);

				// 需要下载缩略图的消息
				if (("IMAGE".equals(chatMessage.getType()) || "VIDEO".equals(chatMessage.getType())) && TextUtils.isEmpty(chatMessage.mThumbPath)
						&& !thumbDownloadTimes.containsKey(chatMessage.mMsgSerialNum))
				{
					// Thumbnail fetches are collected now and started only after the batch insert
					// has stored something.
					downThumbMsgs.add(chatMessage);
				}
			}

			// 执行持久化
			long realInsertMsgCount = dbHelper.batchAddChatMsgs(receivedMessages, singleChatIds, groupChatIds);
			RKCloudLog.d(TAG, "processMoreMsgs--realInsertMsgCount=" + realInsertMsgCount);
			// When nothing new was stored, for example when every message was a duplicate, no
			// thumbnails are fetched and no callback fires.
			if (realInsertMsgCount <= 0)
			{
				return;
			}

			Set<String> chatIds = receivedMessages.keySet();
			// Chats are read back after the insert, so chat rows created by batchAddChatMsgs are
			// found.
			Map<String, RKCloudChatBaseChat> chatMap = dbHelper.queryChatsByIds(chatIds);
			RKCloudChatBaseChat chat = null;
			Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatResults = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
			for (String chatId : chatIds)
			{
				chat = chatMap.get(chatId);
				// Groups missing locally, or last synced 600000 ms or more ago, are queued once
				// each.
				if (groupChatIds.contains(chatId)
						&& (chat == null || System.currentTimeMillis() - chat.mInfoLastSyncTime >= 10 * 60 * 1000L)
						&& !pendingGroupIds.contains(chatId))
				{
					pendingGroupIds.add(chatId);
				}

				// A group whose info has never been synced is left out of the callback results.
				// Its messages are delivered later by syncGroupInfo, which dispatches the last
				// stored message.
				if (chat != null && (!"GROUP".equals(chat.getChatType()) || chat.mInfoLastSyncTime > 0))
				{
					if(receivedMessages.get(chatId) != null && receivedMessages.get(chatId).size() != 0){
						for(int i = 0; i < receivedMessages.get(chatId).size(); i++){
							// 从扩展字段中取出图片尺寸
							if(receivedMessages.get(chatId).get(i) instanceof ImageMessage ){
								try {	
									// The sender puts width, height and the caller's own extension
									// into one JSON object (see realSendMsg). Here the object is
									// unpacked so mExtension holds only the caller's text again.
									JSONObject ext = new JSONObject(receivedMessages.get(chatId).get(i).getExtension());
									if(!TextUtils.isEmpty(ext.optString("ext"))){
										receivedMessages.get(chatId).get(i).mExtension = ext.optString("ext");
									}else{
										receivedMessages.get(chatId).get(i).mExtension = "";
									}
									receivedMessages.get(chatId).get(i).mImageWidth = ext.getInt("width");
									receivedMessages.get(chatId).get(i).mImageHeight = ext.getInt("height");

								} catch (JSONException e) {
									e.printStackTrace();
								}	
							}
						}
					}
					// The result maps each chat object to its messages in arrival order.
					chatResults.put(chat, receivedMessages.get(chatId));
				}
			}

			// 下载缩略图
			for (RKCloudChatBaseMessage downThumbMsg : downThumbMsgs)
			{
				realDownMediaMMS(downThumbMsg, true, null);
			}

			if (receivedMsgCallBack != null)
			{
				// The map can be empty when every chat in the batch was an unsynced group, and the
				// callback still fires with it.
				receivedMsgCallBack.onReceivedMsgs(chatResults);
			}
			RKCloudLog.d(TAG, "processMoreMsgs--end");
		}
	}
	
	/**
	 * Maps a single-chat packet to a message object according to its mime type and marks it
	 * SINGLE.
	 */
	private static RKCloudChatBaseMessage buildSingleReceivedMsg(PeerMessage peerMessage)
	{
		if (peerMessage == null)
		{
			return null;
		}

		RKCloudChatBaseMessage chatMessage = null;
		if ("TEXT".equals(peerMessage.msgType))
		{
			// For a single chat the chat id is the sender's account. Any other mime type yields
			// null and the message is dropped.
			chatMessage = TextMessage.buildReceivedMsg(peerMessage.sender, peerMessage.sender, peerMessage.msgSerialNum,
					peerMessage.content, peerMessage.time);
		}
		else if ("IMAGE".equals(peerMessage.msgType))
		{
			chatMessage = ImageMessage.buildReceivedMsg(peerMessage.sender, peerMessage.sender, peerMessage.msgSerialNum,
					peerMessage.fileId, peerMessage.fileName, peerMessage.fileSize, peerMessage.time);
		}
		else if ("AUDIO".equals(peerMessage.msgType))
		{
			chatMessage = AudioMessage.buildReceivedMsg(peerMessage.sender, peerMessage.sender, peerMessage.msgSerialNum, peerMessage.fileId,
					peerMessage.fileName, peerMessage.fileSize, peerMessage.duration, peerMessage.time);
		}
		else if ("VIDEO".equals(peerMessage.msgType))
		{
			chatMessage = VideoMessage.buildReceivedMsg(peerMessage.sender, peerMessage.sender, peerMessage.msgSerialNum, peerMessage.fileId,
					peerMessage.thumbFileId, peerMessage.fileName, peerMessage.fileSize, peerMessage.duration, peerMessage.time);
		}
		else if ("FILE".equals(peerMessage.msgType))
		{
			chatMessage = FileMessage.buildReceivedMsg(peerMessage.sender, peerMessage.sender, peerMessage.msgSerialNum, peerMessage.fileId,
					peerMessage.fileName, peerMessage.fileSize, peerMessage.time);
		}
		else if ("CUSTOM".equals(peerMessage.msgType))
		{
			chatMessage = CustomMessage.buildReceivedMsg(peerMessage.sender, peerMessage.sender, peerMessage.msgSerialNum, peerMessage.content,
					peerMessage.time);
		}

		if (chatMessage != null)
		{
			// The received time is set locally at the moment the message is built.
			chatMessage.mChatType = "SINGLE";
			chatMessage.mCreatedTime = System.currentTimeMillis();
			// The raw extension is copied. For images it is still the JSON holding width and
			// height until processMessages unpacks it.
			chatMessage.mExtension = peerMessage.extension;
		}
		return chatMessage;
	}

	/**
	 * Does the same mapping for group packets: the chat id is the group id and the sender is
	 * senderName.
	 */
	private static RKCloudChatBaseMessage buildGroupReceivedMsg(GroupMessage groupMessage)
	{
		if (groupMessage == null)
		{
			return null;
		}

		RKCloudChatBaseMessage chatMessage = null;
		if ("TEXT".equals(groupMessage.msgType))
		{
			chatMessage = TextMessage.buildReceivedMsg(groupMessage.groupId, groupMessage.senderName, groupMessage.msgSerialNum, groupMessage.content,
					groupMessage.time);
		}
		else if ("IMAGE".equals(groupMessage.msgType))
		{
			chatMessage = ImageMessage.buildReceivedMsg(groupMessage.groupId, groupMessage.senderName, groupMessage.msgSerialNum, groupMessage.fileId,
					groupMessage.fileName, groupMessage.fileSize, groupMessage.time);
		}
		else if ("AUDIO".equals(groupMessage.msgType))
		{
			chatMessage = AudioMessage.buildReceivedMsg(groupMessage.groupId, groupMessage.senderName, groupMessage.msgSerialNum, groupMessage.fileId,
					groupMessage.fileName, groupMessage.fileSize, groupMessage.duration, groupMessage.time);
		}
		else if ("VIDEO".equals(groupMessage.msgType))
		{
			chatMessage = VideoMessage.buildReceivedMsg(groupMessage.groupId, groupMessage.senderName, groupMessage.msgSerialNum, groupMessage.fileId,
					groupMessage.thumbFileId, groupMessage.fileName, groupMessage.fileSize, groupMessage.duration, groupMessage.time);
		}
		else if ("FILE".equals(groupMessage.msgType))
		{
			chatMessage = FileMessage.buildReceivedMsg(groupMessage.groupId, groupMessage.senderName, groupMessage.msgSerialNum, groupMessage.fileId,
					groupMessage.fileName, groupMessage.fileSize, groupMessage.time);
		}
		else if ("CUSTOM".equals(groupMessage.msgType))
		{
			chatMessage = CustomMessage.buildReceivedMsg(groupMessage.groupId, groupMessage.senderName, groupMessage.msgSerialNum, groupMessage.content,
					groupMessage.time);
		}
		if (chatMessage != null)
		{
			chatMessage.mChatType = "GROUP";
			chatMessage.mCreatedTime = System.currentTimeMillis();
			chatMessage.mExtension = groupMessage.extension;
		}
		return chatMessage;
	}	

	/**
	 * 拼接账号对应的联系人名称，没有名称时使用账号
	 * @param array 账号列表
	 * @param nameMap 其key为小写账号
	 * @return 逗号分隔的名称
	 */
	private static String joinContactNames(List<String> array, Map<String, String> nameMap)
	{
		if (array == null || array.size() == 0)
		{
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		String lowerTemp = null;
		for (String name : array)
		{
			// nameMap keys are lowercase and lookup uses the account as given, so only lowercase
			// accounts find a name. For example, ["a","b"] with {"a":"N"} gives "N,b". An empty or
			// null list gives "".
			lowerTemp = name;
			name = nameMap.get(name);
			buffer.append(TextUtils.isEmpty(name) ? lowerTemp : name).append(",");
		}
		// The list is non-empty here, so there is always a trailing comma to remove.
		buffer.deleteCharAt(buffer.length() - 1);
		return buffer.toString();
	}

	/**
	 * 获取账号对应的联系人名称，没有名称时返回账号
	 * @param account 账号
	 * @param nameMap 其key为小写账号
	 * @return 名称或账号
	 */
	private static String getContactNameOrSelf(String account, Map<String, String> nameMap)
	{
		String name = null;
		String temp = null;
		// This is a linear scan because the account may differ in case from the lowercase keys. It
		// falls back to the account itself when no non-empty name is found.
		for (String key : nameMap.keySet())
		{
			temp = key;
			if (temp.equalsIgnoreCase(account))
			{
				name = nameMap.get(temp);
				break;
			}
		}

		// Example: account "U1" with the key "u1" finds that name, and with no matching key the
		// result is "U1" itself.
		if (TextUtils.isEmpty(name))
		{
			name = account;
		}
		return name;
	}

	/**
	 * Builds the JOIN_EVENT tip text for a group join, resolving display names through
	 * contactCallBack when one is registered.
	 */
	private RKCloudChatBaseMessage buildGroupJoinTip(String gid, String invitor, List<String> invitedAccounts)
	{
		Map<String, String> contactNameMap = new HashMap<String, String>();
		if (contactCallBack != null)
		{
			List<String> accounts = new ArrayList<String>();
			accounts.add(invitor);
			accounts.addAll(invitedAccounts);
			// A single lookup covers the invitor and all invitees.
			Map<String, String> result = contactCallBack.getContactNames(accounts);
			if (result != null && result.size() > 0)
			{
				for (String key : result.keySet())
				{
					contactNameMap.put(key.toLowerCase(Locale.US), result.get(key));
				}
			}
		}

		String userName = RKCloud.getUserName();
		StringBuffer buffer = new StringBuffer();
		// The tip has one of three forms: the current user invited others, the current user was
		// invited along with others, or a third party invited others. Names come from
		// contactCallBack when it is set, with map keys lowercased.
		if (invitor.equalsIgnoreCase(userName))
		{
			// Worked example: the current user as invitor and invitees [u2, u3] with no names give
			// "您邀请 u2,u3 加入了群聊".
			buffer.append("您邀请 ").append(joinContactNames(invitedAccounts, contactNameMap)).append(" 加入了群聊");
		}
		else if (invitedAccounts.contains(userName))
		{
			// 自己被他人邀请
			invitedAccounts.remove(userName);
			// The removal above changes the caller's list. processJMG passes a fresh list from
			// splitAccounts, and applyGroup and inviteUsers pass the current user as invitor, so
			// they take the first branch instead.
			buffer.append(getContactNameOrSelf(invitor, contactNameMap)).append(" 邀请您");

			// 如果还有其他邀请的人
			if (invitedAccounts.size() > 0)
			{
				buffer.append(",").append(joinContactNames(invitedAccounts, contactNameMap));
			}

			buffer.append(" 加入了群聊");
		}
		else
		{
			buffer.append(getContactNameOrSelf(invitor, contactNameMap)).append(" 邀请 ").append(joinContactNames(invitedAccounts, contactNameMap))
					.append(" 加入了群聊");
		}

		// The tip time is in seconds, like mMsgTime elsewhere.
		TipMessage msg = TipMessage.buildMsg(gid, buffer.toString(), System.currentTimeMillis() / 1000);
		// The extension marks the tip kind: "JOIN_EVENT" here and "LEAVE_EVENT" for leave tips.
		msg.mExtension = "JOIN_EVENT";
		return msg;
	}

	/**
	 * Builds the LEAVE_EVENT tip for one account, using its contact name when contactCallBack
	 * returns a non-empty one.
	 */
	private RKCloudChatBaseMessage buildGroupLeaveTip(String gid, String leftAccount)
	{
		String leftAccountName = null;
		if (contactCallBack != null)
		{
			leftAccountName = contactCallBack.getContactName(leftAccount);
		}

		StringBuffer buffer = new StringBuffer();
		// Example: account u2 with no contact name gives "u2 退出群聊".
		buffer.append(TextUtils.isEmpty(leftAccountName) ? leftAccount : leftAccountName).append(" 退出群聊");
		TipMessage msg = TipMessage.buildMsg(gid, buffer.toString(), System.currentTimeMillis() / 1000);
		msg.mExtension = "LEAVE_EVENT";
		return msg;
	}

	/**
	 * Handles a join packet. It stores a join tip and queues a sync for unknown or stale groups;
	 * for synced groups it also updates the count and members and notifies the app.
	 */
	private void processJMG(ChatMessage msg)
	{
		RKCloudLog.d(TAG, "processJMG--begin");
		JoinGroupPacket joinPkt = (JoinGroupPacket) msg;
		RKCloudChatBaseMessage chatMessage = buildGroupJoinTip(joinPkt.groupId, joinPkt.senderName, splitAccounts(joinPkt.joiner));
		if (chatMessage != null)
		{
			// The tip is stored even for a group not yet known locally. syncGroupInfo later
			// dispatches it as the chat's last message.
			dbHelper.addChatMsg("GROUP", chatMessage);

			RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(joinPkt.groupId);
			// 本地没有群信息时加入待同步列表
			if (chatInfo == null)
			{
				if (!pendingGroupIds.contains(joinPkt.groupId))
				{
					pendingGroupIds.add(joinPkt.groupId);
				}
			}
			else
			{
				// 如果该群的最后一次同步数据时间已经过去10min,那么就进行异步的同步
				if (System.currentTimeMillis() - chatInfo.mInfoLastSyncTime >= 10 * 60 * 1000L && !pendingGroupIds.contains(joinPkt.groupId))
				{
					pendingGroupIds.add(joinPkt.groupId);
				}

				if (chatInfo.mInfoLastSyncTime > 0)
				{
					// Member changes are applied only to groups already synced. Unsynced groups
					// get the full state from the queued sync.
					dbHelper.updateTotalUsersCount(joinPkt.groupId, joinPkt.groupUserCount);
					// 有人直接邀请了，需要更新群用户
					dbHelper.addGroupUsers(joinPkt.groupId, splitAccounts(joinPkt.joiner));

					if (groupCallBack != null)
					{
						groupCallBack.onGroupInfoChanged(joinPkt.groupId);
						groupCallBack.onGroupUsersChanged(joinPkt.groupId);
					}

					if (receivedMsgCallBack != null)
					{
						receivedMsgCallBack.onReceivedMsg(chatInfo, chatMessage);
					}
				}
			}
		}
		RKCloudLog.d(TAG, "processJMG--end");
	}

	/**
	 * Handles a leave packet. The current user being kicked, or a dissolved group, removes the
	 * group locally; another member leaving or being kicked stores a leave tip and updates the
	 * count and members.
	 */
	private void processLMG(ChatMessage msg)
	{
		RKCloudLog.d(TAG, "processLMG--begin");
		// The condition below groups as (leaveType 2 and the account is the current user) or
		// leaveType 3. Both cases drop the whole local group. When the current user leaves with
		// type 1, the code takes the second branch and only stores a leave tip.
		GroupLeaveMessage leaveMsg = (GroupLeaveMessage) msg;
		// leaveType：1 退出群，2 被踢出群，3 群已解散
		if (2 == leaveMsg.leaveType && leaveMsg.leaver.equalsIgnoreCase(RKCloud.getUserName())
				|| 3 == leaveMsg.leaveType)
		{
			// 自己被踢出群或群已解散，直接删除本地群数据
			pendingGroupIds.remove(leaveMsg.groupId);
			// Removing the id from pendingGroupIds first stops the end-of-batch sync from
			// recreating the deleted group.
			long opRet = dbHelper.deleteChatCompletely(leaveMsg.groupId);
			if (opRet > 0 && groupCallBack != null)
			{
				// The leave type is passed on as the removal reason.
				groupCallBack.onGroupRemoved(leaveMsg.groupId, leaveMsg.leaveType);
			}

			RKCloudLog.d(TAG, "processLMG--end, reason:kicked from group or group has been dissolved. result=" + opRet);
			return;
		}

		if (1 == leaveMsg.leaveType || 2 == leaveMsg.leaveType)
		{
			RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(leaveMsg.groupId);
			if (chatInfo == null)
			{
				// 本地不存在该群
				pendingGroupIds.remove(leaveMsg.groupId);
				RKCloudLog.d(TAG, "processLMG--end, reason:group info is not exist.");
				return;
			}

			// 他人退出群或被踢出群，需要提示
			RKCloudChatBaseMessage chatMessage = buildGroupLeaveTip(leaveMsg.groupId, leaveMsg.leaver);
			if (chatMessage != null)
			{
				dbHelper.addChatMsg("GROUP", chatMessage);

				// 更新成员数并移除成员
				dbHelper.updateTotalUsersCount(leaveMsg.groupId, leaveMsg.groupUserCount);
				dbHelper.deleteGroupUsers(leaveMsg.groupId, new String[]{leaveMsg.leaver});

				// 如果该群的最后一次同步数据时间已经过去10min,那么就进行异步的同步
				if (System.currentTimeMillis() - chatInfo.mInfoLastSyncTime >= 10 * 60 * 1000L && !pendingGroupIds.contains(leaveMsg.groupId))
				{
					pendingGroupIds.add(leaveMsg.groupId);
				}

				if (groupCallBack != null)
				{
					groupCallBack.onGroupInfoChanged(leaveMsg.groupId);
					groupCallBack.onGroupUsersChanged(leaveMsg.groupId);
				}

				if (receivedMsgCallBack != null)
				{
					receivedMsgCallBack.onReceivedMsg(chatInfo, chatMessage);
				}
			}
		}
		RKCloudLog.d(TAG, "processLMG--end");
	}

	/**
	 * A group-update packet only queues the group for a full sync after the batch.
	 */
	private void processGUP(ChatMessage msg)
	{
		GroupUpdatePacket updatePkt = (GroupUpdatePacket) msg;
		// 待获取群信息
		if (!pendingGroupIds.contains(updatePkt.groupId))
		{
			pendingGroupIds.add(updatePkt.groupId);
		}
	}

	/**
	 * Applies a group-info packet. Unknown groups are queued for a sync, and synced groups take
	 * the new name and description directly.
	 */
	private void processCMG(ChatMessage msg)
	{
		RKCloudLog.d(TAG, "processCMG--begin");

		GroupInfoMessage infoMsg = (GroupInfoMessage) msg;
		RKCloudChatBaseChat chatInfo = dbHelper.queryChatBaseInfo(infoMsg.groupId);
		// 本地没有群信息时加入待同步列表
		if (chatInfo == null)
		{
			if (!pendingGroupIds.contains(infoMsg.groupId))
			{
				pendingGroupIds.add(infoMsg.groupId);
			}
		}
		else
		{
			// Name and description are applied only to groups synced at least once, and empty
			// fields leave the stored values unchanged.
			if (chatInfo.mInfoLastSyncTime > 0)
			{
				ContentValues values = new ContentValues();
				if (!TextUtils.isEmpty(infoMsg.groupName))
				{
					values.put("name", infoMsg.groupName);
				}
				if (!TextUtils.isEmpty(infoMsg.groupDescription))
				{
					values.put("remark", infoMsg.groupDescription);
				}
				dbHelper.updateChatValues(infoMsg.groupId, values);

				if (groupCallBack != null)
				{
					groupCallBack.onGroupInfoChanged(infoMsg.groupId);
				}
			}
		}
		RKCloudLog.d(TAG, "processCMG--end");
	}

	/**
	 * Applies a revoke packet: it marks the revoked message MESSAGE_REVOKE, lowers the chat's
	 * unread count when that message was still unread, and notifies the app.
	 */
	private void processMSR(ChatMessage msg)
	{
		RevokeMessage revokeMsg = (RevokeMessage) msg;
		RKCloudChatBaseMessage chatMessage;
		// An unknown revoked id does nothing.
		chatMessage = dbHelper.queryMsgBySerialNum(revokeMsg.getRevokedId());
		if (chatMessage != null)
		{
			chatMessage.mStatus = MSG_STATUS.MESSAGE_REVOKE;
			updateMsgStatus(chatMessage.mMsgSerialNum, chatMessage.mStatus, true);

			final String chatId = chatMessage.getChatId();
			RKCloudChatBaseChat oldChat = dbHelper.queryChatBaseInfo(chatId);
			// 撤回的消息计入过未读数时，未读数减一
			// The unread ones are the chat's newest received messages, as getLeastMsgIdOfUnreadMsgs
			// counts them, so an older message that was read already leaves the count as it is.
			if (oldChat != null && oldChat.getUnReadMsgCnt() != 0 && MSG_DIRECTION.RECEIVE == chatMessage.mDirection
					&& chatMessage.mId >= dbHelper.getLeastMsgIdOfUnreadMsgs(chatId, oldChat.getUnReadMsgCnt())) {
				// Worked example: unread 3, least unread id 50 and revoked id 52 give 52 >= 50, so
				// the count becomes 2. With unread 1, the whole chat is marked read instead.
				if (oldChat.getUnReadMsgCnt() - 1 <= 0) {
					dbHelper.updateMsgsReadedInChat(chatId);
				} else {
					dbHelper.updateUnReadCountInChat(chatId, oldChat.getUnReadMsgCnt() - 1);
				}
			}
			if (receivedMsgCallBack != null)
			{
				receivedMsgCallBack.onMsgHasChanged(revokeMsg.getRevokedId());
			}
		}
	}

	/**
	 * Status changes are refused for a missing or already revoked message, which then returns 0. A
	 * change is reported through onMsgHasChanged only when isDispatch is set and a row was
	 * updated.
	 */
	private long updateMsgStatus(String msgSerialNum, MSG_STATUS status, boolean isDispatch)
	{
		// Reading the row first is what lets a revoked message block every later status change.
		RKCloudChatBaseMessage chatMessage = dbHelper.queryMsgBySerialNum(msgSerialNum);
		// 已撤回的消息不再更新状态
		if (chatMessage == null || MSG_STATUS.MESSAGE_REVOKE == chatMessage.mStatus)
		{
			return 0;
		}

		ContentValues values = new ContentValues();
		values.put("status", status.name());

		long saveResult = dbHelper.updateChatMsg(msgSerialNum, values);
		if (isDispatch && saveResult > 0 && receivedMsgCallBack != null)
		{
			receivedMsgCallBack.onMsgHasChanged(msgSerialNum);
		}
		return saveResult;
	}

	private static List<String> splitAccounts(String accountsString)
	{
		List<String> result = null;
		if (!TextUtils.isEmpty(accountsString))
		{
			// StringTokenizer skips empty tokens, so "a,,b" gives [a, b]. Each token is trimmed.
			// The result is never null, and an empty input gives an empty list.
			StringTokenizer tokenizer = new StringTokenizer(accountsString, ",");
			result = new ArrayList<String>(tokenizer.countTokens());
			while (tokenizer.hasMoreElements())
			{
				result.add(tokenizer.nextToken().trim());
			}
		}
		else
		{
			result = new ArrayList<String>();
		}
		return result;
	}

	private static String joinAccounts(List<String> accounts)
	{
		StringBuffer buffer = new StringBuffer();
		String str = null;
		// Accounts are trimmed and empty ones skipped. For example, ["a", " b ", ""] gives "a,b".
		for (String account : accounts)
		{
			str = account.trim();
			if (!TextUtils.isEmpty(str))
			{
				buffer.append(str).append(",");
			}
		}
		if (buffer.length() > 0)
		{
			// The trailing comma is removed only when something was appended, so an empty or
			// all-blank list gives "".
			buffer.deleteCharAt(buffer.length() - 1);
		}
		return buffer.toString();
	}

	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			// The trailing separator stops a sibling with a longer name from matching. For
			// example, ".../images2/x" does not start with ".../images/". getCanonicalPath
			// resolves ".." and symbolic links before the prefix test.
			String dirPath = dir.getCanonicalPath() + File.separator;
			// Example: the dir ".../u1/images" becomes ".../u1/images/", and a file
			// ".../u1/images/../files/x" resolves to ".../u1/files/x", which fails the test.
			return file.getCanonicalPath().startsWith(dirPath);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside, so the download is refused.
			return false;
		}
	}

	private static boolean isSdkReady()
	{
		// Local operations need both a logged-in user and an open database.
		if (TextUtils.isEmpty(RKCloud.getUserName()) || dbHelper == null)
		{
			RKCloudLog.w(TAG, "rkcloud basesdk is uninit.");
			return false;
		}

		return true;
	}
}
