/*
 * Hook through which the host app receives each SDK log line as a level, a tag and a message.
 */
package com.calvodor.sdkbase.interfaces;

/** Receives the SDK's log lines, with android.util.Log's levels. */
public interface RKCloudLogCallBack {
	void onLog(int level, String tag, String msg);
}
