/*
 * Builds tip messages from the current user, marked as sent and already read; the TIP tag from
 * getType() lets the base class recreate one when unparcelling.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

public class TipMessage extends RKCloudChatBaseMessage {	
	private static final String TAG = TipMessage.class.getSimpleName();
	
	public final static String TYPE = MSG_TYPE_TIP;
	
	// join group 
	public final static String FLAG_JOIN_GROUP = "JOIN_EVENT";
	
	// leave group
	public final static String FLAG_LEAVE_GROUP = "LEAVE_EVENT";
	
	@Override
	public String getType(){
		return TYPE;
	}
		
	/**
	 * @param chatId, message to  whom.
	 * @param content, the content of tip message.
	 * @param time, the time of message.
	 * */
	public static TipMessage buildMsg(String chatId, String content, long time) {
		String sender = RKCloud.getUserName();

		// check the params
		if (TextUtils.isEmpty(chatId)
				|| chatId.length() > 50
				|| TextUtils.isEmpty(content)
				|| content.length() > 1024
				|| TextUtils.isEmpty(sender)) {
			RKCloudLog.d(TAG,"buildMsg--params are error.");
			return null;
		}

		TipMessage msgObj = new TipMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		// Unlike initSendMsg, chatId is stored as given, not lowercased.
		msgObj.mChatId = chatId;
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = sender;
		// Starts as READED rather than SEND_SENDING.
		msgObj.mStatus = MSG_STATUS.READED;
		// The caller's time is stored unchanged.
		msgObj.mMsgTime = time;
		msgObj.mCreatedTime = System.currentTimeMillis();
		msgObj.mContent = content;
		
		return msgObj;
	}
}
