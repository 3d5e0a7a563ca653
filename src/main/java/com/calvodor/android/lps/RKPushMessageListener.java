/*
 * Callbacks from the push link, each one keyed by the business type it concerns.
 */
package com.calvodor.android.lps;

/**
 * What the push link reports for one business type.
 */
public interface RKPushMessageListener {
	void onReciveMessage(String type, String message);

	void onReciveAuthResult(String type, boolean result);

	void onConnectionChange(String type, ConnectState state);
}
