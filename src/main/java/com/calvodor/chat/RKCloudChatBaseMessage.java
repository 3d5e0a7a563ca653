package com.calvodor.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import android.media.MediaPlayer;

import com.calvodor.chat.impl.RKinnerBaseMessage;
import com.calvodor.chat.manager.ChatMessageManagerImpl;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;
import java.util.Locale;

/**
 * Shared state and parcelling for every chat message type. A value of -1 in the numeric fields
 * means not set. The type string returned by getType() picks the subclass when unparcelling.
 */
public abstract class RKCloudChatBaseMessage extends RKinnerBaseMessage implements Parcelable {
	private static final String TAG = RKCloudChatBaseMessage.class.getSimpleName();

	// chat message type
	public final static String MSG_TYPE_TEXT = "TEXT";
	public final static String MSG_TYPE_IMAGE = "IMAGE";
	public final static String MSG_TYPE_AUDIO = "AUDIO";
	public final static String MSG_TYPE_FILE = "FILE";
	public final static String MSG_TYPE_VIDEO = "VIDEO";
	public final static String MSG_TYPE_TIP = "TIP";
	public final static String MSG_TYPE_LOCAL = "LOCAL_TEXT";
	public final static String MSG_TYPE_CUSTOM = "CUSTOM";

	/******************************************************************************************************
	 * the direction of the message
	 *****************************************************************************************************/
	public static enum MSG_DIRECTION {
		SEND, RECEIVE;
	}

	/******************************************************************************************************
	 * the status of the message
	 *****************************************************************************************************/
	public static enum MSG_STATUS {
		// the status for the sending message
		SEND_SENDING,
		SEND_FAILED,
		SEND_SENDED,
		SEND_ARRIVED,

		// the status for the receiving message
		RECEIVE_RECEIVED,
		RECEIVE_DOWNING,
		RECEIVE_DOWNFAILED,
		RECEIVE_DOWNED,

		// the status for both receiving and sending message
		READED,
		
		// the message has been revoked
		MESSAGE_REVOKE;
	}

	public long mId = -1;
	public String mMsgSerialNum;
	public String mChatId;
	public MSG_DIRECTION mDirection;
	public String mSender;
	public MSG_STATUS mStatus;
	
	public long mMsgTime = -1;
	public long mCreatedTime = -1;
	
	public String mExtension;
	public String mContent;
	public long mFileId = -1;
	public long mThumbFileId = -1;
	public String mFilePath;
	public String mFileName;
	public long mFileSize = -1;
	public String mThumbPath;
	public int mDuration = -1;
	public boolean mIsDraft = false;
	
	public int mImageWidth = 0;
	public int mImageHeight = 0;
	public String mChatType;
	
	public String mMsgSummary = "";	
	public String mCustomReceipt = "";
	protected String mAtUser;
	public int mIsHistory;
	
	/**
	 * get the message type , such as TEXT , IMAGE ...
	 * 
	 * @return
	 */
	public abstract String getType();

	RKCloudChatBaseMessage() {

	}

	/**
	 * the chatId of the message
	 * 
	 * @return
	 */
	public String getChatId() {
		return mChatId;
	}

	public String getMsgSerialNum() {
		return mMsgSerialNum;
	}

	/**
	 * the direction of the message
	 * 
	 * @return {@link MSG_DIRECTION}
	 */
	public MSG_DIRECTION getDirection() {
		return mDirection;
	}

	/**
	 * get the sender of the message
	 * 
	 * @return
	 */
	public String getSender() {
		return mSender;
	}

	/**
	 * get the message creating id
	 * 
	 * @return
	 */
	public long getMsgCreasingId() {
		return mId;
	}

	/**
	 * the status of the message
	 * 
	 * @return {@link MSG_STATUS}
	 */
	public MSG_STATUS getStatus() {
		return mStatus;
	}

	public void setStatus(MSG_STATUS status) {
		this.mStatus = status;
	}

	public void setMsgTime(long time) {
		this.mMsgTime = time;
	}

	/**
	 * get the message  time
	 * 
	 * @return
	 */
	public long getMsgTime() {
		return mMsgTime;
	}

	/**
	 * get the time of the message creating
	 * 
	 * @return
	 */
	public long getCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * get the extension
	 * 
	 * @return
	 */
	public String getExtension() {
		return mExtension;
	}

	/**
	 * the extension of the message , the len of it can not over 1024
	 * @param extension
	 */
	public void setExtension(String extension) {
		// An extension longer than 1024 characters is replaced with an empty string, not
		// truncated. Null and empty values are stored as given.
		if (!TextUtils.isEmpty(extension) && extension.length() > 1024) {
			this.mExtension = "";
		} else {
			this.mExtension = extension;
		}
	}

