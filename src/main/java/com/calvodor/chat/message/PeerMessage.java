/*
 * The one-to-one counterpart of GroupMessage, built by ChatMessage.parse from an MMS command with
 * the same per-type field rules but no group id. toString leaves out senderId and thumbFileId.
 */
package com.calvodor.chat.message;

public final class PeerMessage extends ChatMessage {
	public String msgSerialNum;
	/**
	 * Package-private; holds "src", while sender holds "srcname".
	 */
	String senderId;
	public String sender;
	public long time;
	public String msgType;
	public String extension;
	public String content;
	public long fileId;
	public long thumbFileId;
	public long fileSize;
	public int duration;
	public String fileName;

	@Override
    public final String getType() {
		return "MMS";
	}

	@Override
    public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MMS[")
				.append("msgSerialNum=").append(msgSerialNum)
				.append(", sender=").append(sender)
				.append(", time=").append(time)
				.append(", msgType=").append(msgType)
				.append(", extension=").append(extension)
				.append(", content=").append(content)
				.append(", fileId=").append(fileId)
				.append(", fileSize=").append(fileSize)
				.append(", fileName=").append(fileName)
				.append(", duration=").append(duration).append("]");
		return sb.toString();
	}
}
