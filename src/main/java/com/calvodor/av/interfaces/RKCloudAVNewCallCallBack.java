/*
 * How the app learns of incoming and missed calls.
 */
package com.calvodor.av.interfaces;

/** Incoming calls, on the main thread. */
public interface RKCloudAVNewCallCallBack {
	void onNewCall(String callerAccount, boolean isVideoCall);

	/** @param time when the call came */
	void onMissedCall(String callerAccount, boolean isVideoCall, long time);
}
