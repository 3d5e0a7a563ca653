/*
 * Answers one meeting request with a result or an error code.
 */
package com.calvodor.multiVoice.interfaces;

/** The answer of a meeting request. */
public interface RKCloudMeetingRequestCallBack {
	void onSuccess(Object result);

	void onFailed(int errorCode);
}
