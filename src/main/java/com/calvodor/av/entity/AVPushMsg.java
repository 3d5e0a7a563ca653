/*
 * Base for the JSON call messages. getJson writes the common fields and then the subclass's own,
 * while build dispatches on "type", reads the common fields and lets the subclass read the rest. A
 * subclass therefore only supplies its type string and its read and write.
 */
package com.calvodor.av.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call message pushed between the two sides' SDKs through pushMessage.do (RJC, RMC, ASR) or
 * sent by the server for newCall.do (NCR), as JSON with its "type".
 */
public abstract class AVPushMsg {
	public String callId;
	/** seconds */
	public long time;
	/** the sender's account */
	public String srcname;

	public abstract String getType();

	protected abstract void read(JSONObject json) throws JSONException;

	protected abstract void write(JSONObject json) throws JSONException;

	/** The message in its JSON text; null if it cannot be written. */
	public String getJson() {
		try {
			JSONObject json = new JSONObject();
			// The common keys are written first, so a subclass writing the same key in write()
			// would overwrite them.
			json.put("type", getType());
			json.put("id", callId);
			json.put("time", time);
			json.put("srcname", srcname);
			write(json);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Parses a pushed call message; null for an unknown type or bad JSON. */
	public static AVPushMsg build(String text) {
		try {
			JSONObject json = new JSONObject(text);
			String type = json.optString("type");
			AVPushMsg msg;
			// Only these four type strings are known; any other type, including a missing one
			// (optString gives ""), returns null.
			if ("NCR".equals(type)) {
				msg = new NCR();
			} else if ("RJC".equals(type)) {
				msg = new RJC();
			} else if ("RMC".equals(type)) {
				msg = new RMC();
			} else if ("ASR".equals(type)) {
				msg = new ASR();
			} else {
				return null;
			}
			// id and srcname are required: getString throws when either is missing, and the catch
			// turns that into null. time is optional and defaults to 0.
			msg.callId = json.getString("id");
			msg.time = json.optLong("time");
			msg.srcname = json.getString("srcname");
			// The subclass reads its fields only after the common ones have parsed.
			msg.read(json);
			return msg;
		} catch (JSONException e) {
			return null;
		}
	}
}
