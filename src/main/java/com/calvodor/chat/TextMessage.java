/*
 * Builds text messages to send or to record from pushed data. Outgoing content is checked for
 * length before the shared initializer validates the chat id. Either failure returns null.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

/** 文本消息对象 */
public class TextMessage extends RKCloudChatBaseMessage {
	private static final String TAG = TextMessage.class.getSimpleName();

	public static final String TYPE = MSG_TYPE_TEXT;

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Builds an outgoing text message; null when the content is empty or longer than 1024
	 * characters, or the chat id is not valid.
	 */
	public static TextMessage buildMsg(String chatId, String content) {
		// Checked before any object is made. For example, 1024 characters pass and 1025 return
		// null.
		if (TextUtils.isEmpty(content) || content.length() > 1024) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		TextMessage msgObj = new TextMessage();
		if (!initSendMsg(msgObj, chatId)) {
			return null;
		}
		msgObj.mContent = content;
		return msgObj;
	}

	/** Builds a message from pushed data; null when an id or the sender is empty. */
	public static TextMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, String content, long createTime) {
		TextMessage msgObj = new TextMessage();
		if (!initReceivedMsg(msgObj, chatId, sender, msgSerialNum, createTime)) {
			return null;
		}
		// Received content is stored unchecked, so unlike buildMsg it may be empty, null or longer
		// than 1024 characters.
		msgObj.mContent = content;
		return msgObj;
	}
}
