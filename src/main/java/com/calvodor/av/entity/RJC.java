/*
 * The reject or end push, carrying the cause that becomes the call's hangup reason.
 */
package com.calvodor.av.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** 拒绝呼叫: the call was rejected or ended, with the cause as the hangup reason. */
public class RJC extends AVPushMsg {
	public String src;
	/** the name of the account that sent it */
	public String destname;
	public int cause;

	@Override
	public String getType() {
		return "RJC";
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		src = json.optString("src");
		// destname and cause are required, so a message without either parses to null; src is
		// optional.
		destname = json.getString("destname");
		cause = json.getInt("cause");
	}

	@Override
	protected void write(JSONObject json) throws JSONException {
		json.put("src", src).put("destname", destname).put("cause", cause);
	}
}
