/*
 * A group conversation. It reports the GROUP type and exposes the name, description and creator
 * held in the shared chat base.
 */
package com.calvodor.chat;

import android.text.TextUtils;

/** 群聊会话 */
public class GroupChat extends RKCloudChatBaseChat {
	public static final String TYPE = "GROUP";

	@Override
	public String getChatType() {
		return TYPE;
	}

	/** The group's name, or its id while it has none. */
	@Override
	public String getChatShowName() {
		return TextUtils.isEmpty(mChatName) ? mChatId : mChatName;
	}

	/** Never null. */
	public String getGroupName() {
		return mChatName == null ? "" : mChatName;
	}

	/** Never null. */
	public String getGroupDescription() {
		return mGroupDescription == null ? "" : mGroupDescription;
	}

	public String getGroupCreater() {
		// Unlike the name and description, this has no empty-string default.
		return mCreater;
	}
}
