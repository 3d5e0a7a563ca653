/*
 * A one-to-one chat of type SINGLE, shown by its chat id, which is the other account.
 */
package com.calvodor.chat;

/** 单聊会话: its chat id is the other account. */
public class SingleChat extends RKCloudChatBaseChat {
	public static final String TYPE = "SINGLE";

	@Override
	public String getChatType() {
		return TYPE;
	}

	@Override
	public String getChatShowName() {
		return mChatId;
	}
}
