/*
 * Abstract base for a chat conversation, holding its id, name, creator, counters, flags and last
 * message; the concrete type comes from getChatType. Numeric fields start at -1 to mean unset, and
 * the getters report unset counts and times as 0. matchName builds a highlighted copy of the
 * display name for search results. copyData refreshes this object from another object with the
 * same id. Parceling writes the type tag first, so createFromParcel can pick SingleChat or
 * GroupChat before reading the remaining fields in the same order.
 */
package com.calvodor.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;

public abstract class RKCloudChatBaseChat implements Parcelable {
	private static final String TAG = RKCloudChatBaseChat.class.getSimpleName();	
	
	// 用户离开群组的类型
	public final static int LEAVE_ACTIVE_TYPE  		= 1;
	public final static int LEAVE_PASSIVE_TYPE  	= 2;	
	public final static int LEAVE_DISSOLVE_TYPE 	= 3;
	
	public final static int CHANGE_TYPE_GROUP_NAME = 1;
	public final static int CHANGE_TYPE_GROUP_DESCRIPTION = 2;
	public final static int CHANGE_TYPE_GROUP_TRANSFER = 3;
	public final static int CHANGE_TYPE_GROUP_POPULATION = 4;
	public final static int CHANGE_TYPE_GROUP_JOIN_AUTHORITY = 5;
	public final static int CHANGE_TYPE_GROUP_INFO = 6;
	
	public String mChatId;
	public String mChatName;
	public String mGroupDescription;
	public String mCreater;
	/**
	 * Flags such as mRemindStatus, mIsTop and mInviteAuth count as true only when equal to 1, so
	 * the -1 default reads as false.
	 */
	public long mCreatedTime = -1;
	public long mLastMsgId = -1;
	public long mLastMsgCreatedTime = -1;
	public int mRemindStatus = -1;
	public String mBgImgPath;	
	public long mInfoLastSyncTime = -1;
	public long mUserLastSyncTime = -1;
	public int mTotalUsersCount = -1;
	public int mUnReadMsgCnt = -1;
	public int mIsTop = -1;
	
	public int mInviteAuth   = -1;
	public RKCloudChatBaseMessage mLastMsgObj;	
	/**
	 * Set by matchName, and null when the last key did not match; it is neither parceled nor
	 * copied.
	 */
	public SpannableStringBuilder highLightName;

	/**
	 * get the chat type
	 * @return
	 */
	public abstract String getChatType();

	/**
	 * get the chat name to show
	 * @return
	 */
	public abstract String getChatShowName();
	
	/**
	 * Package-private, so instances can only be created from com.calvodor.chat, through subclasses
	 * such as SingleChat and GroupChat.
	 */
	RKCloudChatBaseChat(){
		
	}
	
	public String getChatId(){
		return mChatId;
	}
	
