package com.calvodor.sdkbase;

/**
 * 错误码: the codes the SDK hands to the app's callbacks; each module adds its own above these.
 */
public class RKCloudErrorCode {
	public static final int RK_SUCCESS = 0;
	public static final int RK_FAILURE = 1;
	public static final int RK_PARAMS_ERROR = 3;
	public static final int RK_SDK_UNINIT = 4;
	/** init: no RKCLOUD_KEY in the manifest, or the server does not know it */
	public static final int BASE_APP_KEY_AUTH_FAIL = 1001;
	/** sendUserDefinedMsg: the destination account is not valid */
	public static final int BASE_ILLEGAL_RECEIVER = 1002;
	/** init: wrong user name or password */
	public static final int BASE_ACCOUNT_PW_ERROR = 1003;
	/** init: the account is banned */
	public static final int BASE_ACCOUNT_BANNED = 1004;
}
