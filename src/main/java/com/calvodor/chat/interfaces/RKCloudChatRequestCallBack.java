/*
 * Answers one chat request with success, failure with a code, or progress.
 */
package com.calvodor.chat.interfaces;

/** The answer of one chat request; called on a worker thread. */
public interface RKCloudChatRequestCallBack {
	void onSuccess(Object result);

	void onFailed(int errorCode, Object object);

	/** @param value percent done, at most 99 before onSuccess */
	void onProgress(int value);
}