	public int getUserCounts() {
		// Clamps both the -1 default and 0 to 0.
		if(mTotalUsersCount <= 0) return 0;
		else return mTotalUsersCount;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	public long getLastMsgCreatedTime() {
		if(mLastMsgCreatedTime <= 0) return 0;
		return mLastMsgCreatedTime;
	}
	
	public boolean getRemindStatus() {
		return mRemindStatus == 1 ? true:false;
	}
	
	public String getBackgroundImagePath() {
		return mBgImgPath;
	}
	
	public int getUnReadMsgCnt(){
		if(mUnReadMsgCnt <= 0) return 0;
		return mUnReadMsgCnt;
	}
	
	public boolean isTop() {
		if(mIsTop == 1) return true;
		else return false;
	}
	
	public RKCloudChatBaseMessage getLastMsgObj() {
		return mLastMsgObj;
	}
	
	/**
	 * Searches case-insensitively for the first occurrence of key. For a name "Team Alpha" and key
	 * "alp", foundIndex is 5 and eIndex is 8, so "Alp" is spanned. With a null span the builder is
	 * still set but carries no highlight.
	 */
	public void matchName(String key, BackgroundColorSpan span) {
		int foundIndex = -1;
		int eIndex = 0;
		String macthStr = getChatShowName().toUpperCase();
		String upperKey = key.toUpperCase();
		if((foundIndex = macthStr.indexOf(upperKey)) != -1) {
			eIndex = foundIndex + key.length();
			highLightName = new SpannableStringBuilder(getChatShowName());
			if(span != null) {
				highLightName.setSpan(span, foundIndex, eIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			highLightName = null;
		}
	}
	
	/**
	 * Copies only when ids match ignoring case, and chatObj.mChatId must be non-null.
	 * mInfoLastSyncTime, mUserLastSyncTime and highLightName are left unchanged. Returns false and
	 * changes nothing when the ids differ.
	 */
	public boolean copyData(RKCloudChatBaseChat chatObj) {
		if(chatObj != null && chatObj.mChatId.equalsIgnoreCase(mChatId)) {
			this.mChatId = chatObj.mChatId;
			this.mChatName = chatObj.mChatName;
			this.mGroupDescription = chatObj.mGroupDescription;
			this.mCreater = chatObj.mCreater;
			this.mCreatedTime = chatObj.mCreatedTime;
			this.mLastMsgId = chatObj.mLastMsgId;
			this.mLastMsgCreatedTime = chatObj.mLastMsgCreatedTime;
			this.mLastMsgObj= chatObj.mLastMsgObj;
			this.mRemindStatus = chatObj.mRemindStatus;
			this.mBgImgPath = chatObj.mBgImgPath;
			
			this.mInviteAuth = chatObj.mInviteAuth;
			this.mUnReadMsgCnt = chatObj.mUnReadMsgCnt;
			this.mTotalUsersCount = chatObj.mTotalUsersCount;
			this.mIsTop = chatObj.mIsTop;
			return true;
		}
		return false;
	}
	
	/**************************************************
	 * implement for the Parcelable
	 **************************************************/
	public static final Parcelable.Creator<RKCloudChatBaseChat> CREATOR = new Parcelable.Creator<RKCloudChatBaseChat>() {
		public RKCloudChatBaseChat[] newArray(int size) {
			return new RKCloudChatBaseChat[size];
		}

		public RKCloudChatBaseChat createFromParcel(Parcel origin) {
			RKCloudChatBaseChat chatObj = null;
			String chatType = origin.readString();
			// The tag must equal what getChatType returned when writing. Any other value returns
			// null, and the rest of the parcel is left unread.
			if("SINGLE".equals(chatType)) {
				chatObj = new SingleChat();			
			} else if("GROUP".equals(chatType)) {
				chatObj = new GroupChat(); 
			}
			
			if(chatObj == null) return null;
			
			chatObj.mChatId = origin.readString();
			chatObj.mChatName = origin.readString();
			chatObj.mGroupDescription = origin.readString();
			chatObj.mCreater = origin.readString();
			chatObj.mCreatedTime = origin.readLong();
			chatObj.mTotalUsersCount = origin.readInt();
			chatObj.mBgImgPath = origin.readString();
			chatObj.mUnReadMsgCnt = origin.readInt();
			chatObj.mRemindStatus = origin.readInt();
			chatObj.mInviteAuth = origin.readInt();
			chatObj.mIsTop = origin.readInt();
			chatObj.mLastMsgId = origin.readLong();
			chatObj.mLastMsgCreatedTime = origin.readLong();
			return chatObj;
		}
	};
	
	/**
	 * The write order here must match the read order in createFromParcel field for field.
	 * mLastMsgObj, highLightName and the two sync times are not written, so they come back null or
	 * -1.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getChatType());
		dest.writeString(mChatId);
		dest.writeString(mChatName);
		dest.writeString(mGroupDescription);
		dest.writeString(mCreater);
		dest.writeLong(mCreatedTime);
		dest.writeInt(mTotalUsersCount);
		dest.writeString(mBgImgPath);
		dest.writeInt(mUnReadMsgCnt);
		dest.writeInt(mRemindStatus);
		dest.writeInt(mInviteAuth);
		dest.writeInt(mIsTop);
		dest.writeLong(mLastMsgId);
		dest.writeLong(mLastMsgCreatedTime);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The 1-valued flags are printed as booleans, and mLastMsgObj is appended through its own
	 * toString.
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(TAG + "[").append("chatId=").append(mChatId).append(
				", chatType=").append(getChatType()).append(", chatName=")
				.append(mChatName).append(", remark=").append(
						mGroupDescription).append(", creater=").append(
						mCreater).append(", createdTime=").append(mCreatedTime)
				.append(", totalUsersCount=").append(mTotalUsersCount).append(
						", bgImgPath=").append(mBgImgPath).append(
						", unReadMsgCnt=").append(mUnReadMsgCnt).append(
						", remindStatus=").append(
						mRemindStatus == 1 ? true : false).append(
						", inviteAuth=").append(
						mInviteAuth == 1 ? true : false).append(
						", isTop=").append(
						mIsTop == 1 ? true : false).append(
						", lastMsgId=").append(mLastMsgId).append(
						", lastMsgCreatedTime=").append(mLastMsgCreatedTime)
				.append(", lastMsgObj=").append(mLastMsgObj).append("]");

		return strBuilder.toString();
	}

}