	/**
	 * the content of the message
	 * 
	 * @return
	 */
	public String getContent() {
		return mContent;
	}

	/**
	 * the message summary, not returned by getContent()
	 * 
	 * @return
	 */
	public String getmMsgSummary() {
		return mMsgSummary;
	}


	/**
	 * set the message summary
	 * @param mMsgSummary
	 */
	public void setmMsgSummary(String mMsgSummary) {
		this.mMsgSummary = mMsgSummary;
	}



	/**
	 * get the custom receipt
	 * 
	 * @return
	 */
	public String getCustomReceipt() {
		return mCustomReceipt;
	}
	
    /**
     * set the custom receipt
     * @param customReceipt
     */
    public void setCustomReceipt(String customReceipt) {
        this.mCustomReceipt = customReceipt;
    }
    
    /**
     * Only the value 1 marks a history message.
     */
    public boolean isHistory() {
    	if(mIsHistory == 1) {
    		return true;
    	} else {
    		return false;
    	}
    }

	/**
	 * copy the data from another message with the same serial number
	 *
	 * @param msgObj
	 * @return
	 */
	public boolean copyData(RKCloudChatBaseMessage msgObj) {
		// Requires msgObj.mMsgSerialNum to be non-null and exactly equal to this serial number.
		// mChatType, mIsDraft, mCustomReceipt, mAtUser and mIsHistory are not copied.
		if (msgObj != null && msgObj.mMsgSerialNum.equals(mMsgSerialNum)) {
			// base message
			this.mId = msgObj.mId;
			this.mChatId = msgObj.mChatId;
			this.mDirection = msgObj.mDirection;
			this.mSender = msgObj.mSender;
			this.mStatus = msgObj.mStatus;
			this.mMsgTime = msgObj.mMsgTime;
			this.mCreatedTime = msgObj.mCreatedTime;	

			this.mExtension = msgObj.mExtension;
			this.mContent = msgObj.mContent;

			this.mFileId = msgObj.mFileId;
			this.mThumbFileId = msgObj.mThumbFileId;
			this.mFilePath = msgObj.mFilePath;
			this.mFileName = msgObj.mFileName;
			this.mFileSize = msgObj.mFileSize;
			this.mThumbPath = msgObj.mThumbPath;
			this.mDuration = msgObj.mDuration;

			this.mImageWidth = msgObj.mImageWidth;
			this.mImageHeight = msgObj.mImageHeight;
			this.mMsgSummary = msgObj.mMsgSummary;
			return true;
		}
		return false;
	}

	/******************************************************************************************
	 * implement for the Parcelable
	 *****************************************************************************************/
	public static final Parcelable.Creator<RKCloudChatBaseMessage> CREATOR = new Parcelable.Creator<RKCloudChatBaseMessage>() {

		public RKCloudChatBaseMessage[] newArray(int size) {
			return new RKCloudChatBaseMessage[size];
		}

		// The first string is the type tag. An unknown tag returns null without reading the rest
		// of the parcel.
		public RKCloudChatBaseMessage createFromParcel(Parcel origin) {
			RKCloudChatBaseMessage msgObj = null;
			String type = origin.readString();
			if (MSG_TYPE_TEXT.equals(type)) {
				msgObj = new TextMessage();
			} else if (MSG_TYPE_IMAGE.equals(type)) {
				msgObj = new ImageMessage();
			} else if (MSG_TYPE_AUDIO.equals(type)) {
				msgObj = new AudioMessage();
			} else if (MSG_TYPE_VIDEO.equals(type)) {
				msgObj = new VideoMessage();
			} else if (MSG_TYPE_FILE.equals(type)) {
				msgObj = new FileMessage();
			} else if (MSG_TYPE_CUSTOM.equals(type)) {
				msgObj = new CustomMessage();
			} else if (MSG_TYPE_LOCAL.equals(type)) {
				msgObj = new LocalMessage();
			} else if (MSG_TYPE_TIP.equals(type)) {
				msgObj = new TipMessage();
			}

			if (msgObj != null) {
				msgObj.mId = origin.readLong();
				msgObj.mMsgSerialNum = origin.readString();
				msgObj.mChatId = origin.readString();
				String direction = origin.readString();
				// An empty string stands for a null enum, matching writeToParcel. valueOf throws
				// on any other unknown name.
				msgObj.mDirection = !TextUtils.isEmpty(direction) ? MSG_DIRECTION.valueOf(direction) : null;
				msgObj.mSender = origin.readString();
				String status = origin.readString();
				msgObj.mStatus = !TextUtils.isEmpty(status) ? MSG_STATUS.valueOf(status) : null;

				msgObj.mMsgTime = origin.readLong();
				msgObj.mCreatedTime = origin.readLong();

				msgObj.mExtension = origin.readString();
				msgObj.mContent = origin.readString();

				msgObj.mFileId = origin.readLong();
				msgObj.mThumbFileId = origin.readLong();
				msgObj.mFilePath = origin.readString();
				msgObj.mFileName = origin.readString();
				msgObj.mFileSize = origin.readLong();
				msgObj.mThumbPath = origin.readString();

				msgObj.mDuration = origin.readInt();
				msgObj.mImageWidth = origin.readInt();
				msgObj.mImageHeight = origin.readInt();
				msgObj.mMsgSummary = origin.readString();
			}

			return msgObj;
		}

	};

