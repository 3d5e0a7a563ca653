/*
 * Holds one group chat message (GMG) built by ChatMessage.parse: group id, serial number, sender,
 * time, upper-cased mime type, and either text or file fields depending on that type. parse
 * returns it only when groupId is non-empty.
 */
package com.calvodor.chat.message;

public final class GroupMessage extends ChatMessage {
	public String groupId;
	public String msgSerialNum;
	/**
	 * Package-private; parse sets it from "src", and toString leaves it out and prints senderName
	 * instead.
	 */
	String senderId;
	public String senderName;
	public long time;
	public String msgType;
	public String extension;
	public String content;
	/**
	 * fileId, fileSize and fileName are set for IMAGE, AUDIO, VIDEO and FILE, thumbFileId only for
	 * VIDEO, and duration only for AUDIO and VIDEO.
	 */
	public long fileId;
	public long thumbFileId;
	public long fileSize;
	public int duration;
	public String fileName;

	@Override
    public final String getType() {
		return "GMG";
	}

	@Override
    public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("GMG[")
				.append("groupId=").append(groupId)
				.append(", msgSerialNum=").append(msgSerialNum)
				.append(", sender=").append(senderName)
				.append(", time=").append(time)
				.append(", msgType=").append(msgType)
				.append(", extension=").append(extension)
				.append(", content=").append(content)
				.append(", fileId=").append(fileId)
				.append(", thumbFileId=").append(thumbFileId)
				.append(", fileSize=").append(fileSize)
				.append(", fileName=").append(fileName)
				.append(", duration=").append(duration)
				.append("]");

		return sb.toString();
	}
}
