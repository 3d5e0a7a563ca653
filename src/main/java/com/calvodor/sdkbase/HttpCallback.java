/*
 * Receives a request's result and progress on its worker thread.
 */
package com.calvodor.sdkbase;

/**
 * Answers of a request, called on the worker thread that ran it.
 */
public interface HttpCallback {
	void onThreadResponse(Result result);

	void onThreadProgress(Progress progress);
}
