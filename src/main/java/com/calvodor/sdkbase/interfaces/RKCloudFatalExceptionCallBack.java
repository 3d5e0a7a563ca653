package com.calvodor.sdkbase.interfaces;

/** The account can no longer be used; the SDK has already logged out. */
public interface RKCloudFatalExceptionCallBack {
	/** @param errorCode 1 the session was taken by another login, 2 the password changed */
	void onRKCloudFatalException(int errorCode);
}
