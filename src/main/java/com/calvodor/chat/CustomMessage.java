/*
 * Builds custom messages whose app-defined content is carried as text.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

/** 自定义消息对象: content that the app itself defines, sent as text. */
public class CustomMessage extends RKCloudChatBaseMessage {
	private static final String TAG = CustomMessage.class.getSimpleName();

	public static final String TYPE = MSG_TYPE_CUSTOM;

	@Override
	public String getType() {
		return TYPE;
	}

	/** Builds an outgoing custom message; null when the content is empty or the chat id is not valid. */
	public static CustomMessage buildMsg(String chatId, String content) {
		// Empty or null content is rejected before any object is built.
		if (TextUtils.isEmpty(content)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		CustomMessage msgObj = new CustomMessage();
		// Fails when initSendMsg rejects the chat id.
		if (!initSendMsg(msgObj, chatId)) {
			return null;
		}
		msgObj.mContent = content;
		return msgObj;
	}

	/** Builds a message from pushed data; null when an id or the sender is empty. */
	public static CustomMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, String content, long createTime) {
		CustomMessage msgObj = new CustomMessage();
		// Only the ids and the sender are checked; the content is stored as given, even if it is
		// empty or null.
		if (!initReceivedMsg(msgObj, chatId, sender, msgSerialNum, createTime)) {
			return null;
		}
		msgObj.mContent = content;
		return msgObj;
	}
}
