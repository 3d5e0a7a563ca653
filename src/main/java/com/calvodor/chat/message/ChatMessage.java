/*
 * Turns a server command of the form "TYPE,{json}" into a typed ChatMessage subclass. parse splits
 * at the first comma, uses the prefix to choose one of seven kinds (MMS, GMG, JMG, LMG, GUP, MSR,
 * CMG), and fills that subclass's fields from the JSON. The static getters yield "", 0 or 0L for
 * absent keys. A parse failure, an unknown prefix or an empty group id gives null instead of an
 * exception, so callers must check for null.
 */
package com.calvodor.chat.message;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public abstract class ChatMessage {
	private final static String TAG = ChatMessage.class.getSimpleName();

	public abstract String getType();

	/**
	 * Null or empty input returns null before any parsing.
	 */
	public static ChatMessage parse(String cmd) {
		if (TextUtils.isEmpty(cmd)) {
			return null;
		}
		// Every exception in this block, including the IllegalArgumentExceptions thrown below and
		// a command without a comma, is logged and turned into a null result.
		try {
			String msgType = cmd.substring(0, cmd.indexOf(","));
			// Example: "MMS,{\"id\":\"a1\",\"mime\":\"text\",\"text\":\"hi\"}" gives the prefix
			// "MMS" and everything after the first comma as JSON, so commas inside the JSON are
			// kept.
			String messageJson = cmd.substring(cmd.indexOf(",") + 1);

			// Malformed JSON throws JSONException here, which the catch turns into null.
			JSONObject json = new JSONObject(messageJson);

			if ("MMS".equals(msgType)) {
				PeerMessage peerMessage = new PeerMessage();
				peerMessage.msgSerialNum = getStringField(json, "id");
				peerMessage.senderId = getStringField(json, "src");
				peerMessage.time = getLongField(json, "time");
				peerMessage.sender = getStringField(json, "srcname");
				peerMessage.extension = getStringField(json, "ext");
				// Upper-casing with Locale.US makes "text" and "Text" both match "TEXT". An absent
				// mime becomes "" and matches no branch, so only the common fields are set.
				peerMessage.msgType = getStringField(json, "mime").toUpperCase(Locale.US);
				// Each branch reads only its own kind's fields; the rest keep Java defaults, so a
				// TEXT message has fileId 0 and fileName null.
				if ("TEXT".equals(peerMessage.msgType)) {
					peerMessage.content = getStringField(json, "text");
				} else if ("IMAGE".equals(peerMessage.msgType)) {
					peerMessage.fileId = getLongField(json, "fid");
					peerMessage.fileSize = getLongField(json, "size");
					peerMessage.fileName = getStringField(json, "filename");
				} else if ("AUDIO".equals(peerMessage.msgType)) {
					peerMessage.duration = getIntField(json, "duration");
					peerMessage.fileId = getLongField(json, "fid");
					peerMessage.fileSize = getLongField(json, "size");
					peerMessage.fileName = getStringField(json, "filename");
				} else if ("VIDEO".equals(peerMessage.msgType)) {
					peerMessage.duration = getIntField(json, "duration");
					peerMessage.fileId = getLongField(json, "fid");
					peerMessage.fileSize = getLongField(json, "size");
					peerMessage.fileName = getStringField(json, "filename");
					// VIDEO is the only kind that reads a thumbnail file id, from "ftid".
					peerMessage.thumbFileId = getLongField(json, "ftid");
				} else if ("FILE".equals(peerMessage.msgType)) {
					peerMessage.fileId = getLongField(json, "fid");
					peerMessage.fileSize = getLongField(json, "size");
					peerMessage.fileName = getStringField(json, "filename");
				} else if ("CUSTOM".equals(peerMessage.msgType)) {
					peerMessage.content = getStringField(json, "text");
				}
				// An unrecognised mime type still returns the message with its common fields
				// filled.
				return peerMessage;
			} else if ("GMG".equals(msgType)) {
				GroupMessage groupMessage = new GroupMessage();
				groupMessage.groupId = getStringField(json, "group");
				groupMessage.msgSerialNum = getStringField(json, "id");
				groupMessage.senderId = getStringField(json, "src");
				groupMessage.time = getLongField(json, "time");
				groupMessage.senderName = getStringField(json, "srcname");
				groupMessage.extension = getStringField(json, "ext");
				groupMessage.msgType = getStringField(json, "mime").toUpperCase(Locale.US);
				if ("TEXT".equals(groupMessage.msgType)) {
					groupMessage.content = getStringField(json, "text");
				} else if ("IMAGE".equals(groupMessage.msgType)) {
					groupMessage.fileId = getLongField(json, "fid");
					groupMessage.fileSize = getLongField(json, "size");
					groupMessage.fileName = getStringField(json, "filename");
				} else if ("AUDIO".equals(groupMessage.msgType)) {
					groupMessage.duration = getIntField(json, "duration");
					groupMessage.fileId = getLongField(json, "fid");
					groupMessage.fileSize = getLongField(json, "size");
					groupMessage.fileName = getStringField(json, "filename");
				} else if ("VIDEO".equals(groupMessage.msgType)) {
					groupMessage.duration = getIntField(json, "duration");
					groupMessage.fileId = getLongField(json, "fid");
					groupMessage.fileSize = getLongField(json, "size");
					groupMessage.fileName = getStringField(json, "filename");
					groupMessage.thumbFileId = getLongField(json, "ftid");
				} else if ("FILE".equals(groupMessage.msgType)) {
					groupMessage.fileId = getLongField(json, "fid");
					groupMessage.fileSize = getLongField(json, "size");
					groupMessage.fileName = getStringField(json, "filename");
				} else if ("CUSTOM".equals(groupMessage.msgType)) {
					groupMessage.content = getStringField(json, "text");
				}

				// The group id is checked only after every field is read; an absent "group" key
				// gives "" and so a null result.
				if (TextUtils.isEmpty(groupMessage.groupId)) {
					throw new IllegalArgumentException("group id was null.");
				}
				return groupMessage;
			} else if ("JMG".equals(msgType)) {
				JoinGroupPacket joinGroupPacket = new JoinGroupPacket();
				// Unlike the other kinds, group is read with getString, so a missing key throws
				// JSONException and the result is null; a missing total gives 0 through optInt.
				joinGroupPacket.groupId = json.getString("group");
				joinGroupPacket.groupUserCount = json.optInt("total", 0);
				joinGroupPacket.senderName = JoinGroupPacket.getStringField(json, "srcname");
				joinGroupPacket.joiner = JoinGroupPacket.getStringField(json, "join");
				joinGroupPacket.time = JoinGroupPacket.getLongField(json, "time");

				if (TextUtils.isEmpty(joinGroupPacket.groupId)) {
					throw new IllegalArgumentException("group id was null.");
				}
				return joinGroupPacket;
			} else if ("LMG".equals(msgType)) {
				GroupLeaveMessage groupLeaveMessage = new GroupLeaveMessage();
				groupLeaveMessage.groupId = GroupLeaveMessage.getStringField(json, "group");
				groupLeaveMessage.groupUserCount = GroupLeaveMessage.getIntField(json, "total");
				groupLeaveMessage.opeUser = GroupLeaveMessage.getStringField(json, "srcname");
				groupLeaveMessage.leaver = GroupLeaveMessage.getStringField(json, "leave");
				// A missing "ltype" gives 0 here, replacing the field's default of -1.
				groupLeaveMessage.leaveType = GroupLeaveMessage.getIntField(json, "ltype");
				groupLeaveMessage.time = GroupLeaveMessage.getLongField(json, "time");

				if (TextUtils.isEmpty(groupLeaveMessage.groupId)) {
					throw new IllegalArgumentException("group id was null.");
				}
				return groupLeaveMessage;
			} else if ("GUP".equals(msgType)) {
				GroupUpdatePacket groupUpdatePacket = new GroupUpdatePacket();
				groupUpdatePacket.groupId = GroupUpdatePacket.getStringField(json, "group");

				if (TextUtils.isEmpty(groupUpdatePacket.groupId)) {
					throw new IllegalArgumentException("group id was null.");
				}
				// only the group id is read from this message
				return groupUpdatePacket;
			} else if ("MSR".equals(msgType)) {
				// fromJson does no validation, so an MSR command with valid JSON always yields a
				// message, possibly with empty fields.
				return RevokeMessage.fromJson(json);
			} else if ("CMG".equals(msgType)) {
				// CMG has no group id check, so an empty group id is returned as "".
				GroupInfoMessage groupInfoMessage = new GroupInfoMessage();
				groupInfoMessage.groupId = GroupInfoMessage.getStringField(json, "group");
				groupInfoMessage.groupName = GroupInfoMessage.getStringField(json, "gname");
				groupInfoMessage.groupUserCount = GroupInfoMessage.getIntField(json, "total");
				groupInfoMessage.time = GroupInfoMessage.getLongField(json, "time");
				groupInfoMessage.sender = GroupInfoMessage.getStringField(json, "srcname");
				groupInfoMessage.groupDescription = GroupInfoMessage.getStringField(json, "descri");

				return groupInfoMessage;
			} else {
				// Unknown prefixes such as "XYZ" return null without logging.
				return null;
			}
		} catch (Exception e) {
			RKCloudLog.w(TAG, "build -- error info=" + e.getMessage());
			return null;
		}
	}

	/**
	 * has() is checked first, so an absent key returns "" without a warning; only a present but
	 * unreadable value is logged.
	 */
	static String getStringField(JSONObject json, String key) {
		String ret = "";
		try {
			if (json.has(key)) {
				ret = json.getString(key);
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getString -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * A value that cannot be coerced to int is logged and yields 0, the same as an absent key.
	 */
	static int getIntField(JSONObject json, String key) {
		int ret = 0;
		try {
			if (json.has(key)) {
				ret = json.getInt(key);
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getInt -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Used for times, file ids and sizes; an absent or unreadable value yields 0.
	 */
	static long getLongField(JSONObject json, String key) {
		long ret = 0;
		try {
			if (json.has(key)) {
				ret = json.getLong(key);
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getLong -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

}