	/**
	 * The write order must mirror createFromParcel. mChatType, mIsDraft, mCustomReceipt, mAtUser
	 * and mIsHistory are not written, so they come back at their defaults.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getType());
		dest.writeLong(mId);
		dest.writeString(mMsgSerialNum);
		dest.writeString(mChatId);
		// A null enum is written as "" because the read side maps an empty string back to null.
		dest.writeString(mDirection != null ? mDirection.name() : "");
		dest.writeString(mSender);
		dest.writeString(mStatus != null ? mStatus.name() : "");
		dest.writeLong(mMsgTime);
		dest.writeLong(mCreatedTime);
		dest.writeString(mExtension);
		dest.writeString(mContent);

		dest.writeLong(mFileId);
		dest.writeLong(mThumbFileId);
		dest.writeString(mFilePath);
		dest.writeString(mFileName);
		dest.writeLong(mFileSize);
		dest.writeString(mThumbPath);

		dest.writeInt(mDuration);
		dest.writeInt(mImageWidth);
		dest.writeInt(mImageHeight);
		dest.writeString(mMsgSummary);
	}

	public int describeContents() {
		return 0;
	}
	
	/**
	 * * rename the file for the sending mms message
	 * 
	 * @param srcFile
	 *            the origin file
	 * 
	 * @param msgSerialNum
	 *            the serial number used as the new file name
	 * 
	 * @param isForward
	 * 			  whether is the forward message, if it's true the file will copy to the new path
	 * 
	 * @param directory
	 * 			  current sending multimedia message file folder
	 * 
	 * @return return new file path if has not error,else return  srcFile.getAbsolutePath().
 
	 */
	static String reNameSendMMSFileName(File srcFile, String msgSerialNum, boolean isForward, String directory) {		
		// The destination is user root + directory + "/" + serial number + the extension of the
		// source. For example, "/x/a.mp3" with directory "audio" becomes
		// "<root>audio/<serial>.mp3". The root is joined without a separator, so it must end with
		// one.
		String postfix = "";
		String srcFileName = srcFile.getAbsolutePath();
		// the directory is "images" for image ,postfix is empty
		if (!"images".equals(directory) && !TextUtils.isEmpty(srcFileName) && -1 != srcFileName.lastIndexOf(".")) {
			postfix = srcFileName.substring(srcFileName.lastIndexOf("."));
		}
		String destPath = String.format("%s%s/%s%s", ChatMessageManagerImpl.getUserChatPath(), directory, msgSerialNum, postfix);		
		File destFile = new File(destPath);

		// If the folder cannot be created, the source path is returned unchanged.
		if (!destFile.getParentFile().exists()) {
			if (!destFile.getParentFile().mkdirs()) {
				return srcFileName;
			}
		}
		
		// A forwarded file is copied so the original message keeps its own file. Files under
		// TEMP_DIR are moved, and any other file is copied. Any failed copy or move falls back to
		// the source path.
		if (isForward) {
			// copy file for forward message
			if(ChatUtils.copyFile(srcFile, destFile)){
				return destPath;
			}
		}else if (srcFileName.contains(ChatMessageManagerImpl.TEMP_DIR)) {
			// only rename the file to new path
			if (srcFile.renameTo(destFile)) {
				return destPath;
			}
			
		}else{
			//copy file
			if(ChatUtils.copyFile(srcFile, destFile)){
				return destPath;
			}
		}
		
		return srcFileName;
	}

