/*
 * Holds the state machine's view of the current call and writes its steps to the call analysis
 * log. The whole object is reused across calls and cleared with reset.
 */
package com.calvodor.av.entity;

import com.calvodor.av.util.FileLog;
import com.calvodor.sdkbase.RKCloud;

/** The current call, as the state machine keeps it. */
public class CallInfo {
	public String remoteAccount;
	public String remoteUid;
	public String mCallId;
	/** the relay (RS) server and its ports, and the ICE server with its credentials */
	public String rs;
	public String rsTcpPort;
	public String rsTlsPort;
	public String rsWssPort;
	public String iceServer;
	public String iceUser;
	public String icePwd;
	public String localSdp;
	public String remoteSdp;
	/** 1 outgoing, 0 incoming */
	public int callType;
	/** the engine's call number, -1 without one */
	public int iaxNo = -1;
	public int regId = -1;
	public int hangUpReason = 0;
	public long callStartTime;
	public long callAnswerTime;
	public long lastDialTime;
	public boolean isCaller;
	public boolean isVideoCall;
	public boolean mIsCurrVideoOpen;
	public boolean iceConnectedFailed;

	/**
	 * Returns every field to its initial value, with -1 for iaxNo and regId; a new field has to be
	 * cleared here too, or its value carries into the next call.
	 */
	public void reset() {
		remoteAccount = null;
		remoteUid = null;
		mCallId = null;
		rs = null;
		rsTcpPort = null;
		rsTlsPort = null;
		rsWssPort = null;
		iceServer = null;
		iceUser = null;
		icePwd = null;
		localSdp = null;
		remoteSdp = null;
		callType = 0;
		iaxNo = -1;
		regId = -1;
		hangUpReason = 0;
		callStartTime = 0;
		callAnswerTime = 0;
		lastDialTime = 0;
		isCaller = false;
		isVideoCall = false;
		mIsCurrVideoOpen = false;
		iceConnectedFailed = false;
	}

	/** Writes a step of the call to the call analysis log. */
	public void log(String step) {
		// Logs with whatever mCallId and remoteAccount hold at that moment, so logging before they
		// are set writes nulls.
		FileLog.log(mCallId, step, RKCloud.getUid(), remoteAccount);
	}

	/** Writes the result of a step of the call to the call analysis log. */
	public void log(String step, boolean succeeded) {
		FileLog.log(mCallId, step, RKCloud.getUid(), remoteAccount, succeeded);
	}
}
