/*
 * Parsed form of a GUP packet, naming the group to sync again.
 */
package com.calvodor.chat.message;

/**
 * Filled by ChatMessage.parse for "GUP": a group changed and should be synced again.
 */
public final class GroupUpdatePacket extends ChatMessage {
	public String groupId;

	@Override
	public final String getType() {
		return "GUP";
	}
}
