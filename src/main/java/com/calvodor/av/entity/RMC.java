/*
 * The caller-cancel push, naming whether the abandoned call was video.
 */
package com.calvodor.av.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** 主叫取消: the caller gave up before the call was answered. */
public class RMC extends AVPushMsg {
	public String src;
	public boolean isVideoCall;

	@Override
	public String getType() {
		return "RMC";
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		src = json.optString("src");
		// Only isvideo 1 counts as video.
		isVideoCall = json.optInt("isvideo") == 1;
	}

	@Override
	protected void write(JSONObject json) throws JSONException {
		json.put("src", src).put("isvideo", isVideoCall ? 1 : 0);
	}
}