	/**
	 * Fills a new outgoing message of the current user for chatId (lowercased); false when chatId
	 * is empty or longer than 50 characters, or nobody is logged in.
	 */
	static boolean initSendMsg(RKCloudChatBaseMessage msgObj, String chatId) {
		String username = RKCloud.getUserName();
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(username)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return false;
		}
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = username;
		msgObj.mStatus = MSG_STATUS.SEND_SENDING;
		msgObj.mMsgTime = System.currentTimeMillis() / 1000;
		msgObj.mCreatedTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Fills a message built from pushed data, as VideoMessage.buildReceivedMsg does; false when an
	 * id or the sender is empty. createTime is in seconds.
	 */
	static boolean initReceivedMsg(RKCloudChatBaseMessage msgObj, String chatId, String sender, String msgSerialNum, long createTime) {
		if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum)) {
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return false;
		}
		msgObj.mMsgSerialNum = msgSerialNum;
		msgObj.mChatId = chatId;
		msgObj.mSender = sender;
		// 自己在其他终端发送的消息
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) {
			msgObj.mDirection = MSG_DIRECTION.SEND;
			msgObj.mStatus = MSG_STATUS.READED;
		} else {
			msgObj.mDirection = MSG_DIRECTION.RECEIVE;
			msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}
		msgObj.mMsgTime = createTime > 0 ? createTime : System.currentTimeMillis() / 1000;
		return true;
	}

	/**
	 * Fills a file, image or audio message built from pushed data, as initReceivedMsg does; false
	 * when the file name, an id or the sender is empty.
	 */
	static boolean initReceivedFileMsg(RKCloudChatBaseMessage msgObj, String chatId, String sender, String msgSerialNum, long fileId,
			String fileName, long fileSize, long createTime) {
		if (TextUtils.isEmpty(fileName) || !initReceivedMsg(msgObj, chatId, sender, msgSerialNum, createTime)) {
			return false;
		}
		msgObj.mFileId = fileId;
		msgObj.mFileName = fileName;
		msgObj.mFileSize = fileSize;
		return true;
	}

	/**
	 * Fills an outgoing media message from a local file: the file must exist, be non-empty and no
	 * larger than RKCloud.getMediaMmsMaxSize(); it is renamed into directory under the user's chat
	 * folder as reNameSendMMSFileName does. False when a check fails.
	 */
	static boolean initSendMediaMsg(RKCloudChatBaseMessage msgObj, String chatId, String path, boolean isForward, String directory) {
		if (TextUtils.isEmpty(path) || !initSendMsg(msgObj, chatId)) {
			return false;
		}
		File file = new File(path);
		if (!file.isFile() || 0 == file.length() || file.length() > RKCloud.getMediaMmsMaxSize()) {
			RKCloudLog.d(TAG, "buildMsg--media file is empty, not exist or beyond maximum size.");
			return false;
		}
		msgObj.mFileSize = file.length();
		msgObj.mFileName = ChatUtils.getFileName(path);
		msgObj.mFilePath = reNameSendMMSFileName(file, msgObj.mMsgSerialNum, isForward, directory);
		return true;
	}

	/** The length of an audio or video file in whole seconds, 0 when it cannot be read. */
	static int getMediaDuration(String path) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			return (int) Math.floor(mediaPlayer.getDuration() / 1000.0f);
		} catch (Exception e) {
			RKCloudLog.d(TAG, "get media file's duration exception, info=" + e.getMessage());
			return 0;
		} finally {
			mediaPlayer.release();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(TAG + "[").append("id=").append(mId)
				.append(", msgSerialNum=").append(mMsgSerialNum)
				.append(", chatId=").append(mChatId).append(", direction=")
				.append(mDirection != null ? mDirection.name() : "").append(
						", sender=").append(mSender).append(", type=")
				.append(getType()).append(", status=").append(
						mStatus != null ? mStatus.name() : "").append(
						", msgTime=").append(mMsgTime)
				.append(", createdTime=").append(mCreatedTime).append(
						", extension=").append(mExtension).append(", content=")
				.append(mContent).append(", fileId=").append(mFileId).append(
						", thumgFileId=").append(mThumbFileId).append(
						", filePath=").append(mFilePath).append(", fileName=")
				.append(mFileName).append(", fileSize=").append(mFileSize)
				.append(", thumbPath=").append(mThumbPath)				
				.append(", mImageWidth=").append(mImageWidth)
				.append(", mImageHeight=").append(mImageHeight)				
				.append(", mMsgSummary=").append(mMsgSummary)
				.append(", mAtUser=").append(mAtUser)
				.append(", duration=").append(mDuration).append("]");

		return strBuffer.toString();
	}
}
