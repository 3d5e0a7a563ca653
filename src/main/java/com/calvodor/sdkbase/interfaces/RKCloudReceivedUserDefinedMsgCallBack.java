package com.calvodor.sdkbase.interfaces;

/** Messages that another account sent with sendUserDefinedMsg. */
public interface RKCloudReceivedUserDefinedMsgCallBack {
	/** @param msg the message as the server delivered it */
	void onReceivedUserDefinedMsg(String msg);
}
