/*
 * Lets RKCloud.init report its outcome: onSuccess, or onFail with one of the codes listed below.
 */
package com.calvodor.sdkbase.interfaces;

/** Result of RKCloud.init. */
public interface InitCallBack {
	void onSuccess();

	/** @param errorCode 1 failure, 3 bad parameters, 1001 key, 1003 account or password, 1004 banned */
	void onFail(int errorCode);
}
