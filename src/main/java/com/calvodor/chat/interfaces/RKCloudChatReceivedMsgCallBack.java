/*
 * Tells the app about arriving messages, singly or grouped by chat, and about stored messages that
 * changed.
 */
package com.calvodor.chat.interfaces;

import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;

import java.util.List;
import java.util.Map;

/** Messages that arrive, and changes to stored ones. */
public interface RKCloudChatReceivedMsgCallBack {
	void onReceivedMsg(RKCloudChatBaseChat chat, RKCloudChatBaseMessage msg);

	/**
	 * The batch form; each chat maps to its new messages.
	 */
	void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs);

	void onMsgHasChanged(String msgSerialNum);
}
