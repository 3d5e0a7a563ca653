/*
 * Carries a group information update (CMG), filled by ChatMessage.parse: group id, name, member
 * count, time, sender and description. Missing keys leave "" or 0, and toString prints every field
 * for logging.
 */
package com.calvodor.chat.message;

public final class GroupInfoMessage extends ChatMessage {
	public String groupId;
	public String groupName;
	public int groupUserCount;
	public long time;
	public String sender;
	public String groupDescription;

	@Override
    public final String getType() {
		return "CMG";
	}

	@Override
    public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CMG[")
				.append("groupId=").append(groupId)
				.append(", groupName=").append(groupName)
				.append(", groupUserCounts=").append(groupUserCount)
				.append(", time=").append(time)
				.append(", sender=").append(sender)
				.append(", groupDescription=").append(groupDescription)
				.append("]");

		return sb.toString();
	}
}
