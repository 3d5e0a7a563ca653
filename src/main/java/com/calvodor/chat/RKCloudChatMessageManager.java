/*
 * The public face of the chat module. It is an abstract class whose single instance comes from
 * ChatMessageManagerImpl. It splits into callback registration, server limits, local database
 * queries and updates that return at once, and network requests that answer later through
 * RKCloudChatRequestCallBack. The message factories in this package produce the objects that the
 * send and add methods take.
 */
package com.calvodor.chat;

import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.manager.ChatMessageManagerImpl;

import java.util.HashMap;
import java.util.List;

/**
 * RKCloudChatMessageManager: the chat module's entry for the app. Call getInstance() after
 * RKCloud.init has succeeded; it opens the user's chat database and receives the chat messages.
 */
public abstract class RKCloudChatMessageManager {
	/**
	 * Every call returns the implementation's instance. Per the class comment, it is meant to be
	 * used only after RKCloud.init has succeeded.
	 */
	public static RKCloudChatMessageManager getInstance() {
		return ChatMessageManagerImpl.getInstance();
	}

	/**
	 * These three registrations connect the app's listeners for incoming messages, group changes
	 * and contact names, the interfaces in the interfaces package.
	 */
	public abstract void registerRKCloudChatReceivedMsgCallBack(RKCloudChatReceivedMsgCallBack callBack);

	public abstract void registerRKCloudChatGroupCallBack(RKCloudChatGroupCallBack callBack);

	public abstract void registerRKCloudContactCallBack(RKCloudChatContactCallBack callBack);

	/**
	 * These getters expose limits. TextMessage and LocalMessage enforce a 1024-character content
	 * limit themselves, independent of getTextMaxLength.
	 */
	public abstract long getMediaMmsMaxSize();

	public abstract int getTextMaxLength();

	public abstract int getExtensionMaxLength();

	public abstract int getAudioMaxDuration();

	public abstract int getVideoMaxDuration();

	public abstract int getMaxNumOfCreateGroups();

	public abstract int getMaxNumOfGroupUsers();

	/**
	 * Methods with a long or plain return act on local data and answer at once. The isDelMediaFile
	 * and delFile flags choose whether stored media files go too.
	 */
	public abstract long clearChatsAndMsgs(boolean isDelMediaFile);

	public abstract int getAllUnReadMsgsCount();

	public abstract List<RKCloudChatBaseChat> queryAllChats();

	public abstract List<RKCloudChatBaseChat> queryAllGroups();

	public abstract List<RKCloudChatBaseChat> queryAllMyCreatedGroups();

	public abstract List<RKCloudChatBaseChat> queryAllMyAttendedGroups();

	public abstract RKCloudChatBaseChat queryChat(String chatId);

	public abstract long setChatIsTop(String chatId, boolean isTop);

	public abstract long setRemindStatusInChat(String chatId, boolean remindStatus);

	public abstract long modifyGroupRemark(String groupId, String groupRemark);

	public abstract long updateBackgroundImageInChat(String chatId, String imagePath);

	public abstract long deleteChat(String chatId, boolean isDelMediaFile);

	public abstract List<String> queryGroupUsers(String groupId);

	public abstract String getDraft(String chatId);

	public abstract long saveDraft(String chatId, String draft);

	public abstract long updateMsgsReadedInChat(String chatId);

	public abstract long getLeastMsgIdOfUnreadMsgs(String chatId, int unReadCnt);

	/**
	 * The overloads are chosen by argument type. queryLocalChatMsgs(id, 20) picks the int
	 * maxInitialMsgCount version, queryLocalChatMsgs(id, 20L) the long minMsgCreasingId one, and a
	 * String second argument picks the startId and onceCount version.
	 */
	public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, long minMsgCreasingId);

	public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, int maxInitialMsgCount);

	public abstract List<RKCloudChatBaseMessage> queryLocalHistoryChatMsgs(String chatId, long maxMsgCreasingId, int count);

	public abstract List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String msgType);

	public abstract RKCloudChatBaseMessage queryChatMsg(String msgSerialNum);

	/**
	 * Takes a message built by LocalMessage.buildMsg. The class argument accepts any
	 * RKCloudChatBaseChat subclass, such as SingleChat or GroupChat.
	 */
	public abstract long addLocalMsg(LocalMessage msgObj, Class<? extends RKCloudChatBaseChat> chatClassObj);

	public abstract long updateMsgStatusHasReaded(String msgSerialNum);

	public abstract long deleteAllMsgsInChat(String chatId, boolean isDelMediaFile);

	public abstract long deleteChatMsg(String chatId, String msgSerialNum, boolean isDelMediaFile);

	public abstract long deleteChatMsgs(String chatId, List<String> msgSerialNums, boolean delFile);

	public abstract List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String keyWord);

	public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String startId, long onceCount);

	public abstract List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long msgId, int onceCount);

	/**
	 * The void methods taking a RKCloudChatRequestCallBack answer through it, on a worker thread
	 * per that interface. The buildMsg factories return null on bad input, so check a message
	 * before passing it here.
	 */
	public abstract void sendChatMsg(RKCloudChatBaseMessage msg, RKCloudChatRequestCallBack callBack);

	public abstract void forwardChatMsg(String msgSerialNum, String chatId, RKCloudChatRequestCallBack callBack);

	public abstract void reSendChatMsg(String msgSerialNum, RKCloudChatRequestCallBack callBack);

	public abstract void revokeMessage(String messageId, RKCloudChatRequestCallBack callBack);

	public abstract void downThumbImage(String msgSerialNum, RKCloudChatRequestCallBack callBack);

	public abstract void downMediaFile(String msgSerialNum, RKCloudChatRequestCallBack callBack);

	public abstract void queryGroupInfo(String groupChatId, RKCloudChatRequestCallBack callBack);

	public abstract void applyGroup(List<String> members, String name, RKCloudChatRequestCallBack callBack);

	public abstract void modifyGroupName(String name, String groupChatId, RKCloudChatRequestCallBack callBack);

	public abstract void modifyGroupDescription(String remark, String groupChatId, RKCloudChatRequestCallBack callBack);

	public abstract void modifyGroupInviteAuth(String groupChatId, boolean isOthersInvite, RKCloudChatRequestCallBack callBack);

	public abstract void inviteUsers(String groupChatId, List<String> members, RKCloudChatRequestCallBack callBack);

	public abstract void quitGroup(String groupChatId, RKCloudChatRequestCallBack callBack);

	public abstract void kickUser(String groupChatId, String account, RKCloudChatRequestCallBack callBack);
}
