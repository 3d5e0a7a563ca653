/*
 * Builds a text message that stays in one chat on this device. Its content is checked, and it is
 * marked read and given the caller's time rather than one set at send time.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

/** 本地消息对象: a text the app keeps in a chat on this device only; it is never sent. */
public class LocalMessage extends RKCloudChatBaseMessage {
	private static final String TAG = LocalMessage.class.getSimpleName();

	public final static String TYPE = MSG_TYPE_LOCAL;

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * @param chatId, the chat to add it to.
	 * @param content, the content of local message.
	 * @param time, the time of message, in seconds.
	 */
	public static LocalMessage buildMsg(String chatId, String content, long time) {
		LocalMessage msgObj = new LocalMessage();
		// The || order means initSendMsg runs only for content of 1 to 1024 characters. For
		// example, 1025 characters fail before the chat id is checked.
		if (TextUtils.isEmpty(content) || content.length() > 1024 || !initSendMsg(msgObj, chatId)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		// Starts as read, since no incoming-message handling ever sees it.
		msgObj.mStatus = MSG_STATUS.READED;
		msgObj.mMsgTime = time;
		msgObj.mContent = content;
		return msgObj;
	}
}
