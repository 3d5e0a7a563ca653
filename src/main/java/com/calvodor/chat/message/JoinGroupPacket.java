/*
 * Parsed form of a JMG packet: who joined a group, who invited them, and the new member count.
 */
package com.calvodor.chat.message;

/**
 * Filled by ChatMessage.parse for "JMG": accounts joined a group. When parse returns one,
 * groupId is non-empty.
 */
public final class JoinGroupPacket extends ChatMessage {
	public String groupId;
	public int groupUserCount;
	/** who invited */
	public String senderName;
	/** the accounts that joined, comma separated */
	public String joiner;
	/**
	 * Package-private, so only code in this package reads the time.
	 */
	long time;

	@Override
	public final String getType() {
		return "JMG";
	}
}
