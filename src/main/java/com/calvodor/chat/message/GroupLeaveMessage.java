/*
 * Describes a member leaving a group (LMG); ChatMessage.parse fills it and rejects it when the
 * group id is empty. opeUser and time are package-private, and toString prints every field.
 */
package com.calvodor.chat.message;

public final class GroupLeaveMessage extends ChatMessage {
	public String groupId = null;
	public int groupUserCount = 0;
	String opeUser = null;
	public String leaver = null;
	long time = 0;
	/**
	 * The -1 survives only when the object is built outside parse, because parse sets 0 for a
	 * missing "ltype".
	 */
	public int leaveType = -1;

	@Override
    public final String getType() {
		return "LMG";
	}

	@Override
    public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LMG[")
				.append("groupId=").append(groupId)
				.append(", groupUserCount=").append(groupUserCount)
				.append(", opeUser=").append(opeUser)
				.append(", leaver=").append(leaver)
				.append(", leaveType=").append(leaveType)
				.append(", time=").append(time)
				.append("]");
		return sb.toString();
	}
}
