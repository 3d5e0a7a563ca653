/*
 * Holds one eagerly built instance, reached through getInstance. Its logout, cache-clearing and
 * wake-up calls take their arguments and return without any effect.
 */
package com.calvodor.sdkbase.impl;

import android.content.Context;

/**
 * Unbinds a vendor push token from the account at logout. Vendor push is not part of this build
 * (see ThirdPartPushManager), so there is never a token to unbind: a plain stand-in.
 */
public class LogoutManager {
	private static final LogoutManager mInstance = new LogoutManager();

	public static LogoutManager getInstance() {
		return mInstance;
	}

	public void logout(Context context, String host, int port, String token, String session) {
	}

	public void clearCache(Context context, String token) {
	}

	public void systemWakeUp(Context context) {
	}
}
