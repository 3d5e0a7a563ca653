/*
 * The new-call push, giving the callee the relay and its ports, ICE credentials and the caller's
 * SDP.
 */
package com.calvodor.av.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** 新呼叫请求: the server tells the callee of a call, with the relay, the ICE server and the caller's SDP. */
public class NCR extends AVPushMsg {
	public String src;
	public String rs;
	public String rsTcpPort;
	public String rsTlsPort;
	public String rsWssPort;
	public String iceServer;
	public String authName;
	public String authPwd;
	public String sdp;
	public boolean isVideoCall;

	@Override
	public String getType() {
		return "NCR";
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		// src, rs and sdp are required, since getString throws and build then returns null; the
		// ports, ICE server and credentials fall back to "".
		src = json.getString("src");
		rs = json.getString("rs");
		rsTcpPort = json.optString("tcp");
		rsTlsPort = json.optString("tls");
		rsWssPort = json.optString("wss");
		iceServer = json.optString("ice");
		authName = json.optString("authnm");
		authPwd = json.optString("authpwd");
		sdp = json.getString("sdp");
		// Only isvideo 1 marks a video call; a missing or different value means audio.
		isVideoCall = json.optInt("isvideo") == 1;
	}

	@Override
	protected void write(JSONObject json) throws JSONException {
		// Writes the same keys that read parses, so a message survives getJson followed by build.
		json.put("src", src).put("rs", rs).put("tcp", rsTcpPort).put("tls", rsTlsPort).put("wss", rsWssPort)
				.put("ice", iceServer).put("authnm", authName).put("authpwd", authPwd).put("sdp", sdp)
				.put("isvideo", isVideoCall ? 1 : 0);
	}
}
