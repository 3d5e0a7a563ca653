package com.calvodor.sdkbase;

/**
 * errcode values of the API server's replies shared by every module.
 */
public interface RKCloudBaseApiResponseCode {
	public final static int OK = 0;
	public final static int SERVER_ERROR = 1;
	public final static int APP_KEY_INVALID = 1003;
	public final static int ILLEGAL_DEST = 1007;
	public final static int PASSWORD_ERROR = 1010;
	public final static int SESSION_INVALID = 1011;
	public final static int ACCOUNT_BANNED = 1999;
}
