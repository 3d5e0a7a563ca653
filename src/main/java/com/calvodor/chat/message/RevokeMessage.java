/*
 * Carries a revocation notice (MSR) that names the message being withdrawn. fromJson reads every
 * field with ChatMessage's static getters, so absent keys give "" or 0 and it never returns null.
 * Outside code can read only the revoked id and the toString text.
 */
package com.calvodor.chat.message;

import org.json.JSONObject;

/**
 * Revocations of message
 */
public final class RevokeMessage extends ChatMessage {
	private String msgId;
	/**
	 * Id of the withdrawn message, from "revokeid"; msgId is this notice's own "id".
	 */
	private String revokedId;
	private String srcUid;
	private String srcName;
	private long time;

	public static RevokeMessage fromJson(JSONObject json) {
		RevokeMessage message = new RevokeMessage();
		message.msgId = getStringField(json, "id");
		message.revokedId = getStringField(json, "revokeid");
		message.srcUid = getStringField(json, "src");
		message.srcName = getStringField(json, "srcname");
		message.time = getLongField(json, "time");
		return message;
	}

	@Override
    public final String getType() {
		return "MSR";
	}

	public final String getRevokedId() {
		return revokedId;
	}

	@Override
    public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MSR[")
				.append("mId=").append(msgId)
				.append(", mRevokedId=").append(revokedId)
				.append(", mSrcUid=").append(srcUid)
				.append(", mSrcName=").append(srcName)
				.append(", mTime=").append(time)
				.append(", TYPE=MSR").append("]");
		return sb.toString();
	}
}
