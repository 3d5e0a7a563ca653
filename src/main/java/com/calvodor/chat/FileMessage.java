/*
 * Builds file messages for the three ways one reaches a chat: sent from a local path, forwarded
 * from a stored file, or received from pushed data. Each factory makes an empty FileMessage and
 * hands it to a shared base-class initializer. It returns null whenever that initializer reports
 * failure, so every caller must check for null.
 */
package com.calvodor.chat;

/** 文件消息对象 */
public class FileMessage extends RKCloudChatBaseMessage {
	public static final String TYPE = MSG_TYPE_FILE;

	@Override
	public String getType() {
		return TYPE;
	}

	/** Builds an outgoing file message from a local file; null when a check fails. */
	public static FileMessage buildMsg(String chatId, String filePath) {
		FileMessage msgObj = new FileMessage();
		// The boolean is the only difference between a new send and a forward. ImageMessage makes
		// the same call with "images" in place of "files".
		return initSendMediaMsg(msgObj, chatId, filePath, false, "files") ? msgObj : null;
	}

	/** Builds a message forwarding a stored file; the file is copied, not moved. */
	public static FileMessage buildForwardMsg(String chatId, String filePath) {
		FileMessage msgObj = new FileMessage();
		return initSendMediaMsg(msgObj, chatId, filePath, true, "files") ? msgObj : null;
	}

	/** Builds a message from pushed data; null when an id, the sender or the file name is empty. */
	public static FileMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName,
			long fileSize, long createTime) {
		FileMessage msgObj = new FileMessage();
		return initReceivedFileMsg(msgObj, chatId, sender, msgSerialNum, fileId, fileName, fileSize, createTime) ? msgObj : null;
	}
}
