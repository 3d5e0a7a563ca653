/*
 * The answered-elsewhere push, carrying one field besides the common ones.
 */
package com.calvodor.av.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** 已接听: the call was answered on one of the account's devices, so the others stop ringing. */
public class ASR extends AVPushMsg {
	public String destname;

	@Override
	public String getType() {
		return "ASR";
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		// optString gives "" when destname is absent, so a message without one still parses.
		destname = json.optString("destname");
	}

	@Override
	protected void write(JSONObject json) throws JSONException {
		json.put("destname", destname);
	}
}
