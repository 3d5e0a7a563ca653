/*
 * Plain public fields describing the current call for the app; callState 0 means there is no call.
 */
package com.calvodor.av;

/** The current call as the app sees it; callState 0 when there is none. */
public class RKCloudAVCallInfo {
	public String peerAccount;
	public boolean isCaller;
	public int callState;
	public long callStartTime;
	public long callAnswerTime;
	public boolean isVideoCall;
	public boolean isCurrVideoOpen;
}
